/*
 * Turns timestamps, durations and elapsed times into display strings, using the app's string
 * resources for words such as today, yesterday and weekday names. The clock-time formatters read
 * the system 12/24-hour setting on every call and build a new SimpleDateFormat in the default
 * locale each time, so no formatter is shared between calls. formatLastSeen and formatRelativeDate
 * pick a today, yesterday, weekday or plain-date form by comparing the input with the current
 * clock. formatRelativeDate also writes the static calendar it inherits from TimeFormatter before
 * it reads the weekday, so that value changes on each call.
 */
package com.zalrebex.wispapp.util;

import android.content.Context;
import android.provider.Settings;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.TimeFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils extends TimeFormatter {
    /**
     * These three formatters are created once, when the class loads, so they keep the default
     * locale in effect at that moment.
     */
    static final DateFormat defaultFormat = DateFormat.getInstance();
    static final DateFormat localeDateTimeFormat = DateFormat.getDateTimeInstance();
    static final DateFormat timeFormat = DateFormat.getTimeInstance();

    public static String getYesterdayText() {
        return ZangiMainApplication.getContext().getResources().getString(R.string.day_yesterday);
    }

    /**
     * The result depends on the current clock. The same calendar day gives a time, the day before
     * gives yesterday, 30 or more days back gives a date, and anything else gives a date plus a
     * time. With isOnlyTime set, only the time, the lowercase yesterday word or the date is
     * returned, with no last_online_today, at or on words around it.
     */
    public static String formatLastSeen(Calendar calendar, boolean isOnlyTime) {
        Calendar todayCalendar = Calendar.getInstance();
        DateFormat dateFormatter = new SimpleDateFormat("dd/MM/yy",  Locale.getDefault());
        DateFormat timeFormatter;
        String format = Settings.System.getString(ZangiApplication.getContext().getContentResolver(),
                Settings.System.TIME_12_24);

        // Only the exact value "12" selects the 12-hour pattern; null, "24" or any other value
        // gives 24-hour output. A moment at 14:05 formats as "14:05" or "02:05 PM".
        if (format == null || !format.equals("12")) {
            timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        else {
            timeFormatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        // same moment one day (86400000 ms) earlier
        Calendar yesterdayCalendar = new GregorianCalendar();
        yesterdayCalendar.setTime(new Date(todayCalendar.getTimeInMillis() - 86400000L));

        if (isSameDay(calendar, todayCalendar)) {
            if (isOnlyTime) {
                return String.format("%s", timeFormatter.format(calendar.getTime()));
            }
            
            return String.format("%s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), 
            		ZangiMainApplication.getContext().getResources().getString(R.string.at_), timeFormatter.format(calendar.getTime()));
        } else if (isSameDay(calendar, yesterdayCalendar)) {
        	if (isOnlyTime) {
        		return getYesterdayText().toLowerCase();
        	}
        	
            return String.format("%s %s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), getYesterdayText().toLowerCase(),
            		ZangiMainApplication.getContext().getResources().getString(R.string.at), timeFormatter.format(calendar.getTime()));
        } else if (todayCalendar.getTime().getTime() - calendar.getTime().getTime() >= 2592000000L) { // 30 days
        	if (isOnlyTime) {
        		return String.format("%s", dateFormatter.format(calendar.getTime()));
        	}
        	
            return String.format("%s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today),
            		ZangiMainApplication.getContext().getResources().getString(R.string.on), dateFormatter.format(calendar.getTime()));
        } else {
        	// This branch covers gaps from two days up to just under 30 days. It adds the time,
        	// which the 30-day branch leaves out.
        	if (isOnlyTime) {
        		return String.format("%s", dateFormatter.format(calendar.getTime()));
        	}
        	
            return String.format("%s %s %s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today),ZangiMainApplication.getContext().getResources().getString(R.string.on), 
            		dateFormatter.format(calendar.getTime()), 
            		ZangiMainApplication.getContext().getResources().getString(R.string.at), timeFormatter.format(calendar.getTime()));
        }
    }

    /**
     * Math.abs means a timestamp up to six days in the future is treated like a past one. For
     * example, three days ago gives a weekday name, and ten days ago gives a date such as
     * "05.03.21" in the "dd.MM.yy" pattern.
     */
    public static String formatRelativeDate(long mills) {
        long nowInMills = System.currentTimeMillis();

        Calendar messageCalendar = new GregorianCalendar();
        messageCalendar.setTime(new Date(mills));

        Calendar yesterdayCalendar = new GregorianCalendar();
        yesterdayCalendar.setTime(new Date(nowInMills - 86400000L));

        Calendar nowCalendar = Calendar.getInstance();
        // within six days: today, yesterday or the weekday name
        if (Math.abs(nowInMills - mills) < 86400000L * 6L) {

            // The static calendar field is set here because getDayName reads its DAY_OF_WEEK
            // below. Each call overwrites that shared value.
            calendar.setTimeInMillis(mills);
            if (isSameDay(messageCalendar, nowCalendar)) {
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_today);
            }

            if (isSameDay(messageCalendar, yesterdayCalendar)) {
                return ZangiMainApplication.getContext().getResources().getString(R.string.day_yesterday);
            }

            int dayInt = calendar.get(Calendar.DAY_OF_WEEK);

            return getDayName(calendar, dayInt);
        } else {
            
            // This pattern uses dots, unlike the slash pattern in formatLastSeen.
            SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yy",  Locale.getDefault());
            return formater.format(messageCalendar.getTime());
        }
    }

    public static String formatLongDate(long milliseconds) {
        Date date = new Date(milliseconds);
        // The output is the full month name, a two-digit day and a four-digit year, in the default
        // locale.
        DateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy",  Locale.getDefault());
        return formatter.format(date);
    }

    public static String formatTimeWithSeconds(long milliseconds, Context context) {
        Date date = new Date(milliseconds);

        DateFormat formatter;
        String format = Settings.System.getString(context.getContentResolver(),
                Settings.System.TIME_12_24);
        if (format == null || !format.equals("12")) {

            formatter = new SimpleDateFormat("HH:mm:ss",  Locale.getDefault());

        }
        else {
            formatter = new SimpleDateFormat("hh:mm:ss a",  Locale.getDefault());
        }
       

        return formatter.format(date);
    }

    public static String formatTimeShort(long milliseconds, Context context) {
        Date date = new Date(milliseconds);
        DateFormat formatter;
        String format = Settings.System.getString(context.getContentResolver(),
                Settings.System.TIME_12_24);
        if (format == null || !format.equals("12")) {

            formatter = new SimpleDateFormat("HH:mm",  Locale.getDefault());

        }
        else {
            formatter = new SimpleDateFormat("hh:mm a",  Locale.getDefault());
        }

        return formatter.format(date);
    }

    public static String formatDateTime(long milliseconds, Context context) {
        DateFormat formatter;
        String format = Settings.System.getString(context.getContentResolver(),
                Settings.System.TIME_12_24);
        if (format == null || !format.equals("12")) {

            formatter = new SimpleDateFormat("dd/MM/yy HH:mm",  Locale.getDefault());

        }
        else {
            formatter = new SimpleDateFormat("dd/MM/yy hh:mm a",  Locale.getDefault());
        }
        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so no
        // Date is built here.
        return formatter.format(milliseconds);
    }

    /**
     * The calendar argument is not read. Only dayInt decides the result, and any value outside
     * Calendar.SUNDAY to Calendar.SATURDAY returns the empty string.
     */
    public static String getDayName(Calendar calendar, int dayInt) {
        String day = "";
        switch (dayInt) {
            case Calendar.SUNDAY:
                day = ZangiMainApplication.getContext().getResources().getString(R.string.day_sunday);
                break;
            case Calendar.MONDAY:
                day = ZangiMainApplication.getContext().getResources().getString(R.string.day_monday);
                break;
            case Calendar.TUESDAY:
                day = ZangiMainApplication.getContext().getResources().getString(R.string.day_tuesday);
                break;
            case Calendar.WEDNESDAY:
                day = ZangiMainApplication.getContext().getResources().getString(R.string.day_wednesday);
                break;
            case Calendar.THURSDAY:
                day = ZangiMainApplication.getContext().getResources().getString(R.string.day_thursday);
                break;
            case Calendar.FRIDAY:
                day = ZangiMainApplication.getContext().getResources().getString(R.string.day_friday);
                break;
            case Calendar.SATURDAY:
                day = ZangiMainApplication.getContext().getResources().getString(R.string.day_saturday);
                break;
        }

        return day;
    }

    /**
     * Hours are not wrapped into days. 3725000 ms is 3725 s, so h=1, m=2, s=5, giving "01:02:05".
     * 65000 ms gives "01:05". Hours of 100 or more keep all their digits.
     */
    public static String formatDuration(long durationMillis) {
        String res;

        long durationInSeconds = durationMillis / 1000L;
        int seconds = (int) (durationInSeconds % 60L);
        int minutes = (int) (durationInSeconds % 3600L / 60L);
        int hours = (int) (durationInSeconds / 3600L);
        String secondsStr = Integer.toString(seconds);
        String minutesStr = Integer.toString(minutes);
        String hoursStr = Integer.toString(hours);

        // Each part is padded on the left to at least two digits. After the first pass the lengths
        // are already 2 or more, so the second pass leaves them as they are.
        for (int i = 0; i < 2; i++) {
            secondsStr = secondsStr.length() < 2 ? "0" + secondsStr : secondsStr;
            minutesStr = minutesStr.length() < 2 ? "0" + minutesStr : minutesStr;
            hoursStr = hoursStr.length() < 2 ? "0" + hoursStr : hoursStr;
        }

        if (hours > 0) {
            res = hoursStr + ":" + minutesStr + ":" + secondsStr;
        } else {
            res = minutesStr + ":" + secondsStr;
        }

        return res;
    }

    /**
     * Each unit is the total in that unit minus the whole larger units already counted. For
     * 90061000 ms: days=1, hours=25−24=1, minutes=1501−1500=1, seconds=90061−90060=1, giving
     * "1d01:01:01".
     */
    public static String formatElapsed(long elapsedMillis) {
        long days = TimeUnit.MILLISECONDS.toDays(elapsedMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(elapsedMillis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(elapsedMillis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis));

        String elapsed;
        if (days > 0) {
            elapsed = String.format(Locale.getDefault(), "%dd%02d:%02d:%02d", days, hours, minutes, seconds);
        } else if (hours > 0) {
            elapsed = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            elapsed = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }

        return elapsed;
    }

    public static long elapsedSince(long timestamp) {
        return System.currentTimeMillis() - timestamp;
    }

    /**
     * A future timestamp makes elapsed negative, so it also counts as within 48 hours.
     */
    public static boolean isWithin48Hours(long timestamp) {
        long elapsed = DateUtils.elapsedSince(timestamp);
        return elapsed < TimeUnit.HOURS.toMillis(48);
    }
}
