/*
 * Handles the "H" (having) object of a simple query by running it through EasyWhereProcesser's
 * filter-or-having conversion into a fresh object. It sets the step's having key only when that
 * conversion added something.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.BussinessException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单QA提问的having中特定处理类
 */
public class EasyHavingProcesser {

    private static final Logger log = LoggerFactory.getLogger(EasyHavingProcesser.class);

    public void processFilterOrHaving(JSONObject easySqlJson, JSONObject step,
                                       boolean isFilter, JSONObject context) throws BussinessException {
        if (!easySqlJson.containsKey("H") || Objects.isNull(easySqlJson.getJSONObject("H"))) {
            return;
        }
        JSONObject havingJson = new JSONObject();
        new EasyWhereProcesser().processFilterOrHaving(easySqlJson.getJSONObject("H"), havingJson,
                step, isFilter,context);

        // When the conversion adds nothing, the step gets no having key at all, not an empty one.
        if (!havingJson.isEmpty()) {
            step.put("having",havingJson);
        }

    }
}
