/*
 * Computes calendar dates and date ranges for Chinese time phrases, mostly relative to today on
 * the system clock, from the captured text pieces passed in as groups. Each parser returns a
 * String[][] whose rows are either a single yyyy-MM-dd date or an inclusive [start, end] pair; the
 * multi-range parsers return two rows. Numbers may arrive as digits or as the Chinese numerals one
 * to twelve, which convertCnNumToInt handles. yearMap turns a matched word into a year offset, and
 * halfMap turns one into "first" or another value.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Map;

public class DateUtils {
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // 辅助方法：将中文数字转换为整数
    public static int convertCnNumToInt(String cnNumStr) {
        // Only the whole strings for one through twelve are known, and any other text throws
        // IllegalArgumentException, so the parsers below try the digits check first.
        switch (cnNumStr) {
            case "一":
                return 1;
            case "二":
                return 2;
            case "三":
                return 3;
            case "四":
                return 4;
            case "五":
                return 5;
            case "六":
                return 6;
            case "七":
                return 7;
            case "八":
                return 8;
            case "九":
                return 9;
            case "十":
                return 10;
            case "十一":
                return 11;
            case "十二":
                return 12;
            default:
                throw new IllegalArgumentException("Unexpected Chinese number: " + cnNumStr);
        }
    }

    public static String[][] getOneYearAgo() {
        LocalDate today = LocalDate.now();
        // Subtracting a year clamps an invalid day to the month's last valid day, so a leap day
        // maps to the 28th.
        LocalDate oneYearAgo = today.minus(1, ChronoUnit.YEARS);
        return new String[][]{{oneYearAgo.format(formatter)}};
    }

    public static String[][] getOneYearAgo(String dateStr) {
        // Input not in yyyy-MM-dd form throws DateTimeParseException.
        LocalDate date = LocalDate.parse(dateStr, formatter);
        LocalDate oneYearAgo = date.minus(1, ChronoUnit.YEARS);
        return new String[][]{{oneYearAgo.format(formatter)}};
    }

    public static String[][] getOneMonthAgo(String dateStr) {
        LocalDate date = LocalDate.parse(dateStr, formatter);
        // Month arithmetic clamps the day, so the 31st of a month followed by a 30-day month goes
        // back to the 30th.
        LocalDate oneMonthAgo = date.minus(1, ChronoUnit.MONTHS);
        return new String[][]{{oneMonthAgo.format(formatter)}};
    }

    // 相对日期（天）
    public static String[][] parseRelativeDay(int offset) {
        LocalDate today = LocalDate.now();
        // A negative offset goes back in time; -1 gives yesterday.
        LocalDate targetDate = today.plusDays(offset);
        return new String[][]{{targetDate.format(formatter)}};
    }

    // 相对月份的通用方法
    public static String[][] parseRelativeMonth(int offset) {
        LocalDate today = LocalDate.now();
        // Moving to day 1 before adding months avoids day clamping, so offset -1 always yields the
        // whole previous month from its first day to its last.
        LocalDate firstDayOfTargetMonth = today.withDayOfMonth(1).plusMonths(offset);
        LocalDate lastDayOfTargetMonth = firstDayOfTargetMonth.with(TemporalAdjusters.lastDayOfMonth());
        return new String[][]{{firstDayOfTargetMonth.format(formatter), lastDayOfTargetMonth.format(formatter)}};
    }

    public static String[][] parseYearMonth(String[] groups,Map<String, Integer> yearMap) {
        int currentYear = LocalDate.now().getYear();
        String yearStr = groups[0];
        String monthStr = groups[1];

        // A year word missing from yearMap counts as offset 0, the current year. For example,
        // offset -1 with month "3" gives March of last year, from the 1st to the 31st.
        int yearOffset = yearMap.getOrDefault(yearStr, 0);
        int year = currentYear + yearOffset;
        int month = monthStr.matches("\\d+") ?
                Integer.parseInt(monthStr) : convertCnNumToInt(monthStr);

        // A month outside 1-12 makes LocalDate.of throw DateTimeException.
        LocalDate startDate = LocalDate.of(year, month, 1);
        LocalDate endDate = startDate.with(TemporalAdjusters.lastDayOfMonth());

        return new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
    }

    public static String[][] parseMonthOfYear(String[] groups) {
        int month = groups[0].matches("\\d+") ?
                Integer.parseInt(groups[0]) : convertCnNumToInt(groups[0]);

        LocalDate today = LocalDate.now();
        // Always uses the current year; only the month comes from groups.
        LocalDate startDate = LocalDate.of(today.getYear(), month, 1);
        LocalDate endDate = startDate.with(TemporalAdjusters.lastDayOfMonth());

        return new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
    }

    // 相对时长（天、月、年）
    public static String[][] parseRelativeDuration(String[] groups) {
        // groups[0] is the count and groups[1] the unit; the unit is tested for the day, month and
        // year characters in that order.
        int num = groups[0].matches("\\d+") ? Integer.parseInt(groups[0]) : convertCnNumToInt(groups[0]);
        LocalDate today = LocalDate.now();
        String unit = groups[1];

        String[][] result;

        if (unit.contains("天")) {
            // Gives the N days ending yesterday, so 7 covers today-7 through today-1, which is
            // exactly 7 days and excludes today.
            LocalDate startDate = today.minusDays(num);
            LocalDate endDate = today.minusDays(1);
            result = new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
        } else if (unit.contains("月")) {
            // Starts N months back on the same day of the month, clamped if needed, and ends
            // yesterday.
            LocalDate startDate = today.minusMonths(num);
            LocalDate endDate = today.minusDays(1);
            result = new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
        } else if (unit.contains("年")) {
            // Counts whole calendar years including the current one, from January 1 of year
            // (current - (N-1)) to December 31 of this year; 1 gives this year and 3 gives this
            // year plus the two before it.
            LocalDate startDate = today.minusYears(num-1).withDayOfYear(1);
            LocalDate endDate = today.with(TemporalAdjusters.lastDayOfYear());
            result = new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
        } else {
            throw new IllegalArgumentException("Unsupported unit: " + unit);
        }

        return result;
    }

    public static String[][] parseHalfYear(String[] groups, Map<String, Integer> yearMap, Map<String, String> halfMap) {
        String yearStr = groups[0];
        String halfStr = groups[1];

        // Only the value "first" selects the first half; any other value, or a word missing from
        // halfMap, falls through to July through December.
        String half = halfMap.get(halfStr); // first or second
        int year = LocalDate.now().getYear() + yearMap.getOrDefault(yearStr, 0);
        if ("first".equals(half)) {
            return new String[][]{{year + "-01-01",year + "-06-30"}};
        }else {
            return new String[][]{{year + "-07-01",year + "-12-31"}};
        }
    }

    public static String[][] parseYear(String[] groups, Map<String, Integer> yearMap) {
        String yearStr = groups[0];

        // The year word is resolved through yearMap with a default offset of 0, and the whole year
        // is returned.
        int currentYear = LocalDate.now().getYear() + yearMap.getOrDefault(yearStr, 0);
        return new String[][]{{currentYear + "-01-01", currentYear + "-12-31"}};
    }

    public static String[][] parseRelativeYear(int offset) {
        int targetYear = LocalDate.now().getYear() + offset;
        return new String[][]{{targetYear + "-01-01", targetYear + "-12-31"}};
    }

    public static String[][] parseRelativeWeek(int offset) {
        LocalDate today = LocalDate.now();
        // 设置本周的开始为周一
        WeekFields weekFields = WeekFields.of(DayOfWeek.MONDAY, 1); 
        // With Monday as day 1 of the week, this moves to this week's Monday before shifting by
        // whole weeks, so the range always runs Monday through Sunday; offset -1 gives last week.
        LocalDate startDate = today.with(weekFields.dayOfWeek(), 1).plusWeeks(offset);
        LocalDate endDate = startDate.plusDays(6);
        
        return new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
    }

    public static String[][] parseMultiYear() {
        int currentYear = LocalDate.now().getYear();
        int lastYear = currentYear - 1;
        // Returns two rows, last year first, each as a whole calendar year.
        return new String[][]{
            {lastYear + "-01-01", lastYear + "-12-31"},
            {currentYear + "-01-01", currentYear + "-12-31"}
        };
    }

    public static String[][] parseMultiYearMonth(String[] groups, Map<String, Integer> yearMap) {
        // Needs four groups, taken as two year-word and month pairs, each resolved by
        // parseYearMonth.
        String[][] result1 = parseYearMonth(new String[]{groups[0], groups[1]}, yearMap);
        String[][] result2 = parseYearMonth(new String[]{groups[2], groups[3]}, yearMap);
        return new String[][]{{result1[0][0],result1[0][1]}, {result2[0][0], result2[0][1]}};
    }

    public static String[][] parseYearMonthSpecific(String[] groups) {
        // The year must be plain digits, or parseInt throws NumberFormatException.
        int year = Integer.parseInt(groups[0]);
        int month = groups[1].matches("\\d+") ? Integer.parseInt(groups[1]) : convertCnNumToInt(groups[1]);

        LocalDate startDate = LocalDate.of(year, month, 1);
        LocalDate endDate = startDate.with(TemporalAdjusters.lastDayOfMonth());

        return new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
    }

    public static String[][] parseSpecificDate(String[] groups) {
        int year = Integer.parseInt(groups[0]);
        int month = Integer.parseInt(groups[1]);
        int day = Integer.parseInt(groups[2]);

        // All three parts must be digits, and an impossible day such as 31 in a 30-day month
        // throws DateTimeException.
        LocalDate specificDate = LocalDate.of(year, month, day);
        return new String[][]{{specificDate.format(formatter)}};
    }

    public static String[][] parseSpecificYear(String[] groups) {
        int year = Integer.parseInt(groups[0]);
        return new String[][]{{year + "-01-01", year + "-12-31"}};
    }

    public static String[][] parseCurrentMonthDay(String[] groups) {
        int day = Integer.parseInt(groups[0]);
        LocalDate today = LocalDate.now();
        // withDayOfMonth throws DateTimeException when the day exceeds the current month's length.
        LocalDate specificDate = today.withDayOfMonth(day);
        return new String[][]{{specificDate.format(formatter)}};
    }

    public static String[][] parseMonthDay(String[] groups) {
        int month = Integer.parseInt(groups[0]);
        int day = Integer.parseInt(groups[1]);
        LocalDate today = LocalDate.now();
        // Uses the current year, so day 29 of month 2 fails in a non-leap year.
        LocalDate specificDate = LocalDate.of(today.getYear(), month, day);
        return new String[][]{{specificDate.format(formatter)}};
    }

    public static String[][] parseRelativeQuarter(String[] groups, int yearOffset) {
        int currentYear = LocalDate.now().getYear() + yearOffset;
        int quarter = groups[0].matches("\\d+") ? Integer.parseInt(groups[0]) : convertCnNumToInt(groups[0]);
        // Quarter q starts at month (q-1)*3+1, so quarter 3 starts at month 7 and runs through the
        // end of month 9; a quarter above 4 gives a month past 12 and LocalDate.of throws.
        int startMonth = (quarter - 1) * 3 + 1;
        LocalDate startDate = LocalDate.of(currentYear, startMonth, 1);
        LocalDate endDate = startDate.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());

        return new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
    }

    public static String[][] parseCurrentYearQuarter(String[] groups) {
        return parseRelativeQuarter(groups, 0);
    }

    // 以本季度为基准的相对季度，跨年时调整年份
    public static String[][] parseRelativeQuarterOffset(int offset) {
        // Month 11 gives (11-1)/3+1 = quarter 4; an offset of 1 then makes 5, which wraps to
        // quarter 1 of next year.
        int currentQuarter = (LocalDate.now().getMonthValue() - 1) / 3 + 1;
        int targetQuarter = currentQuarter + offset;
        int yearOffset = 0;

        // The wrap adds or subtracts 4 only once, so offsets from -4 to 4 always land on quarters
        // 1 through 4.
        if (targetQuarter < 1) {
            targetQuarter += 4;
            yearOffset--;
        } else if (targetQuarter > 4) {
            targetQuarter -= 4;
            yearOffset++;
        }

        return parseRelativeQuarter(new String[]{String.valueOf(targetQuarter)}, yearOffset);
    }

    public static String[][] parseNDaysBefore(String[] groups) {
        // The count is read from groups[1], and groups[0] is not used; the range is the N days
        // ending yesterday.
        String numberStr = groups[1];
        int days = numberStr.matches("\\d+") ? Integer.parseInt(numberStr) : convertCnNumToInt(numberStr);
        LocalDate today = LocalDate.now();
        LocalDate startDate = today.minusDays(days);
        LocalDate endDate = today.minusDays(1);
        return new String[][]{{startDate.format(formatter), endDate.format(formatter)}};
    }

    public static String[][] parseNDaysAfter(String[] groups) {
        String numberStr = groups[1];
        int days = numberStr.matches("\\d+") ? Integer.parseInt(numberStr) : convertCnNumToInt(numberStr);
        LocalDate today = LocalDate.now();
        // Counts today as the first day, so 3 gives today through today+2.
        LocalDate endDate = today.plusDays(days - 1);
        return new String[][]{{today.format(formatter), endDate.format(formatter)}};
    }

    public static String[][] parseNDaysUnspecified(String[] groups) {
        String numberStr = groups[0];
        int days = numberStr.matches("\\d+") ?
                Integer.parseInt(numberStr) : 
                convertCnNumToInt(numberStr);

        LocalDate today = LocalDate.now();
        // Both ranges use the same count N: the future range runs from today through today+N-1,
        // and the past range covers the N days ending yesterday.
        String[][] futureRange = { {today.format(formatter), today.plusDays(days-1).format(formatter)} };
        String[][] pastRange = { {today.minusDays(days).format(formatter), today.minusDays(1).format(formatter)} };

        // 合并结果
        return new String[][]{
                {pastRange[0][0], pastRange[0][1] },
                { futureRange[0][0], futureRange[0][1] }
        };
    }

}
