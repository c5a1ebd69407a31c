/*
 * Keeps shared per-id state for streaming sessions: the outgoing SseEmitter, an incoming okhttp
 * EventSource, the current step text, and for each named stage a Boolean flag paired with a
 * CountDownLatch. Every map is a static ConcurrentHashMap keyed by the same id, so any thread
 * holding that id reads and writes the same entries without extra locking. A stage is prepared by
 * its init method (flag false, new latch of count 1), read or changed through its get and put
 * methods, and dropped by its remove method or by a cleanUp method. Each cleanUp method clears the
 * emitter, event source and step plus a fixed set of stage entries. Nothing expires on its own, so
 * an id's entries stay until one of these removal methods runs.
 */
package com.drarenor.chatbi.reasoning.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.sse.EventSource;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * All members are static, so there is one copy of this state for the class loader, shared by every
 * request that uses the same id.
 */
public class SseContext {
    /**
     * Outgoing emitter for each id; written by setSseEmitter and removed by removeSseEmitter and
     * by every cleanUp method.
     */
    private static Map<String, SseEmitter> sseEmitterMap = new ConcurrentHashMap<>();
    /**
     * Holds the EventSource objects stored through setScrumbiEventSource, keyed by the same id as
     * the emitter map.
     */
    private static Map<String, EventSource> eventSourceListenerMap = new ConcurrentHashMap<>();
    /**
     * Stage flags, one map per stage. Init methods store false; the put methods store any non-null
     * Boolean, because ConcurrentHashMap rejects null keys and values with a NullPointerException.
     */
    private static Map<String, Boolean> analysicQuestionStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> schemasCheckStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> problemSolvingStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> queryPlanStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> returnResultStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> intentionAnalysicStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> pPTResultStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> intentionAnalysic4AutoDataStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> taskPlanStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> dataQueryStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> dataFusionAnalysisStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> reportGenerateStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> autoDataResultStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> convoBoardResultStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> sheetMatchStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> intentionAnalysic4LiteStateMap = new ConcurrentHashMap<>();
    private static Map<String, Boolean> result4LiteStateMap = new ConcurrentHashMap<>();

    /**
     * Stage latches, paired by name with the flag maps above. Only analysicQuestion,
     * problemSolving and returnResult have a put method; every other latch map is filled only by
     * its init method.
     */
    private static Map<String, CountDownLatch> analysicQuestionLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> schemasCheckLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> problemSolvingLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> queryPlanLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> returnResultLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> intentionAnalysicLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> pPTResultLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> intentionAnalysic4AutoDataLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> taskPlanLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> dataQueryLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> dataFusionAnalysisLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> reportGenerateLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> autoDataResultLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> convoBoardResultLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> sheetMatchLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> intentionAnalysic4LiteLatchMap = new ConcurrentHashMap<>();
    private static Map<String, CountDownLatch> result4LiteLatchMap = new ConcurrentHashMap<>();

    /**
     * Last step text recorded for each id; every cleanUp method removes it, and putSseStep is the
     * only writer.
     */
    private static Map<String, String> sseStepMap = new ConcurrentHashMap<>();

    /**
     * Returns null when no step was recorded for the id or after a cleanUp; a null id throws
     * instead, as ConcurrentHashMap.get rejects null keys.
     */
    public static String getSseStep(String id){
        return sseStepMap.get(id);
    }

    /**
     * Overwrites any earlier step and returns it, or null if none was stored, e.g. putSseStep(id,
     * "b") after "a" returns "a".
     */
    public static String putSseStep(String id, String step){
        return sseStepMap.put(id, step);
    }

    /**
     * Null here means initAnalysicQuestion never ran for this id or the entry was removed, which
     * is different from false; unboxing a null result to boolean throws a NullPointerException.
     */
    public static Boolean getAnalysicQuestionState(String id){
        return analysicQuestionStateMap.get(id);
    }

    /**
     * The schemasCheck latch that pairs with this flag can only be created by initSchemasCheck, as
     * no put method exists for it.
     */
    public static Boolean getSchemasCheckState(String id){
        return schemasCheckStateMap.get(id);
    }

    public static Boolean getProblemSolvingState(String id){
        return problemSolvingStateMap.get(id);
    }

