/*
 * Switches the shared GroundModelConfig to the "local" deployment, posts one amount field to the
 * business-create endpoint and checks the returned name and business type, then restores the
 * earlier deployment in a finally block so that later tests sharing the same bean see the original
 * setting.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.WebTestBase;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * With ground-config.groundDeployment "local" the prompts come from prompts_ground and the ground model
 * (ground-config's service) answers.
 */
class LocalDeploymentTest extends WebTestBase {

    @Autowired
    private GroundModelConfig groundModelConfig;

    @Test
    void localDeploymentAnswersWithTheGroundPromptsAndModel() {
        // Kept so the finally block can restore the shared bean even when an assertion fails.
        String deployment = groundModelConfig.getGroundDeployment();
        groundModelConfig.setGroundDeployment("local");
        try {
            JSONArray fields = JSONArray.parseArray("[{\"name\": \"so_amt\", \"title\": \"订单金额\", \"description\": \"销售订单含税金额\", \"type\": 1}]");
            JSONObject business = post("/scrumbi/business/create", fields).getJSONArray("data").getJSONObject(0);
            assertEquals("so_amt", business.getString("name"));
            // The field has type 1 and an amount description, and the local deployment is expected
            // to classify it as "amount".
            assertEquals("amount", business.getString("businessType"));
        } finally {
            groundModelConfig.setGroundDeployment(deployment);
        }
    }
}
