/*
 * Turns a timestamp into short text relative to now for display. Times on today's date show hour
 * and minute, following the system 12/24-hour setting; other times within the last six days show a
 * localized weekday name; older or future times show a numeric date.
 */
package com.zalrebex.zangi.core.util;

import android.content.Context;

import com.zalrebex.ResourceIds.StringIds;
import com.zalrebex.zangi.ZangiApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeFormatter {

    private static final String logTag = TimeFormatter.class.getSimpleName();

    static final DateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Shared across calls; formatTimestamp sets it to the given time just before reading the day
     * of week.
     */
    protected static final Calendar calendar = GregorianCalendar.getInstance();

    /**
     * Compares day, month and year, each read in its own calendar's time zone; the time of day is
     * ignored.
     */
    public static boolean isSameDay(final Calendar first, final Calendar second) {
        return first.get(Calendar.DATE) == second.get(Calendar.DATE)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR);
    }

    /**
     * A future time, or one at least six days old (86,400,000 ms × 6 = 518,400,000 ms), gives
     * "dd.MM.yy". A time on today's calendar date gives the clock time, and anything else gives
     * the weekday name. For example, yesterday evening gives a weekday name even if it was only an
     * hour ago.
     */
    public static String formatTimestamp(long time_millis, Context context) {
        long now_millis = System.currentTimeMillis();
        String dateText = "";

        Calendar filetime = new GregorianCalendar();
        filetime.setTime(new Date(time_millis));

        Calendar oneDayAgo = new GregorianCalendar();
        // Never read afterwards.
        oneDayAgo.setTime(new Date(now_millis - 1000 * 60 * 60 * 24));

        Calendar now = Calendar.getInstance();
        long metr = now_millis - time_millis;
        // 86400000 * 6 still fits in an int, so the product does not overflow before the
        // comparison.
        if (metr < 0 || metr >= 86400000 * 6) {
            dateText = new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(filetime.getTime());
        } else {
            calendar.setTimeInMillis(time_millis);
            if (isSameDay(filetime, now)) {
                String strTimeFormat = "HH:mm";

                // The system setting is read on every call: "12" switches to hh:mm a, and null or
                // any other value keeps HH:mm.
                android.content.ContentResolver cv = context.getContentResolver();
                String timeFormatSetting = android.provider.Settings.System
                        .getString(cv, android.provider.Settings.System.TIME_12_24);
                if (timeFormatSetting != null && timeFormatSetting.equals("12")) {
                    strTimeFormat = "hh:mm a";
                }

                SimpleDateFormat sdf = new SimpleDateFormat(strTimeFormat, Locale.getDefault());
                dateText = sdf.format(filetime.getTime()).toString();
            } else {
                dateText = getDayName(calendar.get(Calendar.DAY_OF_WEEK));
            }
        }
        return dateText;
    }

    /**
     * Maps Calendar.SUNDAY through SATURDAY to the localized names in the application's resources;
     * any other value gives an empty string.
     */
    public static String getDayName(int day) {
        String name = "";
        switch (day) {
            case Calendar.SUNDAY:
                name = ZangiApplication.getContext().getResources().getString(StringIds.day_sunday);
                break;
            case Calendar.MONDAY:
                name = ZangiApplication.getContext().getResources().getString(StringIds.day_monday);
                break;
            case Calendar.TUESDAY:
                name = ZangiApplication.getContext().getResources().getString(StringIds.day_tuesday);
                break;
            case Calendar.WEDNESDAY:
                name = ZangiApplication.getContext().getResources().getString(StringIds.day_wednesday);
                break;
            case Calendar.THURSDAY:
                name = ZangiApplication.getContext().getResources().getString(StringIds.day_thursday);
                break;
            case Calendar.FRIDAY:
                name = ZangiApplication.getContext().getResources().getString(StringIds.day_friday);
                break;
            case Calendar.SATURDAY:
                name = ZangiApplication.getContext().getResources().getString(StringIds.day_saturday);
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
