/*
 * Reports Elasticsearch availability to Spring Boot Actuator by sending a GET for the cluster
 * health endpoint through the injected EsRestClient and turning the HTTP status into an up or down
 * result.
 */
package com.drarenor.chatbi.config;

import com.drarenor.chatbi.reasoning.search.client.EsRestClient;

import java.io.IOException;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

@Component
public class ElasticsearchHealthIndicator implements HealthIndicator {

    @Autowired
    private EsRestClient esRestClient;

    @Override
    public Health health() {
        try {
            Request request = new Request("GET", "/_cluster/health");
            Response response = esRestClient.doHealthCheck(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only an exact 200 counts as up; any other status, such as 503, is reported down with
            // the code attached as a detail.
            if (statusCode == 200) {
                return Health.up().build();
            } else {
                return Health.down().withDetail("statusCode",statusCode).build();
            }
        } catch (IOException e) {
            return Health.down(e).build();
        }
    }
}
