/*
 * Builds multi-turn chat history for a chart-plan request. It asks the history service for the
 * conversation's messages, passing 11 as the count. It keeps the leading run of messages whose
 * ext.agileDataSkillType is "3". Each kept message becomes a role/content object: user text, or
 * assistant intention analysis plus board data. The list is then reversed and trimmed so that it
 * starts at a user message. Any lookup failure or empty intermediate result returns
 * Output.through() with no history added, so this step never stops the pipeline.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.IamService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchHistoryMessage4ConvoBoardExecutor implements Executor {
	private static final Logger log = LoggerFactory.getLogger(SearchHistoryMessage4ConvoBoardExecutor.class);

	/**
	 * These are the skill type codes that filterSkillChange accepts; only "3" is listed.
	 */
	public static final List<String> AUTODATA_SKILL = Arrays.asList(new String[] {"3"});

    public static final Integer NEW_SESSION_MESSAGE_TYPE = 301;
	@Override
	public Output doProcess(JSONObject context) {
		ChartPlanReq req = context.getObject("chartPlanReq", ChartPlanReq.class);

    	String userToken = req.getToken();
	    String routerKey = req.getRouterKey();
	    String asaCode = req.getAppCode();
		List<JSONObject> questionOrAnswers = null;

		try {
			String messageId = req.getMessageId4Ania();
			String sectionId = req.getSectionId();
			String conversationId = req.getConversationId();
			IamService bean = SpringContextUtil.getBean(IamService.class);
			// The last argument, 11, is the message count passed to the history service.
			questionOrAnswers = bean.getUserHistoryMessageV2WithCount(userToken, routerKey, conversationId, asaCode, messageId, sectionId,11);
		} catch (Exception e) {
			log.error("历史数据查询失败");
			return Output.through();
		}
		if (CollectionUtils.isEmpty(questionOrAnswers)) {
			log.info("历史数据查询为空");
			return Output.through();
		}
		// 过滤直接追问的看板
        questionOrAnswers = filterSkillChange(questionOrAnswers);
        if (CollectionUtils.isEmpty(questionOrAnswers)) {
			log.info("历史数据查询过滤看板后为空");
            return Output.through();
        }
        if (CollectionUtils.isEmpty(questionOrAnswers)) {
			log.info("历史数据查询过滤新会话后为空");
            return Output.through();
        }

		// 拼接多轮参数
		List<JSONObject> multipleMsg = spliceMultipleParameters(questionOrAnswers);
		
		return Output.through("multipleMsg", multipleMsg);
	}


	/**
	 * Converts each message into {role, content}. Messages whose role is neither user nor
	 * assistant, or whose parsing throws, leave param empty and are dropped. The result is
	 * reversed relative to the service's order, then cut by filterList.
	 */
	private List<JSONObject> spliceMultipleParameters(List<JSONObject> questionOrAnswers) {
		List<JSONObject> res = new ArrayList<>();
		for(JSONObject questionOrAnswer : questionOrAnswers) {
			JSONObject param = new JSONObject();
			try {
				// 1. 用户问题, 构造user对象
				String role = questionOrAnswer.getString("role");
				String question = "";
				if ("user".equals(role)) {
					// A user turn's text is taken from the first element of its content array.
					question = ((JSONObject) questionOrAnswer.getJSONArray("content").get(0)).getString("text");
					param.put("role", "user");
					param.put("content", question);
				} else if ("assistant".equals(role)) {
					// 图表规划role为assistant,组装assistant数据体
					try {
						// This picks the first content item whose
						// content.cardContext.msgBody.answerModel is "analyzeResult". If a card
						// has no msgBody, the exception is caught below and the assistant turn is
						// dropped.
						Optional<JSONObject> first = questionOrAnswer.getJSONArray("content").stream()
								.map(JSONObject.class::cast)
								.filter(q -> Objects.nonNull(q.getJSONObject("content")))
								.filter(q -> Objects.nonNull(q.getJSONObject("content").getJSONObject("cardContext")))
								.filter(q -> "analyzeResult".equals(q.getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody").getString("answerModel")))
								.findFirst();
						// For example, intentionAnalysis "X" and boardData "{...}" give "X", the
						// dashed line, "图表规划如下：" and then "{...}", one per line.
						String template = "%s\n" + "-----------------------------\n" + "图表规划如下：\n" + "%s";
						String boardData = first.isPresent() ? first.get().getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody").getJSONObject("boardData").toJSONString() : "";
						String intentionAnalysis = "";
						// This has its own try so that a missing processStreamData only leaves
						// intentionAnalysis empty instead of losing boardData as well.
						try {
							intentionAnalysis = first.isPresent() ? first.get().getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody").getJSONObject("processStreamData").getJSONObject("intentionAnalysis4ConvoBoard").getString("content") : "";
						} catch (Exception e) {
							log.error("intentionAnalysis异常{}", questionOrAnswer);
						}
						String assistant = String.format(template, intentionAnalysis, boardData);
						// 无意图解读时取第一条内容的文本
						if (StringUtils.isEmpty(intentionAnalysis)) {
							// Without an intention analysis, the formatted text is replaced by the
							// first content item's text, so boardData is not sent in that case.
							assistant = ((JSONObject) questionOrAnswer.getJSONArray("content").get(0)).getString("text");
						}
						param.put("role", "assistant");
						param.put("content", assistant);
					} catch (Exception e) {
						log.error("图表规划assistant解析异常:{},", questionOrAnswer);
					}
				}
				if (MapUtils.isNotEmpty(param)) {
					res.add(param);
				}
			} catch (Exception e) {
				log.error("多轮历史数据拼接失败", e);
			}
		}
		// The list is reversed before filterList, so the leading-user trim applies to the reversed
		// order.
		Collections.reverse(res);
		// 获取有效体
		if (CollectionUtils.isNotEmpty(res)) {
			res = filterList(res);
		}
		return res;
	}

	/**
	 * Drops the entries before the first user turn. For example, [assistant, user, assistant]
	 * becomes [user, assistant], and a list with no user turn becomes empty. The returned subList
	 * is a view backed by res.
	 */
	public static List<JSONObject> filterList(List<JSONObject> res) {
		// 找到第一个 role 为 "user" 的对象的索引
		int firstUserIndex = -1;
		for (int i = 0; i < res.size(); i++) {
			JSONObject obj = res.get(i);
			if ("user".equals(obj.getString("role"))) {
				firstUserIndex = i;
				break;
			}
		}
		// 如果找到了 role 为 "user" 的对象，从该索引开始保留后面的元素
		if (firstUserIndex != -1) {
			return res.subList(firstUserIndex, res.size());
		} else {
			// 如果没有找到 role 为 "user" 的对象，返回空列表
			return new ArrayList<>();
		}
	}

	/**
	 * Keeps messages only up to the first one whose skill type is not in AUTODATA_SKILL. For
	 * example, types [3, 3, 5, 3] keep the first two. A message without ext throws, and the method
	 * then returns null.
	 */
	private List<JSONObject> filterSkillChange(List<JSONObject> questionOrAnswers) {
		List<JSONObject> res = new ArrayList<>();
		try {
			for (JSONObject questionOrAnswer : questionOrAnswers) {
				String agileDataSkillType = questionOrAnswer.getJSONObject("ext").getString("agileDataSkillType");
				if(!AUTODATA_SKILL.contains(agileDataSkillType)) {
					return res; // 说明下面的都走看板追问分支，后续的skill不需要进行解析多轮
				}
				res.add(questionOrAnswer);
			}
			return res;
		} catch (Exception e) {
			log.error("技能切换查询异常，不组装多轮");
			return null;
		}
	}
}
