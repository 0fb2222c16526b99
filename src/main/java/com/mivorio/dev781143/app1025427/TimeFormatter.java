/*
 * Clamps negative times to zero and prints whole seconds: 3,725,000 ms is 3725 s, printed
 * "1:02:05", while 65,000 ms prints "1:05".
 */
package com.mivorio.dev781143.app1025427;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
