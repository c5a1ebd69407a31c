/*
 * Routes rows of a logic table to monthly physical tables named logicTable_yyyyMM, keyed by a
 * LocalDateTime sharding column. Equality conditions resolve to exactly one table and throw if
 * that table is not among the available ones. Range conditions return each available table whose
 * calendar month overlaps the range. init stores the supplied properties and builds
 * yearMonthFormat from them, while both doSharding methods parse with the fixed yyyyMM patterns.
 */
package com.drarenor.chatbi.config;

import com.google.common.collect.Range;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.shardingsphere.sharding.api.sharding.standard.PreciseShardingValue;
import org.apache.shardingsphere.sharding.api.sharding.standard.RangeShardingValue;
import org.apache.shardingsphere.sharding.api.sharding.standard.StandardShardingAlgorithm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按月分表 - 双模式实现
 * <p>
 * 同时支持 精准分片（等号）和范围分片（between/大于/小于）
 * @see StandardShardingAlgorithm
 */
public class MonthStandardShardingAlgorithm implements StandardShardingAlgorithm<LocalDateTime> {
    private static final Logger log = LoggerFactory.getLogger(MonthStandardShardingAlgorithm.class);

    // 日期解析格式：yyyyMM（年月）
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM");
    // 目标表年月格式
    private SimpleDateFormat yearMonthFormat;
    /**
     * Replaced by the object passed to init; getProps returns whichever instance is current.
     */
    private Properties props = new Properties();

    /**
     * 精准分片（等号 WHERE createTime = 时间）
     *
     * @param availableTargetTables 可用表
     * @param shardingValue         时间值
     * @return 定位到的单表
     */
    @Override
    public String doSharding(Collection<String> availableTargetTables, PreciseShardingValue<LocalDateTime> shardingValue) {
        // 1. 从分片值中获取时间（精准模式直接取值，无范围）
        LocalDateTime createTime = shardingValue.getValue();
        // 2. 提取年月（如2024-05-01 → 202405）
        String yearMonth = createTime.format(DATE_TIME_FORMATTER);
        // 3. 拼接目标表：logic_table_202405
        String targetTable = shardingValue.getLogicTableName() + "_" + yearMonth;
        // 4. 容错：表不存在抛异常
        if (!availableTargetTables.contains(targetTable)) {
            // Throwing here stops a query or insert whose month has no configured physical table
            // from running at all.
            throw new RuntimeException("精准分片：表不存在 → " + targetTable);
        }
        return targetTable;
    }

