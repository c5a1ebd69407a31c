/*
 * Looks up standard words for the user's question through the synonym search service, once
 * tenant-wide and once for the request's applications and version, and turns the hits into
 * pipeline output. doProcess first reads the synonym.old.switch property; when it is true, the
 * whole job goes to SearchStandardWordsRollBackExecutor. Otherwise the two search results are
 * concatenated and grouped by entity_type into WordType buckets. A bucket that mixes tenants is
 * narrowed to the current tenant, and each bucket's WordType builds the JSON kept on the output.
 * Every run appends one LogCheckDto to the shared logCheckDtos list from the context, recording a
 * failure, an empty result or a success.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.AiService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

@Slf4j
public class SearchStandardWordsExecutor implements Executor {

    /**
     * Format templates with two placeholders; the special variant wraps the first value in corner
     * brackets.
     */
    public static final String FILTER_APPEND_EX = "%s是%s";
    public static final String FILTER_APPEND_EX_SPECIAL = "「%s」是%s";

    @Override
    public Output doProcess(JSONObject context) {
        // The Environment and the other beans are fetched through SpringContextUtil on each call,
        // so the switch property is read on every call rather than held in a field.
        Environment environment = SpringContextUtil.getBean(Environment.class);
        Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch", Boolean.class);
        // A missing property counts as false, so the service-based path below is the default.
        if (!Objects.isNull(synonymOldSwitch) && synonymOldSwitch) {
            SearchStandardWordsRollBackExecutor searchStandardWordsRollBackExecutor = SpringContextUtil.getBean(SearchStandardWordsRollBackExecutor.class);
            return searchStandardWordsRollBackExecutor.doProcess(context);
        }
        // Reuses the list that earlier steps put in the context so their records are kept,
        // otherwise starts a new one; either way this step only appends to it.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        // input holds only the request parameters and is serialized into every LogCheckDto this
        // method writes.
        JSONObject input = new JSONObject();
        input.put("tenantId", context.getString("tenantId"));
        input.put("applicationCodes", context.getJSONArray("applicationCodes"));
        input.put("version", context.getString("version"));
        
        Output output = Output.through();
        // Every occurrence of explain: is removed, so explain:sales by region is searched as sales
        // by region.
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        
        input.put("question", question);
        //query ai search
        
        AiService aiService = SpringContextUtil.getBean(AiService.class);
        JSONArray matchWResult = null;
        JSONArray appMatchWResult = null;
        try {
            // The first call searches by tenant id with no application codes or version; the
            // second searches by the request's application codes and version with no tenant id. An
            // exception from either one skips all grouping.
            matchWResult = aiService.synonymSearch(context.getObject("question", Question.class).getToken(), question, null, null, context.getString("tenantId"), "");
            appMatchWResult = aiService.synonymSearch(context.getObject("question", Question.class).getToken(), question, context.getJSONArray("applicationCodes"), context.getString("version"), null, "");
        } catch (Exception e) {
            log.error("SearchStandardWordsExecutor query ai synonym fail", e);
            // 如果请求失败，记录日志
            LogCheckDto logCheckDto = new LogCheckDto();
            // On failure the step ends with only logCheckDtos passed on, so no word data reaches
            // later steps for this question.
            logCheckDto.buildParams("SearchStandardWords", "P.SCRUMBI.901.0202", input.toJSONString(),
                    "\u67e5\u8be2\u540c\u4e49\u8bcd\u5931\u8d25\uff0c\u53ef\u80fd\u662f\u56e0\u4e3a\u8c03\u7528\u7684\u5927ai\u670d\u52a1\u4e0d\u53ef\u7528\uff0c\u5931\u8d25\u539f\u56e0\uff1a\u3010errorMsg\u3011"
                            .replace("errorMsg", String.valueOf(e.getMessage())),
                    "\u8bf7\u7b49\u5f851\u5206\u949f\u518d\u91cd\u8bd5\uff0c\u5982\u679c\u6ca1\u6709\u6062\u590d\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u68c0\u67e5\u5927ai\u670d\u52a1");
            logCheckDtos.add(logCheckDto);
            return Output.through("logCheckDtos", logCheckDtos);
        }
        // Warns only when both searches are empty; a hit from either one is enough to continue.
        if (CollectionUtils.isEmpty(matchWResult) && CollectionUtils.isEmpty(appMatchWResult)) {
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchStandardWords", LogUtils.WARING, input.toJSONString(),
                    "\u6839\u636e\u95ee\u53e5\u67e5\u4e0d\u5230\u4efb\u4f55\u540c\u4e49\u8bcd\uff0c\u53ef\u80fd\u56e0\u4e3a\u6ca1\u6709\u914d\u7f6e\u540c\u4e49\u8bcd\uff0c\u6216\u7531\u4e8e\u591a\u8bed\u8a00\u3001\u9519\u522b\u5b57\u6216\u6ca1\u6709\u53d1\u7248\u5bfc\u81f4\u5df2\u914d\u7f6e\u7684\u540c\u4e49\u8bcd\u6ca1\u6709\u751f\u6548",
                    "1.\u6253\u5f00\u7cfb\u7edf\u7684\u540c\u4e49\u8bcd\u914d\u7f6e\u7ba1\u7406\u754c\u9762\u3002\n2.\u627e\u5230\u4e0e\u51fa\u73b0\u95ee\u9898\u76f8\u5173\u7684\u540c\u4e49\u8bcd\u914d\u7f6e\u9879\u3002\n3.\u68c0\u67e5\u540c\u4e49\u8bcd\u914d\u7f6e\u662f\u5426\u5b8c\u6574\u4e14\u51c6\u786e\uff0c\u786e\u4fdd\u6bcf\u4e2a\u540c\u4e49\u8bcd\u90fd\u4e0e\u5bf9\u5e94\u7684\u8bcd\u6c47\u6b63\u786e\u5173\u8054\u3002\n4.\u5982\u679c\u914d\u7f6e\u770b\u8d77\u6765\u6ca1\u6709\u95ee\u9898\uff0c\u627e\u5230\u7cfb\u7edf\u7684\u53d1\u7248\u64cd\u4f5c\u5165\u53e3\uff0c\u70b9\u51fb\u8fdb\u884c\u91cd\u65b0\u53d1\u7248\u64cd\u4f5c\u3002\n5.\u53d1\u7248\u5b8c\u6210\u540e\uff0c\u518d\u6b21\u6d4b\u8bd5\u76f8\u5173\u529f\u80fd\uff0c\u67e5\u770b\u540c\u4e49\u8bcd\u5339\u914d\u662f\u5426\u6b63\u5e38\u3002");
            logCheckDtos.add(logCheckDto);
            return output.keep("logCheckDtos", logCheckDtos);
        }
        // Tenant hits come first, then application hits; hits that appear in both are not removed
        // here.
        JSONArray allMatchWResult = new JSONArray();
        if (CollectionUtils.isNotEmpty(matchWResult)) {
            allMatchWResult.addAll(matchWResult);
        }
        if (CollectionUtils.isNotEmpty(appMatchWResult)) {
            allMatchWResult.addAll(appMatchWResult);
        }
        // Hits without entity_type count as entity, and WordType.of also sends any unrecognized
        // type to ENTITY, so every hit lands in exactly one bucket.
        allMatchWResult.stream().map(JSONObject.class::cast)
                .collect(Collectors.groupingBy(hit -> WordType.of(hit.getOrDefault("entity_type", "entity").toString())))
                .entrySet()
                .stream()
                .map(entry -> {
                    List<JSONObject> objects = entry.getValue();
                    // Hits without tenant_id are keyed universal. Example: a bucket with two
                    // universal hits and one hit for tenant t1, with context tenant t1, has two
                    // keys, so only the t1 hit is passed on; a bucket of only universal hits is
                    // kept whole.
                    Map<String, List<JSONObject>> map = objects.stream().collect(Collectors.groupingBy(
                            j -> Objects.isNull(j.get("tenant_id")) ? "universal" : j.getString("tenant_id")));
                    if (map.size() > 1) {
                        objects = map.get(context.get("tenantId").toString());
                    }
                    return entry.getKey().pickKeepData(question, objects, context);
                }).forEach(output::keep);
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result =new JSONObject();
        result.put("allMatchWResult",allMatchWResult);
        // The success record stores the full combined hit list, and the same record is also kept
        // on its own under logCheckDto besides being appended to the list.
        logCheckDto.buildParams("SearchStandardWords", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
        logCheckDtos.add(logCheckDto);
        output.keep("logCheckDto",logCheckDto);
        return output.keep("logCheckDtos", logCheckDtos);
    }

    /**
     * Maps an entity_type value to the output shape for that kind of standard word; name holds the
     * value compared against entity_type.
     */
    enum WordType {

        ENTITY("entity") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                // Entity words are passed on unchanged under originalStandardWords.
                JSONObject jsonObject =new JSONObject();
                jsonObject.put("originalStandardWords", standardWords);
                return jsonObject;
            }
        },
        TARGET("目标") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                List<JSONObject> finalStandardWords = standardWords;
                JSONObject jsonObject = new JSONObject();
                // target_standard_name joins all standard names with spaces and keeps duplicates,
                // e.g. sales and profit give sales profit.
                jsonObject.put("target_standard_name",finalStandardWords.stream().map(
                                source -> (source.getString("standard_name")))
                        .collect(Collectors.joining(" ")));
                jsonObject.put("targetsAndSynonyms",finalStandardWords.stream().collect(
                        Collectors.toMap(json -> (json.getString("standard_name")), // key是 standard_name
                        json -> json, // value 是原来的值
                        (existing, replacement) -> { // 当 key 冲突时合并两个 JSONObject
                            // When two hits share a standard_name, the first is kept and its
                            // synonyms become the union of both lists without repeats, e.g. [a,b]
                            // and [b,c] give [a,b,c]; the later hit's other fields are dropped.
                            JSONArray jsonArray = CollectionUtils.isEmpty(existing.getJSONArray("synonyms")) ?
                                    new JSONArray() : existing.getJSONArray("synonyms");
                            if (CollectionUtils.isNotEmpty(replacement.getJSONArray("synonyms"))) {
                                jsonArray.addAll(replacement.getJSONArray("synonyms"));
                            }
                            existing.put("synonyms",jsonArray.stream().distinct().collect(Collectors.toList()));
                            return existing;
                        })));
                return jsonObject;
            }
        },
        DIMENSION("维度") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
                JSONObject jsonObject = new JSONObject();
                // Names are joined with "," and wrapped in quotes, so A and B give "A","B"; an
                // empty list yields an empty string with no quotes.
                String collect = list.stream().map(
                                source -> (source.getString("standard_name")))
                        .collect(Collectors.joining("\",\""));
                jsonObject.put("originalDimensionWords",list);
                jsonObject.put("dimension_words", StringUtils.isNotEmpty(collect) ?
                        "\"" + collect + "\"": collect);
                return jsonObject;
            }
        };

        private final String name;

        /**
         * Compares by exact string; any value that matches no constant falls back to ENTITY.
         */
        public static WordType of(String name) {
            for (WordType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return ENTITY;
        }

        /**
         * Default body that throws; all three constants override it, so it is reached only by a
         * constant added without its own body.
         */
        public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
            throw new UnsupportedOperationException();
        }

        WordType(final String name) {
            this.name = name;
        }
    }



}
