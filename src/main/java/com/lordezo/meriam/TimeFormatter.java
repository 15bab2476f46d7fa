package com.lordezo.meriam;

import java.util.Locale;

/**
 * Formats a playback time for the control bar's time labels.
 */
public class TimeFormatter {

    /**
     * "m:ss" under an hour and "h:mm:ss" from an hour on, for example "3:07" and "1:02:05". A
     * negative time (-1 stands for an unknown position or duration) gives "0:00".
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
