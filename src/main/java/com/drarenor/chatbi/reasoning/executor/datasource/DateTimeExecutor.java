/*
 * Computes a fixed set of calendar reference dates from the current clock and returns them on one
 * Output, mostly as "yyyy-MM-dd" strings plus a few year and year-month strings, so later pipeline
 * steps can resolve relative time phrases. doProcess is the only entry point. Each private helper
 * builds its own Calendar or LocalDate, and the formatting helpers turn the results into strings.
 * Nothing is kept between calls, and the "logCheckDtos" list from the context is passed through,
 * or replaced by an empty list when it is absent.
 */
package com.drarenor.chatbi.reasoning.executor.datasource;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 计算常用日期并放入上下文
 */
public class DateTimeExecutor implements Executor {
    /**
     * Pattern used by formatDate for every full-date key; getPastOrFutureDate builds its own
     * formatter with the same pattern.
     */
    private static final String date_format = "yyyy-MM-dd";
    private static final String year_format = "yyyy";

    @Override
    public Output doProcess(JSONObject context) {
        // A missing or null entry becomes an empty CopyOnWriteArrayList, so the "logCheckDtos" key
        // is always present in the output; otherwise the same list object from the context is put
        // back.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>)context.get("logCheckDtos");
        // 当前时间
        Date date = new Date();
        // Only currentDate, lastMonth and lastDay are derived from this date; every other helper
        // reads the clock on its own.
        return Output.through("currentDate", formatDate(date))
                // 上个月
                .keep("lastMonth", formatDate(getLastMonthDate(date)))
                // 上一天
                .keep("lastDay", formatDate(getLastDayDate(date)))
                // 本月第一天
                .keep("currentMonthFirst", formatDate(currentMonthFirst()))
                // 本月最后一天
                .keep("currentMonthTheLast", formatDate(currentMonthTheLast()))
                // 上月第一天
                .keep("lastMonthFirst", formatDate(lastMonthFirst()))
                // 上月最后一天
                .keep("lastMonthTheLast", formatDate(lastMonthTheLast()))
                // 本年第一天
                .keep("currentYearFirst", formatDate(currentYearFirst()))
                // 本年最后一天
                .keep("currentYearTheLast", formatDate(currentYearTheLast()))
                // 上年第一天
                .keep("lastYearFirst", formatDate(lastYearFirst()))
                // 上年最后一天
                .keep("lastYearTheLast", formatDate(lastYearTheLast()))
                // 上一个季度开始
                .keep("lastQuarterStart", formatDate(getStartQuarter(new Date())))
                // 上一个季度结尾
                .keep("lastQuarterEnd", formatDate(getLastQuarter(new Date())))
                // 本季度开始
                .keep("currentQuarterStart", formatDate(getStartOrEndDayOfQuarter(true)))
                // 本季度结尾
                .keep("currentQuarterEnd", formatDate(getStartOrEndDayOfQuarter(false)))
                // 当前年
                .keep("currentYear", formatYear(currentYearFirst()))
                // 上一年
                .keep("lastYear", formatYear(lastYearFirst()))
                // 去年同月第一天、最后一天
                .keep("lastYearMonthFirst", formatDate(lastYearMonthFirst()))
                .keep("lastYearMonthTheLast", formatDate(lastYearMonthTheLast()))
                .keep("pastSevenDay", getPastOrFutureDate(7,false))
                .keep("futureSevenDay", getPastOrFutureDate(7,true))
                .keep("pastThirtyDay", getPastOrFutureDate(30,false))
                .keep("futureThirtyDay", getPastOrFutureDate(30,true))
                .keep("pastSixtyDay", getPastOrFutureDate(60,false))
                .keep("futureSixtyDay", getPastOrFutureDate(60,true))
                .keep("pastNinetyDay", getPastOrFutureDate(90,false))
                .keep("futureNinetyDay", getPastOrFutureDate(90,true))
                .keep("pastOneHundredTwentyDay", getPastOrFutureDate(120,false))
                .keep("futureOneHundredTwentyDay", getPastOrFutureDate(120,true))
                .keep("pastOneHundredFiftyDay", getPastOrFutureDate(150,false))
                .keep("futureOneHundredFiftyDay", getPastOrFutureDate(150,true))
                .keep("pastOneHundredEightyDay", getPastOrFutureDate(180,false))
                .keep("futureOneHundredEightyDay", getPastOrFutureDate(180,true))
                .keep("nextMonth", getNextMonth())
                .keep("logCheckDtos", logCheckDtos);
    }

