/*
 * Turns a playback position in milliseconds into a clock-style string for display.
 */
package com.evretec.robot.sounds;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; negative times read as 0:00.
     */
    static String format(int millisecs) {
        // Integer division truncates, so 75999 ms gives 75 s, shown as "1:15", and 3725000 ms
        // gives "1:02:05".
        int seconds = Math.max(millisecs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return (hours > 0) ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
