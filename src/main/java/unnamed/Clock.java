/*
 * Keeps one shared clock holding local wall-clock time as epoch milliseconds plus the zone's raw
 * offset, with no daylight-saving adjustment, split into year, month, day, hour, minute and
 * second. getInstance creates the instance lazily and calls refresh, which recomputes everything
 * from scratch. tick advances the time cheaply: it recomputes a field only when the unit below it
 * wrapped, and it falls back to refresh when the clock moved backwards. formatTime builds "HH:MM"
 * only on minute changes, and toMillis converts calendar fields back to UTC milliseconds using the
 * same leap-year rule.
 */
package unnamed;

import java.util.Calendar;

/**
 * 时钟类
 * <p>
 * 获取并维护当前时间，支持系统时区调整
 * 采用单例模式，每次获取时重新计算时间戳
 * </p>
 *
 */
public final class Clock {
    /** 本地时间（含时区偏移的毫秒时间戳） */
    private long localTime;
    /** 时区偏移（毫秒） */
    private long timeZoneOffset;
    /** 单例实例 */
    private static Clock instance;
    /** 上次格式化的分钟缓存 */
    private int cachedMinute = -1;
    /** 当前年份 */
    public int year;
    /** 当前月份（1-12） */
    public int month;
    /** 当前日期 */
    public int dayOfMonth;
    /** 当前小时（0-23） */
    private int hour;
    /** 当前分钟（0-59） */
    private int minute;
    /** 当前秒（0-59） */
    private int second;

    // 私有构造方法，禁止外部实例化
    private Clock() {
    }

    /**
     * 获取Clock单例，自动刷新当前时间
     *
     * @return 时钟实例
     */
    public static Clock getInstance() {
        // Every call refreshes, including the first, so the returned fields and the time-zone
        // offset match the moment of the call.
        if (instance == null) {
            instance = new Clock();
        }
        instance.refresh();
        return instance;
    }

    /**
     * 格式化当前时间为"HH:MM"字符串
     * 仅当分钟变化时才重新生成字符串
     *
     * @return 格式化的时间字符串（未变化时返回null）
     */
    public final String formatTime() {
        // This returns null when the minute is unchanged, so the caller keeps its previous string.
        // cachedMinute starts at -1, so the first call always returns the time.
        if (cachedMinute != minute) {
            // Recording the minute before building the string makes later calls in the same minute
            // return null.
            cachedMinute = minute;

            String hourStr = String.valueOf(instance.hour);

            String minuteStr = String.valueOf(instance.minute);

            // padTwoDigits gives a fixed width, so hour 7 and minute 5 become "07:05".
            return new StringBuffer(padTwoDigits(hourStr))
                    .append(":").append(padTwoDigits(minuteStr)).toString();
        }
        return null;
    }

    /**
     * 时钟滴答，每次调用时推进时间
     * <p>
     * 处理时间跨小时/跨天的情况，跨天时更新年/月/日
     * </p>
     */
    public final void tick() {
        // Adds the offset stored by the last refresh, so now can be compared directly with
        // localTime.
        long now = System.currentTimeMillis();
        now += timeZoneOffset;

        // 如果时间回退（调整了系统时间），重新刷新
        if (now < localTime) {
            // refresh rereads the offset and recomputes the date and every field, so the cascade
            // below normally finds nothing to change.
            instance.refresh();
        }

        localTime = now;
        // Second within the minute, for example 3,725,000 ms: 3,725,000 % 60,000 = 5,000, and
        // 5,000 / 1,000 gives 5.
        int sec = (int) ((localTime % 60000L) / 1000L);

        // 秒变化时才处理
        if (sec != second) {
            // 如果秒减小了（跨分钟）
            if (sec < second) {
                // A smaller second than the stored one means the minute rolled over, so the minute
                // is recomputed only on that wrap.
                int min = (int) ((localTime % 3600000L) / 60000L);
                // 分钟变化时才处理
                if (min != minute) {
                    if (min < minute) {
                        // In the same way, the hour is recomputed only when the minute went down,
                        // and the date only when the hour went down past midnight.
                        int hr = (int) ((localTime % 86400000L) / 3600000L);
                        if (hr != hour) {
                            // 小时减小了（跨天），重新计算日期
                            if (hr < hour) {
                                // computeDate reads localTime, which was already set to now above.
                                computeDate();
                            }
                            hour = hr;
                        }
                    }
                    minute = min;
                }
            }
            second = sec;
        }
    }

