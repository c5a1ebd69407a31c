/*
 * Collects static date helpers built on SimpleDateFormat and java.time: day and minute
 * differences, epoch conversion, formatting with a fixed or caller-given pattern, parsing by
 * string length or by caller pattern, and guessing a pattern by trying PATTERNS in order. Every
 * SimpleDateFormat is created inside the call that uses it rather than shared, so the static
 * methods keep no formatter state between calls. parse and formatter turn parse or format failures
 * into null, while formatDateStr lets ParseException escape.
 */
package com.drarenor.chatbi.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日期时间统一工具类
 */
public class DateTimeUtil {
    public final static Log logger = LogFactory.getLog(DateTimeUtil.class);
    public final static String DefaultFormatterPattern = "yyyy-MM-dd HH:mm:ss";
    public final static String FormatterPattern_US = "MM/dd/yyyy HH:mm:ss a";
    /**
     * Candidate patterns for getDateFormatterPattern(String), tried strictly in list order. Within
     * each group the longest time form comes before shorter ones, and the two-digit MM/dd groups
     * come before the single-digit M and d variants. The first pattern that round-trips wins, so
     * inserting an entry earlier can change which pattern is detected.
     */
    public final static List<String> PATTERNS = new ArrayList<String>();

    static {
        PATTERNS.add("yyyy-MM-dd HH:mm:ss");
        PATTERNS.add("yyyy-MM-dd HH:mm");
        PATTERNS.add("yyyy-MM-dd HH");
        PATTERNS.add("yyyy-MM-dd");
        PATTERNS.add("yyyyMMddHHmmss");
        PATTERNS.add("yyyyMMddHHmm");
        PATTERNS.add("yyyyMMddHH");
        PATTERNS.add("yyyyMMdd");
        PATTERNS.add("yyyyMM");
        PATTERNS.add("yyyy-MM");
        PATTERNS.add("yyyy/MM/dd HH:mm:ss");
        PATTERNS.add("yyyy/MM/dd HH:mm");
        PATTERNS.add("yyyy/MM/dd HH");
        PATTERNS.add("yyyy/MM/dd");
        PATTERNS.add("yyyy年MM月dd日HH时mm分ss秒");
        PATTERNS.add("yyyy年MM月dd日HH时mm分");
        PATTERNS.add("yyyy年MM月dd日HH时");
        PATTERNS.add("yyyy年MM月dd日");
        PATTERNS.add("yyyy年MM月");
        PATTERNS.add("yyyy年");
        PATTERNS.add("MM/dd/yyyy HH:mm:ss a");
        PATTERNS.add("MM/dd/yyyy HH:mm:ss");
        PATTERNS.add("MM/dd/yyyy HH:mm");
        PATTERNS.add("MM/dd/yyyy HH");
        PATTERNS.add("MM/dd/yyyy");
        PATTERNS.add("MMddyyyyHHmmss");
        PATTERNS.add("MMddyyyyHHmm");
        PATTERNS.add("MMddyyyyHH");
        PATTERNS.add("MMddyyyy");
        PATTERNS.add("yyyy-M-dd HH:mm:ss");
        PATTERNS.add("yyyy-M-dd HH:mm");
        PATTERNS.add("yyyy-M-dd HH");
        PATTERNS.add("yyyy-M-dd");
        PATTERNS.add("yyyyMddHHmmss");
        PATTERNS.add("yyyyMddHHmm");
        PATTERNS.add("yyyyMddHH");
        PATTERNS.add("yyyyMdd");
        PATTERNS.add("yyyyM");
        PATTERNS.add("yyyy-M");
        PATTERNS.add("yyyy/M/dd HH:mm:ss");
        PATTERNS.add("yyyy/M/dd HH:mm");
        PATTERNS.add("yyyy/M/dd HH");
        PATTERNS.add("yyyy/M/dd");
        PATTERNS.add("yyyy年M月dd日HH时mm分ss秒");
        PATTERNS.add("yyyy年M月dd日HH时mm分");
        PATTERNS.add("yyyy年M月dd日HH时");
        PATTERNS.add("yyyy年M月dd日");
        PATTERNS.add("yyyy年M月");
        PATTERNS.add("yyyy年");
        PATTERNS.add("M/dd/yyyy HH:mm:ss a");
        PATTERNS.add("M/dd/yyyy HH:mm:ss");
        PATTERNS.add("M/dd/yyyy HH:mm");
        PATTERNS.add("M/dd/yyyy HH");
        PATTERNS.add("M/dd/yyyy");
        PATTERNS.add("MddyyyyHHmmss");
        PATTERNS.add("MddyyyyHHmm");
        PATTERNS.add("MddyyyyHH");
        PATTERNS.add("Mddyyyy");
        PATTERNS.add("yyyy-M-d HH:mm:ss");
        PATTERNS.add("yyyy-M-d HH:mm");
        PATTERNS.add("yyyy-M-d HH");
        PATTERNS.add("yyyy-M-d");
        PATTERNS.add("yyyyMdHHmmss");
        PATTERNS.add("yyyyMdHHmm");
        PATTERNS.add("yyyyMdHH");
        PATTERNS.add("yyyyMd");
        PATTERNS.add("yyyyM");
        PATTERNS.add("yyyy-M");
        PATTERNS.add("yyyy/M/d HH:mm:ss");
        PATTERNS.add("yyyy/M/d HH:mm");
        PATTERNS.add("yyyy/M/d HH");
        PATTERNS.add("yyyy/M/d");
        PATTERNS.add("yyyy年M月d日HH时mm分ss秒");
        PATTERNS.add("yyyy年M月d日HH时mm分");
        PATTERNS.add("yyyy年M月d日HH时");
        PATTERNS.add("yyyy年M月d日");
        PATTERNS.add("yyyy年M月");
        PATTERNS.add("yyyy年");
        PATTERNS.add("M/d/yyyy HH:mm:ss a");
        PATTERNS.add("M/d/yyyy HH:mm:ss");
        PATTERNS.add("M/d/yyyy HH:mm");
        PATTERNS.add("M/d/yyyy HH");
        PATTERNS.add("M/d/yyyy");
        PATTERNS.add("MdyyyyHHmmss");
        PATTERNS.add("MdyyyyHHmm");
        PATTERNS.add("MdyyyyHH");
        PATTERNS.add("Mdyyyy");
        PATTERNS.add("yyyy-MM-d HH:mm:ss");
        PATTERNS.add("yyyy-MM-d HH:mm");
        PATTERNS.add("yyyy-MM-d HH");
        PATTERNS.add("yyyy-MM-d");
        PATTERNS.add("yyyyMMdHHmmss");
        PATTERNS.add("yyyyMMdHHmm");
        PATTERNS.add("yyyyMMdHH");
        PATTERNS.add("yyyyMMd");
        PATTERNS.add("yyyyMM");
        PATTERNS.add("yyyy-MM");
        PATTERNS.add("yyyy/MM/d HH:mm:ss");
        PATTERNS.add("yyyy/MM/d HH:mm");
        PATTERNS.add("yyyy/MM/d HH");
        PATTERNS.add("yyyy/MM/d");
        PATTERNS.add("yyyy年MM月d日HH时mm分ss秒");
        PATTERNS.add("yyyy年MM月d日HH时mm分");
        PATTERNS.add("yyyy年MM月d日HH时");
        PATTERNS.add("yyyy年MM月d日");
        PATTERNS.add("yyyy年MM月");
        PATTERNS.add("yyyy年");
        PATTERNS.add("MM/d/yyyy HH:mm:ss a");
        PATTERNS.add("MM/d/yyyy HH:mm:ss");
        PATTERNS.add("MM/d/yyyy HH:mm");
        PATTERNS.add("MM/d/yyyy HH");
        PATTERNS.add("MM/d/yyyy");
        PATTERNS.add("MMdyyyyHHmmss");
        PATTERNS.add("MMdyyyyHHmm");
        PATTERNS.add("MMdyyyyHH");
        PATTERNS.add("MMdyyyy");
    }


