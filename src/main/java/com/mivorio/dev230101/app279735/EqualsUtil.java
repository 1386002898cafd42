package com.mivorio.dev230101.app279735;

public final class EqualsUtil {
    private EqualsUtil() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a value are not.
     */
    public static boolean areEqual(Object a, Object b) {
        // For a non-null a, a.equals(b) decides, so the result depends on which argument comes
        // first when equals is not symmetric.
        return a == null ? b == null : a.equals(b);
    }
}
