/*
 * Converts between "hours:minutes:seconds" strings and milliseconds, and offers the null tests
 * used across the DLNA code.
 */
package so.nice.pro.Widget.dlna.util;

import java.util.Formatter;
import java.util.Locale;

public class TimeUtils {

    /**
     * 把字符串类型的时间转换成毫秒的时间
     *
     * @param time 时:分:秒
     */
    public static int parseDuration(String time) {
        if (TimeUtils.isNull(time)) {
            return 0;
        }
        String[] times = time.split(":");
        // Fewer than three parts, such as "05:30", gives 0. Parts beyond the third are ignored.
        if (times.length < 3) {
            return 0;
        }
        // Each part must parse as an integer, or Integer.valueOf throws NumberFormatException. For
        // example, "01:02:03" gives 3723 seconds, returned as 3723000.
        int sumTime = Integer.valueOf(times[0]) * 60 * 60 + Integer.valueOf(times[1]) * 60 + Integer.valueOf(times[2]);
        return sumTime * 1000;
    }

    /**
     * 把毫秒的时间转换成字符串类型的时间
     *
     * @param time 毫秒
     */
    public static String formatDuration(int time) {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder, Locale.getDefault());
        // Integer division drops the sub-second remainder, so 3723999 ms becomes 3723 s and prints
        // as 01:02:03. Hours do not wrap, so 90000 s prints as 25:00:00.
        time /= 1000;
        int seconds = time % 60;
        int minutes = (time / 60) % 60;
        int hours = time / 3600;
        builder.setLength(0);
        return formatter.format("%02d:%02d:%02d",
                hours, minutes, seconds).toString();
    }

    public static boolean isNotNull(Object obj) {
        return !isNull(obj);
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }
}
