/*
 * Static helpers for clock arithmetic and for text: UTC offset strings, shifting a date by
 * minutes, hours:minutes text, locale date-time text and elapsed working time. The methods share
 * no state, and calculateTimeDifferenceToNowWithoutBreakTime uses formatIntoHHMM(long) to build
 * its signed result.
 */
package com.fenverex.timr.teamtracking.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static String getTimezone(Date localTime, TimeZone timeZone) {
        int offset = timeZone.getRawOffset();
        // Daylight saving is added only when the given date falls in daylight time, so one zone
        // can give different offsets for different dates.
        if (timeZone.inDaylightTime(localTime)) {
            offset += timeZone.getDSTSavings();
        }
        String sign = offset >= 0 ? "+" : "-";
        // Division truncates toward zero, so abs still gives whole parts for negative offsets,
        // e.g. -19,800,000 ms gives hours 5 and minutes 330 % 60 = 30, i.e. "-05:30".
        int hours = Math.abs(offset / (60 * 60 * 1000));
        int minutes = Math.abs(offset / (60 * 1000)) % 60;
        return String.format(Locale.US, "%s%02d:%02d", sign, hours, minutes);
    }

    public static Date addMinutes(Date date, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    public static String formatIntoHHMM(long seconds) {

        // Leftover seconds are dropped and hours are not wrapped at 24, e.g. 3,725 s gives "01:02"
        // and 90,000 s gives "25:00".
        long hours = seconds / 3600,
                minutes = (seconds % 3600) / 60;

        return new StringBuilder().append(hours < 10 ? "0" : "").append(hours)
                .append(":").append(minutes < 10 ? "0" : "").append(minutes)
                .toString();
    }

    public static String formatIntoHHMM(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    public static String getLocaleDateTimeString(Date date, Context ctx) {
        if (date == null || ctx == null) return null;

        StringBuilder builder = new StringBuilder();

        builder.append(DateFormat.getDateFormat(ctx).format(date)).append(", ");
        builder.append(DateFormat.getTimeFormat(ctx).format(date));
        return builder.toString();
    }

    public static int getDifferenceInMinutes(long from, long to) {
        // The argument order does not matter, and partial minutes are truncated, e.g. 119,999 ms
        // gives 1.
        return (int) ((Math.abs(to - from) / 1000) / 60);
    }

    public static String calculateTimeDifferenceToNowWithoutBreakTime(Date startTime, Date pausedTime, int breakTime) {
        long now = System.currentTimeMillis();
        long diff = (now - startTime.getTime());
        // Removing the time since the pause began leaves pausedTime minus startTime, so a paused
        // timer stops growing.
        if (pausedTime != null)
            diff = diff - (now - pausedTime.getTime());
        // breakTime is in minutes.
        diff = diff - (60 * 1000 * breakTime);
        // Example: started 2 h ago with a 30-minute break, diff is 5,400,000 ms, giving "01:30h";
        // a break longer than the elapsed time gives a leading "-".
        String time = TimeUtils.formatIntoHHMM(Math.abs(diff) / 1000) + "h";
        if (diff < 0) {
            time = "-" + time;
        }
        return time;
    }
}
