/*
 * Forwards snapshot queries and message processing to the injected AdtServiceInvoker and returns
 * its result unchanged. The caller's token and router key pass straight through, and the service
 * keeps no state beyond that invoker.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.AdtServiceInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: 云端工作流服务接口封装
 */
@Service("AdtService")
public class AdtService {

    private static final Logger log = LoggerFactory.getLogger(AdtService.class);

    @Autowired
    private AdtServiceInvoker adtServiceInvoker;

    public JSONObject querySnapshotInfo(String token,String routerKey,String snapshotId) {
        return adtServiceInvoker.querySnapshotInfo(token,routerKey,snapshotId);
    }

    public String processMessage(String question,String token,String routerKey) {
        return adtServiceInvoker.processMessage(question, token, routerKey);
    }
}
