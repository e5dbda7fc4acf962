/*
 * Turns a millisecond count into clock text for display.
 */
package com.cydevia.lagusetiaband;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on. 61000 gives 1:01.
     */
    static String format(int ms) {
        // Negative input counts as zero, and the division truncates, so 3599999 gives 59:59 and
        // 3600000 gives 1:00:00.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
