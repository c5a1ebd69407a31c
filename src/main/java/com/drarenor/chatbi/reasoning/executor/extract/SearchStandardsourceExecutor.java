/*
 * Finds the standard words and synonyms that a question mentions and turns them into data for
 * later steps. The question text is sent to the entity retrieval service, with any "explain:"
 * marker removed. The top-level hits are grouped by the first "field_name" value of each hit, and
 * a hit with no "fields" counts as entity. Each group's inner "entity_collection" records go to
 * the matching WordType, and whatever it builds is kept on the passthrough Output. ENTITY reads
 * "schemas.Schemas" from the context, while TARGET and DIMENSION read only the hits.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import groovy.lang.Tuple3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 根据问题检索标准词及同义词，按词类型整理后写入输出
 */
public class SearchStandardsourceExecutor implements Executor {

    /**
     * 追加过滤条件的格式：词语是字段名
     */
    public static final String FILTER_APPEND_EX = "%s是%s";

    /**
     * Always returns a passthrough Output, so a question with no matches simply adds nothing to
     * it.
     */
    @Override
    public Output doProcess(JSONObject context) {

        Output out = Output.through();
        Question question = context.getObject("question", Question.class);
        // The same stripped text is used both for retrieval and for the later substring matching
        // in pickKeepData.
        String content = question.getMessage().replace("explain:", "");

        JSONObject matchWResult = Retrieve.ENTITY.retrieveQuestion(content);

        // Covers both a missing outer "hits" object and an inner "hits" array that is absent or
        // empty.
        if (!matchWResult.containsKey("hits")
                || CollectionUtils.isEmpty(matchWResult.getJSONObject("hits")
                .getJSONArray("hits"))) {
            return out;
        }
        matchWResult.getJSONObject("hits")
                .getJSONArray("hits")
                .stream()
                .map(el -> (JSONObject) el)
                .collect(
                        Collectors.groupingBy(hit -> WordType.of(Optional
                                .ofNullable(hit.getJSONObject("fields"))
                                .map(e -> e.getJSONArray("field_name").get(0)
                                        .toString())
                                .orElse("entity"))))
                .entrySet()
                .stream()
                .map(entry -> {
                    // Each grouped hit can carry several inner records, and their "_source"
                    // objects are flattened into one list per word type.
                    List<JSONObject> words = entry
                            .getValue()
                            .stream()
                            .map(hit -> hit
                                    .getJSONObject("inner_hits")
                                    .getJSONObject("entity_collection")
                                    .getJSONObject("hits")
                                    .getJSONArray("hits")
                                    .stream()
                                    .map(el -> (JSONObject) el)
                                    .map(el -> el.getJSONObject("_source"))
                                    .collect(Collectors.toList()))
                            .flatMap(Collection::stream).collect(Collectors.toList());
                    // The result of each group goes to out.keep, including the null that DIMENSION
                    // returns.
                    return entry.getKey().pickKeepData(content, words, context);
                }).forEach(out::keep);
        return out;
    }

    /**
     * Maps the "field_name" label of a hit to a strategy, and each constant supplies its own
     * pickKeepData.
     */
    enum WordType {
        ENTITY("entity") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                List<JSONObject> legalStandardWords = new ArrayList<>();
                // A matched word survives only if its "field_name_en" is one of these schema
                // names.
                List<String> schemas = context.getJSONObject("schemas").getJSONArray("Schemas")
                        .stream().map(el -> ((JSONObject) el).getString("name")).collect(Collectors.toList());

                // 将词汇管理中的所有标准词和其对应的同义词都放置到这个列表中
                List<JSONObject> allList = new ArrayList<>();
                // 保证标准词和同义词在字段名有重复时，标准词的优先级要更高
                standardWords.forEach(standardWord -> {
                    // 对standardWord中的标准词进行处理
                    JSONObject standardObject = new JSONObject();
                    standardObject.put("standard_name", standardWord.getString("standard_name"));
                    standardObject.put("compare_field", standardWord.getString("standard_name"));
                    // Priority is a string, so the sort below compares "1" and "2" by text, and a
                    // standard word comes before a synonym of the same length.
                    standardObject.put("priority", "1");
                    allList.add(standardObject);

                    // 对standardWord中的同义词进行处理
                    JSONArray synonyms = Optional.ofNullable(standardWord.getJSONArray("synonyms")).orElse(new JSONArray());
                    synonyms.forEach(synonym -> {
                        JSONObject synonymObject = new JSONObject();
                        synonymObject.put("standard_name", standardWord.getString("standard_name"));
                        synonymObject.put("compare_field", synonym.toString());
                        synonymObject.put("priority", "2");
                        allList.add(synonymObject);
                    });
                });

                // 先按照compare_field的长度进行降序排列（防止一些短的词在标准词中也包含i.e．数据量包含量），然后按照优先级进行升序排列
                List<JSONObject> sortedStandardAndSynonyms =
                        allList.stream()
                        .sorted(Comparator.comparing((JSONObject json) -> json.getString("compare_field").length())
                                .reversed().thenComparing(json -> json.getString("priority")))
                        .collect(Collectors.toList());

