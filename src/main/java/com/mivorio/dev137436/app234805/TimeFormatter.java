package com.mivorio.dev137436.app234805;

import java.util.Locale;

/** Formats a play position in milliseconds as m:ss, or h:mm:ss from an hour on. */
public class TimeFormatter {

    public static String format(int position) {
        int seconds = Math.max(position, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