    /**
     * QueryPlan entries are set by initQueryPlan and removed only by removeQueryPlan; cleanUpChat
     * leaves them in place.
     */
    public static Boolean getQueryPlanState(String id){
        return queryPlanStateMap.get(id);
    }

    public static Boolean getReturnResultState(String id){
        return returnResultStateMap.get(id);
    }

    public static Boolean getIntentionAnalysicState(String id){
        return intentionAnalysicStateMap.get(id);
    }

    public static Boolean getPPTResultState(String id){
        return pPTResultStateMap.get(id);
    }

    /**
     * Reads the AutoData variant map, separate from the plain intentionAnalysic map read by
     * getIntentionAnalysicState.
     */
    public static Boolean getIntentionAnalysic4AutoDataState(String id){
        return intentionAnalysic4AutoDataStateMap.get(id);
    }

    public static Boolean getTaskPlanState(String id){
        return taskPlanStateMap.get(id);
    }

    public static Boolean getDataQueryState(String id){
        return dataQueryStateMap.get(id);
    }

    public static Boolean getDataFusionAnalysisState(String id){
        return dataFusionAnalysisStateMap.get(id);
    }

    public static Boolean getReportGenerateState(String id){
        return reportGenerateStateMap.get(id);
    }

    public static Boolean getAutoDataResultState(String id){
        return autoDataResultStateMap.get(id);
    }

    public static Boolean getConvoBoardResultState(String id){
        return convoBoardResultStateMap.get(id);
    }

    public static Boolean getSheetMatchState(String id){
        return sheetMatchStateMap.get(id);
    }

    /**
     * Lite stage entries are cleared only by cleanUpLite, since no single remove method exists for
     * them.
     */
    public static Boolean getIntentionAnalysic4LiteState(String id){
        return intentionAnalysic4LiteStateMap.get(id);
    }

    public static Boolean getResult4LiteState(String id){
        return result4LiteStateMap.get(id);
    }

    /**
     * Returns the value it replaced, e.g. after initAnalysicQuestion(id),
     * putAnalysicQuestionState(id, true) returns false; it returns null if init never ran.
     */
    public static Boolean putAnalysicQuestionState(String id, Boolean analysicQuestionState){
        return analysicQuestionStateMap.put(id, analysicQuestionState);
    }

    public static Boolean putSchemasCheckState(String id, Boolean schemasCheckState){
        return schemasCheckStateMap.put(id, schemasCheckState);
    }

    public static Boolean putProblemSolvingState(String id, Boolean problemSolvingState){
        return problemSolvingStateMap.put(id, problemSolvingState);
    }

    public static Boolean putQueryPlanState(String id, Boolean queryPlanState){
        return queryPlanStateMap.put(id, queryPlanState);
    }

    public static Boolean putReturnResultState(String id, Boolean returnResultState){
        return returnResultStateMap.put(id, returnResultState);
    }

    public static Boolean putIntentionAnalysicState(String id, Boolean intentionAnalysicState){
        return intentionAnalysicStateMap.put(id, intentionAnalysicState);
    }

    public static Boolean putPPTResultState(String id, Boolean pPTResultState){
        return pPTResultStateMap.put(id, pPTResultState);
    }

    /**
     * Writes the AutoData map even though the parameter is named like the plain stage;
     * getIntentionAnalysic4AutoDataState reads this value.
     */
    public static Boolean putIntentionAnalysicState4AutoData(String id, Boolean intentionAnalysicState){
        return intentionAnalysic4AutoDataStateMap.put(id, intentionAnalysicState);
    }

    /**
     * The put methods from here on all take a parameter named state and follow the same
     * replace-and-return-previous rule.
     */
    public static Boolean putTaskPlanState(String id, Boolean state){
        return taskPlanStateMap.put(id, state);
    }

    public static Boolean putDataQueryState(String id, Boolean state){
        return dataQueryStateMap.put(id, state);
    }

    public static Boolean putDataFusionAnalysisState(String id, Boolean state){
        return dataFusionAnalysisStateMap.put(id, state);
    }

    public static Boolean putReportGenerateState(String id, Boolean state){
        return reportGenerateStateMap.put(id, state);
    }

    public static Boolean putAutoDataResultState(String id, Boolean state){
        return autoDataResultStateMap.put(id, state);
    }

    public static Boolean putConvoBoardResultState(String id, Boolean state){
        return convoBoardResultStateMap.put(id, state);
    }

