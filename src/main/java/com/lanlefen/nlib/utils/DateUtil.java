/*
 * Thin wrappers over SimpleDateFormat that convert between epoch milliseconds, Date, Calendar and
 * formatted strings. Two further helpers split a count of seconds into hours, minutes and seconds.
 * Every conversion goes through getFormat, so time zone handling is uniform: a null zone means the
 * device default.
 */
package com.lanlefen.nlib.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting. Patterns are SimpleDateFormat patterns; digits are always ASCII
 * (Locale.US), since some strings are sent to the device or parsed back as numbers.
 */
public class DateUtil {
    private static final String TAG = "DateUtil";

    /**
     * A new SimpleDateFormat is made per call, since instances are not thread-safe and these
     * static methods may be called from any thread.
     */
    private static SimpleDateFormat getFormat(String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format;
    }

    /**
     * Formats ms in the phone's default time zone.
     */
    public static String formatMs2String(long ms, String pattern) {
        return getFormat(pattern, null).format(new Date(ms));
    }

    public static String formatMs2String(TimeZone timeZone, long ms, String pattern) {
        return getFormat(pattern, timeZone).format(new Date(ms));
    }

    /**
     * Same as formatMs2String(TimeZone, long, String), with the arguments in a different order.
     */
    public static String timeMs2FormatString(long ms, String pattern, TimeZone timeZone) {
        return getFormat(pattern, timeZone).format(new Date(ms));
    }

    /**
     * Formats the calendar's instant in the calendar's own time zone.
     */
    public static String calendar2DateString(Calendar calendar, String pattern) {
        return getFormat(pattern, calendar.getTimeZone()).format(calendar.getTime());
    }

    /**
     * Reads time as a wall-clock time in timeZone; 0 when it does not match the pattern.
     */
    public static long formatString2TimeMs(String time, String pattern, TimeZone timeZone) {
        Date date = formatString2Date(time, pattern, timeZone);
        return date == null ? 0 : date.getTime();
    }

    /**
     * null when time is null or does not match the pattern.
     */
    public static Date formatString2Date(String time, String pattern, TimeZone timeZone) {
        if (time == null) return null;
        try {
            // parse(String) only needs the pattern to match the beginning of time, and trailing
            // characters are ignored. With a null zone, the text is read in the device default
            // zone.
            return getFormat(pattern, timeZone).parse(time);
        } catch (ParseException e) {
            Log.w(TAG, "parse \"" + time + "\" with " + pattern + " fail");
            return null;
        }
    }

    public static Calendar currentMilles2Calendar(TimeZone timeZone, long ms) {
        // The calendar holds the instant ms and reports its fields in timeZone.
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(ms);
        return calendar;
    }

    /**
     * Now, in the phone's default time zone.
     */
    public static String getCurrentDateTime(String pattern) {
        return formatMs2String(System.currentTimeMillis(), pattern);
    }

    /**
     * Seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05". Hours are not wrapped at 24; negative
     * values count as 0.
     */
    public static String formatSTimeTOHHMMSS(long seconds) {
        if (seconds < 0) seconds = 0;
        // %02d only pads and never truncates, so 90000 gives "25:00:00" and 360000 gives
        // "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Seconds as six digits H H M M S S, e.g. 3725 gives {0,1,0,2,0,5}. Hours wrap at 100.
     */
    public static int[] formatSTimeTOHHMMSSInt(long seconds) {
        if (seconds < 0) seconds = 0;
        // % 100 keeps two hour digits. 360000 seconds is 100 hours and gives all zeros, while
        // 363600 is 101 hours and gives {0,1,0,0,0,0}.
        int hour = (int) (seconds / 3600 % 100);
        int minute = (int) (seconds / 60 % 60);
        int second = (int) (seconds % 60);
        return new int[]{hour / 10, hour % 10, minute / 10, minute % 10, second / 10, second % 10};
    }
}
