/*
 * Wraps the Hutool HttpRequest for GET, POST, PUT and DELETE with form parameters, an optional raw
 * body, caller headers and a 20-second timeout, and returns the response body as a string. Status
 * handling differs by method: GET accepts 200 and 404, while PUT and DELETE accept only 200 and
 * otherwise log and throw BussinessException carrying the body. POST logs non-200 responses but
 * still returns the body. concatHeader instead copies headers onto an Apache HttpClient request.
 */
package com.drarenor.chatbi.common.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.drarenor.chatbi.common.exception.BussinessException;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http调用工具类
 */
public class HttpUtils {

    public static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * get请求
     */
    public static String get(String url, String param, Map<String, Object> formParam, Map<String, String> header) throws BussinessException {
        HttpRequest get = HttpRequest.get(url)
                .form(formParam);
        get.addHeaders(header);
        // For GET the raw body is attached only when it is non-blank, whereas the other methods
        // always pass param through.
        if (StringUtils.isNotBlank(param)) {
            get.body(param);
        }
        // Hutool timeouts are in milliseconds, so 20000 is 20 seconds.
        get.timeout(20000);
        HttpResponse execute = get.execute();
        String result = "";
        // A 404 body is returned just like a success, so the return value alone cannot tell the
        // two apart.
        if (execute.getStatus() == 200 || execute.getStatus() == 404) {
            result = execute.body();
        } else {
            logger.error("http get url:{} response status code is not 200!response:{}", url, execute.body());
            throw new BussinessException(execute.body());
        }
        return result;
    }


    /**
     * post请求，非200时返回响应体
     */
    public static String post(String url, String param, Map<String, Object> formParam, Map<String, String> header) throws BussinessException {
        HttpRequest post = HttpRequest.post(url);
        post.addHeaders(header);
        post.body(param);
        post.form(formParam);
        post.timeout(20000);
        HttpResponse execute = post.execute();
        String result = "";
        if (execute.getStatus() == 200) {
            result = execute.body();
        } else {
            logger.error("http post url:{} response status code is not 200!response:{}", url, execute.body());
            result = execute.body();
        }
        return result;
    }


    /**
     * put请求
     */
    public static String put(String url, String param, Map<String, Object> formParam, Map<String, String> header) throws BussinessException {
        HttpRequest put = HttpRequest.put(url);
        put.addHeaders(header);
        put.body(param);
        put.form(formParam);
        put.timeout(20000);
        HttpResponse execute = put.execute();
        String result = "";
        if (execute.getStatus() == 200) {
            result = execute.body();
        } else {
            logger.error("http put url:{} response status code is not 200!response:{}", url, execute.body());
            throw new BussinessException(execute.body());
        }
        return result;
    }


    /**
     * delete请求
     */
    public static String delete(String url, String param, Map<String, Object> formParam, Map<String, String> header) throws Exception {
        HttpRequest delete = HttpRequest.delete(url);
        delete.addHeaders(header);
        delete.body(param);
        delete.form(formParam);
        delete.timeout(20000);
        HttpResponse execute = delete.execute();
        String result = "";
        if (execute.getStatus() == 200) {
            result = execute.body();
        } else {
            logger.error("http delete url:{} response status code is not 200!response:{}", url, execute.body());
            throw new BussinessException(execute.body());
        }
        return result;
    }


    public static void concatHeader(Map<String, String> header, HttpRequestBase post) {
        //拼接请求头信息
        Optional.ofNullable(header).filter(i -> !i.isEmpty()).ifPresent((res) -> {
                    res.entrySet().forEach(entry -> {
                        post.addHeader(entry.getKey(), entry.getValue());
                    });
                }
        );
    }
}
