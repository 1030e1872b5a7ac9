/*
 * Turns a duration in milliseconds into an m:ss string, dropping the milliseconds by integer
 * division.
 */
package com.prilato.OneDirection.popularsong;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(long ms) {
        long seconds = ms / 1000;
        // Minutes have no cap: 3725000 ms is 3725 s, printed as 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
