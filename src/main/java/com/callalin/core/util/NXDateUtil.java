package com.callalin.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class NXDateUtil {
    private NXDateUtil() {
    }

    /**
     * Now, formatted with the pattern in the given time zone (e.g. "yyyyMMdd", "UTC").
     */
    public static String getCurrentTimeWithTimeZoneFormat(String pattern, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date());
    }

    /**
     * Shifts a date written in the pattern by the given hours; the input is returned unchanged
     * when it does not parse.
     */
    public static String changeHour(String date, String pattern, int hours) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            calendar.setTime(format.parse(date));
            calendar.add(Calendar.HOUR_OF_DAY, hours);
            return format.format(calendar.getTime());
        } catch (ParseException e) {
            return date;
        }
    }
}
