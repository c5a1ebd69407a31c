/*
 * Hands echo log entries and echo schemas to the injected AgileDataEchoServiceInvoker, and each
 * call carries the caller's token and router key.
 */
package com.drarenor.chatbi.service;

import com.drarenor.chatbi.beans.pojos.AgileDataEchoParam;
import com.drarenor.chatbi.beans.pojos.AgileDataEchoSchema;
import com.drarenor.chatbi.common.AgileDataEchoServiceInvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: AgileData Echo项目接口封装
 */
@Service("AgileDataEchoService")
public class AgileDataEchoService {

    private static final Logger log = LoggerFactory.getLogger(AgileDataEchoService.class);

    @Autowired
    private AgileDataEchoServiceInvoker dataEchoServiceInvoker;
    /**
     * Returns nothing, so a failure of the log call reaches the caller only as an exception thrown
     * by the invoker.
     */
    public void agileDataEchoLog (AgileDataEchoParam param, String token, String routerKey) {
        dataEchoServiceInvoker.agileDataEchoLog(param,token,routerKey);
    }
    /**
     * Works the same way as the log call but sends a schema payload.
     */
    public void agileDataEchoSchema(AgileDataEchoSchema param, String token, String routerKey) {
        dataEchoServiceInvoker.agileDataEchoSchema(param,token,routerKey);
    }

}
