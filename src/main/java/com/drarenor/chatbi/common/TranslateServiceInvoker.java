/*
 * Converts Chinese text between simplified and traditional script by posting to a translation
 * service whose base URL comes from TranslationHostConfig. Each method posts
 * {"content":{"key":text},"convertTypes":[...]} through the shared RestTemplate. zh2Hant and
 * zh2Hans use the translate path and return the converted string. cnAndTw requests both
 * conversions from the translateCustom path and returns an object. When the call throws, the
 * status is not 2xx, or "response" is missing, each method logs and returns the input instead of
 * throwing; cnAndTw returns it under both zh_TW and zh_CN.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.config.TranslationHostConfig;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class TranslateServiceInvoker {

    private final static Logger log = LoggerFactory.getLogger(TranslateServiceInvoker.class);
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private TranslationHostConfig translationHostConfig;
    /**
     * Path appended to the host URL by cnAndTw only.
     */
    private static String url="/restful/service/translater/IDWTranslateService/translateCustom";

    /**
     * Path appended to the host URL by zh2Hant and zh2Hans.
     */
    private static String translateUrl="/restful/service/translater/IDWTranslateService/translate";

    /**
     * 简体转繁体
     **/
    public String zh2Hant(String keyWord){
        HttpHeaders headers=new HttpHeaders();
        headers.add("Content-Type","application/json");
        JSONObject jsonObject=new JSONObject();
        JSONObject keyJsonObject=new JSONObject();
        keyJsonObject.put("key",keyWord);
        jsonObject.put("content",keyJsonObject);
        JSONArray jsonArray=new JSONArray();
        jsonArray.add("zh2Hant");
        jsonObject.put("convertTypes",jsonArray);
        // For the input "abc", the body is {"content":{"key":"abc"},"convertTypes":["zh2Hant"]}.
        HttpEntity httpEntity = new HttpEntity(jsonObject, headers);
        try{
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(translationHostConfig.getUrl().concat(translateUrl), httpEntity, String.class);
            log.info("zh2Hant：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                // The result is read from response.data.zh2Hant.key; if "data" or "zh2Hant" is
                // missing, the NullPointerException is caught below and the input is returned.
                JSONObject res = JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response");
                if(!Objects.isNull(res))
                    return res.getJSONObject("data").getJSONObject("zh2Hant").getString("key");
                return keyWord;
            }
            // Reached only for a non-2xx status that did not throw; the logged text is the body's
            // "errorMessage" when the body parses.
            log.info("简体转繁体失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse("简体转繁体失败"));
        } catch (Exception e) {
            log.error("{}, 请求code：{}, 报错信息：{} ", "简体转繁体失败", keyWord, e);
        }
        return keyWord;
    }


    /**
     * 繁体转简体
     **/
    public String zh2Hans(String keyWord){
        HttpHeaders headers=new HttpHeaders();
        headers.add("Content-Type","application/json");
        JSONObject jsonObject=new JSONObject();
        JSONObject keyJsonObject=new JSONObject();
        keyJsonObject.put("key",keyWord);
        jsonObject.put("content",keyJsonObject);
        JSONArray jsonArray=new JSONArray();
        jsonArray.add("zh2Hans");
        jsonObject.put("convertTypes",jsonArray);
        HttpEntity httpEntity = new HttpEntity(jsonObject, headers);
        try{
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(translationHostConfig.getUrl().concat(translateUrl), httpEntity, String.class);
            log.info("zh2Hans：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                // Same handling as zh2Hant, but the result is read from response.data.zh2Hans.key.
                JSONObject res = JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response");
                if(!Objects.isNull(res))
                    return res.getJSONObject("data").getJSONObject("zh2Hans").getString("key");
                return keyWord;
            }
            log.info("繁体转简体失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse("简体转繁体失败"));
        } catch (Exception e) {
            log.error("{}, 请求code：{}, 报错信息：{} ", "繁体转简体失败", keyWord, e);
        }
        return keyWord;
    }


    /**
     * Both conversion types are sent in one request, and the object at response.data.lang.key is
     * returned as is.
     */
    public JSONObject cnAndTw(String keyWord){
        HttpHeaders headers=new HttpHeaders();
        headers.add("Content-Type","application/json");
        JSONObject httpJsonObject=new JSONObject();
        JSONObject keyJsonObject=new JSONObject();
        keyJsonObject.put("key",keyWord);
        httpJsonObject.put("content",keyJsonObject);
        JSONArray jsonArray=new JSONArray();
        jsonArray.add("zh2Hant");
        jsonArray.add("zh2Hans");
        httpJsonObject.put("convertTypes",jsonArray);
        HttpEntity httpEntity = new HttpEntity(httpJsonObject, headers);
        try{
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(translationHostConfig.getUrl().concat(url), httpEntity, String.class);
            log.info("chAndTw：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                JSONObject res =   JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response");
                if(!Objects.isNull(res))
                    return res.getJSONObject("data").getJSONObject("lang").getJSONObject("key");
                // When "response" is missing, the fallback holds the input under both zh_TW and
                // zh_CN, the same shape as the failure fallback at the end.
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("zh_TW",keyWord);
                jsonObject.put("zh_CN",keyWord);
                return jsonObject;
            }
            log.info("简体转繁体失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse("简体转繁体失败"));
        } catch (Exception e) {
            log.error("{}, 请求code：{}, 报错信息：{} ", "简体转繁体失败", keyWord, e);
        }
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("zh_TW",keyWord);
        jsonObject.put("zh_CN",keyWord);
        return jsonObject;
    }
}