    /**
     * Goes back one year, then pins the day to that month's length; from 29 February in a leap
     * year the add lands on 28 February, whose maximum is 28.
     */
    private Date lastYearMonthTheLast() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * One year back with the day set to 1; the time of day is kept but dropped when the date is
     * formatted.
     */
    private Date lastYearMonthFirst() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 获取当前日期的上一个月
     *
     * @param currentDate
     * @return
     */
    private Date getLastMonthDate(Date currentDate) {
        // Calendar.add clamps the day, so the 31st of March gives the last day of February.
        return dataCalculate(currentDate, Calendar.MONTH, -1);
    }

    /**
     * 获取当前日期的上一天
     *
     * @param currentDate
     * @return
     */
    private Date getLastDayDate(Date currentDate) {
        return dataCalculate(currentDate, Calendar.DATE, -1);
    }

    /**
     * 日期计算
     *
     * @param date
     * @param field
     * @param amount
     * @return
     */
    private Date dataCalculate(Date date, int field, int amount) {
        // Shared by getLastMonthDate and getLastDayDate; works on a fresh Calendar, so the Date
        // passed in is not modified.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 本月第一天
     *
     * @return
     */
    private Date currentMonthFirst() {
        Calendar canlendar = Calendar.getInstance();
        canlendar.setTime(new Date());
        canlendar.set(Calendar.DATE, 1);
        return canlendar.getTime();
    }

    /**
     * 本月最后一天
     *
     * @return
     */
    private Date currentMonthTheLast() {
        Calendar
                canlendar = Calendar.getInstance();
        canlendar.setTime(new Date());
        canlendar.set(Calendar.DATE, 1);
        // roll changes only the day field without carrying into the month, so going back one from
        // day 1 wraps to the month's last day, e.g. 30 in April.
        canlendar.roll(Calendar.DATE, -1);
        return canlendar.getTime();
    }

    /**
     * 上个月第一天
     *
     * @return
     */
    private Date lastMonthFirst() {
        Calendar canlendar = Calendar.getInstance();
        // The month goes back first and add clamps the day (the 31st of May becomes the 30th of
        // April) before the day is reset to 1.
        canlendar.add(Calendar.MONTH, -1);
        canlendar.set(Calendar.DATE, 1);
        return canlendar.getTime();
    }

    /**
     * 上个月最后一天
     *
     * @return
     */
    private Date lastMonthTheLast() {
        Calendar canlendar = Calendar.getInstance();
        canlendar.add(Calendar.MONTH, -1);
        // getActualMaximum is read after the month shift, so it gives the previous month's length,
        // e.g. 28 or 29 for February.
        canlendar.set(Calendar.DAY_OF_MONTH, canlendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return canlendar.getTime();
    }

    /**
     * 本年第一天
     *
     * @return
     */
    private Date currentYearFirst() {
        Calendar currCal = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, so after setting only YEAR the result is January 1 at
        // midnight of the current year.
        calendar.clear();
        calendar.set(Calendar.YEAR, currCal.get(Calendar.YEAR));
        return calendar.getTime();
    }

    /**
     * 本年最后一天
     *
     * @return
     */
    private Date currentYearTheLast() {
        Calendar calendar = Calendar.getInstance();
        // December has 31 days, so whatever the current day of month is, it stays valid while the
        // month is switched and is then overwritten with 31.
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DATE, 31);
        return calendar.getTime();
    }

    /**
     * 上年第一天
     *
     * @return
     */
    private Date lastYearFirst() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        // Month and day are set explicitly after the year shift, so the result is always January 1
        // of the previous year, even when starting from a leap day.
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 上年最后一天
     *
     * @return
     */
    private Date lastYearTheLast() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        // Same steps as currentYearTheLast, applied after moving one year back.
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DATE, 31);
        return calendar.getTime();
    }

    /**
     * A new SimpleDateFormat on each call means no formatter instance is shared between threads
     * running executors.
     */
    private String formatDate(Date date) {
        SimpleDateFormat s = new SimpleDateFormat(date_format);
        return s.format(date);
    }

    private String formatYear(Date date) {
        SimpleDateFormat s = new SimpleDateFormat(year_format);
        return s.format(date);
    }

    /**
     * 上个季度的开始时间
     *
     * @param date
     * @return
     */
    public static Date getStartQuarter(Date date) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(date);
        // Integer division gives the quarter index, and (index - 1) * 3 gives the first month of
        // the previous quarter. In May (month 4) that is (4/3-1)*3 = 0, January. In the first
        // quarter the value is -3, which the lenient Calendar normalizes to October of the
        // previous year.
        startCalendar.set(Calendar.MONTH, (startCalendar.get(Calendar.MONTH) / 3 - 1) * 3);
        startCalendar.set(Calendar.DATE, 1);
        setMinTime(startCalendar);
        return startCalendar.getTime();
    }

    /**
     * 上个季度的结尾的时间
     *
     * @param date
     * @return
     */
    public static Date getLastQuarter(Date date) {
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date);
        int month = endCalendar.get(Calendar.MONTH);
        // (month/3 - 1)*3 + 3 is the first month of the current quarter, e.g. 3 (April) for any
        // month from April to June. Its day 1 minus one day is the end of the previous quarter,
        // March 31. From January the result is January 1 of this year, which steps back to
        // December 31.
        endCalendar.set(Calendar.MONTH, (month / 3 - 1) * 3 + 3);
        endCalendar.set(Calendar.DATE, 1);
        // Subtracts 24 hours in milliseconds instead of using Calendar, which keeps the time of
        // day; doProcess formats only the date part.
        return new Date(endCalendar.getTime().getTime() - 86400000L);
    }

    /**
     * 时间置为当天零点
     *
     * @param calendar
     */
    private static void setMinTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }


    /**
     * 获取当前日期所属季度的开始和结束日期
     *
     * @param isFirst
     * @return
     */
    public static Date getStartOrEndDayOfQuarter(Boolean isFirst) {
        LocalDate today = LocalDate.now();
        LocalDate resDate = LocalDate.now();
        if (today == null) {
            today = resDate;
        }
        Month month = today.getMonth();
        // firstMonthOfQuarter maps AUGUST to JULY, and adding 2 gives SEPTEMBER; the sum stays
        // between 3 and 12, so Month.of accepts it.
        Month firstMonthOfQuarter = month.firstMonthOfQuarter();
        //结束时间需要使用
        Month endMonthOfQuarter = Month.of(firstMonthOfQuarter.getValue() + 2);
        if (isFirst) {
            resDate = LocalDate.of(today.getYear(), firstMonthOfQuarter, 1);
        } else {
            // The day is the end month's length, e.g. 30 for SEPTEMBER.
            resDate = LocalDate.of(today.getYear(), endMonthOfQuarter, endMonthOfQuarter.length(today.isLeapYear()));
        }
        // Midnight in the system default zone becomes a Date, which formatDate renders in that
        // same zone.
        return Date.from(resDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 往前或往后指定天数
     * @param days
     * @param plusOrMinus true 往后，false 往前
     * @return
     */
    private String getPastOrFutureDate(int days,boolean plusOrMinus) {
        LocalDate today = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if(!plusOrMinus) {
            return today.minusDays(days).format(formatter);
        } else {
            // The future window counts today as its first day, so futureSevenDay is today plus 6,
            // while pastSevenDay is today minus 7.
            days = days - 1;
            return today.plusDays(days).format(formatter);
        }
    }

    private String getNextMonth() {
        // plusMonths clamps the day if needed, but only year and month are formatted.
        LocalDate plus = LocalDate.now().plusMonths(1);
        return plus.format(DateTimeFormatter.ofPattern("yyyy-MM"));
    }
}
