/*
 * Formats the current time, turns a yyyy-MM-dd birthday into a localized age string, and formats
 * the time elapsed between two yyyy-MM-dd HH:mm:ss stamps as HH:mm:ss. Each call builds its own
 * SimpleDateFormat, because that class is not thread-safe. Invalid input yields "" for the age and
 * 00:00:00 for the duration instead of an exception.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;

import com.dalvonor.healthy.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具
 */
public class MyDateUtils {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间；format为空时用 yyyy-MM-dd HH:mm:ss
     */
    public static String getDateTimeNow(String format) {
        if (format == null || format.isEmpty()) {
            format = DATE_TIME_FORMAT;
        }
        // Locale.US keeps the digits ASCII regardless of the device language.
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * 根据生日（yyyy-MM-dd）算出年龄文字，生日为空或格式不对时返回""
     */
    public static String getAgeByBirthday(Context context, String birthday) {
        if (birthday == null || birthday.isEmpty()) {
            return "";
        }
        Date birth;
        try {
            birth = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday);
        } catch (ParseException e) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        // Subtracts the years, then takes one off if this year's birthday has not come yet. For
        // example, someone born on the 15th of a month, checked on the 14th of that month 24 years
        // later, gets 24 - 1 = 23.
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // Math.max clamps a future birthday to age 0.
        return context.getString(R.string.core_age_format, Math.max(age, 0));
    }

    /**
     * 两个时间（yyyy-MM-dd HH:mm:ss）之间经过的时长，格式 HH:mm:ss
     */
    public static String getTimeDifferenceTime(Context context, String startTime, String endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        long seconds;
        try {
            // Difference in whole seconds; the division truncates any leftover milliseconds.
            seconds = (sdf.parse(endTime).getTime() - sdf.parse(startTime).getTime()) / 1000;
        } catch (ParseException e) {
            seconds = 0;
        }
        // Reversed times and unparsable input both end up as "00:00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        // Example: 3725 seconds gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, so
        // "01:02:05". Hours do not wrap at 24, so 90000 seconds gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
