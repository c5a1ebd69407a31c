/*
 * Post-processes recalled standard words when a metric has been selected. It narrows
 * "originalStandardWords" to the longest matches in the question, drops those lying inside
 * already-matched mix spans, and turns the rest into prompt hint sets and a standard lexicon.
 * doProcess must call processEntityTypeWords first, because that method writes
 * "distinctOtherStandardWords" into the shared context, which doProcess then logs beside the
 * input. The static helpers serve the old-switch path: filterLongestStandardWords expands words
 * into standard-name and synonym entries, groupByInclusion clusters them by substring containment,
 * and removeIncludedCompareField keeps one entry per cluster.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 召回后处理
 **/
public class DataProcessAfterSearch4MetricExecutor implements Executor {
  private static final Logger log = LoggerFactory.getLogger(DataProcessAfterSearch4MetricExecutor.class);

  @Override
  public boolean onCondition(JSONObject context) {
    // Runs only when the context carries the "scelect_metric" key; its value is not inspected.
    return context.containsKey("scelect_metric");
  }

  @Override
  public Output doProcess(JSONObject context) {
    Output output = Output.through();
    // 移除掉 "explain:" 额外数据
    String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
    // This call must come before the context read below, since it stores
    // "distinctOtherStandardWords"; when the recalled list is empty it returns early, and the log
    // result falls back to whatever the context already held or an empty list.
    output = processEntityTypeWords(context, question, output);
    
    // Reuses the pipeline's shared log list when present so earlier executors' entries are kept; a
    // new concurrent list is created only for the first entry.
    List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
    LogCheckDto logCheckDto = new LogCheckDto();
    List<JSONObject> input = (List<JSONObject>) context.getOrDefault("originalStandardWords", new ArrayList<>());
    List<JSONObject> result = (List<JSONObject>) context.getOrDefault("distinctOtherStandardWords", new ArrayList<>());
    logCheckDto.buildParams("DataProcessAfterSearch4Metric", LogUtils.SUCCESS, JSONObject.toJSONString(input), JSONObject.toJSONString(result), "");
    logCheckDtos.add(logCheckDto);
    return output.keep("logCheckDtos", logCheckDtos);
  }

