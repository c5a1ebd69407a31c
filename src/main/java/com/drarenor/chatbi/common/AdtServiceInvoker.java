/*
 * Calls a remote data-analysis service through the shared RestTemplate, using the base URL from
 * AdtHostConfig plus a fixed path for each operation. Each method adds the token and routerKey
 * headers only when they are non-empty, sends JSON, logs the raw reply and extracts a value from
 * the reply's response field. A non-2xx reply is logged with its errorMessage or a default text,
 * and exceptions are caught and logged. Callers therefore get null, or a possibly empty
 * JSONObject, instead of an exception. processMessage and getSnapshotId return snapshot ids of the
 * kind querySnapshotInfo takes.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.search.config.AdtHostConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class AdtServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(AdtServiceInvoker.class);

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AdtHostConfig adtHostConfig;

    /**
     * The snapshot id is concatenated right after the trailing slash to form the GET path.
     */
    private static final String ADT_QUERY_SNAPSHOT_URL = "/api/ai/agile/report/getSnapData/";

    private static final String ADT_PROCESSMESSAGE_URL = "/api/ai/agileData/dataPanel/processMessage";

    private static final String ADT_AUTODATA_GETDATA_URL = "/api/ai/agileData/autoData/getData";

    private static final String ADT_SNAPSHOT_ID_URL = "/api/ai/agileData/externalGetData";

    /**
     * Default text logged by the POST methods when a failed reply has no errorMessage.
     */
    private String ERR_MESSAGE = "查询adt系统异常";

    /**
     * 查询快照数据服务
     * @param snapshotId 快照id
     */
    public JSONObject querySnapshotInfo (String token,String routerKey,String snapshotId) {
        // The result may hold data_title, data and metadata. It stays empty when the call fails or
        // the reply has no response. It is only partly filled if parsing throws midway, because
        // the catch falls through to return whatever was already put.
        HttpHeaders headers = new HttpHeaders();
        if(StringUtils.isNotEmpty(token)) {
             headers.add("token", token);
        }
        if(StringUtils.isNotEmpty(routerKey)) {
           headers.add("routerKey", routerKey);
        }
        headers.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        JSONObject gptParam = new JSONObject();
        HttpEntity<String> entity = new HttpEntity(headers);
        try{
            // Example: a base URL plus the snapshot path plus id 42 gives a GET to that base, then
            // /api/ai/agile/report/getSnapData/42.
            ResponseEntity<String> responseEntity = restTemplate.exchange(adtHostConfig.getUrl().concat(ADT_QUERY_SNAPSHOT_URL).concat(snapshotId), HttpMethod.GET, entity, String.class);
            log.info("querySnapshotId responseEntity：{}",responseEntity.getBody());
            if(responseEntity.getStatusCode().is2xxSuccessful()) {
                log.info("查询快照信息成功");
                JSONObject snapshotInfo = JSONObject.parseObject(responseEntity.getBody());
                JSONObject response = Optional.ofNullable(snapshotInfo)
                        .map(json -> json.getJSONObject("response"))
                        .orElse(new JSONObject());
                if(!response.isEmpty()) {
                    String actionId = "";
                    // actionId is read from response.showDefine.showType[0].actionId. Each
                    // Optional step turns a missing level into an empty string instead of a null
                    // dereference.
                    actionId = Optional.ofNullable(response.getJSONObject("showDefine")).map(json -> json.getJSONArray("showType")).map(array -> array.getJSONObject(0)).map(json -> json.getString("actionId")).orElse("");
                    // title is read from showDefine.showType[0].type[0].title and is always put,
                    // as an empty string when it is absent.
                    String title = Optional.ofNullable(response.getJSONObject("showDefine")).map(json -> json.getJSONArray("showType")).map(array -> array.getJSONObject(0)).map(json -> json.getJSONArray("type")).map(array -> array.getJSONObject(0)).map(json -> json.getString("title")).orElse("");
                    gptParam.put("data_title",title);
                    if (StringUtils.isNotEmpty(actionId)) {
                        // The lambda below needs an effectively final copy because actionId is
                        // reassigned after it is declared.
                        String finalActionId = actionId;
                        // actionId names the pageData key whose array's first element holds the
                        // data; for example, actionId A1 reads pageData.A1[0].
                        JSONObject pageDataObj = Optional.ofNullable(response.getJSONObject("pageData")).map(json -> json.getJSONArray(finalActionId)).map(array ->array.getJSONObject(0)).orElse(new JSONObject());
                        if(!pageDataObj.isEmpty()) {
                            JSONObject dataObj = pageDataObj.getJSONObject("data");
                            if(null!=dataObj && !dataObj.isEmpty()) {
                                // Stores the inner data.data array, which is null if that key is
                                // absent.
                                gptParam.put("data",dataObj.getJSONArray("data"));
                            }
                            // metadata comes from pageData[actionId][0].metadata.response.data,
                            // with an empty object when response or data is missing. It is put
                            // even when the data step was skipped.
                            JSONObject metadata = Optional.ofNullable(pageDataObj.getJSONObject("metadata").getJSONObject("response")).map(json -> json.getJSONObject("data")).orElse(new JSONObject());
                            gptParam.put("metadata",metadata);
                        }
                    }
                }
            } else {
               log.info("查询快照信息失败:{}",Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(json->json.getString("errorMessage")).orElse("查询快照信息失败"));
            }
        }catch (Exception e) {
            log.error("查询快照信息失败：{} ",e);
        }
        return gptParam;
    }


    /**
     * Sends the question as both msgBody.text and msgExt.question, with multiDialogue set to
     * "false" and an empty metric list. Returns response.snapshotId, or null when the reply has no
     * response, the id is empty, the status is not 2xx, or the call throws.
     */
    public String processMessage(String question, String token,String routerKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        if(StringUtils.isNotEmpty(token)) {
             headers.add("token", token);
        }
        if(StringUtils.isNotEmpty(routerKey)) {
             headers.add("routerKey", routerKey);
        }
        JSONObject param = new JSONObject();
        JSONObject msgBody = new JSONObject();
        msgBody.put("text",question);
        param.put("msgBody",msgBody);
        JSONObject msgExt =new JSONObject();
        msgExt.put("question",question);
        msgExt.put("multiDialogue","false");
        msgExt.put("metricIdList",new ArrayList<>());
        param.put("msgExt",msgExt);
        HttpEntity httpEntity = new HttpEntity(param, headers);
        try{
            ResponseEntity<String> responseEntityStr = restTemplate.postForEntity(adtHostConfig.getUrl().concat(ADT_PROCESSMESSAGE_URL),httpEntity,String.class);
            log.info("processmessage responseEntity：{}",responseEntityStr.getBody());
            if(responseEntityStr.getStatusCode().is2xxSuccessful()) {
                JSONObject response = JSONObject.parseObject(responseEntityStr.getBody()).getJSONObject("response");
                if(Objects.isNull(response)) {
                     log.info("问数回答为空");
                     return null;
                } else {
                     if(StringUtils.isEmpty(response.getString("snapshotId"))) {
                          log.info("快照id为空");
                          return null;
                     } else {
                        return response.getString("snapshotId");
                     }
                }
            } else {
                log.info("问数失败:{}",Optional.ofNullable(JSONObject.parseObject(responseEntityStr.getBody())).map(json->json.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        }catch (Exception e){
            log.error("{}, 请求code：{}, 报错信息：{} ","问数失败",param,e);
        }
        return null;
    }

    /**
     * Sends all arguments as one flat JSON body and returns the reply's response object as is. It
     * returns null in the same failure cases as processMessage.
     */
    public JSONObject autodataGetdata(String question, List<JSONObject> datasetList,
                                      String appCode, JSONArray solutionStep,
                                      JSONObject showDefine, List<JSONObject> dataTag,String token,String routerKey,Boolean enableTokenTruncation,String skillType,String agileDataModel){
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type",MediaType.APPLICATION_JSON_VALUE);
        if(StringUtils.isNotEmpty(token)) {
             headers.add("token", token);
        }
        if(StringUtils.isNotEmpty(routerKey)) {
             headers.add("routerKey", routerKey);
        }
        JSONObject param = new JSONObject();
        param.put("question",question);
        param.put("datasetList",datasetList);
        param.put("appCode",appCode);
        param.put("solutionStep",solutionStep);
        param.put("showDefine",showDefine);
        param.put("dataTag",dataTag);
        param.put("enableTokenTruncation",enableTokenTruncation);
        param.put("skillType",skillType);
        // messageId is not a parameter; it is read from Pipeline when the call is made.
        param.put("messageId", Pipeline.getMessageId());
        param.put("agileDataModel", agileDataModel);
        HttpEntity httpEntity = new HttpEntity(param, headers);
        try{
            ResponseEntity<String> responseEntityStr = restTemplate.postForEntity(adtHostConfig.getUrl().concat(ADT_AUTODATA_GETDATA_URL),httpEntity,String.class);
            log.info("autodataGetdata responseEntity：{}",responseEntityStr.getBody());
            if(responseEntityStr.getStatusCode().is2xxSuccessful()) {
                JSONObject response = JSONObject.parseObject(responseEntityStr.getBody()).getJSONObject("response");
                if(Objects.isNull(response)) {
                     log.info("获取分析师数据回答为空");
                     return null;
                } else {
                     return response;
                }
            } else {
                log.info("获取分析师数据失败:{}",Optional.ofNullable(JSONObject.parseObject(responseEntityStr.getBody())).map(json->json.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        }catch (Exception e){
            log.error("{}, 请求code：{}, 报错信息：{} ","获取分析师数据失败",param,e);
        }
        return null;
    }


    /**
     * 获取snapshotId
     * @param jsonObject 请求参数
     */
    public String getSnapshotId(JSONObject jsonObject, String token, String routerKey) {
        // Posts the caller's JSON unchanged and returns response.snapShotId. That key has a
        // capital S, unlike the snapshotId key processMessage reads, so the two names are not
        // interchangeable.
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type",MediaType.APPLICATION_JSON_VALUE);
        if(StringUtils.isNotEmpty(token)) {
             headers.add("token", token);
        }
        if(StringUtils.isNotEmpty(routerKey)) {
             headers.add("routerKey", routerKey);
        }
        log.info("getSnapshotId requestEntity：{}",jsonObject);
        HttpEntity httpEntity = new HttpEntity(jsonObject, headers);
        try{
            ResponseEntity<String> responseEntityStr = restTemplate.postForEntity(adtHostConfig.getUrl().concat(ADT_SNAPSHOT_ID_URL),httpEntity,String.class);
            log.info("getSnapshotId responseEntity：{}",responseEntityStr.getBody());
            if(responseEntityStr.getStatusCode().is2xxSuccessful()) {
                JSONObject response = JSONObject.parseObject(responseEntityStr.getBody()).getJSONObject("response");
                if(Objects.isNull(response)) {
                     log.info("获取snapshotId为空");
                     return null;
                } else {
                     return response.getString("snapShotId");
                }
            } else {
                log.info("获取分析师数据失败:{}",Optional.ofNullable(JSONObject.parseObject(responseEntityStr.getBody())).map(json->json.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        }catch (Exception e){
            // Only the exception message is logged here, not the full exception as in the other
            // methods.
            log.error("获取snapshotId异常：{}",e.getMessage());
        }
        return null;
    }

}
