package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared by the easy and the general conversion: "L" is [first row, last row], both counted from
 * 0 and both included, so "L":[0,19] keeps the first 20 rows.
 */
public class LimitProcesser {
    private static final Logger log = LoggerFactory.getLogger(LimitProcesser.class);

    /**
     * Writes {"startPos", "endPos"} under "limit". A missing or short "L" leaves the step
     * unchanged.
     */
    public void processLimit(JSONObject GPTInput, JSONObject step) {
        JSONArray limitArray = GPTInput.getJSONArray("L");
        if (CollectionUtils.isEmpty(limitArray) || limitArray.size() < 2) {
            return;
        }
        JSONObject limitJson = new JSONObject();
        limitJson.put("startPos", limitArray.getInteger(0));
        limitJson.put("endPos", limitArray.getInteger(1));
        step.put("limit", limitJson);
    }
}
