/*
 * Checks that HH:MM:SS text and milliseconds convert both ways.
 */
package so.nice.pro.Widget.dlna.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void parsesHoursMinutesSecondsToMillis() {
        // 1 h 2 min 3 s is 3600000 + 120000 + 3000 = 3723000 ms.
        assertEquals(3723000, TimeUtils.parseDuration("01:02:03"));
        assertEquals(0, TimeUtils.parseDuration("02:03"));
        assertEquals(0, TimeUtils.parseDuration(null));
    }

    @Test
    public void formatsMillisAsHoursMinutesSeconds() {
        // The leftover 999 ms is dropped, and hours run on past 24 instead of wrapping.
        assertEquals("01:02:03", TimeUtils.formatDuration(3723999));
        assertEquals("25:00:00", TimeUtils.formatDuration(90000000));
    }
}
