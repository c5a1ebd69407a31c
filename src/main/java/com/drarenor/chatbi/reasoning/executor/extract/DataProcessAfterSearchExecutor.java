/*
 * Narrows the dictionary words retrieved for a question down to those that actually appear in it,
 * preferring the longest match, and turns the survivors into synonym, filter-hint and lexicon data
 * for later steps. doProcess removes the "explain:" marker from the question, runs
 * processEntityTypeWords, then appends a log record built from the context's original and filtered
 * word lists. processEntityTypeWords drops words whose entity type is no schema title, picks a
 * longest-match filter by a configuration switch, and writes the survivors back into the context
 * under distinctOtherStandardWords, which doProcess then reads for the log. The static filters
 * share one pattern: expand each word into entries with a candidate text under compare_field,
 * group entries that contain one another (by text or by position in the question), and keep the
 * longest text of each group that the question contains.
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

import groovy.lang.Tuple3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 对检索出来的标准词进行处理
 */
public class DataProcessAfterSearchExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(DataProcessAfterSearchExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // Either key is enough to run this executor; the values stored under them are not read
        // here.
        return context.containsKey("scelect_scene")
                || context.containsKey("scelect_scene_metric_mix");
    }

    @Override
    public Output doProcess(JSONObject context) {
        Output output = Output.through();
        // replace removes the marker wherever it occurs, not only at the start, so all matching
        // below runs on the plain question text.
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        //其他字典词
        output = processEntityTypeWords(context, question, output);
        //log
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        // input is the words as retrieved and result is what processEntityTypeWords stored; when
        // nothing was retrieved that step writes nothing, so result is whatever the context
        // already held under that key, or an empty list.
        List<JSONObject> input = (List<JSONObject>) context.getOrDefault("originalStandardWords", new ArrayList<>());
        List<JSONObject> result = (List<JSONObject>) context.getOrDefault("distinctOtherStandardWords", new ArrayList<>());
        logCheckDto.buildParams("DataProcessAfterSearch", LogUtils.SUCCESS, JSONObject.toJSONString(input), JSONObject.toJSONString(result), "");
        logCheckDtos.add(logCheckDto);

        // The same log list, existing or newly made, is passed on, so records from other executors
        // are kept alongside this one.
        return output.keep("logCheckDtos", logCheckDtos);
    }

    private Output processTargetTypeWords(JSONObject context, String question, Output output) {
        List<JSONObject> standardWords = (List<JSONObject>) context.get("originalTargetWords");
        if (CollectionUtils.isEmpty(standardWords)) {
            return output;
        }
        //筛选最长匹配词
        standardWords = filterLongestStandardWords(standardWords, question, "standard_name");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("target_standard_name", standardWords.stream().map(source -> source.getString("standard_name")).collect(Collectors.joining(" ")));

        return output.keep(jsonObject);
    }

    private Output processEntityTypeWords(JSONObject context, String question, Output output) {
        List<JSONObject> standardWords = (List<JSONObject>) context.get("originalStandardWords");
        // With no retrieved words the output passes through unchanged and
        // distinctOtherStandardWords is not written.
        if (CollectionUtils.isEmpty(standardWords)) {
            return output;
        }

        //过滤掉实体类型不在 schema 中的词
        standardWords = filterSchemaStandardWords(standardWords, context);
        //筛选出包含的最长的词
        Environment environment = SpringContextUtil.getBean(Environment.class);
        // An absent property counts as false, so the position-based V2 filter is the default and
        // the text-based V1 filter (keyed on standard_name) runs only when the switch is
        // explicitly true.
        Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch", Boolean.class);
        log.info("其他类型的同义词是否走老es开关:{}", synonymOldSwitch);
        if (Objects.isNull(synonymOldSwitch) || !synonymOldSwitch) {
            standardWords = filterLongestStandardWordsV2(standardWords, question);
        } else {
            standardWords = filterLongestStandardWords(standardWords, question, "standard_name");
        }
        // Written to the context, not the output, so doProcess can log it. V2 returns new entries
        // carrying copies of match_words, entity_type and synonyms, while V1 returns the original
        // word objects, so both shapes must work with the loop below.
        context.put("distinctOtherStandardWords", standardWords);
        Map<String, Tuple3<String, String, String>> synon2Detail = new HashMap<>(); //  <key=同义词/原词,value="原词","实体的科目名字onetest_card","实体的中文名字（电子卡片）">
        Set<String> appendFilterWords = new HashSet<>(); // 是多条件的，所以需要放集合里面
        Set<String> appendSpecailFilterWords = new HashSet<>(); // 特殊
        List<Map<String, Object>> standardLexiconList = new ArrayList<>();
        List<String> standardWordList = new ArrayList<>();
        // Schemas are read again here to map each entity type, which is a schema title, to that
        // schema's name for the synonym tuples.
        JSONArray schemaJsonArray = context.getJSONObject("schemas").getJSONArray("Schemas");
        standardWords.forEach(standardWord -> {
            // match_words holds the texts that matched for this word; each one becomes a key of
            // synonymsMap.
            List<String> synonyms = standardWord.getJSONArray("match_words").stream().map(Object::toString).collect(Collectors.toList());   //取匹配的同义词
            if (CollectionUtils.isNotEmpty(synonyms)) {
                String entityType = standardWord.getString("entity_type");
                // Takes the first schema whose title equals the entity type; when none does, the
                // empty fallback object yields a null English name in the tuple.
                String schemaEnName = schemaJsonArray.stream()
                        .map(schema -> (JSONObject) schema)
                        .filter(schema -> entityType.equals(schema.getString("title")))
                        .findFirst()
                        .orElse(new JSONObject()).getString("name");
                // When several words share a match text, the word processed last wins, because
                // each put overwrites the key.
                synonyms.forEach(sy -> synon2Detail.put(sy, new Tuple3<>(standardWord.getString("standard_name"), schemaEnName, entityType))); // 每个同义词对应：标准词、实体英文名、实体中文名
            }
            // 这里是对带出指标做处理
            if (StringUtils.isNotEmpty(standardWord.getString("standard_name"))) {
                // Names are collected in the order of the filtered words and duplicates are kept;
                // blank-free but empty names are skipped.
                standardWordList.add(standardWord.getString("standard_name"));
            }
            // 例如 rfd,实体是product的话，则补充的话是rfd是product
            if (StringUtils.isNotBlank(standardWord.getString("standard_name")) && StringUtils.length(standardWord.getString("standard_name")) > 1
                    && !StringUtils.isNumeric(standardWord.getString("standard_name")) || CollectionUtils.isNotEmpty(synonyms)) {
                // Because && binds tighter than ||, this runs for any word with match texts, or
                // for a word whose name is non-blank, longer than one character and not all
                // digits. The name joins the candidates, and the longest candidate the question
                // contains fills the phrase; at equal length the later candidate wins, and if none
                // is contained the phrase starts with an empty word. Example: question 苹果手机多少钱
                // with candidates [苹果, 苹果手机] picks 苹果手机.
                synonyms.add(standardWord.getString("standard_name"));
                // Being sets, identical phrases from different words collapse into one hint.
                appendFilterWords.add(String.format("%s是%s", synonyms.stream().filter(question::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse(""), standardWord.getString("entity_type")));
                appendSpecailFilterWords.add(String.format("「%s」是%s", synonyms.stream().filter(question::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse(""), standardWord.getString("entity_type")));
            }
            // One lexicon entry per filtered word, matched or not: Synonyms_aliases keeps the raw
            // string form of synonyms, while synonyms holds it parsed as a list, or an empty list
            // when the string form is empty.
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("c_name", standardWord.getString("entity_type"));
            jsonObject1.put("standard_name", standardWord.getString("standard_name"));
            jsonObject1.put("Synonyms_aliases", standardWord.getString("synonyms"));
            jsonObject1.put("synonyms", StringUtils.isNotEmpty(standardWord.getString("synonyms")) ? standardWord.getObject("synonyms", List.class) : new ArrayList());
            standardLexiconList.add(jsonObject1);
        });

        // All five results go out together in one keep call, after the loop above has filled every
        // collection.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("synonymsMap", synon2Detail);
        jsonObject.put("appendFilterQ", appendFilterWords);
        jsonObject.put("appendSpecailFilterQ", appendSpecailFilterWords);
        jsonObject.put("standard_lexicon", standardLexiconList);
        jsonObject.put("standardWords", standardWordList);
        return output.keep(jsonObject);
    }

    /**
     * 筛选出最长匹配的词
     *
     * @param standardWords
     * @param question
     * @param key
     * @return
     */
    public static List<JSONObject> filterLongestStandardWords(List<JSONObject> standardWords, String question, String key) {
        // Null or empty input is returned as is.
        if (CollectionUtils.isEmpty(standardWords)) {
            log.info("standardWords为空");
            return standardWords;
        }
        List<JSONObject> legalStandardWords = new ArrayList<>();
        List<JSONObject> allList = new ArrayList<>(); //用于相互比较的对象
        // Each word yields one entry for its own key value at priority 1 and one per synonym at
        // priority 2; every entry carries the word's key value so a winning text can be traced
        // back to its word.
        standardWords.forEach(standardWord1 -> {
            JSONObject standardObject = new JSONObject();
            standardObject.put(key, standardWord1.getString(key));
            standardObject.put("compare_field", standardWord1.getString(key));
            standardObject.put("priority", 1);
            allList.add(standardObject);
            JSONArray synonyms = standardWord1.getJSONArray("synonyms");
            if (CollectionUtils.isNotEmpty(synonyms)) {
                synonyms.forEach(
                        synonym -> {
                            JSONObject synonymObject = new JSONObject();
                            synonymObject.put(key, standardWord1.getString(key));
                            synonymObject.put("compare_field", synonym.toString());
                            synonymObject.put("priority", 2);
                            allList.add(synonymObject);
                        }
                );
            }
        });
        // groupByInclusion sorts allList in place and groups purely by text: an entry joins the
        // group of the first longer unused entry whose text contains it, wherever either appears
        // in the question.
        List<List<JSONObject>> groupList = groupByInclusion(allList);
        List<String> reservedStandard = new ArrayList<>();
        if (CollectionUtils.isEmpty(groupList)) {
            log.info("groupList为空");
            return standardWords;
        }
        List<JSONObject> searchEabledStandardAndSynonyms = new ArrayList<>();
        for (List<JSONObject> jsonObjects : groupList) {
            if (CollectionUtils.isEmpty(jsonObjects)) {
                log.info("groupList-jsonObjects为空");
                continue;
            }
            // Longest text first; at equal length the word's own name (priority 1) precedes a
            // synonym (priority 2), so the first text the question contains is the group's
            // preferred longest match.
            List<JSONObject> sortedJsonObjects = jsonObjects.stream().sorted((obj1, obj2) -> {
                String compareField1 = obj1.getString("compare_field");
                String compareField2 = obj2.getString("compare_field");
                int lengthComparison = Integer.compare(compareField2.length(), compareField1.length());
                if (lengthComparison != 0) {
                    return lengthComparison;
                }
                int priority1 = (Integer) obj1.getOrDefault("priority", 1);
                int priority2 = (Integer) obj2.getOrDefault("priority", 1);
                return Integer.compare(priority1, priority2);
            }).collect(Collectors.toList());
            String questionSubString = question;
            // At most one entry per group is picked; a group none of whose texts occur in the
            // question contributes nothing.
            for (JSONObject standardAndSynonyms : sortedJsonObjects) {
                if (questionSubString.contains(standardAndSynonyms.getString("compare_field"))) {
                    searchEabledStandardAndSynonyms.add(standardAndSynonyms);
                    break;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(searchEabledStandardAndSynonyms)) {
            // Picks from different groups can still contain one another by text, so they are
            // grouped again and only each group's longest head survives. Example: question 本月销售额
            // with words 销售额 and 销售 puts both in one group, 销售额 is picked, and only that word is
            // kept.
            List<JSONObject> jsonObjects = removeIncludedCompareField(searchEabledStandardAndSynonyms);
            for (JSONObject jsonObject : jsonObjects) {
                if (question.contains(jsonObject.getString("compare_field"))) {
                    reservedStandard.add(jsonObject.getString(key));
                }
            }
        }
        // Returns the original word objects whose key value won, in input order; a word whose name
        // and synonyms all lost is dropped.
        for (JSONObject standardWord : standardWords) {
            if (reservedStandard.contains(standardWord.getString(key))) {
                legalStandardWords.add(standardWord);
            }
        }
        standardWords = legalStandardWords;
        return standardWords;
    }

    /**
     * 筛选出最长匹配的词
     *
     * @param standardWords
     * @param question
     * @return
     */
    public static List<JSONObject> filterLongestStandardWordsV2(List<JSONObject> standardWords, String question) {
        // Null or empty input is returned as is.
        if (CollectionUtils.isEmpty(standardWords)) {
            log.info("standardWords为空");
            return standardWords;
        }
        List<JSONObject> allList = new ArrayList<>(); //用于相互比较的对象
        // Only match_words become candidates, one entry each, copying the fields that callers read
        // from the result; a word without match texts contributes nothing.
        standardWords.forEach(standardWord -> {
            List<String> matchestWords = (List<String>) standardWord.getOrDefault("match_words", new ArrayList<>());
            if (CollectionUtils.isNotEmpty(matchestWords)) {
                matchestWords.forEach(
                        synonym -> {
                            JSONObject synonymObject = new JSONObject();
                            synonymObject.put("compare_field", synonym);
                            synonymObject.put("applicationCodes", standardWord.get("applicationCodes"));
                            synonymObject.put("version", standardWord.get("version"));
                            // 注意这块要保留这个字段
                            synonymObject.put("standard_name", standardWord.get("standard_name"));
                            // 这边是给后面的循环用，
                            synonymObject.put("match_words", standardWord.get("match_words"));
                            // 这边是给后面的循环用，也给到外面进行过滤、
                            synonymObject.put("entity_type", standardWord.get("entity_type"));
                            synonymObject.put("synonyms", standardWord.get("synonyms"));
                            allList.add(synonymObject);
                        }
                );
            }
        });
        // Each word's position is its first occurrence that lies inside no occurrence of a longer
        // word, else its first occurrence; a word absent from the question gets none.
        for (JSONObject entry : allList) {
            String field = entry.getString("compare_field");
            // Example: in 苹果手机和苹果 with candidates 苹果手机 and 苹果, 苹果 occurs at [0,1] and [5,6]; [0,1]
            // lies inside 苹果手机 at [0,3], so 苹果 takes [5,6] and later forms its own group, keeping
            // both words.
            List<int[]> occurrences = findSubstringPositions(question, field);
            occurrences.stream()
                    .filter(p -> allList.stream().map(o -> o.getString("compare_field"))
                            .filter(f -> f != null && f.length() > field.length())
                            .flatMap(f -> findSubstringPositions(question, f).stream())
                            .noneMatch(q -> q[0] <= p[0] && q[1] >= p[1]))
                    .findFirst()
                    .or(() -> occurrences.stream().findFirst())
                    .ifPresent(position -> entry.put("position", position));
        }
        // Groups by position: an entry joins the first longer unused entry whose span encloses its
        // own. Entries with no position never join or gather others, so each forms a single-entry
        // group. The call also sorts allList in place.
        List<List<JSONObject>> groupList = groupByInclusionV2(allList, question);

        // Empty only when no word had match texts, in which case the input list is returned
        // unchanged.
        if (CollectionUtils.isEmpty(groupList)) {
            log.info("groupList为空");
            return standardWords;
        }
        List<JSONObject> searchEabledStandardAndSynonyms = new ArrayList<>();
        for (List<JSONObject> jsonObjects : groupList) {
            if (CollectionUtils.isEmpty(jsonObjects)) {
                log.info("groupList-jsonObjects为空");
                continue;
            }
            List<JSONObject> sortedJsonObjects = jsonObjects.stream().sorted((obj1, obj2) -> {
                String compareField1 = obj1.getString("compare_field");
                String compareField2 = obj2.getString("compare_field");
                return Integer.compare(compareField2.length(), compareField1.length());
            }).collect(Collectors.toList());
            String questionSubString = question;
            // maxCompare ends as the longest text in the group that the question contains; if none
            // is contained it stays empty and the next loop adds nothing, since every entry then
            // fails the contains test.
            String maxCompare = "";
            for (JSONObject standardAndSynonyms : sortedJsonObjects) {
                if (questionSubString.contains(standardAndSynonyms.getString("compare_field"))) {
                    maxCompare = standardAndSynonyms.getString("compare_field");
                    break;
                }
            }
            // 这边需要相同
            for (JSONObject standardAndSynonyms : sortedJsonObjects) {
                // Every entry with exactly the winning text is kept, so several words matched by
                // the same text all survive, for example one text listed under two entity types.
                if (questionSubString.contains(standardAndSynonyms.getString("compare_field")) && maxCompare.equals(standardAndSynonyms.getString("compare_field"))) {
                    searchEabledStandardAndSynonyms.add(standardAndSynonyms);
                }
            }
        }
        // Returns the derived entries rather than the input words, so one word can appear more
        // than once if several of its match texts win in different groups.
        return searchEabledStandardAndSynonyms;
    }

    /**
     * 筛选出最长匹配的词
     *
     * @param standardWords
     * @param question
     * @return
     */
    public static List<JSONObject> filterLongestStandardWordsV3(List<JSONObject> standardWords, String question) {
        // Null or empty input is returned as is.
        if (CollectionUtils.isEmpty(standardWords)) {
            log.info("standardWords为空");
            return standardWords;
        }

        List<JSONObject> allList = new ArrayList<>(); //用于相互比较的对象
        standardWords.forEach(standardWord -> {
            // Same expansion as V2, plus dataSources, explanation and the first application code,
            // so applicationCodes must be a non-empty list for every word that has match texts.
            List<String> matchestWords = (List<String>) standardWord.getOrDefault("match_words", new ArrayList<>());
            if (CollectionUtils.isNotEmpty(matchestWords)) {
                matchestWords.forEach(
                        synonym -> {
                            JSONObject synonymObject = new JSONObject();
                            synonymObject.put("compare_field", synonym);
                            synonymObject.put("applicationCodes", standardWord.get("applicationCodes"));
                            synonymObject.put("version", standardWord.get("version"));
                            // 注意这块要保留这个字段
                            synonymObject.put("standard_name", standardWord.get("standard_name"));
                            // 这边是给后面的循环用，
                            synonymObject.put("match_words", standardWord.get("match_words"));
                            // 这边是给后面的循环用，也给到外面进行过滤、
                            synonymObject.put("entity_type", standardWord.get("entity_type"));
                            synonymObject.put("dataSources", standardWord.get("dataSources"));
                            synonymObject.put("synonyms", standardWord.get("synonyms"));
                            synonymObject.put("explanation", standardWord.get("explanation"));
                            List<String> applicationCodes = (List<String>) standardWord.get("applicationCodes");
                            // 先取第一个应用编码
                            synonymObject.put("applicationCode", applicationCodes.get(0));
                            allList.add(synonymObject);
                        }
                );
            }
        });
        // Positions, duplicates per occurrence and grouping are all handled by getMatchestWords.
        return getMatchestWords(allList, question);

    }

    /**
     * Gives every occurrence of a text its own entry, so the same text at two places can win
     * twice, then keeps the longest contained text of each span group as V2 does. The entries in
     * allList are changed: each gets its first occurrence as position, and the list grows by the
     * copies.
     */
    public static List<JSONObject> getMatchestWords(List<JSONObject> allList, String question) {
        List<JSONObject> sameNameDiffPositionStandardWords = new ArrayList<>();
        for (JSONObject standardWord : allList) {
            List<int[]> positions = findSubstringPositions(question, standardWord.getString("compare_field"));
            // Texts absent from the question get no position and are dropped later by
            // groupByInclusionV3.
            if (CollectionUtils.isEmpty(positions)) {
                continue;
            }
            standardWord.put("position", positions.get(0));
            for (int i = 1; i < positions.size(); i++) {
                // Extra occurrences get a deep copy through a JSON round trip; position is put
                // again after copying so it is an int[] that indexContains can cast. Example: 苹果
                // in 苹果和苹果 gives the original at [0,1] and a copy at [3,4].
                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(standardWord));
                jsonObject.put("position", positions.get(i));
                sameNameDiffPositionStandardWords.add(jsonObject);
            }
        }
        // Copies are gathered in a separate list and added after the loop, so the loop never walks
        // over entries it has just made.
        allList.addAll(sameNameDiffPositionStandardWords);
        List<List<JSONObject>> groupList = groupByInclusionV3(allList, question);
        // Empty when nothing in the list occurs in the question; a new empty list is returned
        // then.
        if (CollectionUtils.isEmpty(groupList)) {
            log.info("groupList为空");
            return new ArrayList<>();
        }
        List<JSONObject> searchEabledStandardAndSynonyms = new ArrayList<>();
        for (List<JSONObject> jsonObjects : groupList) {
            if (CollectionUtils.isEmpty(jsonObjects)) {
                log.info("groupList-jsonObjects为空");
                continue;
            }
            List<JSONObject> sortedJsonObjects = jsonObjects.stream().sorted((obj1, obj2) -> {
                String compareField1 = obj1.getString("compare_field");
                String compareField2 = obj2.getString("compare_field");
                return Integer.compare(compareField2.length(), compareField1.length());
            }).collect(Collectors.toList());
            String questionSubString = question;
            String maxCompare = "";
            for (JSONObject standardAndSynonyms : sortedJsonObjects) {
                if (questionSubString.contains(standardAndSynonyms.getString("compare_field"))) {
                    maxCompare = standardAndSynonyms.getString("compare_field");
                    break;
                }
            }
            // 这边需要相同
            for (JSONObject standardAndSynonyms : sortedJsonObjects) {
                // As in V2, every entry equal to the group's longest contained text is kept,
                // including copies of the same text at one span.
                if (questionSubString.contains(standardAndSynonyms.getString("compare_field")) && maxCompare.equals(standardAndSynonyms.getString("compare_field"))) {
                    searchEabledStandardAndSynonyms.add(standardAndSynonyms);
                }
            }
        }

        return searchEabledStandardAndSynonyms;
    }

    /**
     * 检查与最长匹配词相同的词中，是否存在与前一个词实体类型不同的情况
     *
     * @param sortedJsonObjects
     * @param maxCompare
     * @param questionSubString
     * @return
     */
    private static boolean checkHasTargetAndMetricFlag(List<JSONObject> sortedJsonObjects, String maxCompare, String questionSubString) {
        for (int i = 0; i < sortedJsonObjects.size(); i++) {
            JSONObject current = sortedJsonObjects.get(i);
            if (questionSubString.contains(current.getString("compare_field")) && maxCompare.equals(current.getString("compare_field"))) {
                if (i > 0) {
                    JSONObject previous = sortedJsonObjects.get(i - 1);
                    if (!current.getString("entity_type").equals(previous.getString("entity_type"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 只保留 score 最大的标准词
     *
     * @param standardWords
     * @return
     */
    public static List<JSONObject> filterMaxScoreStandardWords(List<JSONObject> standardWords) {
        // Lists of zero or one element come back as given.
        if (CollectionUtils.isEmpty(standardWords) || standardWords.size() <= 1) {
            return standardWords;
        }
        // On equal scores the earliest entry is kept; every entry is read for a score by the
        // comparator.
        JSONObject object = standardWords.stream()
                .max(Comparator.comparing(json -> json.getBigDecimal("score")))
                .get();
        // The result is a fixed-size single-element list, so callers cannot add to it.
        return Arrays.asList(object);
    }


    /**
     * 将所有 jsonObject 进行分组，如果两个 JSONObject 的 compare_field，在另一个的中出现，那么它们为一组
     *
     * @param jsonObjects
     * @return
     */
    public static List<List<JSONObject>> groupByInclusion(List<JSONObject> jsonObjects) {
        // Sorts the caller's list in place, longest first, so each group's head is its longest
        // text; List.sort is stable, keeping equal-length entries in their prior order.
        jsonObjects.sort((o1, o2) -> o2.getString("compare_field").length() - o1.getString("compare_field").length()); // 降序排序

        List<List<JSONObject>> result = new ArrayList<>();
        // fastjson's JSONObject compares by content, so two entries with identical fields count as
        // one and the second is skipped.
        Set<JSONObject> used = new HashSet<>();

        for (JSONObject jsonObject : jsonObjects) {
            if (used.contains(jsonObject)) {
                continue;
            }
            List<JSONObject> group = new ArrayList<>();
            group.add(jsonObject);
            used.add(jsonObject);

            for (JSONObject other : jsonObjects) {
                // Each other entry is tested against the head only: with 销售额, 售额 and 额, both
                // shorter texts join the 销售额 group because the head contains each; an entry joins
                // at most one group.
                if (!used.contains(other) && jsonObject.getString("compare_field").contains(other.getString("compare_field"))) {
                    group.add(other);
                    used.add(other);
                }
            }
            result.add(group);
        }
        return result;
    }

    /**
     * 将所有 jsonObject 进行分组，如果一个 JSONObject 在 question 中的位置包含另一个的位置，那么它们为一组
     *
     * @param jsonObjects
     * @return
     */
    public static List<List<JSONObject>> groupByInclusionV2(List<JSONObject> jsonObjects, String question) {
        // Sorts the caller's list in place, longest first, so a group's head is the longest entry
        // whose span encloses the others.
        jsonObjects.sort((o1, o2) -> o2.getString("compare_field").length() - o1.getString("compare_field").length()); // 降序排序

        List<List<JSONObject>> result = new ArrayList<>();
        Set<JSONObject> used = new HashSet<>();

        for (JSONObject jsonObject : jsonObjects) {
            if (used.contains(jsonObject)) {
                continue;
            }
            List<JSONObject> group = new ArrayList<>();
            group.add(jsonObject);
            used.add(jsonObject);

            for (JSONObject other : jsonObjects) {
                // Entries with equal spans also group together, since indexContains accepts equal
                // bounds.
                if (!used.contains(other) &&
                        indexContains(question, jsonObject, other)
                ) {
                    group.add(other);
                    used.add(other);
                }
            }
            result.add(group);
        }
        return result;
    }

    /**
     * 将所有带 position 的 jsonObject 进行分组，如果一个 JSONObject 在 question 中的位置包含另一个的位置，那么它们为一组
     *
     * @param jsonObjects
     * @return
     */
    public static List<List<JSONObject>> groupByInclusionV3(List<JSONObject> jsonObjects, String question) {
        // Position-less entries are filtered into a new list first, so the caller's list is
        // neither filtered nor reordered here.
        jsonObjects = jsonObjects.stream().filter(jsonObject -> Objects.nonNull(jsonObject.get("position"))).collect(Collectors.toList());
        jsonObjects.sort((o1, o2) -> o2.getString("compare_field").length() - o1.getString("compare_field").length()); // 降序排序

        List<List<JSONObject>> result = new ArrayList<>();
        Set<JSONObject> used = new HashSet<>();

        for (JSONObject jsonObject : jsonObjects) {
            if (used.contains(jsonObject)) {
                continue;
            }
            List<JSONObject> group = new ArrayList<>();
            group.add(jsonObject);
            used.add(jsonObject);

            for (JSONObject other : jsonObjects) {
                if (!used.contains(other) &&
                        indexContains(question, jsonObject, other)
                ) {
                    group.add(other);
                    used.add(other);
                }
            }
            result.add(group);
        }
        return result;
    }

    /**
     * 判断的是两个 compare_field 在 question 出现的位置
     */
    // 如果A位置，包括B位置，说明它们是包含关系。
    private static boolean indexContains(String question, JSONObject obj1, JSONObject obj2) {
        // An empty question or an empty text on either side never counts as containment.
        if (StringUtils.isEmpty(question) || StringUtils.isEmpty(obj1.getString("compare_field")) || StringUtils.isEmpty(obj2.getString("compare_field"))) {
            return false;
        }
        Object o1 = obj1.get("position");
        Object o2 = obj2.get("position");
        if (Objects.isNull(o1) || Objects.isNull(o2)) {
            return false;
        }
        int[] field1Position = (int[]) o1;
        int[] field2Position = (int[]) o2;

        // Spans are inclusive [start, end]; obj1 encloses obj2 when it starts no later and ends no
        // earlier, so [0,3] encloses [0,1] and equal spans enclose each other.
        if (field1Position[0] <= field2Position[0] && field1Position[1] >= field2Position[1]) {
            return true;
        }
        return false;
    }

    /**
     * 专门用来除去包含关系的词
     *
     * @param sortedStandardAndSynonyms
     * @return
     */
    public static List<JSONObject> removeIncludedCompareField(List<JSONObject> sortedStandardAndSynonyms) {
        if (CollectionUtils.isEmpty(sortedStandardAndSynonyms)) {
            return sortedStandardAndSynonyms;
        }
        List<JSONObject> res = new ArrayList<>();
        // groupByInclusion sorts the argument in place and groups by text; keeping l.get(0) keeps
        // each group's longest text, so from 销售额 and 销售 only 销售额 remains.
        List<List<JSONObject>> lists = groupByInclusion(sortedStandardAndSynonyms);
        lists.forEach(l -> res.add(l.get(0)));
        return res;
    }

    /**
     * 返回 substring 在 text 中每次出现的 [起始下标, 结束下标]
     */
    public static List<int[]> findSubstringPositions(String text, String substring) {
        // Null or empty inputs give an immutable empty list, which callers only read.
        if (text == null || substring == null || text.isEmpty() || substring.isEmpty()) {
            return Collections.emptyList();
        }

        if (substring.length() > text.length()) {
            return Collections.emptyList();
        }

        List<int[]> positions = new ArrayList<>();
        int substringLength = substring.length();
        // Last start index at which the substring still fits inside the text.
        int maxSearchIndex = text.length() - substringLength;

        // Every start index is tried, so overlapping occurrences are all found: "aa" in "aaa"
        // gives [0,1] and [1,2]; the end index is inclusive, i + length - 1.
        for (int i = 0; i <= maxSearchIndex; i++) {
            if (text.regionMatches(i, substring, 0, substringLength)) {
                positions.add(new int[]{i, i + substringLength - 1});
            }
        }

        return positions;
    }

    public static void main(String[] args) {
        "hhha".indexOf("");
        System.out.println();
    }

    /**
     * Keeps, in input order, the words whose entity_type equals the title of some schema under
     * context.schemas.Schemas; that path must be present in the context.
     */
    private List<JSONObject> filterSchemaStandardWords(List<JSONObject> standardWords, JSONObject context) {
        List<JSONObject> legalSchemasStandardWords = new ArrayList<>();
        List<String> schemas = context.getJSONObject("schemas").getJSONArray("Schemas").stream().map(inner_hit -> ((JSONObject) inner_hit).getString("title")).collect(Collectors.toList());

        for (JSONObject standardWord : standardWords) {
            if (schemas.contains(standardWord.getString("entity_type"))) {
                legalSchemasStandardWords.add(standardWord);
            }
        }
        standardWords = legalSchemasStandardWords;

        return standardWords;
    }
}
