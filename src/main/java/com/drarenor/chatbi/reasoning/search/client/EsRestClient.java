/*
 * Wraps the Elasticsearch low-level RestClient, built in init from EsHostConfig with basic-auth
 * credentials and closed in destroy. Each verb turns the path into a Request through EsRequest,
 * adds a JSON body for PUT and POST, and runs it through a retry loop allowing five attempts,
 * where only IOExceptions trigger another try. A 404 response returns its body like a success,
 * while other error statuses become an ES_QUERY_FAIL exception carrying the request DSL and the
 * parsed response body. buildRestClient and closeClient share the client field, and a rebuild
 * closes the current client first.
 */
package com.drarenor.chatbi.reasoning.search.client;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.ChatBiException;
import com.drarenor.chatbi.common.exception.SrhExceptionAssert;
import com.drarenor.chatbi.reasoning.search.config.EsHostConfig;
import com.drarenor.chatbi.reasoning.search.define.EsRequest;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.sniff.Sniffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("esHostConfig")
public class EsRestClient implements EsClient, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(EsRestClient.class);

    private final Object lock = new Object[0];
    @Autowired
    private EsHostConfig esHostConfig;

    private boolean useSniffer = false;
    private RestClient client;
    private Sniffer sniffer;

    @PostConstruct
    public void init() {
        // On first start the client field is still null, so the closeClient call inside
        // buildRestClient does nothing.
        this.client = buildRestClient();
        log.info("es rest client 创建:" + this);
        if (this.useSniffer) {
            this.sniffer = Sniffer.builder(this.client).build();
        }

    }

    @Override
    public void destroy() {
        if (ObjectUtils.allNotNull(sniffer)) {
            this.sniffer.close();
        }
        closeClient();
    }

    /**
     * Closes any existing client before building a new one, under lock so concurrent rebuilds do
     * not interleave. The caller must store the returned client, because the previous one is
     * already closed.
     */
    public RestClient buildRestClient() {
        synchronized (lock) {
            closeClient();
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY offers the configured user name and password to any host and realm.
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(esHostConfig.getEsUserName(), esHostConfig.getEsPassWord()));

            return RestClient.builder(
                            new HttpHost(esHostConfig.getEsHost(), esHostConfig.getEsPort(), esHostConfig.getEsScheme()))
                    .setHttpClientConfigCallback(httpClientBuilder -> {
                        httpClientBuilder.disableAuthCaching();
                        // Every connection is kept alive for 10 * 60 * 1000 = 600000 ms, ten
                        // minutes, whatever keep-alive the server reports.
                        httpClientBuilder.setKeepAliveStrategy((response, context) -> {
                            return 10 * 60 * 1000;
                        });
                        return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    }).build();
        }
    }

    @Override
    public String doGet(String url) {
        return doRequest(EsRequest.GET, url, 5);
    }

    @Override
    public String doDelete(String url) {
        return doRequest(EsRequest.DELETE, url, 5);
    }

    @Override
    public String doPut(String url, String param) {
        return doRequest(EsRequest.PUT, url, param, 5);
    }

    @Override
    public String doPost(String url, String param) {
        return doRequest(EsRequest.POST, url, param, 5);
    }

    private String doRequest(EsRequest esRequest, String url, String param, final Integer maxRetire) {
        Request request = esRequest.withUrl(url);
        // StringEntity is repeatable, so the same Request can be resent on a retry and its body
        // read again when an error is recorded.
        request.setEntity(new StringEntity(param, ContentType.APPLICATION_JSON));
        return doRequest(request, maxRetire);
    }

    private String doRequest(EsRequest esRequest, String url, final Integer maxRetire) {
        return doRequest(esRequest.withUrl(url), maxRetire);
    }

    /**
     * Counts down recursively: with 5, attempts run at 5, 4, 3, 2 and 1, so five IOExceptions in a
     * row reach the call with 0, which throws ES_OPERATION_FALI. Any other exception ends the loop
     * at once.
     */
    private String doRequest(final Request request, final Integer maxRetire) {
        if (maxRetire > 0) {
            try {
                return doRequest(request);
            } catch (IOException e) {
                return doRequest(request, maxRetire - 1);
            } catch (Exception e) {
                throw e;
            }
        }
        throw SrhExceptionAssert.ES_OPERATION_FALI.newException("达到最大尝试次数");
    }

    private String doRequest(final Request request) throws IOException {
        try {
            // ResponseException extends IOException, so it must be caught before the IOException
            // clause; once turned into a ChatBiException it is not retried.
            Response response = client.performRequest(request);
            // A failure reading the body here throws RESPONSE_READ_FAIL, which the final catch
            // rewraps as ES_OPERATION_FALI with the same message.
            return GetHttpEntity(response);
        } catch (ResponseException e) {
            log.error("es执行异常，{}", e);
            // es查询数据不存在特例性处理
            if (e.getResponse().getStatusLine().getStatusCode() == 404) {
                return GetHttpEntity(e.getResponse());
            }
            // 异常信息记录-start
            JSONObject dsl = new JSONObject();
            // The request DSL is attached only for non-GET calls that carry a body. A DSL or
            // response body that is not a JSON object is kept as raw text.
            if (!request.getMethod().equalsIgnoreCase("GET") && null!=request.getEntity()) {
                dsl.put("dsl", parseDetail(GetHttpEntity(request)));
            }
            // The exception carries the request DSL and the error response, then gets the parsed
            // response body and the DSL appended as details, in that order.
            ChatBiException exception = SrhExceptionAssert.ES_QUERY_FAIL.newException(dsl, e.getResponse())
                    .addDetail(parseDetail(GetHttpEntity(e.getResponse().getEntity())))
                    .addDetail(dsl);
            throw exception;
            // 异常信息记录-end
        } catch (IOException e) {
            // Plain IOExceptions are rethrown so the retry loop in the caller can try again.
            throw e;
        } catch (Exception e) {
            throw SrhExceptionAssert.ES_OPERATION_FALI.newException(e.getMessage());
        }
    }

    /**
     * Runs one attempt with no retry; any failure, including an error status reported as
     * ResponseException, becomes ES_OPERATION_FALI.
     */
    public Response doHealthCheck(Request request) throws IOException {
        try {
            return client.performRequest(request);
        } catch (Exception e) {
            throw SrhExceptionAssert.ES_OPERATION_FALI.newException(e.getMessage());
        }
    }


    /**
     * Leaves the field pointing at the closed client; an IOException while closing becomes
     * ES_CONNECTION_CLOSE_FAIL.
     */
    public void closeClient() {
        if (null != client) {
            try {
                client.close();
            } catch (IOException e) {
                throw SrhExceptionAssert.ES_CONNECTION_CLOSE_FAIL.newException(e.getMessage());
            }
        }
    }


    /**
     * A failed or null parse falls back to wrapping the text, so a body such as Bad Gateway comes
     * back as {"raw":"Bad Gateway"}.
     */
    private JSONObject parseDetail(String text) {
        try {
            JSONObject json = JSONObject.parseObject(text);
            if (null != json) {
                return json;
            }
        } catch (RuntimeException ignored) {
            // not a JSON object, kept as raw text below
        }
        JSONObject raw = new JSONObject();
        raw.put("raw", text);
        return raw;
    }

    private String GetHttpEntity(Request request) {
        return GetHttpEntity(request.getEntity());
    }

    private String GetHttpEntity(Response response) {
        return GetHttpEntity(response.getEntity());
    }

    /**
     * Reads the whole entity into a String; an IOException here becomes RESPONSE_READ_FAIL.
     */
    private String GetHttpEntity(HttpEntity httpEntity) {
        try {
            return EntityUtils.toString(httpEntity);
        } catch (IOException e) {
            throw SrhExceptionAssert.RESPONSE_READ_FAIL.newException(e.getMessage());
        }
    }
    @Override
    public String toString() {
        // Printed in the startup log line in init, so whatever esHostConfig's toString yields
        // appears there.
        return "EsRestClient{" +
                "esHostConfig=" + esHostConfig +
                '}';
    }
}