    public static Boolean putSheetMatchState(String id, Boolean state){
        return sheetMatchStateMap.put(id, state);
    }

    public static Boolean putIntentionAnalysic4LiteState(String id, Boolean state){
        return intentionAnalysic4LiteStateMap.put(id, state);
    }

    public static Boolean putResult4LiteState(String id, Boolean state){
        return result4LiteStateMap.put(id, state);
    }

    /**
     * Replacing a latch does not release a thread already waiting on the old one; that thread
     * stays blocked until the old latch, held through an earlier reference, is counted down.
     */
    public static CountDownLatch putAnalysicQuestionLatch(String id, CountDownLatch analysicQuestionLatch){
        return analysicQuestionLatchMap.put(id, analysicQuestionLatch);
    }

    public static CountDownLatch putProblemSolvingLatch(String id, CountDownLatch problemSolvingLatch){
        return problemSolvingLatchMap.put(id, problemSolvingLatch);
    }

    public static CountDownLatch putReturnResultLatch(String id, CountDownLatch returnResultLatch){
        return returnResultLatchMap.put(id, returnResultLatch);
    }

    /**
     * Returns null when the stage was never initialised or was removed, so a caller that calls
     * await on the result without a check gets a NullPointerException.
     */
    public static CountDownLatch getAnalysicQuestionLatch(String id){
        return analysicQuestionLatchMap.get(id);
    }

    public static CountDownLatch getSchemasCheckLatch(String id){
        return schemasCheckLatchMap.get(id);
    }

    public static CountDownLatch getProblemSolvingLatch(String id){
        return problemSolvingLatchMap.get(id);
    }

    public static CountDownLatch getQueryPlanLatch(String id){
        return queryPlanLatchMap.get(id);
    }

    public static CountDownLatch getReturnResultLatch(String id){
        return returnResultLatchMap.get(id);
    }

    public static CountDownLatch getIntentionAnalysicLatch(String id){
        return intentionAnalysicLatchMap.get(id);
    }

    public static CountDownLatch getPPTResultLatch(String id){
        return pPTResultLatchMap.get(id);
    }

    public static CountDownLatch getIntentionAnalysic4AutoDataLatch(String id){
        return intentionAnalysic4AutoDataLatchMap.get(id);
    }

    public static CountDownLatch getTaskPlanLatch(String id){
        return taskPlanLatchMap.get(id);
    }

    public static CountDownLatch getDataQueryLatch(String id){
        return dataQueryLatchMap.get(id);
    }

    public static CountDownLatch getDataFusionAnalysisLatch(String id){
        return dataFusionAnalysisLatchMap.get(id);
    }

    public static CountDownLatch getReportGenerateLatch(String id){
        return reportGenerateLatchMap.get(id);
    }

    public static CountDownLatch getAutoDataResultLatch(String id){
        return autoDataResultLatchMap.get(id);
    }

    public static CountDownLatch getConvoBoardResultLatch(String id){
        return convoBoardResultLatchMap.get(id);
    }

    public static CountDownLatch getSheetMatchLatch(String id){
        return sheetMatchLatchMap.get(id);
    }

    public static CountDownLatch getIntentionAnalysic4LiteLatch(String id){
        return intentionAnalysic4LiteLatchMap.get(id);
    }

    public static CountDownLatch getResult4LiteLatch(String id){
        return result4LiteLatchMap.get(id);
    }

    /**
     * Starts the stage fresh: flag false and a latch needing one countDown, which releases every
     * thread awaiting it. Calling this again for the same id swaps in a new latch, so waiters on
     * the earlier latch are not released by counting down the new one.
     */
    public static void initAnalysicQuestion(String id){
        Boolean ifStartAnalysicQuestion = false;
        // A count of 1 makes the latch single use; once it reaches zero, later awaits return at
        // once and the stage must be initialised again to wait a second time.
        CountDownLatch analysicQuestionLatch = new CountDownLatch(1);
        // The flag is stored before the latch, so a reader between the two puts can see the new
        // false flag together with the previous latch, or no latch at all.
        analysicQuestionStateMap.put(id, ifStartAnalysicQuestion);
        analysicQuestionLatchMap.put(id, analysicQuestionLatch);
    }

