package net.mivorio.dev127586.app689033;

import java.util.Locale;

public final class TimeFormatter {
    /**
     * Formats milliseconds as m:ss, or h:mm:ss from an hour on; 65000 gives "1:05".
     */
    public static String format(int milliseconds) {
        // Fractions of a second are dropped, so 65999 also gives "1:05".
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 here; 3723000 gives "1:02:03".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
