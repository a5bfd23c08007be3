/*
 * Pins the text TimeFormatter gives for positions in milliseconds and for durations in seconds.
 * Also pins which feed date forms DateParser turns into a Date and which it rejects with null.
 */
package com.solneria.paraninewsongs;

import org.junit.Test;

import java.time.Instant;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The times the screens show and the feed dates they read. */
public class FormatTest {

    @Test
    public void timesShowMinutesThenHoursAndNeverGoNegative() {
        // Milliseconds are cut to whole seconds, so 999 shows 0:00 and 3599999 shows 59:59; hours
        // appear from 3600000 on, and negatives show 0:00.
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:05", TimeFormatter.formatTime(65000));
        assertEquals("59:59", TimeFormatter.formatTime(3599999));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
        assertEquals("0:00", TimeFormatter.formatTime(-5000));
        assertEquals("2:05", TimeFormatter.formatDuration(125));
        // 36123 seconds is 10 hours, 2 minutes and 3 seconds.
        assertEquals("10:02:03", TimeFormatter.formatDuration(36123));
        assertEquals("0:00", TimeFormatter.formatDuration(-1));
    }

    @Test
    public void feedDatesOfEachFormAreReadAndGarbageIsNull() {
        assertEquals(at("2026-12-14T10:00:00Z"), DateParser.parse("Mon, 14 Dec 2026 10:00:00 +0000"));
        assertEquals(at("2026-12-14T08:00:00Z"), DateParser.parse("Mon, 14 Dec 2026 10:00:00 +0200"));
        assertEquals(at("2026-12-14T10:00:00Z"), DateParser.parse("Mon, 14 Dec 2026 10:00:00 GMT"));
        assertEquals(at("2026-12-14T10:00:00Z"), DateParser.parse("14 Dec 2026 10:00 +0000"));
        assertEquals(at("2026-12-14T09:00:00Z"), DateParser.parse("2026-12-14T10:00:00+01:00"));
        // The .250 fraction is dropped: the result equals the whole second, though Date equality
        // compares milliseconds.
        assertEquals(at("2026-12-14T10:00:00Z"), DateParser.parse("2026-12-14T10:00:00.250Z"));
        assertEquals(at("2026-12-14T00:00:00Z"), DateParser.parse("2026-12-14"));
        // A date alone means midnight UTC, and a year alone means January 1st.
        assertEquals(at("2026-01-01T00:00:00Z"), DateParser.parse("2026"));

        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("yesterday"));
        // Month 13 is refused rather than rolled over, and trailing text refuses the whole string.
        assertNull(DateParser.parse("2026-13-45"));
        assertNull(DateParser.parse("Mon, 14 Dec 2026 10:00:00 +0000 and more"));
    }

    private static Date at(String instant) {
        return Date.from(Instant.parse(instant));
    }
}
