/*
 * Spring service registered as "uibotService" that forwards report lookups to UibotServiceInvoker.
 * TopicService calls it with a snapshot id and stores the returned JSON on the detail row.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.UibotServiceInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("uibotService")
public class UibotService {
    private static final Logger log = LoggerFactory.getLogger(UibotService.class);

    @Autowired
    private UibotServiceInvoker uibotServiceInvoker;

    /**
     * Pure pass-through; the result is whatever the invoker returns for this token, router key and
     * snapshot.
     */
    public JSONObject showReport(String token,String routerKey, String snapshotId) {
        return uibotServiceInvoker.showReport(token, routerKey,snapshotId);
    }

}
