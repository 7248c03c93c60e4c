/*
 * Formats timestamps for display in the device's default locale and time zone, and compares
 * calendar days by rendering both dates as yyyyMMdd strings. formatLastMessageChatTime parses a
 * UTC ISO-8601 string and hands it to formatDateTime, which shows only HH:mm for today's dates and
 * a month and day otherwise. Each method builds its own SimpleDateFormat, so calls share no
 * formatter state.
 */
package com.evnetra.drivin.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * The argument is in seconds and is scaled to milliseconds, so 3600 means one hour past the
     * epoch, rendered in the default zone.
     */
    public static String formatTime(long seconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(seconds * 1000L);
    }

    public static String formatTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date.getTime());
    }

    /**
     * The Z is matched as literal text and the UTC zone on the parser makes a time of 14:30:00Z
     * read as 14:30 UTC before local display. Input in any other shape throws ParseException.
     */
    public static String formatLastMessageChatTime(String inputString) throws ParseException {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdfSource.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatDateTime(sdfSource.parse(inputString));
    }

    public static String formatTimeWithMarker(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.getDefault());
        return sdf.format(millis);
    }

    /**
     * Rendering with the H pattern and parsing the text back gives 0 to 23 in the default zone.
     * getMinute does the same with 0 to 59.
     */
    public static int getHourOfDay(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("H", Locale.getDefault());
        return Integer.valueOf(sdf.format(millis));
    }

    public static int getMinute(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("m", Locale.getDefault());
        return Integer.valueOf(sdf.format(millis));
    }

    public static String formatDateTime(Date date) {
        if (isToday(date)) {
            return formatTime(date);
        } else {
            return formatDate(date);

        }
    }

    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", Locale.getDefault());
        return sdf.format(date.getTime());
    }

    /**
     * Two instants count as the same day only when year, month and day render identically in the
     * default zone, so 23:59 and 00:01 the next morning differ.
     */
    public static boolean isToday(Date date) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return sdfSource.format(date.getTime()).equals(sdfSource.format(System.currentTimeMillis()));
    }

    public static boolean hasSameDate(Date messageDate, Date matchesNotDate) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return sdfSource.format(messageDate.getTime()).equals(sdfSource.format(matchesNotDate.getTime()));
    }
}
