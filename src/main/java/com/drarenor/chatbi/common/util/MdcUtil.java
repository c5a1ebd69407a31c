/*
 * Wraps SLF4J's MDC so that get, put and remove log an IllegalArgumentException at warn level
 * instead of throwing it, and clear does the same for any exception. setTraceId writes one value
 * under both the traceId and PtxId keys, so both getters return it until either key is written
 * alone.
 */
package com.drarenor.chatbi.common.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class MdcUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(MdcUtil.class);
    public static final String TRACE_ID = "traceId";
    public static final String PTXID = "PtxId";
    public static final String MASTER_TRACE_ID = "masterTraceId";

    /**
     * Returns null both when the key is absent and when MDC rejected the key.
     */
    public static String get(String key) {
        String value = null;
        try {
            value = MDC.get(key);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("MDC.get()调用异常,key:{},Thread:{}", key, Thread.currentThread(), e);
        }
        return value;
    }

    public static String getTraceId() {
        return get(TRACE_ID);
    }

    public static String getPtxid() {
        return get(PTXID);
    }

    public static void setTraceId(String traceId) {
        put(TRACE_ID, traceId);
        put(PTXID, traceId);
    }

    public static String getMasterTraceId() {
        return get(MASTER_TRACE_ID);
    }

    public static void put(String key, String value) {
        try {
            MDC.put(key, value);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("MDC.put()调用异常,key:{},value:{},Thread:{}", key, value, Thread.currentThread(), e);
        }
    }

    public static void remove(String key) {
        try {
            MDC.remove(key);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("MDC.remove()调用异常,key:{},Thread:{}", key, Thread.currentThread(), e);
        }
    }

    public static void clear() {
        try {
            MDC.clear();
        } catch (Exception e) {
            LOGGER.warn("MDC.clear()调用异常,Thread:{}", Thread.currentThread(), e);
        }
    }

    /**
     * A null or empty map is ignored, so it does not reset the current context; any other map goes
     * to MDC with no exception handling.
     */
    public static void setContextMap(Map<String, String> contextMap) {
        if (null == contextMap || contextMap.isEmpty()) {
            return;
        }
        MDC.setContextMap(contextMap);
    }
}
