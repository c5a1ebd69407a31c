/*
 * Loads the user's recent conversation history for the current message and keeps only entries
 * tagged with a skill type in AUTODATA_SKILL. It then turns each kept entry into a role/content
 * pair and passes the list on under "multipleMsg". doProcess reads the IntentionConfirmReq from
 * the context, fetches the history through IamService, and then runs filterSkillChange before
 * spliceMultipleParameters. Each stage returns Output.through() with no data when its fetch fails
 * or its result is empty.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.IamService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明抽取执行器-查询历史对话
 *
 */
public class SearchHistoryMessage4AutoDataExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchHistoryMessage4AutoDataExecutor.class);

    /**
     * Holds the agileDataSkillType values an entry must carry to stay in the history; matching
     * uses List.contains, so an entry with a null type is never kept.
     */
    public static final List<String> AUTODATA_SKILL = Arrays.asList("2");

    @Override
    public Output doProcess(JSONObject context) {
        //获取IntentionConfirmReq对象
        IntentionConfirmReq intentionConfirmReq = (IntentionConfirmReq) context.getObject("intentionConfirmReq", com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq.class);
        String userToken = intentionConfirmReq.getToken();
        String routerKey = intentionConfirmReq.getRouterKey();
        String asaCode = intentionConfirmReq.getAppCode();
        List<JSONObject> questionOrAnswers = null;
        try {
            String messageId = intentionConfirmReq.getMessageId4Ania();
            String sectionId = intentionConfirmReq.getSectionId();
            String conversationId = intentionConfirmReq.getConversationId();
            IamService bean = SpringContextUtil.getBean(IamService.class);
            // The lookup is keyed by the token, router key, conversation, app code, message and
            // section taken from the request. Any exception is logged without its details, and the
            // step passes through.
            questionOrAnswers = bean.getUserHistoryMessageV2WithCount(userToken, routerKey, conversationId, asaCode, messageId,  sectionId, 11);
        } catch (Exception e) {
            log.error("历史数据查询失败");
            return Output.through();
        }

        if (CollectionUtils.isEmpty(questionOrAnswers)) {
            log.info("历史数据查询为空");
            return Output.through();
        }
        //历史对话过滤技能切换
        questionOrAnswers = filterSkillChange(questionOrAnswers);
        // filterSkillChange returns null when an entry has no ext object; CollectionUtils.isEmpty
        // treats null as empty, so that case also passes through here.
        if (CollectionUtils.isEmpty(questionOrAnswers)) {
            log.info("历史数据查询过滤autodata后为空");
            return Output.through();
        }
        List<JSONObject> multipleMsg = spliceMultipleParameters(questionOrAnswers);

        return Output.through("multipleMsg", multipleMsg);
    }

    /**
     * 拼接多轮信息
     */
    private List<JSONObject> spliceMultipleParameters(List<JSONObject> questionOrAnswers) {
        // A user entry takes the text of the first element of its content array. An assistant
        // entry takes the recognitionResult of its first card-typed content element, serialized as
        // JSON, or an empty string when no card is present.
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject questionOrAnswer : questionOrAnswers) {
            JSONObject param = new JSONObject();

            try {
                String role = questionOrAnswer.getString("role");
                String question = "";
                if ("user".equals(role)) {
                    question = ((JSONObject) questionOrAnswer.getJSONArray("content").get(0)).getString("text");
                    param.put("role", "user");
                    param.put("content", question);
                } else if ("assistant".equals(role)) {
                    Optional<JSONObject> first = questionOrAnswer.getJSONArray("content").stream().map(JSONObject.class::cast).filter(q -> "card".equals(q.getString("type"))).findFirst();
                    String assistant = first.isPresent() ? first.get().getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody").getJSONObject("recognitionResult").toJSONString() : "";
                    param.put("role", "assistant");
                    param.put("content", assistant);
                }
                // An entry with any other role still adds an empty object. An exception while
                // reading an entry drops only that entry, because the exception is thrown before
                // add is reached.
                res.add(param);
            } catch (Exception e) {
                log.error("多轮历史数据拼接失败",e);
            }
        }
        // The built list is reversed, so fetched entries A, B, C come out as C, B, A.
        Collections.reverse(res);
        return res;
    }

    /**
     * 过滤掉技能切换
     */
    private List<JSONObject> filterSkillChange(List<JSONObject> questionOrAnswers) {
        // Kept entries stay in input order. If any entry lacks an ext object, the whole method
        // returns null rather than a partial list.
        List<JSONObject> res = new ArrayList<>();
        try {
            for (JSONObject questionOrAnswer : questionOrAnswers) {
                String agileDataSkillType = questionOrAnswer.getJSONObject("ext").getString("agileDataSkillType");
                if (AUTODATA_SKILL.contains(agileDataSkillType)) res.add(questionOrAnswer);
            }
            return res;
        }catch (Exception e){
            log.error("技能切换查询异常，不组装多轮");
            return null;
        }

    }
}
