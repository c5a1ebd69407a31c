/*
 * Copies the input's "as" value into the output JSON under "alias"; when the input has no "as" key
 * the output is left untouched.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单问题中特定处理类
 */
public class AliasProcesser {

    private static final Logger log = LoggerFactory.getLogger(AliasProcesser.class);



    public void processAlias(JSONObject GPTInput, JSONObject jsonOutPut) {

        if (!GPTInput.containsKey("as")) {
            return;
        }
        jsonOutPut.put("alias",GPTInput.getString("as"));
    }
}