    /**
     * DateTimeFormatter is immutable, so this shared instance can be used from several threads,
     * unlike the per-call SimpleDateFormat objects below.
     */
    public static final DateTimeFormatter DefaultFormatter;
    public static final LocalDateTime DefaultDate;

    static {
        DefaultFormatter = DateTimeFormatter.ofPattern(DefaultFormatterPattern);
        // Midnight at the start of the epoch, with no zone attached.
        DefaultDate = LocalDateTime.of(1970, 1, 1, 0, 0);
    }

    /**
     * Unlike every other member this is an instance field, so it exists only on a DateTimeUtil
     * object; the US locale makes the 'a' marker read AM and PM.
     */
    public final SimpleDateFormat Formatter_US = new SimpleDateFormat(FormatterPattern_US, Locale.US);

    /**
     * 获取指定时间距 unix 纪元（UTC）的毫秒数
     *
     * @param dateTime dateTime
     * @return unix time
     */
    public static double getUnixEpoch(LocalDateTime dateTime) {
        // The date-time is read at offset zero (UTC), and toEpochSecond drops fractional seconds,
        // so the result is always a whole multiple of 1000; for example, 1.5 seconds after the
        // epoch gives 1000.0.
        return dateTime.toEpochSecond(ZoneOffset.ofHours(0)) * 1000L;
    }

    /**
     * 返回终止日期减去起始日期得到的天数
     *
     * @param startDate 起始日期
     * @param endDate   终止日期
     * @return 天数
     */
    public static int dayDiffer(Date startDate, Date endDate) {
        long day = endDate.getTime() - startDate.getTime();
        // Counts elapsed milliseconds, not calendar days, and integer division truncates toward
        // zero: 36 hours gives 1, and an end 36 hours before the start gives -1.
        return (int) (day / (1000 * 60 * 60 * 24));
    }

