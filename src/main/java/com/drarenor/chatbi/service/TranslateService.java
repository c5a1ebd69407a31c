/*
 * Converts Chinese text between simplified and traditional script through TranslateServiceInvoker.
 * When the deployment is "local" and translation is turned off, each method returns the input
 * unchanged instead.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.TranslateServiceInvoker;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TranslateService {
    private static final Logger log = LoggerFactory.getLogger(TranslateService.class);

    @Autowired
    private TranslateServiceInvoker translateServiceInvoker;
    @Autowired
    private GroundModelConfig groundModelConfig; //定义本地/云端

    public String zh2Hant(String keyWord) {
        // Both conditions are needed to skip: a non-"local" deployment always calls the invoker,
        // whatever the needTranslate setting.
        if ("local".equals(groundModelConfig.getGroundDeployment()) && groundModelConfig.getNeedTranslate() == false) {
            return keyWord;
        }
        return translateServiceInvoker.zh2Hant(keyWord);
    }

    public String zh2Hans(String keyWord) {
        if ("local".equals(groundModelConfig.getGroundDeployment()) && groundModelConfig.getNeedTranslate() == false) {
            return keyWord;
        }
        return translateServiceInvoker.zh2Hans(keyWord);
    }

    /**
     * Returns an object keyed "zh_TW" and "zh_CN"; in bypass mode both keys hold the original
     * keyword.
     */
    public JSONObject cnAndTw (String keyWord) {
        if ("local".equals(groundModelConfig.getGroundDeployment()) && groundModelConfig.getNeedTranslate() == false) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("zh_TW", keyWord);
            jsonObject.put("zh_CN", keyWord);
            return jsonObject;
        }
        return  translateServiceInvoker.cnAndTw(keyWord);
    }
}