    /**
     * Same pattern as initAnalysicQuestion, applied to the schemasCheck pair.
     */
    public static void initSchemasCheck(String id){
        Boolean ifStartSchemasCheck = false;
        CountDownLatch schemasCheckLatch = new CountDownLatch(1);
        schemasCheckStateMap.put(id, ifStartSchemasCheck);
        schemasCheckLatchMap.put(id, schemasCheckLatch);
    }

    public static void initProblemSolving(String id){
        Boolean ifStartProblemSolving = false;
        CountDownLatch problemSolvingLatch = new CountDownLatch(1);
        problemSolvingStateMap.put(id, ifStartProblemSolving);
        problemSolvingLatchMap.put(id, problemSolvingLatch);
    }

    /**
     * Same pattern for queryPlan; removeQueryPlan is the only removal path for these entries.
     */
    public static void initQueryPlan(String id){
        Boolean ifStartQueryPlan = false;
        CountDownLatch queryPlanLatch = new CountDownLatch(1);
        queryPlanStateMap.put(id, ifStartQueryPlan);
        queryPlanLatchMap.put(id, queryPlanLatch);
    }

    public static void initReturnResult(String id){
        Boolean ifStartReturnResult = false;
        CountDownLatch returnResultLatch = new CountDownLatch(1);
        returnResultStateMap.put(id, ifStartReturnResult);
        returnResultLatchMap.put(id, returnResultLatch);
    }

    public static void initIntentionAnalysic(String id){
        Boolean ifStartIntentionAnalysic = false;
        CountDownLatch intentionAnalysicLatch = new CountDownLatch(1);
        intentionAnalysicStateMap.put(id, ifStartIntentionAnalysic);
        intentionAnalysicLatchMap.put(id, intentionAnalysicLatch);
    }

    public static void initPPTResult(String id){
        Boolean ifStartPPTResult = false;
        CountDownLatch pPTResultLatch = new CountDownLatch(1);
        pPTResultStateMap.put(id, ifStartPPTResult);
        pPTResultLatchMap.put(id, pPTResultLatch);
    }

    /**
     * Fills the AutoData variant maps, which putIntentionAnalysicState4AutoData and the matching
     * 4AutoData getters then use.
     */
    public static void initIntentionAnalysic4AutoData(String id){
        Boolean ifStartIntentionAnalysic4AutoData = false;
        CountDownLatch intentionAnalysic4AutoDataLatch = new CountDownLatch(1);
        intentionAnalysic4AutoDataStateMap.put(id, ifStartIntentionAnalysic4AutoData);
        intentionAnalysic4AutoDataLatchMap.put(id, intentionAnalysic4AutoDataLatch);
    }

    public static void initTaskPlan(String id){
        Boolean ifStartTaskPlan = false;
        CountDownLatch taskPlanLatch = new CountDownLatch(1);
        taskPlanStateMap.put(id, ifStartTaskPlan);
        taskPlanLatchMap.put(id, taskPlanLatch);
    }

    public static void initDataQuery(String id){
        Boolean ifStartDataQuery = false;
        CountDownLatch dataQueryLatch = new CountDownLatch(1);
        dataQueryStateMap.put(id, ifStartDataQuery);
        dataQueryLatchMap.put(id, dataQueryLatch);
    }

    public static void initDataFusionAnalysis(String id){
        Boolean ifStartDataFusionAnalysis = false;
        CountDownLatch dataFusionAnalysisLatch = new CountDownLatch(1);
        dataFusionAnalysisStateMap.put(id, ifStartDataFusionAnalysis);
        dataFusionAnalysisLatchMap.put(id, dataFusionAnalysisLatch);
    }

    public static void initReportGenerate(String id){
        Boolean ifStartReportGenerate = false;
        CountDownLatch reportGenerateLatch = new CountDownLatch(1);
        reportGenerateStateMap.put(id, ifStartReportGenerate);
        reportGenerateLatchMap.put(id, reportGenerateLatch);
    }

    /**
     * Fills the autoDataResult maps, read back by getAutoDataResultState and
     * getAutoDataResultLatch and cleared by removeAutoDataResult or cleanUpAutoData.
     */
    public static void initResult4AutoData(String id){
        Boolean ifStartAutoDataResult = false;
        CountDownLatch autoDataResultLatch = new CountDownLatch(1);
        autoDataResultStateMap.put(id, ifStartAutoDataResult);
        autoDataResultLatchMap.put(id, autoDataResultLatch);
    }

