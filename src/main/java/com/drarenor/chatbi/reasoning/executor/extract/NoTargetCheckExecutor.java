/*
 * Builds a "guess what you want to ask" reply after scene matching. Related indicator names from
 * AlikeTarget.related_indicators are mapped back to ids through targetMapDistinctById. The
 * localized sentences for those ids are gathered and handed to LeadCorrectSentences for a random
 * pick. When nothing matches, the pick comes back empty, or any exception is thrown, it falls back
 * to a random pick over all of locale_sentences. Every path finishes the pipeline with the same
 * reply key.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.config.LeadCorrectSentences;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 在通过问答方式无法获得想要的结果的时候，引导用户改变提问
 * 目标缺失，猜你想问 引导话术
 */
public class NoTargetCheckExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(NoTargetCheckExecutor.class);
    //指标相似
    private static final String promptsAlikeTarget = "AlikeTarget";
    private static final String related_indicators = "related_indicators";
    @Override
    public Output doProcess(JSONObject context) {
        List<String> related_target = null;
        try {
            // Both the AlikeTarget object and a non-empty related_indicators array are required,
            // and each element is turned into a string.
            if(!Objects.isNull(context.getJSONObject(promptsAlikeTarget)) && CollectionUtils.isNotEmpty(context.getJSONObject(promptsAlikeTarget).getJSONArray(related_indicators))){
                related_target = context.getJSONObject(promptsAlikeTarget).getJSONArray(related_indicators).stream().map(s -> s.toString()).collect(Collectors.toList());
            }
            if(CollectionUtils.isNotEmpty(related_target)){
                // 通过问答匹配到目标，但是目标缺失,猜你想要的
                HashMap<String, String> targetMapDistinctById = context.getObject("targetMapDistinctById", HashMap.class);
                List<String> finalRelated_target = related_target;
                // The names are matched against the map's values, and the keys of those entries
                // are the ids returned.
                List<String> targetIds = getTargetIds(targetMapDistinctById, finalRelated_target);
                if(CollectionUtils.isNotEmpty(targetIds)){
                    Map<String, List<String>> result = new HashMap<>();
                    targetIds.forEach(id->{
                        // An id with no entry in locale_sentences is stored with a null value.
                        result.put(id,((Map<String, List<String>>) context.get("locale_sentences")).get(id));
                    });
                    List<String> strings = LeadCorrectSentences.achieveRandomSensAlike(result);
                    // If the pick from the matched sentences is empty, it falls back to the full
                    // sentence map.
                    return Output.finish("sentences",CollectionUtils.isEmpty(strings)?LeadCorrectSentences.achieveRandomSens((Map) context.get("locale_sentences")):strings).keep("reply", "message.scrumbi.no.target.alike");
                }
            }
        }catch (Exception e){
            // Any failure during lookup, such as missing maps or wrong element types, is logged
            // and answered with the generic random pick.
            log.error("目标缺失，猜你想问异常：",e);
            return Output.finish("sentences", LeadCorrectSentences.achieveRandomSens((Map) context.get("locale_sentences"))).keep("reply", "message.scrumbi.no.target.alike");
        }

        // Reached when there are no related names or no id matched them.
        return Output.finish("sentences", LeadCorrectSentences.achieveRandomSens((Map) context.get("locale_sentences"))).keep("reply", "message.scrumbi.no.target.alike");
    }

    /**
     * Returns keys whose value equals one of the related names; unmatched entries map to null
     * and are left out of the list.
     */
    private  List<String> getTargetIds(HashMap<String, String> targetMapDistinctById, List<String> finalRelated_target) {
        // For example, {a:"Sales", b:"Cost", c:"Sales"} with related ["Sales"] yields a and c, in
        // map iteration order.
        return targetMapDistinctById.entrySet().stream()
                .map(e -> {
                    for (String r : finalRelated_target) {
                        if (r.equals(e.getValue())) {
                            return e.getKey();
                        }
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }
    @Override
    public boolean onCondition(JSONObject context) {
        // Runs on the same flags as SceneToMetricExecutor.
        return context.containsKey("scelect_scene")||context.containsKey("scelect_scene_metric_mix");
    }
}
