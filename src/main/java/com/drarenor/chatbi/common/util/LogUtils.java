/*
 * Writes each pipeline step's check result as one JSON log line tagged with the current MDC trace
 * id, so every step of one request can be found by that id. Codes SUCCESS and WARING are logged at
 * info level. Any other code, including ERROR, null or an unrecognised value, is logged at error
 * level.
 */
package com.drarenor.chatbi.common.util;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 敏捷数据链路日志：每个步骤的检查结果输出为一行JSON，便于按链路id检索排错
 */
public class LogUtils {

    private static final Logger log = LoggerFactory.getLogger(LogUtils.class);

    /** 步骤执行成功 */
    public static final String SUCCESS = "0";
    /** 步骤有告警，但不是最终导致失败的步骤 */
    public static final String WARING = "1";
    /** 系统级异常 */
    public static final String ERROR = "-1";

    /** 语义服务组件 */
    public static final String MODULE_SCRUMBI = "SCRUMBI";

    private LogUtils() {
    }

    public static void buildAgileLog(String module, String step, String code, String input, String output, String suggestion) {
        // Passing true makes the fastjson object keep insertion order, so every line prints
        // traceId, module, step, code, input, output and suggestion in that order.
        JSONObject agileLog = new JSONObject(true);
        agileLog.put("traceId", MdcUtil.getTraceId());
        agileLog.put("module", module);
        agileLog.put("step", step);
        agileLog.put("code", code);
        agileLog.put("input", input);
        agileLog.put("output", output);
        agileLog.put("suggestion", suggestion);
        // The constants are on the left of equals, so a null code does not throw and falls through
        // to the error branch.
        if (SUCCESS.equals(code) || WARING.equals(code)) {
            log.info("agileLog:{}", agileLog.toJSONString());
        } else {
            log.error("agileLog:{}", agileLog.toJSONString());
        }
    }
}
