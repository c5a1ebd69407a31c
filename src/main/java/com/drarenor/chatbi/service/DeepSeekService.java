/*
 * Passes a user message straight to the injected DeepSeekInvoker and returns its JSON object
 * unchanged. Nothing here validates, caches or stores anything, so null or empty messages reach
 * the invoker as given.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.DeepSeekInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: DeepSeek调用接口封装
 */
@Service("DeepSeekService")
public class DeepSeekService {

    private static final Logger log = LoggerFactory.getLogger(DeepSeekService.class);

    @Autowired
    private DeepSeekInvoker deepSeekInvoker;

    /**
     * 调用deepseek模型获取回答
     * @return 模型回答
     */
    public JSONObject callDeepSeek(String userMessage) {
        return deepSeekInvoker.callDeepSeek(userMessage);
    }

}
