/*
 * Runs the PPT flows of question planning, question regeneration, PPT generation and PPT
 * refinement. The first three hand their request to a Strategy pipeline and read the "finalResult"
 * object from the pipeline's output context. Refinement skips the pipelines: it renders a system
 * prompt through systemMessage and sends the serialized request to the PPT_TEMPLATE_OPTIMIZE
 * executor. The streaming planning variant pushes its result over SSE, then completes and clears
 * the emitter registered under the request id.
 */
package com.drarenor.chatbi.reasoning.process;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTGenerateReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTRefineReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionReGenerateReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.reasoning.context.SseContext;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.prompt.TemplateLocalFileBroker;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import com.drarenor.chatbi.reasoning.search.config.ModelConfig;
import com.drarenor.chatbi.reasoning.sse.SseSendService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PPTGenerationProcess {

    private static final Logger log = LoggerFactory.getLogger(PPTGenerationProcess.class);

    /**
     * Used only by the streaming planning variant, to push the finished result to the client.
     */
    @Autowired
    private SseSendService sseSendService;

    public JSONObject doQuestionPlanning(QuestionPlanningReq questionPlanningReq) {
        // The request is put into the pipeline under the key "questionPlanningReq", and the answer
        // is taken from the "finalResult" entry of the output context.
        Output output = Strategy.QUESTION_PLANNING.getPipeline().accept("questionPlanningReq",
                questionPlanningReq);
        JSONObject res = output.getOutputContext().getJSONObject("finalResult");
        // The time and output traces are read from Pipeline's static accessors after the run and
        // attached to the result for the non-streaming caller.
        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
        res.put("timeTrace", timeTrace);
        res.put("outputTrace", outputTrace);
        log.info("doQuestionPlanning#res: {}", JSONObject.toJSONString(res));
        return res;
    }

    public void doQuestionPlanning4Stream(QuestionPlanningReq questionPlanningReq) {
        try {
            JSONObject res = doQuestionPlanning(questionPlanningReq);
            // Trace entries are stripped so the SSE payload carries only the planning result
            // itself.
            res.remove("timeTrace");
            res.remove("outputTrace");
            sseSendService.sendPPTResult(questionPlanningReq, JSONObject.toJSONString(res));
        } finally {
            // A request with no registered emitter skips completion but still reaches cleanUpPPT.
            if (Objects.nonNull(SseContext.getSseEmitter(questionPlanningReq.getId()))) {
                SseContext.getSseEmitter(questionPlanningReq.getId()).complete();
            }
            SseContext.cleanUpPPT(questionPlanningReq.getId());
        }
    }

    public JSONObject doQuestionReGenarate(QuestionReGenerateReq questionReGenarateReq) {
        Output output = Strategy.QUESTION_REGENARATE_REQ.getPipeline().accept("questionReGenarateReq",
                questionReGenarateReq);
        return output.getOutputContext().getJSONObject("finalResult");
    }

    public JSONObject doPPTGenarate(PPTGenerateReq pPTGenerateReq) {
        Output output = Strategy.PPT_GENERATE.getPipeline().accept("pPTGenerateReq",
                pPTGenerateReq);
        return output.getOutputContext().getJSONObject("finalResult");
    }

    public String pPTRefine(PPTRefineReq req) {
        JSONObject context = new JSONObject();
        try {
            // The "ppt_template_optimize" prompt is rendered with an empty context, and the whole
            // request serialized as JSON is sent as the user message along with the current user
            // token from Pipeline.
            String gptRes = ExecutorFactory.PPT_TEMPLATE_OPTIMIZE.callGpt(
                    null,
                    systemMessage(context, "ppt_template_optimize"),
                    JSONObject.toJSONString(req),
                    null,
                    16384,
                    null,
                    Pipeline.getUserToken());
            return gptRes;
        } catch (Exception e) {
            log.error("ppt提炼异常", e);
            return null;
        }
    }

    /**
     * Picks the template group by type, unless ground deployment forces "prompts_ground". For
     * example, groundDeployment "local" with enableCustomModel "false" or unset selects
     * "prompts_ground", while enableCustomModel "true" keeps the type passed in.
     */
    public String systemMessage(JSONObject context, String name, String type) {
        ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        String enableCustomModel = modelConfig.getEnableCustomModel();
        // 地面部署且未启用自定义模型时，使用地面部署提示词
        if ("local".equals(groundModelConfig.getGroundDeployment())
                && !"true".equals(enableCustomModel)) {
            type = "prompts_ground";
        }
        // Looks the template up by group and name in TemplateLocalFileBroker, then renders it with
        // the given context.
        return SpringContextUtil.getBean(TemplateLocalFileBroker.class).get(type, name).getContent(context);
    }

    /**
     * Defaults the template group to "PPTPrompts", which the ground-deployment rule above may
     * still replace.
     */
    public String systemMessage(JSONObject context, String name) {
        return systemMessage(context, name, "PPTPrompts");
    }
}