                // Collects the standard names whose word or synonym was found in the question,
                // with repeats allowed.
                List<String> reservedStandard = new ArrayList<>();
                // This working copy loses each matched phrase, so shorter phrases can't match
                // inside text that a longer phrase already used.
                String questionSubString = question;

                for (JSONObject standardAndSynonyms : sortedStandardAndSynonyms) {
                    if (questionSubString.contains(standardAndSynonyms.getString("compare_field"))) {
                        // String.replace removes every occurrence. For example, if "数据量" is
                        // checked before "量", the question "数据量多少" becomes "多少" and "量" no longer
                        // matches.
                        questionSubString = questionSubString.replace(standardAndSynonyms.getString("compare_field"), "");
                        reservedStandard.add(standardAndSynonyms.getString("standard_name"));
                    }
                }

                // Keeps the original retrieved records, in retrieval order, that pass both the
                // schema check and the match check.
                for (JSONObject standardWord : standardWords) {
                    if (!schemas.contains(standardWord.getString("field_name_en"))
                            || !reservedStandard.contains(standardWord.getString("standard_name"))) {
                        continue;
                    }
                    legalStandardWords.add(standardWord);
                }

                // From here on, only the filtered records are used.
                standardWords = legalStandardWords;

                // 存储问题中提及的同义词及其对应的标准词与字段
                Map<String, Tuple3<String, String, String>> synon2Detail = new HashMap<>();
                // A set, so a repeated word and field pair is written only once.
                Set<String> appendFilterWords = new HashSet<>();

                List<Map<String, Object>> standardLexiconList = new ArrayList<>();
                List<String> standardWordList = new ArrayList<>();

                // Synonym matching below uses the full question, not the reduced working copy, so
                // a synonym inside a longer phrase that was already consumed still counts.
                standardWords.forEach(standardWord -> {
                    // 获取问题中提到的标准词所对应的所有同义词
                    List<String> synonyms = Optional.ofNullable(standardWord.getJSONArray("synonyms")).orElse(new JSONArray()).stream()
                            .map(Object::toString)
                            .filter(question::contains)  // 筛选出question中存在的同义词
                            .collect(Collectors.toList());
                    // 如果同义词存在，则放入到synon2Detail中
                    if (CollectionUtils.isNotEmpty(synonyms)) {
                        // HashMap.put lets a later record overwrite an earlier one that shares the
                        // same synonym.
                        synonyms.forEach(sy -> synon2Detail.put(sy, new Tuple3<>(standardWord.getString("standard_name"),standardWord.getString("field_name_en"), standardWord.getString("field_name"))));
                    }
                    if (StringUtils.isNotBlank(standardWord.getString("standard_name"))) {
                        standardWordList.add(standardWord.getString("standard_name"));
                    }
                    // 如果标准词名称存在且大于1，且标准词名称不能是纯数字，或者同义词列表非空，则需要在 appendFilterWords 中添加相应的条件
                    if ((StringUtils.isNotBlank(standardWord.getString("standard_name")) && StringUtils.length(standardWord.getString("standard_name")) > 1 && !StringUtils.isNumeric(standardWord.getString("standard_name"))) || CollectionUtils.isNotEmpty(synonyms)) {
                        // Adding the standard name lets it compete with the matched synonyms for
                        // the longest phrase.
                        synonyms.add(standardWord.getString("standard_name"));

                        // The reduce keeps the longer string and keeps the later one on a tie.
                        // With the question "华东地区销售", synonym "华东地区", standard name "华东" and field
                        // name "区域", the result is "华东地区是区域".
                        appendFilterWords.add(
                                String.format(FILTER_APPEND_EX,
                                        synonyms.stream().filter(question::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse(""),
                                        standardWord.getString("field_name")));
                    }

                    JSONObject standardWordJsonObject = new JSONObject();
                    standardWordJsonObject.put("c_name", standardWord.getString("field_name"));
                    standardWordJsonObject.put("standard_name", standardWord.getString("standard_name"));
                    // Stores the synonyms array in its string form, not as an array.
                    standardWordJsonObject.put("Synonyms_aliases", standardWord.getString("synonyms"));
                    standardLexiconList.add(standardWordJsonObject);

                });

                // All four collections are built from the filtered records only.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("synonymsMap", synon2Detail);
                jsonObject.put("appendFilterQ", appendFilterWords);
                jsonObject.put("standard_lexicon", standardLexiconList);
                jsonObject.put("standardWords", standardWordList);

                return jsonObject;
            }
        }, TARGET("target") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords,JSONObject context) {
                JSONObject jsonObject = new JSONObject();
                // Joins the standard names with spaces in retrieval order, without checking
                // schemas or the question.
                jsonObject.put("target_standard_name", standardWords.stream().map(source -> source.getString("standard_name")).collect(Collectors.joining(" ")));

                return jsonObject;
            }
        }, DIMENSION("dimension") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> list,JSONObject context) {
                return null;
            }
        };

        private final String name;

        /**
         * Any label that matches no constant, null included, falls back to ENTITY.
         */
        public static WordType of(String name) {
            for (WordType type : WordType.values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }

            return ENTITY;
        }

        /**
         * Every constant overrides this, so the exception is reached only if a constant without a
         * body is added.
         */
        public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
            throw new UnsupportedOperationException();
        }

        WordType(final String name) {
            this.name = name;
        }
    }
}
