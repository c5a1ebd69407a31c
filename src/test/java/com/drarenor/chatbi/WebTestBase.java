/*
 * Gives subclasses a running application plus JSON helpers that send requests through the injected
 * TestRestTemplate and parse the replies with fastjson.
 */
package com.drarenor.chatbi;

import com.alibaba.fastjson.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Starts the whole program on a random port against the hosts that scripts/hosts.sh starts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class WebTestBase {

    @Autowired
    protected TestRestTemplate rest;

    /**
     * Serializes the body to JSON and sends it with fixed token and routerKey headers, so every
     * call through this helper acts as the same caller.
     */
    protected JSONObject post(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("token", "test-token");
        headers.set("routerKey", "test-tenant");
        String reply = rest.postForObject(path, new HttpEntity<>(JSONObject.toJSONString(body), headers), String.class);
        return JSONObject.parseObject(reply);
    }

    /**
     * Sends no headers, so it suits endpoints that need neither token nor tenant.
     */
    protected JSONObject get(String path) {
        return JSONObject.parseObject(rest.getForObject(path, String.class));
    }
}
