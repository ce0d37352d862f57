/*
 * Formats millisecond timestamps into short display strings and parses a month/year string back
 * into epoch milliseconds. Each format method wraps the value in a Date and applies the static
 * SimpleDateFormat with the matching pattern, using the default locale and time zone.
 */
package com.welleren.android.client3.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {

    /**
     * Pattern "h a" gives an unpadded 12-hour hour plus the AM/PM marker.
     */
    private static final SimpleDateFormat hourAmPmFormat = new SimpleDateFormat("h a");
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d");
    /**
     * Here "hh" pads the hour to two digits, so a time reads like 09:05 PM rather than 9 PM.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MMM d hh:mm a");
    private static final SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy MMM d hh:mm a");
    private static final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MM/yyyy");

    /**
     * Parses MM/yyyy text to the first instant of that month in the default time zone.
     */
    public static long parseMonthYear(String monthYear) {
        // Stays -1 whenever parsing fails, because every Throwable is caught and discarded.
        long time = -1;
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
            Date date = format.parse(monthYear);
            time = date.getTime();

        } catch (Throwable t) {}

        return time;
    }

    public static final String formatTime(long timeMs) {
        return timeFormat.format(new Date(timeMs));
    }

    public static final String formatYear(long timeMs) {
        return yearFormat.format(new Date(timeMs));
    }

    public static final String formatMonthYear(long timeMs) {
        return monthYearFormat.format(new Date(timeMs));
    }

    public static final String formatHour(long timeMs) {
        return hourAmPmFormat.format(new Date(timeMs));
    }

    public static final String formatMonthDay(long timeMs) {
        return monthDayFormat.format(new Date(timeMs));

    }
}
