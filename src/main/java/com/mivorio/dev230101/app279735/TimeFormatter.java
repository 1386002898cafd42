package com.mivorio.dev230101.app279735;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds, e.g. 75000 as "1:15". A negative time reads
     * "0:00".
     */
    public static String format(int millis) {
        // Seconds are truncated, so 1999 reads "0:01"; Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes are not capped: 3600000 reads "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
