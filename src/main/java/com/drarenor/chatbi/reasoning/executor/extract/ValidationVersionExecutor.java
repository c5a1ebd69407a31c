/*
 * Pipeline step that reads nothing from the context: it passes through a fixed version "1.0" and
 * keeps a fixed application code list and tenant id for later executors.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ValidationVersionExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        return Output.through("version", "1.0")
                // 注入applicationCodes
                .keep("applicationCodes", Arrays.asList("A20240412173606-bmdDev"))
                //注入tenantId
                .keep("tenantId", "AthenaTWTestWF");
    }
}
