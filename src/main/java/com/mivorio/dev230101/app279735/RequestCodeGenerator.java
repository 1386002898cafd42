package com.mivorio.dev230101.app279735;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so that PendingIntents made for
 * different tracks do not replace one another.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // Codes start at 1 and are atomic, so concurrent callers never get the same one. They
        // restart with each process and wrap to negative past Integer.MAX_VALUE.
        return lastCode.incrementAndGet();
    }
}