    /**
     * Fills the convoBoardResult maps, cleared by removeConvoBoardResult or cleanUpBoard.
     */
    public static void initResult4ConvoBoard(String id){
        Boolean ifStart = false;
        CountDownLatch latch = new CountDownLatch(1);
        convoBoardResultStateMap.put(id, ifStart);
        convoBoardResultLatchMap.put(id, latch);
    }

    /**
     * SheetMatch entries have no single remove method; only cleanUpLite clears them.
     */
    public static void initSheetMatch(String id){
        Boolean ifStart = false;
        CountDownLatch latch = new CountDownLatch(1);
        sheetMatchStateMap.put(id, ifStart);
        sheetMatchLatchMap.put(id, latch);
    }

    public static void initIntentionAnalysic4Lite(String id){
        Boolean ifStart = false;
        CountDownLatch latch = new CountDownLatch(1);
        intentionAnalysic4LiteStateMap.put(id, ifStart);
        intentionAnalysic4LiteLatchMap.put(id, latch);
    }

    /**
     * Fills the result4Lite pair, which, like the other Lite stages, only cleanUpLite removes.
     */
    public static void initResult4Lite(String id){
        Boolean ifStart = false;
        CountDownLatch latch = new CountDownLatch(1);
        result4LiteStateMap.put(id, ifStart);
        result4LiteLatchMap.put(id, latch);
    }

    /**
     * Drops both the flag and latch without counting the latch down, so any thread already
     * awaiting it keeps waiting until it is counted down through an earlier reference. Later gets
     * for this id return null.
     */
    public static void removeAnalysicQuestion(String id){
        analysicQuestionStateMap.remove(id);
        analysicQuestionLatchMap.remove(id);
    }

    public static void removeSchemasCheck(String id){
        schemasCheckStateMap.remove(id);
        schemasCheckLatchMap.remove(id);
    }

    public static void removeProblemSolving(String id){
        problemSolvingStateMap.remove(id);
        problemSolvingLatchMap.remove(id);
    }

    public static void removeQueryPlan(String id){
        queryPlanStateMap.remove(id);
        queryPlanLatchMap.remove(id);
    }

    public static void removeReturnResult(String id){
        returnResultStateMap.remove(id);
        returnResultLatchMap.remove(id);
    }

    public static void removeIntentionAnalysic(String id){
        intentionAnalysicStateMap.remove(id);
        intentionAnalysicLatchMap.remove(id);
    }

    public static void removePPTResult(String id){
        pPTResultStateMap.remove(id);
        pPTResultLatchMap.remove(id);
    }

    public static void removeIntentionAnalysic4AutoData(String id){
        intentionAnalysic4AutoDataStateMap.remove(id);
        intentionAnalysic4AutoDataLatchMap.remove(id);
    }

    /**
     * Clears the taskPlan pair; the Result suffix here and in the next three methods changes
     * nothing about which maps are touched.
     */
    public static void removeTaskPlanResult(String id){
        taskPlanStateMap.remove(id);
        taskPlanLatchMap.remove(id);
    }

    public static void removeDataQueryResult(String id){
        dataQueryStateMap.remove(id);
        dataQueryLatchMap.remove(id);
    }

    public static void removeDataFusionAnalysisResult(String id){
        dataFusionAnalysisStateMap.remove(id);
        dataFusionAnalysisLatchMap.remove(id);
    }

    public static void removeReportGenerateResult(String id){
        reportGenerateStateMap.remove(id);
        reportGenerateLatchMap.remove(id);
    }

    /**
     * Clears the autoDataResult pair that initResult4AutoData created.
     */
    public static void removeAutoDataResult(String id){
        autoDataResultStateMap.remove(id);
        autoDataResultLatchMap.remove(id);
    }

    public static void removeConvoBoardResult(String id){
        convoBoardResultStateMap.remove(id);
        convoBoardResultLatchMap.remove(id);
    }

    /**
     * Replaces any emitter already stored for the id without calling complete on it; the earlier
     * emitter is simply dropped from the map.
     */
    public static void setSseEmitter(String id, SseEmitter sseEmitter) {
        sseEmitterMap.put(id, sseEmitter);
    }

    /**
     * Returns null once the id has been removed or cleaned up, so callers that send on the result
     * must check for null first.
     */
    public static SseEmitter getSseEmitter(String id){
        return sseEmitterMap.get(id);
    }

