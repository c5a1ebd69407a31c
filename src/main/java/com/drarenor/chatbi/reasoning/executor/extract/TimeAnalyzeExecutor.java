/*
 * Turns the time expressions in the user's question into prompt-style rule lines and records a
 * check entry for the run. onCondition gates the step on a metric selection key in the context.
 * doProcess cleans the question, matches it against rules that RuleFactory loads for
 * RuleType.DATE, refines the matches with Tokenizer and keeps only date tokens. It then renders
 * each token as one or two bullet lines according to its DateType. Each return in doProcess
 * appends one LogCheckDto to the shared logCheckDtos list and keeps that list in the output; only
 * full success also emits timeAnalyzeResult.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.ParseFactor;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.loader.RuleFactory;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Token;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Tokenizer;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.util.DateType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class TimeAnalyzeExecutor implements Executor {

    /**
     * Fragments of the rendered lines: prefix_1 opens a bullet quoting the matched phrase,
     * prefix_2 and prefix_3 introduce the start and end times, prefix_4 introduces a single point
     * in time, and prefix_5 and prefix_6 open the future and past bullets of a fuzzy expression.
     */
    private static final String prefix_1 = "- 用户语句中存在\"";
    private static final String prefix_2 = "\"则起始时间一律为";
    private static final String prefix_3 = ",结束时间一律为";
    private static final String prefix_4 = "\"指日期时间为";
    private static final String prefix_5 = "- 未来\"";
    private static final String prefix_6 = "- 过去\"";

    @Override
    public boolean onCondition(JSONObject context) {
        // The key is matched literally, so whichever step writes it and this check must use the
        // same spelling, or this step is skipped.
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        // Reuses the list that earlier steps left in the context so entries accumulate across
        // executors; a new CopyOnWriteArrayList is made only when none exists.
        List<LogCheckDto> logCheckDtos =  Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() :
                (List<LogCheckDto>) context.get("logCheckDtos");
        // Unescapes backslash-quote to a plain quote so quoted phrases reach the rule matcher as
        // the user wrote them.
        question = question.replace("\\\"","\"");
        // An empty question after cleanup yields an error entry and no time result.
        if (StringUtils.isEmpty(question)) {
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("TimeAnalyze",LogUtils.ERROR,question,
                    "问句为空","请联系语义开发人员");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos",logCheckDtos);
        }

        List<Token> tokens = null;
        // Any exception from loading rules, matching or tokenizing is logged and reported as a
        // system-level error entry instead of failing the pipeline.
        try{
            // parse factor
            tokens = ParseFactor.parse(question, RuleFactory.loadRulesFromEs(RuleType.DATE));
            tokens = Tokenizer.process(question, tokens);
            // Finding no tokens is a normal outcome, logged as SUCCESS with a note that no time
            // element was found.
            if (CollectionUtils.isEmpty(tokens)) {
                LogCheckDto logCheckDto = new LogCheckDto();
                logCheckDto.buildParams("TimeAnalyze",LogUtils.SUCCESS,question,
                        "未解析到时间元素","");
                logCheckDtos.add(logCheckDto);
                return Output.through().keep("logCheckDtos",logCheckDtos);
            }
            // Keeps only tokens whose type is a DATE type; this can empty the list again, hence
            // the second emptiness check below.
            tokens = tokens.stream().filter(t -> RuleType.DATE.is(t.getTokenType())).collect(Collectors.toList());
        }catch (Exception e){
            log.error("时间解析异常：{}",e);
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("时间规则解析",LogUtils.ERROR,question,
                    "系统级异常:时间解析失败","请联系语义开发人员");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos",logCheckDtos);
        }

        if (CollectionUtils.isEmpty(tokens)) {
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("TimeAnalyze",LogUtils.SUCCESS,question,
                    "过滤后未解析到时间元素","");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos",logCheckDtos);
        }

        // 将解析结果保存到上下文
        StringBuilder res = new StringBuilder();
        try{
            // Example: a Duration token T with content [S, E] appends prefix_1, T, prefix_2, S,
            // prefix_3, E and a blank line; a Point token renders content[0] after prefix_4;
            // tokens of any other type add nothing.
            for (Token token : tokens) {
                // Serialises the parse content and re-parses it so its type and content can be
                // read as a JSONObject.
                JSONObject parseContent = JSONObject.parseObject(token.getParseContent().toJSONString());
                String type = parseContent.getString("type");
                JSONArray content = parseContent.getJSONArray("content");
                // 时间段
                if (DateType.Duration.is(type)) {
                    String startTime = content.get(0).toString();
                    String endTime = content.get(1).toString();
                    res.append(prefix_1).append(token.getToken()).append(prefix_2).append(startTime)
                            .append(prefix_3).append(endTime).append("\n").append("\n");
                }
                // 指定日期
                else if (DateType.Point.is(type)) {
                    String time = content.get(0).toString();
                    res.append(prefix_1).append(token.getToken()).append(prefix_4).append(time).append("\n").append("\n");
                }
                // 模糊
                else if (DateType.Fuzzy.is(type)) {
                    // Fuzzy content holds two [start, end] pairs: index 0 is rendered as the past
                    // range and index 1 as the future range, each as its own bullet; missing or
                    // short arrays throw and are caught below.
                    String previousStartTime = ((JSONArray) content.get(0)).get(0).toString();
                    String previousEndTime = ((JSONArray) content.get(0)).get(1).toString();
                    res.append(prefix_6).append(token.getToken()).append(prefix_2).append(previousStartTime)
                            .append(prefix_3).append(previousEndTime).append("\n").append("\n");
                    String futureStartTime = ((JSONArray) content.get(1)).get(0).toString();
                    String futureEndTime = ((JSONArray) content.get(1)).get(1).toString();
                    res.append(prefix_5).append(token.getToken()).append(prefix_2).append(futureStartTime)
                            .append(prefix_3).append(futureEndTime).append("\n").append("\n");
                }
            }
        }catch (Exception e){
            // A rendering failure discards the partial text; only the error entry is kept.
            log.error("时间解析异常：{}",e);
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("时间规则解析",LogUtils.ERROR,question,
                    "系统级异常:时间解析失败","请联系语义开发人员");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos",logCheckDtos);
        }
        // On success the same rendered text is both the detail of the log entry and the
        // timeAnalyzeResult value passed downstream.
        LogCheckDto logCheckDto = new LogCheckDto();
        logCheckDto.buildParams("时间规则解析",LogUtils.SUCCESS,question,res.toString(),
                "");
        logCheckDtos.add(logCheckDto);
        return Output.through("timeAnalyzeResult", res.toString()).keep("logCheckDtos",logCheckDtos);
    }
}
