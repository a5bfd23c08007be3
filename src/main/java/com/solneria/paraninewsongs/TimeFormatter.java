package com.solneria.paraninewsongs;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour; negative gives "0:00". */
    public static String formatTime(int ms) {
        return formatDuration(ms / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour; negative gives "0:00". */
    public static String formatDuration(int seconds) {
        if (seconds < 0)
            seconds = 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** The template gets the done and total sizes, e.g. "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long doneBytes, long totalBytes,
            String template) {
        return String.format(template, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The template gets the done size, e.g. "Downloading %1$s". */
    public static String formatProgress(Context context, long doneBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, doneBytes));
    }

    /** Byte counts in KiB, so that they fit a ProgressBar's int range. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