    /**
     * 范围分片（BETWEEN/大于/小于 WHERE createTime BETWEEN 开始 AND 结束）
     *
     * @param availableTargetTables 可用表（所有月分表）
     * @param shardingValue         范围值
     * @return 范围内的所有月分表
     */
    @Override
    public Collection<String> doSharding(Collection<String> availableTargetTables, RangeShardingValue<LocalDateTime> shardingValue) {
        Collection<String> resultTables = new ArrayList<>();
        // 1. 获取范围值（可能是：大于 / 小于 / BETWEEN / 无限制）
        Range<LocalDateTime> timeRange = shardingValue.getValueRange();
        // An unbounded side becomes null, which isTableMonthInRange treats as no limit. Open and
        // closed endpoints are handled the same way, so createTime > 2024-05-31 23:59:59 still
        // selects the May table.
        LocalDateTime startDateTime = timeRange.hasLowerBound() ? timeRange.lowerEndpoint() : null;
        LocalDateTime endDateTime = timeRange.hasUpperBound() ? timeRange.upperEndpoint() : null;

        // Each table name must end in an underscore plus six digits, as in t_log_202405; a name
        // without that suffix makes LocalDateTime.parse throw, and the whole routing call fails.
        for (String table : availableTargetTables) {
            // 提取年月（如202405）
            String tableYearMonthStr = table.substring(table.lastIndexOf("_") + 1);
            // 转成表年月的月初时间（202405 → 2024-05-01 00:00:00）
            LocalDateTime tableMonthStart = LocalDateTime.parse(tableYearMonthStr + "01 00:00:00",
                    DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
            // 表年月的月末时间（2024-05-31 23:59:59）
            LocalDateTime tableMonthEnd = tableMonthStart.plusMonths(1).minusSeconds(1);

            // 匹配所有场景逻辑
            if (isTableMonthInRange(tableMonthStart, tableMonthEnd, startDateTime, endDateTime)) {
                // A range from 2024-05-15 to 2024-07-02 selects 202405, 202406 and 202407, while
                // 202404 is left out because its end, 2024-04-30 23:59:59, falls before the start.
                resultTables.add(table);
            }
        }

        return resultTables;
    }

    // ==================== 辅助方法：统一判断表月是否在范围内 ====================
    private boolean isTableMonthInRange(LocalDateTime tableMonthStart, LocalDateTime tableMonthEnd,
                                         LocalDateTime startDateTime, LocalDateTime endDateTime) {
        // 场景1：无范围限制 → 匹配所有表
        if (startDateTime == null && endDateTime == null) {
            return true;
        }
        // 场景2：只有下限 → 表月末时间 ≥ 开始时间
        else if (startDateTime != null && endDateTime == null) {
            // Comparing against the month's end keeps the month that contains the lower bound, so
            // a start of 2024-05-15 still includes 202405.
            return !tableMonthEnd.isBefore(startDateTime);
        }
        // 场景3：只有上限 → 表月初时间 ≤ 结束时间
        else if (startDateTime == null && endDateTime != null) {
            return !tableMonthStart.isAfter(endDateTime);
        }
        // 场景4：范围BETWEEN → 表月与范围有交集
        else {
            // Both bounds are inclusive: a range inside one month, such as 2024-05-10 to
            // 2024-05-20, yields only that month's table.
            return !tableMonthEnd.isBefore(startDateTime) && !tableMonthStart.isAfter(endDateTime);
        }
    }

    // ==================== 辅助方法：判断表月是否在[开始日期, 结束日期]范围内 ====================
    private boolean isTableInRange(String tableYearMonth, Date startDate, Date endDate) {
        // The suffix parses to the first instant of the month in Asia/Shanghai and is compared
        // with full Date instants, so with startDate 2024-05-15 the table 202405 fails the
        // lower-bound test.
        try {
            // 解析表的年月（如202405 → 2024年5月）
            SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyyMM");
            YEAR_MONTH_FORMAT.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            Date tableDate = YEAR_MONTH_FORMAT.parse(tableYearMonth);
            // 开始日期：表月 ≥ 开始日期（只到月份）
            // 结束日期：表月 ≤ 结束日期（只到月份）
            if(startDate==null&&endDate!=null){
                return tableDate.before(endDate)||tableDate.equals(endDate);
            }else if(endDate==null&&startDate!=null){
                return tableDate.after(startDate)||tableDate.equals(startDate);
            }else if(startDate==null||endDate==null){
                // Reached only when both dates are null, because the two branches above cover the
                // cases where exactly one is null.
                return true;
            } else {
                return (tableDate.after(startDate)||tableDate.equals(startDate))
                            && (tableDate.before(endDate)||tableDate.equals(endDate));
            }
        } catch (Exception e) {
            throw new RuntimeException("解析表年月失败 → " + tableYearMonth, e);
        }
    }

    /**
     * 算法类型标识
     */
    @Override
    public String getType() {
        return "CLASS_BASED";
    }

    /**
     * 配置属性
     */
    @Override
    public Properties getProps() {
        return props;
    }

    /**
     * 初始化配置
     *
     * @param properties 配置参数
     */
    @Override
    public void init(Properties properties) {
        // Defaults apply key by key, so properties without time.zone still get Asia/Shanghai;
        // yearMonthFormat stays null until this runs.
        this.props = properties;
        // 从配置中读取日期格式（默认yyyyMM）和时区（默认Asia/Shanghai）
        String dateFormat = properties.getProperty("date.format", "yyyyMM");
        String timeZoneId = properties.getProperty("time.zone", "Asia/Shanghai");
        this.yearMonthFormat = new SimpleDateFormat(dateFormat);
        this.yearMonthFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        log.info("分片算法初始化完成，日期格式：{}，时区：{}", dateFormat, timeZoneId);
    }

}
