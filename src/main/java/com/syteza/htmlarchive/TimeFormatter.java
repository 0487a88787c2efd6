package com.syteza.htmlarchive;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss" (minutes not capped); "0:00" is the placeholder. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