  /**
   * Filters the recalled words and builds the hint and lexicon payload, which is merged into the
   * output through keep; with no recalled words the output is returned unchanged and no keys are
   * added.
   */
  private Output processEntityTypeWords(JSONObject context, String question, Output output) {
    List<JSONObject> standardWords = (List<JSONObject>) context.get("originalStandardWords");
    if (CollectionUtils.isEmpty(standardWords)) {
      return output;
    }
    // 返回 standardWords 的过滤数据
    Environment environment = SpringContextUtil.getBean(Environment.class);
    // 专门针对其他类型的同义词  明确是否使用老es开关
    Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch", Boolean.class);
    log.info("其他类型的同义词是否走老es开关:{}",synonymOldSwitch);
    // A missing or false property selects the newer path; only an explicit true uses the local
    // longest-word filter keyed on "standard_name".
    if(!Objects.isNull(synonymOldSwitch) && synonymOldSwitch){
      standardWords = filterLongestStandardWords(standardWords, question, "standard_name");
    }else {
      for (JSONObject standardWord : standardWords) {
        // Words without a tenant are scoped to their own assistant as a one-element list, while
        // tenant words take the request-wide application codes; this is done before the shared V3
        // filter runs.
        if (StringUtils.isEmpty(standardWord.getString("tenant_id"))){
          standardWord.put("applicationCodes", Arrays.asList(standardWord.getString("assistant_id")));
        }else {
          standardWord.put("applicationCodes", context.get("applicationCodes"));
        }
      }
      // 新过滤最长词算法
      standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(standardWords, question);
      // 过滤掉与mix一部分重合的数据
      List<JSONObject> metricStandardWords = (List<JSONObject>) context.getOrDefault("mix_standard_synonyms_after_filter", new ArrayList<>());
      // Each mix entry's "position" is read as a two-element int array of start and end offsets.
      List<int[]> positions = metricStandardWords.stream().map(jsonObject -> (int[]) jsonObject.get("position")).collect(Collectors.toList());
      standardWords = standardWords.stream().filter(standardWord -> {
        int[] standardWordsPosition = (int[]) standardWord.get("position");
        for (int[] metricPosition : positions) {
          // Drops a word whose span lies fully inside a mix span, for example word [3,5] inside
          // mix [2,6]; partial overlaps such as [1,4] against [2,6] are kept.
          if(standardWordsPosition[0] >= metricPosition[0] && standardWordsPosition[1] <= metricPosition[1]){
            return false;
          }
        }
        return true;
      }).collect(Collectors.toList());
    }
    // Stored before schema filtering, so the logged result and the check hints below cover all
    // surviving words, not only schema matches.
    context.put("distinctOtherStandardWords", standardWords);
    // 专门针对指标+维度的过滤数据，指标和维度的标准词和同义词在schema里有对应的字段
    List<JSONObject> standardWordsFiltered = filterSchemaStandardWords(standardWords, context);

    // 提示词指令包
    Set<String> appendFilterWords = new HashSet<>();
    // Sets remove duplicate hints when several words yield the same "term是type" text.
    Set<String> appendSpecailFilterWords = new HashSet<>();

    // 标准词库
    List<Map<String, Object>> standardLexiconList = new ArrayList<>();
    // 其他类型标准词
    List<String> standardWordList = new ArrayList<>();
    // schema校验用指令包
    Set<String> appendFilterWords4SchemasCheck = new HashSet<>();
    // These check sets are built from every surviving word, while the plain sets below use only
    // the schema-matched subset.
    Set<String> appendSpecailFilterWords4SchemasCheck = new HashSet<>();
    standardWords.forEach(standardWord -> {
      // Keeps only synonyms that literally occur in the question.
      List<String> synonyms = Optional.ofNullable(standardWord.getJSONArray("synonyms")).orElse(new JSONArray()).stream().map(Object::toString).filter(question::contains).collect(Collectors.toList());
      // A word qualifies by a standard name longer than one character that is not all digits, or
      // by at least one synonym found in the question.
      if ((StringUtils.isNotBlank(standardWord.getString("standard_name")) && StringUtils.length(standardWord.getString("standard_name")) > 1 && !StringUtils.isNumeric(standardWord.getString("standard_name")))
              || CollectionUtils.isNotEmpty(synonyms)) {
        // The standard name is appended last, so in the reduce below it wins a length tie; if no
        // candidate occurs in the question the hint becomes an empty term, such as "是city".
        synonyms.add(standardWord.getString("standard_name"));
        appendFilterWords4SchemasCheck.add(String.format("%s是%s", synonyms.stream().filter(question::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse(""), standardWord.getString("entity_type")));
        appendSpecailFilterWords4SchemasCheck.add(String.format("「%s」是%s", synonyms.stream().filter(question::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse(""), standardWord.getString("entity_type")));
      }
    });

    // Runs over the schema-matched words; when no metric or field schema is available, that list
    // is the full word list.
    standardWordsFiltered.forEach(standardWord -> {
      // 生成指令包
      List<String> synonyms = Optional.ofNullable(standardWord.getJSONArray("synonyms")).orElse(new JSONArray()).stream().map(Object::toString).filter(question::contains).collect(Collectors.toList());
      // Any non-empty standard name is returned, even a one-character or numeric one that would
      // not produce a hint.
      if (StringUtils.isNotEmpty(standardWord.getString("standard_name"))) {
        // 其他类型同义词返回
        standardWordList.add(standardWord.getString("standard_name"));
      }
      if ((StringUtils.isNotBlank(standardWord.getString("standard_name")) && StringUtils.length(standardWord.getString("standard_name")) > 1 && !StringUtils.isNumeric(standardWord.getString("standard_name")))
              || CollectionUtils.isNotEmpty(synonyms)) {
        synonyms.add(standardWord.getString("standard_name"));
        appendFilterWords.add(String.format("%s是%s", synonyms.stream().filter(question::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse(""),  standardWord.getString("entity_type")));
        appendSpecailFilterWords.add(String.format("「%s」是%s", synonyms.stream().filter(question::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse(""),  standardWord.getString("entity_type")));
      }
      // 返回的标准词库
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("c_name", standardWord.getString("entity_type"));
      jsonObject.put("standard_name", standardWord.getString("standard_name"));
      // Keeps the raw synonyms text under "Synonyms_aliases" next to the parsed list; an empty
      // value becomes an empty list.
      jsonObject.put("Synonyms_aliases", standardWord.getString("synonyms"));
      jsonObject.put("synonyms", StringUtils.isNotEmpty(standardWord.getString("synonyms")) ? standardWord.getObject("synonyms", List.class) : new ArrayList());
      jsonObject.put("match_words", StringUtils.isNotEmpty(standardWord.getString("match_words")) ? standardWord.getObject("match_words", List.class) : new ArrayList());
      standardLexiconList.add(jsonObject);
    });

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("appendFilterQ", appendFilterWords);
    jsonObject.put("appendSpecailFilterQ", appendSpecailFilterWords);
    jsonObject.put("appendFilterWords4SchemasCheck", appendFilterWords4SchemasCheck);
    jsonObject.put("appendSpecailFilterWords4SchemasCheck", appendSpecailFilterWords4SchemasCheck);
    jsonObject.put("standard_lexicon", standardLexiconList);
    jsonObject.put("standardWords", standardWordList);
    // The six keys are merged into the output for later executors to read.
    return output.keep(jsonObject);
  }

  /**
   * 从标准词及其同义词中找到在question中出现的最长的词，保留其对应的标准词
   *
   * @param standardWords 可以用于作为标准词的jsonArrays
   * @param question 用户问题
   * @param key 标准词字段名
   * @return 过滤法规则：
   * 1.将所有可用标准词及其同义词按包含关系分组；
   * 2.每组中保留在问题中出现的最长词（同长度时标准词优先），再去掉被其他词包含的项，
   * 3.最终返回被保留下来的原始标准词
   */
  public static List<JSONObject> filterLongestStandardWords(List<JSONObject> standardWords, String question, String key) {
    // Empty or null input is returned as-is.
    if (CollectionUtils.isEmpty(standardWords)) {
      log.info("standardWords为空");
      return standardWords;
    }
    List<JSONObject> legalStandardWords = new ArrayList<>();
    List<JSONObject> allList = new ArrayList<>();
    standardWords.forEach(standardWord -> {
      // 组装标准词
      JSONObject standardObject = new JSONObject();
      standardObject.put(key, standardWord.getString(key));
      standardObject.put("compare_field", standardWord.getString(key));
      // Priority 1 marks the standard name and 2 a synonym; the sort below uses it to prefer the
      // standard name at equal length.
      standardObject.put("priority", 1);
      allList.add(standardObject);
      // 同义词叠加
      JSONArray synonyms = standardWord.getJSONArray("synonyms");
      if (CollectionUtils.isNotEmpty(synonyms)) {
        synonyms.forEach(synonym -> {
          // 组装同义词
          JSONObject synonymObject = new JSONObject();
          synonymObject.put(key, standardWord.getString(key));
          synonymObject.put("compare_field", synonym.toString());
          synonymObject.put("priority", 2);
          allList.add(synonymObject);
        });
      }
    });
    // 按包含关系将标准词和同义词分组
    List<List<JSONObject>> groupList = groupByInclusion(allList);
    List<String> reservedStandard = new ArrayList<>();
    // Cannot be empty here because allList holds at least one entry per word, but it guards the
    // fallback to the unfiltered list.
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
      // Orders a group longest first, then priority 1 before 2; for example, standard "北京" with
      // synonym "北京市" plus standard "北京大学" form the groups [北京大学, 北京] and [北京市].
      List<JSONObject> sortedJsonObjects = jsonObjects.stream().sorted((obj1, obj2) -> {
        String compareField1 = obj1.getString("compare_field");
        String compareField2 = obj2.getString("compare_field");
        int lengthComparison = Integer.compare(compareField2.length(), compareField1.length());
        if (lengthComparison != 0) {
          return lengthComparison;
        }
        int priority1 = (Integer)obj1.getOrDefault("priority", 1);
        int priority2 = (Integer)obj2.getOrDefault("priority", 1);
        return Integer.compare(priority1, priority2);
      }).collect(Collectors.toList());
      // 当前组内在问题中出现的最长词就是应该保留的词
      String questionSubString = question;
      // Takes the first, longest entry found in the question; with question "北京大学怎么样" the first
      // group yields 北京大学 and the second yields nothing, so only the "北京大学" word survives.
      for (JSONObject standardAndSynonyms : sortedJsonObjects) {
        if (questionSubString.contains(standardAndSynonyms.getString("compare_field"))) {
          // 可用的标准词和同义词列表，含有优先级
          searchEabledStandardAndSynonyms.add(standardAndSynonyms);
          break;
        }
      }
    }
    if (CollectionUtils.isNotEmpty(searchEabledStandardAndSynonyms)) {
      // Winners from different groups can still contain each other, so a second grouping keeps
      // only the longest of each containment cluster.
      List<JSONObject> jsonObjects = removeIncludedCompareField(searchEabledStandardAndSynonyms);
      for (JSONObject jsonObject : jsonObjects) {
        if (question.contains(jsonObject.getString("compare_field"))) {
          reservedStandard.add(jsonObject.getString(key));
        }
      }
    }
    // 过滤出被保留的标准词
    for (JSONObject standardWord : standardWords) {
      // 保留数据
      if (reservedStandard.contains(standardWord.getString(key))) {
        // Matching is by the key value, so every original word sharing a reserved standard name is
        // kept, in input order.
        legalStandardWords.add(standardWord);
      }
    }
    // 过滤后的数据
    standardWords = legalStandardWords;
    return standardWords;
  }

  /**
   * 按照包含关系将 JSONObject 分组。
   *
   * @param jsonObjects 输入的 JSONObject 列表，会按 compareField 长度降序原地排序
   * @return 分组后的 JSONObject 列表的列表
   */
  public static List<List<JSONObject>> groupByInclusion(List<JSONObject> jsonObjects) {
    // 先根据 compareField 的长度降序排列 JSONObject 列表
    jsonObjects.sort((o1, o2) -> o2.getString("compare_field").length() - o1.getString("compare_field").length());
    // 存放分组后的结果
    List<List<JSONObject>> result = new ArrayList<>();
    // 存放已处理过的 JSONObject 对象
    Set<JSONObject> used = new HashSet<>();
    // Greedy: each unused item starts a group and absorbs every unused shorter item it contains as
    // a substring, so an item joins the first longer item that contains it.
    for (JSONObject jsonObject : jsonObjects) {
      // 若当前对象已处理过，则跳过
      if (used.contains(jsonObject)) {
        continue;
      }
      // 存放当前分组的 JSONObject 列表
      List<JSONObject> group = new ArrayList<>();
      // The seed is marked used before the inner scan so it does not add itself.
      group.add(jsonObject);
      used.add(jsonObject);
      // 检查其他未处理的 JSONObject 对象是否被当前对象包含
      for (JSONObject other : jsonObjects) {
        if (!used.contains(other) && jsonObject.getString("compare_field").contains(other.getString("compare_field"))) {
          // 将被包含的对象添加到当前分组，并标记为已处理
          group.add(other);
          used.add(other);
        }
      }
      // 将当前分组添加到结果列表中
      result.add(group);
    }
    // The first element of every group is its seed, the longest item in it, which
    // removeIncludedCompareField relies on.
    return result;
  }

  /**
   * 从 JSONObject 列表中去掉 compareField 被其他 JSONObject 包含的项，每组只保留最长的一项
   *
   * @param sortedStandardAndSynonyms 标准词及同义词列表
   * @return 去掉包含情况后的 JSONObject 列表
   */
  public static List<JSONObject> removeIncludedCompareField(List<JSONObject> sortedStandardAndSynonyms) {
    if (CollectionUtils.isEmpty(sortedStandardAndSynonyms)) {
      return sortedStandardAndSynonyms;
    }
    List<JSONObject> res = new ArrayList<>();
    List<List<JSONObject>> lists = groupByInclusion(sortedStandardAndSynonyms);
    // Keeps each group's seed, its longest entry; the input list is re-sorted in place by
    // groupByInclusion.
    lists.forEach(l -> res.add(l.get(0)));
    return res;
  }

  /**
   * 过滤专属于指标与维度的标准词
   */
  public static List<JSONObject> filterSchemaStandardWords(List<JSONObject> standardWords, JSONObject context) {
    List<JSONObject> legalSchemasStandardWords = new ArrayList<>();
    if (CollectionUtils.isEmpty(standardWords)) {
      return standardWords;
    }
    List<JSONObject> metricList = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<>());
    // When a data set is selected, its field schemas replace those of the metrics.
    if(context.containsKey("scelect_dataSet")){
      metricList = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
    }
    // With no metrics or no field schemas at all, every word passes unfiltered instead of none.
    if (CollectionUtils.isEmpty(metricList)) {
      log.warn("filterSchemaStandardWords metric is empty");
      return standardWords;
    }
    List<JSONObject> allFieldSchemas = new ArrayList<>();
    for (JSONObject metric : metricList) {
      if (CollectionUtils.isEmpty(metric.getJSONArray("fieldSchema"))) {
        continue;
      }
      for (Object o : metric.getJSONArray("fieldSchema")) {
        JSONObject fieldSchema = (JSONObject) o;
        allFieldSchemas.add(fieldSchema);
      }
    }
    if (CollectionUtils.isEmpty(allFieldSchemas)) {
      return standardWords;
    }
    for (JSONObject standardSynonymsWord : standardWords) {
      String standardName = standardSynonymsWord.getString("entity_type");
      for (JSONObject fieldSchema : allFieldSchemas) {
        String title = fieldSchema.getString("title");
        String langTitleZH_TW = "";
        String langTitleZH_CN = "";
        // Besides the plain title, the Traditional and Simplified Chinese titles under lang.title
        // are compared; a missing lang block leaves both as empty strings.
        JSONObject titleJsonObject = Optional.ofNullable(fieldSchema.getJSONObject("lang"))
                .map(lang -> lang.getJSONObject("title"))
                .orElse(new JSONObject());
        if(!titleJsonObject.isEmpty()){
          langTitleZH_TW = titleJsonObject.getString("zh_TW");
          langTitleZH_CN = titleJsonObject.getString("zh_CN");
        }
        // Matching is on the word's entity type, and a word is added once per matching schema, so
        // it can appear more than once in the result.
        if (standardName.equals(title) || standardName.equals(langTitleZH_TW) || standardName.equals(langTitleZH_CN)) {
          legalSchemasStandardWords.add(standardSynonymsWord);
        }
      }
    }
    return legalSchemasStandardWords;
  }

}
