/*
 * Delegates synonym search to the injected AiServiceInvoker and returns the invoker's array
 * unchanged. The token, question, application codes, version, tenant id and entity type pass
 * straight through, and a BussinessException from the invoker propagates to the caller.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONArray;
import com.drarenor.chatbi.common.AiServiceInvoker;
import com.drarenor.chatbi.common.exception.BussinessException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: ScrumBI ai接口封装
 */
@Service
public class AiService {

    @Autowired
    private AiServiceInvoker aiServiceInvoker;

    public JSONArray synonymSearch(String token, String question, JSONArray applicationCodes, String version, String tenantId, String entityType) throws BussinessException {
        return aiServiceInvoker.synonymSearch(token, question, applicationCodes, version, tenantId, entityType);
    }
}
