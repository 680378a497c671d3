/*
 * Converts between date-time strings, Date values and millisecond durations, and builds short
 * Chinese relative-time labels. getTimeAgo parses its input through parseDateTime with the shared
 * yyyy-MM-dd HH:mm:ss formatter and compares the result with the current clock. formatDuration
 * delegates to formatDurationWithHours, and parseDuration goes the other way over the same hours,
 * minutes and seconds split.
 */
package com.norteno.dahai.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class DateUtils {
    /**
     * Shared day-only formatter; getTimeAgo compares two strings made with it to decide whether
     * the time falls on today's date.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());

    /**
     * 将字符串解析为日期格式类型的数据
     */
    private static Date parseDateTime(String dateTime) {
        Date date = null;
        try {
            // A string that doesn't match yyyy-MM-dd HH:mm:ss leaves date null, which getTimeAgo
            // turns into "Unknown".
            date = DATE_TIME_FORMAT.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 将时间转化为毫秒
     *
     * @param time 时间格式为 00:00:00
     */
    public static long parseDuration(String time) {
        long duration;
        // Fields are read by position: three fields are hours, minutes and seconds, and two are
        // minutes and seconds. Any other count leaves all three at zero, so the result is 0. For
        // example "01:02:03" gives (3600 + 120 + 3) * 1000 = 3723000 and "02:03" gives 123000. A
        // non-numeric field throws NumberFormatException from Integer.parseInt.
        String[] times = time.split(":");
        if (times.length <= 0) {
            duration = 0;
        } else {
            int hours = 0, minutes = 0, seconds = 0;
            if (times.length == 3) {       //时分秒模式
                hours = Integer.parseInt(times[0]);
                minutes = Integer.parseInt(times[1]);
                seconds = Integer.parseInt(times[2]);
            }
            if (times.length == 2) {        //分钟秒模式
                minutes = Integer.parseInt(times[0]);
                seconds = Integer.parseInt(times[1]);
            }
            duration = (hours * 3600 + minutes * 60 + seconds) * 1000;
        }
        return duration;
    }

    /**
     * 计算与当前时间的间隔描述
     *
     * @param time 时间的格式为yyyy-MM-dd HH:mm:ss
     */
    public static String getTimeAgo(String time) {
        Date createTime = parseDateTime(time);
        if (createTime == null) {
            return "Unknown";
        }
        String interval = "";
        Calendar calendar = Calendar.getInstance();
        String currentDate = DATE_FORMAT.format(calendar.getTime());
        String createDate = DATE_FORMAT.format(createTime);
        // On the same calendar date the label is whole hours elapsed, or whole minutes when under
        // an hour. For example, created at 09:10 with the time now 10:30 is 80 minutes, so hourBit
        // is 1 and the label is "1小时前". Created at 10:05 is 25 minutes, which gives "25分钟前".
        if (currentDate.equals(createDate)) {
            int hourBit = (int) ((calendar.getTimeInMillis() - createTime.getTime()) / 3600000L);
            if (hourBit == 0) {     //同一小时内
                hourBit = (int) (calendar.getTimeInMillis() - createTime.getTime()) / 60000;
                // Less than a minute would read 0 minutes, so it is raised to 1.
                hourBit = Math.max(hourBit, 1);
                interval = hourBit + "分钟前";
            } else {
                interval = hourBit + "小时前";
            }
        } else {
            // Whole local days since the epoch: each time is shifted by the time zone's offset at
            // that time, so dayBit counts local calendar dates.
            long currentDays = (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis())) / 86400000L;
            long createDays = (createTime.getTime() + calendar.getTimeZone().getOffset(createTime.getTime())) / 86400000L;
            // A difference of 1 or 2 maps to a fixed word, 3 to 5 to a day count, and over 5 to
            // the plain date. A creation date after today gives a negative count, which no branch
            // matches, so the empty interval is returned.
            long dayBit = currentDays - createDays;
            if (dayBit == 0) {      //同一天
                int hourBit = (int) ((calendar.getTimeInMillis() - createTime.getTime()) / 3600000L);
                if (hourBit == 0) {     //同一小时内
                    hourBit = (int) (calendar.getTimeInMillis() - createTime.getTime()) / 60000;
                    hourBit = Math.max(hourBit, 1);
                    interval = hourBit + "分钟前";
                } else {
                    interval = hourBit + "小时前";
                }
            } else if (dayBit == 1) {    //昨天
                interval = "昨天";
            } else if (dayBit == 2) {    //前天
                interval = "前天";
            } else if (dayBit > 2 && dayBit <= 5) {    //三到五天前
                interval = dayBit + "天前";
            } else if (dayBit > 5) {
                interval = DATE_FORMAT.format(createTime);
            }
        }
        return interval;
    }

    /**
     * 格式化时间(毫秒)
     * 转换为 00:00 样式
     */
    public static String formatDuration(long millis) {
        return formatDurationWithHours(millis, false);
    }

    /**
     * 格式化时间(毫秒)
     * 转换为 00:00 或 00:00:00 样式
     */
    public static String formatDurationWithHours(long millis, boolean showHours) {
        // Division truncates, so sub-second remainders are dropped. For example, 3725000 ms is
        // 3725 s: seconds 5, minutes 62 % 60 = 2 and hours 1, giving "01:02:05". Any hours above
        // zero force the three-field form even when showHours is false.
        int totalSeconds = (int) (millis / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;

        if (showHours || hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * 获取当前时间,格式yyyy-MM-dd HH:mm:ss
     *
     * @return 当前时间
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * 将秒转换成日期
     */
    public static String formatDate(long time) {
        // The argument is in seconds; multiplying by 1000 gives epoch milliseconds, boxed as a
        // Long that SimpleDateFormat formats as a Number.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(1000 * time);
    }

}
