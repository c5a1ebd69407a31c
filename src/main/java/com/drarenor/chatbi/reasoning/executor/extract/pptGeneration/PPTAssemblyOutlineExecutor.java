/*
 * Builds the page content and the model-facing outline for a slide deck from a PPTGenerateReq in
 * the context. doProcess fills two parallel lists in the same order: datas holds one page object
 * each for the cover, introduction, every planning question and the summary, and
 * semanticJson.pptOutline holds matching outline entries (without the cover). The introduction and
 * summary text come from the introduction_generation and ppt_summary context entries. Every
 * visible string is converted to Traditional Chinese when the locale is exactly "zh_TW". The
 * result is emitted under "ppt_content", which PPTTemplatePromptExecutor later reads for its datas
 * and semanticJson fields.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTGenerateReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PlanningQuestionAndAnswer;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class PPTAssemblyOutlineExecutor implements Executor {

    @Override
    public Output doProcess(final JSONObject context) {
        final PPTGenerateReq pptGenerateReq = context.getObject("pPTGenerateReq", PPTGenerateReq.class);
        //语义json
        final JSONArray datas = new JSONArray();
        // semanticJson carries only the subject and pptOutline; it is the part later serialized
        // into a model prompt, while datas keeps the full chart payloads.
        final JSONObject semanticJson = new JSONObject();
        final JSONArray pptOutline = new JSONArray();


        //封面页
        datas.add(AssemblyCover(pptGenerateReq.getPlanningTopic(),pptGenerateReq.getLocale()));
        //主题
        semanticJson.put("subject", pptGenerateReq.getPlanningTopic());
        //引言页
        datas.add(AssemblyIntroduction(context,pptGenerateReq.getLocale()));
        // Outline entries label their kind under "type", whereas the page objects in datas put the
        // same label under "title".
        pptOutline.add(AssemblyGptIntroduction(context,pptGenerateReq.getLocale()));
        //分析题目
        pptOutline.addAll(AssemblyGptCharts(pptGenerateReq,pptGenerateReq.getLocale()));
        //内容页
        datas.addAll(AssemblyCharts(pptGenerateReq,pptGenerateReq.getLocale()));

        //总结页
        datas.add(AssemblyFinallySummary(context,pptGenerateReq.getLocale()));
        pptOutline.add(AssemblyGptFinallySummary(context,pptGenerateReq.getLocale()));
        semanticJson.put("pptOutline", pptOutline);

        final JSONObject ppt_content = new JSONObject();
        // The file name is the topic plus an extension, e.g. topic "Sales" gives "Sales.pptx".
        ppt_content.put("name",pptGenerateReq.getPlanningTopic()+".pptx");
        ppt_content.put("userId",pptGenerateReq.getUserId());
        ppt_content.put("userName",pptGenerateReq.getUserName());
        ppt_content.put("tenantId",pptGenerateReq.getTenantId());
        ppt_content.put("datas",datas);
        ppt_content.put("semanticJson",semanticJson);

        return Output.through("ppt_content",ppt_content);
    }

    /**
     * 组装gpt大纲的引言
     */
    private Object AssemblyGptIntroduction(final JSONObject context,String locale) {
        final JSONObject introduction_generation = context.getJSONObject("introduction_generation");
        final JSONObject introduction = new JSONObject();
        introduction.put("type","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("引言"):"引言");
        // An absent introduction_generation yields empty content instead of failing; otherwise its
        // splitLogic text is used.
        introduction.put("content",Objects.isNull(introduction_generation) ? "" : ("zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(introduction_generation.getString("splitLogic")):introduction_generation.getString("splitLogic")));
        // chart is stored explicitly as null so the key exists in every outline entry.
        introduction.put("chart",null);
        return introduction;
    }

    /**
     * Outline counterpart of AssemblyFinallySummary, taking its text from ppt_summary.conclusion
     * and using "type" rather than "title" for the label.
     */
    private JSONObject AssemblyGptFinallySummary(final JSONObject context,String locale) {
        final JSONObject ppt_summary = context.getJSONObject("ppt_summary");
        final JSONObject summary = new JSONObject();
        summary.put("type","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("总结"):"总结");
        summary.put("content", Objects.isNull(ppt_summary) ? "" : ("zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(ppt_summary.getString("conclusion")):ppt_summary.getString("conclusion")));
        summary.put("chart",null);
        return summary;
    }


    /**
     * Produces one outline entry per planning question, in request order; an empty question list
     * yields an empty array.
     */
    private  JSONArray AssemblyGptCharts(final PPTGenerateReq pptGenerateReq,String locale) {
        final JSONArray tables = new JSONArray();
        for (final PlanningQuestionAndAnswer planningQuestionAndAnswer : pptGenerateReq.getPlanningQuestionAndAnswers()) {
            final JSONObject table = new JSONObject();
            // A missing answer is replaced on the request item itself, so the later lookups here
            // and in AssemblyCharts see an empty object instead of null.
            if(Objects.isNull(planningQuestionAndAnswer.getAnswer())){
                planningQuestionAndAnswer.setAnswer(new JSONObject());
            }
            final String query = planningQuestionAndAnswer.getQuestion();
            // An answer without an "id" key gives an empty-string chart id.
            final String id = planningQuestionAndAnswer.getAnswer().getOrDefault("id", "").toString();

            table.put("query","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(query) :query);

            // Null or empty summaries get the fixed placeholder text saying the queried data is
            // empty, so the outline never carries blank content.
            if(StringUtils.isEmpty(planningQuestionAndAnswer.getSummary())){
                table.put("content","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("查询数据为空") : "查询数据为空");
            }else {
                table.put("content","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(planningQuestionAndAnswer.getSummary()) :planningQuestionAndAnswer.getSummary());
            }
            // The raw answer type is used here, before AssemblyCharts maps it.
            table.put("chartType",planningQuestionAndAnswer.getAnswer().getOrDefault("type", "").toString());

            String title;
            // An explicit question title wins; otherwise the answer's own "title" is used, which
            // may be null.
            if(StringUtils.isNotEmpty(planningQuestionAndAnswer.getTitle())){
                title = planningQuestionAndAnswer.getTitle();
            }else {
                title = planningQuestionAndAnswer.getAnswer().getString("title");
            }
            table.put("title","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(title) : title);
            table.put("type","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("内容") : "内容");
            // The outline uses the key "chartid", while the page objects from AssemblyCharts use
            // "id".
            table.put("chartid",id);
            tables.add(table);
        }
       return tables;
    }

    /**
     * Cover page: only the topic as title, with empty content and a null chart.
     */
    private  JSONObject AssemblyCover(final String topic,String locale) {
        final JSONObject summary = new JSONObject();
        summary.put("title", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(topic) : topic);
        summary.put("content","");
        summary.put("chart",null);
        return summary;
    }

    /**
     * Produces one page object per planning question, each embedding the answer itself as its
     * chart after mapping its type and flattening its option block.
     */
    private JSONArray AssemblyCharts(final PPTGenerateReq pptGenerateReq,String locale) {
        final JSONArray tables = new JSONArray();
        for (final PlanningQuestionAndAnswer planningQuestionAndAnswer : pptGenerateReq.getPlanningQuestionAndAnswers()) {
            final JSONObject table = new JSONObject();
            if(Objects.isNull(planningQuestionAndAnswer.getAnswer())){
                planningQuestionAndAnswer.setAnswer(new JSONObject());
            }
            final String query = planningQuestionAndAnswer.getQuestion();
            final String id =planningQuestionAndAnswer.getAnswer().getString("id");

            table.put("query","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(query) : query);
            // Unlike the outline entries, no placeholder is used here, so an empty summary stays
            // empty or null.
            table.put("content","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(planningQuestionAndAnswer.getSummary()) : planningQuestionAndAnswer.getSummary());
            // Looked up with the raw answer type before convertChartType overwrites it; a type
            // missing from chartTypeMap gives null.
            table.put("chartType",pptGenerateReq.getChartTypeMap().get(planningQuestionAndAnswer.getAnswer().getString("type")));

            String title;
            if(StringUtils.isNotEmpty(planningQuestionAndAnswer.getTitle())){
                title = planningQuestionAndAnswer.getTitle();
            }else {
                title = planningQuestionAndAnswer.getAnswer().getString("title");
            }
            table.put("title","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(title) : title);
            table.put("type","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("内容") : "内容");
            table.put("id",id);
            // convertChartType returns the same answer object, so the edits below change the
            // request's answer in place.
            JSONObject jsonObject = convertChartType(planningQuestionAndAnswer.getAnswer(),pptGenerateReq.getChartTypeMap());
            if(Objects.nonNull(jsonObject.getJSONObject("option")) ){
                // Flattens the option keys into the chart's top level, overwriting same-named
                // keys; e.g. {"type":"line","option":{"xAxis":{}}} becomes
                // {"type":"line","xAxis":{}} after the removal below.
                jsonObject.putAll(jsonObject.getJSONObject("option"));
            }
            jsonObject.remove("option");
            table.put("chart",jsonObject);

            tables.add(table);
        }
        return tables;
    }

    /**
     * Replaces the answer's "type" with its mapped value, e.g. with the map {"折线图":"line"} a type
     * of "折线图" becomes "line"; an unmapped type becomes null.
     */
    private JSONObject convertChartType(final JSONObject answer,final Map<String,String> map){
        // A null or empty answer is returned unchanged, so no null "type" key is added to it.
        if (MapUtils.isEmpty(answer)) {
            return answer;
        }
        //{"type":"折线图":"line"}
        answer.put("type",map.get(answer.getString("type")));
        return answer;
    }


    /**
     * Introduction page object, the datas counterpart of AssemblyGptIntroduction, with the label
     * under "title".
     */
    private JSONObject AssemblyIntroduction(final JSONObject context,String locale) {
        final JSONObject introduction_generation = context.getJSONObject("introduction_generation");

        final JSONObject introduction = new JSONObject();
        introduction.put("title","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("引言") : "引言");
        introduction.put("content",Objects.isNull(introduction_generation) ? "" : ("zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(introduction_generation.getString("splitLogic")) : introduction_generation.getString("splitLogic")));
        introduction.put("chart",null);
        return introduction;
    }

    /**
     * Summary page object, the datas counterpart of AssemblyGptFinallySummary, with the label
     * under "title".
     */
    private JSONObject AssemblyFinallySummary(final JSONObject context,String locale) {
        final JSONObject ppt_summary = context.getJSONObject("ppt_summary");
        final JSONObject summary = new JSONObject();
        summary.put("title","zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("总结") : "总结");
        summary.put("content", Objects.isNull(ppt_summary) ? "" : ("zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(ppt_summary.getString("conclusion")) : ppt_summary.getString("conclusion")));
        summary.put("chart",null);
        return summary;
    }
}
