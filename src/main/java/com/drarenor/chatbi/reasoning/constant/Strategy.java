/*
 * Binds each named reasoning strategy to a fixed configuration: a primary pipeline, an optional
 * pipeline for multi-question input, a GPT model, and a string transform for the incoming message.
 * Callers pick a constant, run boostMessage on the text, then hand it to the pipeline from
 * getPipeline, or to getMultiQuestionPipeline where one is set. Every transform supplied or
 * defaulted here returns its input unchanged, so boostMessage is a pass-through for all constants.
 */
package com.drarenor.chatbi.reasoning.constant;

import com.drarenor.chatbi.client.GPT_MODEL;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;

import java.util.function.Function;

import static com.drarenor.chatbi.client.GPT_MODEL.GPT3_5_TURBO;
import static com.drarenor.chatbi.client.GPT_MODEL.GPT4;
import static com.drarenor.chatbi.client.GPT_MODEL.GPT4_TURBO;
import static com.drarenor.chatbi.reasoning.pipeline.PipelineFactory.V1_PIPELINE;
import static com.drarenor.chatbi.reasoning.pipeline.PipelineFactory.V2_PIPELINE;
import static com.drarenor.chatbi.reasoning.pipeline.PipelineFactory.V2_PIPELINE_MULTI;

public enum Strategy {
    /**
     * Uses the two-argument constructor, so the message booster keeps the identity default from
     * the field initializer.
     */
    SPEED(V1_PIPELINE,GPT3_5_TURBO),

    /**
     * The only constant built with the four-argument constructor, and so the only one whose
     * multi-question pipeline is not null.
     */
    BALANCE(V2_PIPELINE,V2_PIPELINE_MULTI,GPT3_5_TURBO , message -> message),

    SUPER_ACCURATE(V2_PIPELINE,GPT4 , message -> message),

    FEW_SHOTS(V2_PIPELINE,GPT4_TURBO , message -> message),

    /**
     * Like SPEED, this relies on the field's default identity booster rather than passing one.
     */
    DEMO(PipelineFactory.DEMO_PIPELINE,GPT3_5_TURBO),
    LITE(PipelineFactory.LITE_PIPELINE,GPT3_5_TURBO, message -> message),
    LITE_V2(PipelineFactory.LITE_PIPELINE_V2,GPT3_5_TURBO, message -> message),
    METRIC(PipelineFactory.METRIC_PIPELINE,GPT4, message -> message),
    METRIC_STREAM(PipelineFactory.METRIC_STREAM_PIPELINE,GPT4, message -> message),
    METRIC_SCENE_MIX(PipelineFactory.METRIC_SCENE_MIX_PIPELINE,GPT4, message -> message),
    METRIC_SCENE_MIX_4_VALIDATION(PipelineFactory.VALIDATION_PIPELINE, GPT4, message -> message),
    DATASET(PipelineFactory.DATASET_PIPELINE,GPT4, message -> message),
    FLUCTUATE(PipelineFactory.FLUCTUATE_PIPELINE,GPT4, message -> message),
    DATA_ATTRIBUTION(PipelineFactory.DATA_ATTRIBUTION_PIPELINE,GPT4, message -> message),
    DATA_ATTRIBUTION_REPORT(PipelineFactory.DATA_ATTRIBUTION_REPORT_PIPELINE,GPT4, message -> message),
    QUESTION_PLANNING(PipelineFactory.QUESTION_PLANNING_PIPELINE, GPT4, message -> message),
    QUESTION_REGENARATE_REQ(PipelineFactory.QUESTION_REGENARATE_REQ_PIPELINE, GPT4, message -> message),
    PPT_GENERATE(PipelineFactory.PPT_GENERATE_PIPELINE, GPT4, message -> message),
    INTENTION_CONFIRM(PipelineFactory.INTENTION_CONFIRM_PIPELINE, GPT4, message -> message),
    REPORT_CREATE(PipelineFactory.REPORT_CREATE_PIPELINE, GPT4, message -> message),
    CHART_PLAN(PipelineFactory.CHART_PLAN_PIPELINE, GPT4, message -> message),
    LAYOUT_DESIGN(PipelineFactory.LAYOUT_DESIGN_PIPELINE, GPT4, message -> message),
    PERSONAL_KNOWLEDGE_COLLECT(PipelineFactory.PERSONAL_KNOWLEDGE_COLLECT_PIPELINE, GPT4, message -> message),
    EASY_CHAT(PipelineFactory.EASY_CHAT_PIPELINE, GPT4, message -> message),
    DATASET_SEARCH(PipelineFactory.DATASET_SEARCH_PIPELINE, GPT4, message -> message),
    KNOWLEDGE_SEARCH(PipelineFactory.KNOWLEDGE_SEARCH_PIPELINE, GPT4, message -> message),

    CHAT_PROMPT_EXTRACT_V1(PipelineFactory.CHAT_PROMPT_EXTRACT_V1_PIPELINE, GPT4, message -> message),
    CHAT_PROMPT_EXTRACT_V2(PipelineFactory.CHAT_PROMPT_EXTRACT_V2_PIPELINE, GPT4, message -> message),

    ;

    private final Pipeline pipeline;
    /**
     * Null for every constant except BALANCE, so callers must check it before use.
     */
    private final Pipeline multiQuestionPipeline;
    private final GPT_MODEL gptModel;
    /**
     * Not final so the three- and four-argument constructors can replace it. The initializer runs
     * before any constructor body, so the two-argument constructor leaves this identity function
     * in place.
     */
    private Function<String , String> messageBooster = message -> message;

    Strategy(Pipeline pipeline, GPT_MODEL gptModel) {
        this.pipeline = pipeline;
        this.multiQuestionPipeline = null;
        this.gptModel = gptModel;
    }

    Strategy(Pipeline pipeline, GPT_MODEL gptModel, Function<String, String> messageBooster) {
        this.pipeline = pipeline;
        this.multiQuestionPipeline = null;
        this.gptModel = gptModel;
        this.messageBooster = messageBooster;
    }

    /**
     * Lets one constant carry a separate pipeline for messages holding several questions alongside
     * its primary pipeline.
     */
    Strategy(Pipeline pipeline, Pipeline multiQuestionPipeline, GPT_MODEL gptModel , Function<String , String> messageBooster) {
        this.pipeline = pipeline;
        this.multiQuestionPipeline = multiQuestionPipeline;
        this.gptModel = gptModel;
        this.messageBooster = messageBooster;
    }

    /**
     * Applies the strategy's transform; with every current booster, an input of "sales by month"
     * comes back as "sales by month".
     */
    public String boostMessage(String message){
        return this.messageBooster.apply(message);
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    /**
     * Returns null unless the strategy was built with a multi-question pipeline.
     */
    public Pipeline getMultiQuestionPipeline() {
        return multiQuestionPipeline;
    }

    public GPT_MODEL getGptModel() {
        return gptModel;
    }

    /**
     * Exposes the same function boostMessage applies, so callers can compose or reapply it
     * themselves.
     */
    public Function<String, String> getMessageBooster() {
        return messageBooster;
    }
}
