package com.ralneria.takteriong.insurance.xxmix;

import java.util.Locale;

/** Formats a playback time. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 0 gives "0:00", 75000 gives "1:15". */
    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
