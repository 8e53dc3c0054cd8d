/*
 * Formats playback times.
 */
package com.mivorio.mgynapp.lagureligi;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", e.g. 75000 gives "1:15".
     */
    static String format(long ms) {
        // Negatives show as 0:00; minutes do not roll into hours, so 3600000 gives "60:00".
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