    /**
     * Only removes the map entry; the emitter itself is left open, and closing it is up to whoever
     * holds it.
     */
    public static void removeSseEmitter(String id) {
        sseEmitterMap.remove(id);
    }

    /**
     * Replaces any earlier EventSource for the id without cancelling it.
     */
    public static void setScrumbiEventSource(String id, EventSource scrumbiEventSource){
        eventSourceListenerMap.put(id, scrumbiEventSource);
    }

    public static EventSource getScrumbiEventSource(String id){
        return eventSourceListenerMap.get(id);
    }

    /**
     * Only removes the entry; the EventSource is not cancelled here.
     */
    public static void removeScrumbiEventSource(String id) {
        eventSourceListenerMap.remove(id);
    }

    /**
     * Clears the emitter, event source, step and the analysicQuestion, schemasCheck,
     * problemSolving and returnResult pairs; queryPlan entries for the id are left in place.
     * Latches are removed, not counted down, so threads still awaiting them stay blocked.
     */
    public static void cleanUpChat(String id){
        sseEmitterMap.remove(id);
        eventSourceListenerMap.remove(id);
        analysicQuestionStateMap.remove(id);
        schemasCheckStateMap.remove(id);
        problemSolvingStateMap.remove(id);
        returnResultStateMap.remove(id);
        analysicQuestionLatchMap.remove(id);
        schemasCheckLatchMap.remove(id);
        problemSolvingLatchMap.remove(id);
        returnResultLatchMap.remove(id);
        sseStepMap.remove(id);
    }

    /**
     * Clears the shared emitter, event source and step plus the intentionAnalysic and pPTResult
     * pairs; entries for other stages under the same id stay.
     */
    public static void cleanUpPPT(String id){
        sseEmitterMap.remove(id);
        eventSourceListenerMap.remove(id);
        intentionAnalysicStateMap.remove(id);
        pPTResultStateMap.remove(id);
        intentionAnalysicLatchMap.remove(id);
        pPTResultLatchMap.remove(id);
        sseStepMap.remove(id);
    }

    /**
     * Clears the shared entries plus all six AutoData stages: intentionAnalysic4AutoData,
     * taskPlan, dataQuery, dataFusionAnalysis, reportGenerate and autoDataResult.
     */
    public static void cleanUpAutoData(String id){
        sseEmitterMap.remove(id);
        eventSourceListenerMap.remove(id);
        intentionAnalysic4AutoDataStateMap.remove(id);
        taskPlanStateMap.remove(id);
        dataQueryStateMap.remove(id);
        dataFusionAnalysisStateMap.remove(id);
        reportGenerateStateMap.remove(id);
        autoDataResultStateMap.remove(id);
        intentionAnalysic4AutoDataLatchMap.remove(id);
        taskPlanLatchMap.remove(id);
        dataQueryLatchMap.remove(id);
        dataFusionAnalysisLatchMap.remove(id);
        reportGenerateLatchMap.remove(id);
        autoDataResultLatchMap.remove(id);
        sseStepMap.remove(id);
    }

    /**
     * Clears the shared entries and the convoBoardResult pair only.
     */
    public static void cleanUpBoard(String id){
        sseEmitterMap.remove(id);
        eventSourceListenerMap.remove(id);
        convoBoardResultStateMap.remove(id);
        convoBoardResultLatchMap.remove(id);
        sseStepMap.remove(id);
    }

    /**
     * Touches no stage maps, only the emitter, the event source and the step.
     */
    public static void cleanUpDataAttribution(String id){
        sseEmitterMap.remove(id);
        eventSourceListenerMap.remove(id);
        sseStepMap.remove(id);
    }

    /**
     * Clears the shared entries and the sheetMatch, intentionAnalysic4Lite and result4Lite pairs;
     * this is the only method that removes those three stages.
     */
    public static void cleanUpLite(String id){
        sseEmitterMap.remove(id);
        eventSourceListenerMap.remove(id);
        sheetMatchStateMap.remove(id);
        intentionAnalysic4LiteStateMap.remove(id);
        result4LiteStateMap.remove(id);
        sheetMatchLatchMap.remove(id);
        intentionAnalysic4LiteLatchMap.remove(id);
        result4LiteLatchMap.remove(id);
        sseStepMap.remove(id);
    }
}
