/*
 * Asks the model to lay the assembled deck content onto the user's slide templates. doProcess
 * reads the "ppt_content" built by PPTAssemblyOutlineExecutor, fetches the template list from
 * KnowledgemapsService, and sends semanticJson together with the templates as one JSON message.
 * The reply, when usable, is parsed as JSON, and its pptPage array is paired with the original
 * datas in a new "ppt_content" output.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTGenerateReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.KnowledgemapsService;

import org.apache.commons.lang3.StringUtils;

public class PPTTemplatePromptExecutor extends PromptExecutor {

    /**
     * Returns an anonymous subclass whose client, type and name are the captured arguments.
     */
    public static PPTTemplatePromptExecutor OfExecutor(final String type, final String name, GPT_CLIENT gpt_client) {
        return new PPTTemplatePromptExecutor() {
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }
            public String getType() {
                return type;
            }
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(final JSONObject context) {
        final PPTGenerateReq req = context.getObject("pPTGenerateReq", PPTGenerateReq.class);
        final JSONObject pptContent = context.getJSONObject("ppt_content");

        final JSONArray datas = pptContent.getJSONArray("datas");
        final JSONObject semanticJson = pptContent.getJSONObject("semanticJson");
        final String userId = req.getUserId();
        final String tenantId = req.getTenantId();
        // The service is fetched from the Spring context because this executor is created through
        // a plain constructor.
        final KnowledgemapsService knowledgemapsService = SpringContextUtil.getBean(KnowledgemapsService.class);
        final JSONArray pptTemplate = knowledgemapsService.getPptTemplate(userId,tenantId,req.getToken(),req.getRouterKey());

        JSONObject gptReq = new JSONObject();
        gptReq.put("semanticJson",semanticJson);
        gptReq.put("templateJson",pptTemplate);
        // WriteMapNullValue keeps keys whose value is null, such as the chart entries, in the
        // message.
        final String userMsg = JSONObject.toJSONString(gptReq, SerializerFeature.WriteMapNullValue);
        // Removed only after the message string is built, so the model still receives
        // semanticJson.
        pptContent.remove("semanticJson");

        // The token limit is four times the other prompt steps', and the temperature is fixed at
        // "0.3" instead of read from the context.
        int maxToken = 16384;
        final String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> super.callGpt(null, super.systemMessage(context), userMsg, null, maxToken, "0.3", req.getToken()),
                e -> "error:" + e.getMessage());
        //返回结果是json
        JSONObject result = new JSONObject();
        // Blank replies and the "error:" marker set by the failure handler leave result empty, so
        // pptPage becomes null; any other reply must parse as a JSON object.
        if (StringUtils.isNotBlank(gptResult) && !gptResult.startsWith("error:")) {
            result = JSONObject.parseObject(gptResult);
        }

        // A new object is built, so datas is carried over as pptData and nothing else from the
        // incoming ppt_content survives.
        final JSONObject ppt_content = new JSONObject();
        ppt_content.put("name",req.getPlanningTopic()+".pptx");
        ppt_content.put("userId",req.getUserId());
        ppt_content.put("userName",req.getUserName());
        ppt_content.put("tenantId",req.getTenantId());
        ppt_content.put("pptData",datas);
        ppt_content.put("pptPage",result.getJSONArray("pptPage"));

        return Output.through("ppt_content",ppt_content);
    }

    @Override
    public boolean onCondition(final JSONObject context) {
        return true;
    }
}
