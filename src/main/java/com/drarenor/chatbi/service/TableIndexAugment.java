/*
 * Builds Chinese instruction text from lists of existing metric names, existing entity names and a
 * module-to-subsystem map, so callers can paste the results into a larger text. The three static
 * methods are independent, keep no state and can be called in any order. Each returns an empty
 * string when its input is null or empty.
 */
package com.drarenor.chatbi.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class TableIndexAugment {
    /**
     * 已存在指标本体
     */
    public static String convertMetricNames(Collection<String> metricNamesArray) {
        // A null or empty collection yields "", so callers can concatenate the result
        // unconditionally.
        if (CollectionUtils.isEmpty(metricNamesArray)) {
            return "";
        }
        String existsMetricNames = " - 已存在以下指标本体，请参考其名称，避免对同一指标使用不同的描述方式：\n";
        // Each name is wrapped in double asterisks and joined with bare commas, e.g.
        // ["revenue","cost"] gives "**revenue**,**cost**" after the header line.
        existsMetricNames = existsMetricNames + metricNamesArray.stream().map(metric -> "**" + metric + "**").reduce((x, y) -> x + "," + y).orElse("");

        return existsMetricNames;
    }

    /**
     * 已存在实体本体
     */
    public static String convertEntityNames(Collection<String> entityNamesArray) {
        if (CollectionUtils.isEmpty(entityNamesArray)) {
            return "";
        }
        String existsEntityNames = " 已存在以下实体本体，请参考其名称，避免对同一实体使用不同的描述方式：\n";
        // Same layout as the metric list, but this header has no leading dash.
        existsEntityNames = existsEntityNames + entityNamesArray.stream().map(entity -> "**" + entity + "**").reduce((x, y) -> x + "," + y).orElse("");

        return existsEntityNames;
    }

    /**
     * 模块与子系统的对应关系
     */
    public static String convertModules(Map<String, List<String>> modulesMap) {
        StringBuilder moduleStr = new StringBuilder();

        // A null or empty map leaves the builder empty, so "" is returned.
        if (modulesMap != null && !modulesMap.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : modulesMap.entrySet()) {
                // 模块名
                String moduleName = entry.getKey();
                // 子系统列表
                List<String> subsystems = entry.getValue();

                String subsystemNames = "";
                // A null or empty subsystem list still emits the module line, ending right after
                // the full-width colon.
                if (subsystems != null && !subsystems.isEmpty()) {
                    // 将子系统列表用"、"连接起来
                    subsystemNames = String.join("、", subsystems);
                }

                // 构建最终字符串格式
                moduleStr.append("- ").append(moduleName).append("：").append(subsystemNames).append("\n");
            }
        }

        return moduleStr.toString();
    }
}
