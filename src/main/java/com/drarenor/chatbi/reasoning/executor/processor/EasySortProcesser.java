/*
 * Adds the default sort to a step only when checkIsNeedAddSort approves the step and
 * checkEasyIsDetailSelect reports that the query is not a detail select.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单问题中特定处理类
 */
public class EasySortProcesser {

    private static final Logger log = LoggerFactory.getLogger(EasySortProcesser.class);

    public void addDefaultSort(JSONObject easySqlJson, JSONObject step) {
        if (ConvertorJsonCommonMethod.checkIsNeedAddSort(step)
                && !ConvertorJsonCommonMethod.checkEasyIsDetailSelect(easySqlJson)) {
            ConvertorJsonCommonMethod.addDefaultSort(step);
        }
    }
}
