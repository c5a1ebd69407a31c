/*
 * Sends HTTP requests to the Elasticsearch node named in EsHostConfig through a shared OkHttp
 * client. Each verb builds the full URL by appending the given path to getServer, sends PUT and
 * POST bodies as JSON, and returns the response body as text; an IOException becomes an
 * ES_CONNECT_FALI exception.
 */
package com.drarenor.chatbi.reasoning.search.client;

import com.drarenor.chatbi.common.exception.SrhExceptionAssert;
import com.drarenor.chatbi.reasoning.search.config.EsHostConfig;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EsHttpClient implements EsClient {

    private static final Logger log = LoggerFactory.getLogger(EsHttpClient.class);
    @Autowired
    private EsHostConfig esHostConfig;

    private final MediaType JSON_TYPE = MediaType.parse("application/json");
    /**
     * One client is built per bean and reused for all calls, with 30-second connect and read
     * limits and retry on connection failure enabled.
     */
    private final OkHttpClient client = new OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build();

    @Override
    public String doGet(String url) {
        Request request = new Request.Builder()
                .url(this.getServer() + url)
                .get()
                .build();
        return doRequest(request);
    }

    @Override
    public String doDelete(String url) {
        Request request = new Request.Builder()
                .url(this.getServer() + url)
                .delete()
                .build();
        return doRequest(request);
    }

    @Override
    public String doPost(String url, String param) {
        Request request = new Request.Builder()
                .url(this.getServer() + url)
                .post(RequestBody.create(JSON_TYPE, param))
                .build();
        return doRequest(request);
    }

    @Override
    public String doPut(String url, String param) {
        Request request = new Request.Builder()
                .url(this.getServer() + url)
                .put(RequestBody.create(JSON_TYPE, param))
                .build();
        return doRequest(request);
    }

    public String getServer() {
        // The port is turned into a String first so MessageFormat does not apply number
        // formatting; passed as a number, 9200 would come out as 9,200 in locales that group
        // digits.
        return MessageFormat.format("{0}://{1}:{2}",
                esHostConfig.getEsScheme(),
                esHostConfig.getEsHost(),
                esHostConfig.getEsPort() + ""
        );
    }

    private String doRequest(Request request) {
        // Try-with-resources closes the response after the body is read. OkHttp does not throw on
        // error statuses, so a 4xx or 5xx reply is returned as its body text like any other.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw SrhExceptionAssert.ES_CONNECT_FALI.newException(e.getMessage());
        }
    }
}