    public static int minutesDiffer(Date startDate, Date endDate) {
        // The absolute value makes argument order irrelevant; 90 seconds either way gives 1.
        long diff = Math.abs(endDate.getTime() - startDate.getTime());
        long diffMinutes = diff / (60 * 1000);
        return (int) diffMinutes;
    }

    /**
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return 天数
     */
    public static int dayDiffer(LocalDate startDate, LocalDate endDate) {
        // Uses calendar day numbers, so time of day plays no part; the result is negative when
        // endDate is earlier.
        long day = endDate.toEpochDay() - startDate.toEpochDay();
        return (int) day;
    }


    /**
     * Picks the pattern purely from the string length: 6 characters use a two-digit year, 10, 17
     * and 19 use slash-separated forms, and any other length falls back to yyyyMMdd.
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing,
     * and text that does not fit the chosen pattern raises ParseException.
     */
    public static Date formatDateStr(String DateStr) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        //len=6    yyMMdd
        if (DateStr.length() == 6) {
            df = new SimpleDateFormat("yyMMdd");
        }
        // len=10 yyyy/MM/dd
        else if (DateStr.length() == 10) {
            df = new SimpleDateFormat("yyyy/MM/dd");
        }
        //len=17 yyyy/MM/dd HHmmss
        else if (DateStr.length() == 17) {
            df = new SimpleDateFormat("yyyy/MM/dd HHmmss");
        }
        //len=19 yyyy/MM/dd HH:mm:ss
        else if (DateStr.length() == 19) {
            df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        }

        return df.parse(DateStr);
    }

    /**
     * 将date日期格式化后返回字符串
     *
     * @param date 日期，按 yyyy-MM-dd HH:mm:ss 格式化
     * @return 格式化后的日期字符串
     */
    public static String format(Date date) {
        // A new formatter per call, using the JVM default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(date);
    }

    /**
     * 将date日期格式化后返回字符串
     *
     * @return 格式化后的日期字符串
     */
    public static String format(Date date, String pattern) {
        // An invalid pattern throws IllegalArgumentException from the constructor; nothing is
        // caught here, unlike in formatter.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(date);
    }

    /**
     * 将dateStr转换成date
     */
    public static Date parse(String dateStr, String pattern) {
        // Blank input returns null before the pattern is looked at.
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        // Unless the pattern has an AM/PM marker, every ASCII letter becomes a space before parsing,
        // so an ISO "T" separator turns into a space and a trailing zone letter is trimmed away.
        dateStr = (StringUtils.contains(pattern, 'a') ? dateStr : dateStr.replaceAll("[a-zA-Z]", " ")).trim();
        // The letter stripping above already ran with the caller's pattern, so a blank pattern
        // counts as having no AM/PM marker; the default is applied only afterwards.
        if (StringUtils.isBlank(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        try {
            // parse(String) reads from the start and may stop before the end, so trailing text
            // after a complete match is ignored. Only parse failures become null; an invalid
            // pattern has already thrown while the formatter was being built.
            return df.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将date转换成dateStr
     */
    public static String formatter(Date date, String pattern) {
        // A blank pattern defaults to the same layout as DefaultFormatterPattern.
        if (StringUtils.isBlank(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        try {
            // Exceptions from format, such as one raised for a null date, become null; an invalid
            // pattern throws from the constructor above, outside the try.
            return df.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取日期的格式化样式
     */
    public static String getDateFormatterPattern(String dateStr) {
        SimpleDateFormat df = null;
        // Letters are blanked as in parse, so an ISO T separator becomes a space; Chinese unit
        // characters are not ASCII letters and survive for the patterns that contain them.
        dateStr = dateStr.replaceAll("[a-zA-Z]", " ").trim();
        String realPattern = null;
        for (String pattern : PATTERNS) {
            try {
                df = new SimpleDateFormat(pattern);
                Date date = df.parse(dateStr);
                // This is a round-trip check: a pattern is accepted only if formatting the parsed
                // date reproduces the cleaned string exactly. For example, a one-digit month
                // parses under MM but reformats with a leading zero, so that pattern is rejected
                // and a later M pattern is chosen. If nothing round-trips, the result is null.
                if (dateStr != null && dateStr.equals(df.format(date))) {
                    realPattern = pattern;
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                continue;
            }
        }
        return realPattern;
    }

    /**
     * 获取日期的格式化样式
     */
    public static String getDateFormatterPattern(Date date) {
        SimpleDateFormat df = null;
        String realPattern = null;
        // For any date that formats at all, the first pattern already gives non-blank text, so
        // this returns the first PATTERNS entry; the result is null only if every format call
        // throws, as for a null date.
        for (String pattern : PATTERNS) {
            try {
                df = new SimpleDateFormat(pattern);
                String dateStr = df.format(date);
                if (StringUtils.isNotBlank(dateStr)) {
                    realPattern = pattern;
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                continue;
            }
        }
        return realPattern;
    }
}
