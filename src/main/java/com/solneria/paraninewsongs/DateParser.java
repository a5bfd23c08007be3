package com.solneria.paraninewsongs;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates found in feeds and playlists: RFC 822 (RSS pubDate), ISO 8601, or a bare year.
 */
public final class DateParser {

    // Tried in order; a pattern must consume the whole string. A date without a zone is UTC.
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm:ss",
            "d MMM yyyy HH:mm:ss",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns null for null, empty or unparseable text.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }

        String s = text.trim();

        if (s.length() == 0) {
            return null;
        }

        if (s.matches("\\d{4}")) {
            return parseWith("yyyy", s);
        }

        if (s.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
            s = normalizeIso(s);
        }

        for (String pattern : PATTERNS) {
            Date date = parseWith(pattern, s);

            if (date != null) {
                return date;
            }
        }

        return null;
    }

    /**
     * Turns "2020-01-02T03:04:05.123+01:00" or "...05Z" into "2020-01-02T03:04:05+0100", which
     * the "Z" pattern letter reads on every API level.
     */
    private static String normalizeIso(String s) {
        s = s.replaceFirst("(T\\d{2}:\\d{2}(:\\d{2})?)\\.\\d+", "$1");

        if (s.endsWith("Z") || s.endsWith("z")) {
            return s.substring(0, s.length() - 1) + "+0000";
        }

        return s.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
    }

    private static Date parseWith(String pattern, String s) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(s, position);

        if (date == null || position.getIndex() != s.length()) {
            return null;
        }

        return date;
    }
}