    /**
     * 刷新时间数据
     * <p>
     * 重新获取时区偏移、计算日期、设置小时/分钟/秒
     * </p>
     */
    private void refresh() {
        // 获取系统时区偏移量
        timeZoneOffset =
                Calendar.getInstance().getTimeZone()
                        .getRawOffset();

        // 获取系统时间
        localTime = System.currentTimeMillis();

        // 应用时区偏移
        localTime += timeZoneOffset;

        // 计算日期（年月日）
        computeDate();

        // For 45,000,000 ms into a day: 45,000,000 / 3,600,000 gives hour 12, and 1,800,000 /
        // 60,000 gives minute 30.
        hour = (int) ((localTime % 86400000L) / 3600000L);
        minute = (int) ((localTime % 3600000L) / 60000L);
        second = (int) ((localTime % 60000L) / 1000L);
    }

    /**
     * 根据当前时间戳计算年、月、日
     * <p>
     * 从1970年开始逐年累加，判断是否闰年
     * </p>
     */
    private void computeDate() {
        year = 1970;
        // Whole days since 1970-01-01 in local time.
        long totalDays = localTime / 86400000L;
        int daysInYear = 0;
        int monthDays;

        // 跳过完整的年份
        while (totalDays - (daysInYear += isLeapYear(year) ? 366 : 365) >= 0L) {
            year++;
        }
        daysInYear -= isLeapYear(year) ? 366 : 365;

        totalDays -= daysInYear;
        daysInYear = 0;
        month = 1;
        monthDays = 0;

        // 跳过完整的月份
        while ((int) totalDays - daysInYear >= 0) {
            switch (month++) {
                case 2:
                    monthDays = 28;
                    if (isLeapYear(year)) {
                        monthDays = 29;
                    }
                    break;
                case 9:
                case 6:
                case 4:
                case 11:
                    monthDays = 30;
                    break;
                default:
                    monthDays = 31;
                    break;
            }
            daysInYear += monthDays;
        }

        // Steps back to the month that was passed. dayOfMonth is 35 - (59 - 28) + 1 = 5, giving
        // February 5.
        if ((int) totalDays < daysInYear) {
            month--;
            dayOfMonth = (int) totalDays - (daysInYear - monthDays) + 1;
        } else {
            dayOfMonth = 1;
        }
    }

    /**
     * 判断是否为闰年
     * <p>
     * 规则：能被4整除但不能被100整除，或能被400整除
     * </p>
     *
     * @param year 年份
     * @return true表示闰年
     */
    private static boolean isLeapYear(int year) {
        // 1900 is divisible by 100 but not 400, so it is not a leap year. 2000 passes through the
        // divisible-by-400 test, and 2024 passes the divisible-by-4 test.
        if ((year % 4 != 0 || year % 100 == 0) && year % 400 != 0) {
            return false;
        }
        return true;
    }

    /**
     * 将日期时间转换为毫秒时间戳
     *
     * @param year  年
     * @param month 月
     * @param day   日
     * @param hour  时
     * @param min   分
     * @param sec   秒
     * @return 毫秒时间戳（基于1970年1月1日）
     */
    public static long toMillis(int year, int month, int day, int hour, int min, int sec) {
        // Counts whole years and months from 1970, then adds the zero-based day and the time of
        // day. Subtracting the raw zone offset turns the local wall time into UTC, the mirror of
        // refresh adding it. For example, (1970, 1, 2, 0, 0, 0) with a zero offset gives
        // 86,400,000.
        int y = 1970;
        long millis = 0L;

        // 累加1970年到目标年之间的天数
        while (y < year) {
            if (isLeapYear(y)) {
                // 366 × 86,400,000 ms. The other branch uses 365 × 86,400,000.
                millis += 31622400000L;
                y++;
            } else {
                millis += 31536000000L;
                y++;
            }
        }

        // After the year loop, y equals the target year, so February's length follows that year's
        // leap status.
        int monthIndex = 0;
        int dayCount = 0;

        // 累加1月到目标月之间的天数
        while (true) {
            switch (++monthIndex) {
                case 2:
                    dayCount = 28;
                    if (isLeapYear(y)) {
                        dayCount = 29;
                    }
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    dayCount = 30;
                    break;
                default:
                    dayCount = 31;
                    break;
            }

            // Breaks before adding the target month itself. Month 3 therefore adds January and
            // February, and month 1 adds nothing.
            if (monthIndex >= month) {
                break;
            }

            // The long literal keeps the multiplication in long arithmetic.
            millis += dayCount * 86400000L;
        }

        // 加上日数
        day--;

        // 应用时区偏移
        return millis + day * 86400000L + hour * 60 * 60 * 1000
                + min * 60 * 1000 + sec * 1000
                - Calendar.getInstance().getTimeZone().getRawOffset();
    }

    /**
     * 将字符串补零至两位
     *
     * @param s 原字符串
     * @return 补零后的字符串
     */
    private static String padTwoDigits(String s) {
        // A one-character value such as "7" becomes "07". Longer strings come back unchanged.
        if (s.length() >= 2) {
            return s;
        }
        return new StringBuffer("0").append(s).toString();
    }
}
