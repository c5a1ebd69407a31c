/*
 * Static helpers that turn model-produced query JSON into solution steps, working mostly by
 * reading and mutating a shared context JSONObject and the step objects passed in. The context
 * carries the Question, the chosen metrics under final_metric or final_dataSet (picked by whether
 * scelect_dataSet is present), the synonymsMap that buildSynonymsMap writes and
 * synonymReplaceStandard reads, and outputs such as showDefine, dimensionCnt and
 * noPermissionMetrics. Filter conditions travel as space-separated strings of field, operator,
 * value and type code; customSplit and splitBlank cut them apart, and filterInvalidField with
 * checkIsInEnums rebuilds them against the field enums. Type and content-type helpers resolve a
 * name by searching the current step's metricInfo schema, then its computeList, then earlier
 * solution steps, falling back to string or const. Permission, switch and company lookups call
 * Spring beans or Retrieve and fall back to fixed results when those calls fail.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.EocService;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;
import com.google.common.collect.Lists;

import groovy.lang.Tuple3;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers and cannot be instantiated; apart from constant formatters, patterns
 * and lookup sets, every piece of state lives in the JSON objects and lists that callers pass in.
 */
public class ConvertorJsonCommonMethod {
    private static final Logger log = LoggerFactory.getLogger(ConvertorJsonCommonMethod.class);

    /**
     * 日期格式化常量
     */
    public static final List<String> DATE_FORMAT = Arrays.asList(
            "y", "y_Q", "y_M", "y_W", "y_M_d", "H_m_s", "y_M_d_H_m", "y_M_d_H_m_s"
    );

    /**
     * 日期格式化器
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Date-only counterpart of DATE_TIME_FORMATTER; convertDateToDateTime parses with it and then
     * formats with the full pattern, turning a yyyy-MM-dd value into yyyy-MM-dd HH:mm:ss.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 数据类型常量
     */
    public static final String TYPE_NUMBER = "number";
    /**
     * These names seed TYPE_PRECEDENCE and the VALID_TYPES sets, and validateInputType lowercases
     * its input before looking it up, so they must stay lowercase.
     */
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_DATE_TIME = "datetime";
    
    // 操作符常量
    public static final String OP_GROWTHRATE = "GROWTHRATE";
    /**
     * Every name here must also appear in validateInputOperation's set or determineResultType
     * rejects it; that membership test is case-sensitive, so a lowercase "max" throws before any
     * equalsIgnoreCase comparison runs.
     */
    public static final String OP_ADD = "ADD";
    public static final String OP_ABS = "ABS";
    public static final String OP_MINUS = "MINUS";
    public static final String OP_MULTIPLY = "MULTIPLY";
    public static final String OP_DIVIDE = "DIVIDE";
    public static final String OP_SUM = "SUM";
    public static final String OP_AVERAGE = "AVERAGE";
    public static final String OP_COUNT = "COUNT";
    public static final String OP_MAX = "MAX";
    public static final String OP_MIN = "MIN";
    public static final String OP_STDDEV = "STDDEV";
    public static final String OP_ROWNUMBER = "ROWNUMBER";
    public static final String OP_DATEFORMAT = "DATEFORMAT";
    public static final String OP_DATESERIES = "DATESERIES";
    public static final String OP_LAG = "LAG";

    // 私有构造函数，防止实例化
    private ConvertorJsonCommonMethod() {
    }


    /**
     * 同义词替换标准词
     */
    public static String synonymReplaceStandard(String leftVal, String rightVal, JSONObject step, JSONObject context) {
        // Returns the standard name only when leftVal is a field name in some metric's
        // fieldSchema, rightVal is a known synonym, and that synonym was registered for exactly
        // that field. Example: synonymsMap maps "revenue" to (standard "sales", field "amt",
        // title); with leftVal "amt" the result is "sales", while with leftVal "qty" the value
        // stays "revenue".
        try {
            // Metrics come from the step, not from the context; if metricInfo is missing, the loop
            // throws inside the try and the catch hands back rightVal unchanged.
            JSONArray metricInfo = step.getJSONArray("metricInfo");
            for (Object metric : metricInfo) {
                JSONObject metricObj = (JSONObject) metric;
                JSONArray schemas = metricObj.getJSONArray("fieldSchema");
                if (CollectionUtils.isEmpty(schemas)) {
                    continue;
                }
                List<String> schemasNames = schemas.stream().map(JSONObject.class::cast).map(schema -> schema.getString("name")).collect(Collectors.toList());
                // synonymsMap exists only after buildSynonymsMap has run on this context. Without
                // it the empty map makes every lookup miss, and the unchecked cast relies on that
                // method having stored a map of Tuple3 values.
                Map<String, Tuple3<String, String, String>> synon2Detail = context.containsKey("synonymsMap") ? (Map<String, Tuple3<String, String, String>>) context.get("synonymsMap") : Collections.emptyMap();
                if (schemasNames.contains(leftVal) && synon2Detail.keySet().contains(rightVal)) {
                    String standardName = synon2Detail.get(rightVal).getV1();
                    String fieldNameEn = synon2Detail.get(rightVal).getV2();
                    // A synonym is bound to the one field it was registered for, so the same word
                    // used as a value of another field is left alone.
                    if (!Objects.isNull(fieldNameEn) && fieldNameEn.equals(leftVal)) {
                        return standardName;
                    }
                }
            }
            return rightVal;
        } catch (Exception e) {
            log.error("synonymReplaceStandard is error:", e);
            return rightVal;
        }
    }

    /**
     * 构建同义词映射
     */
    public static void buildSynonymsMap(JSONObject context) {
        // getMetricInfo never returns null, so when no metrics were chosen the inner loop runs
        // zero times and an empty map is stored.
        JSONArray metricInfo = getMetricInfo(context);
        Map<String, Tuple3<String, String, String>> synon2Detail = new HashMap<>();
        // Each lexicon entry is read for match_words (the synonym list), c_name (compared with
        // field titles) and standard_name (the replacement).
        List<JSONObject> standardLexicon = (List<JSONObject>) context.getObject("standard_lexicon", List.class);
        if (CollectionUtils.isNotEmpty(standardLexicon)) {
            for (JSONObject jsonObject : standardLexicon) {
                // getString on a list value yields its JSON text, so an empty array still passes
                // this test and simply contributes no synonyms.
                if (StringUtils.isNotEmpty(jsonObject.getString("match_words"))) {
                    List<String> synonyms = jsonObject.getObject("match_words", List.class);
                    String entityType = jsonObject.getString("c_name");
                    String standardName = jsonObject.getString("standard_name");
                    for (Object o : metricInfo) {
                        JSONObject metricObj = (JSONObject) o;
                        JSONArray fieldSchema = metricObj.getJSONArray("fieldSchema");
                        if (CollectionUtils.isNotEmpty(fieldSchema)) {
                            // Titles are trimmed before being compared with c_name, and the first
                            // matching field wins; when nothing matches, orElse supplies an empty
                            // object whose name is null, which the next check skips.
                            String schemaEnName = fieldSchema.stream().map(JSONObject.class::cast)
                                    .filter(schema -> entityType.equals(schema.getString("title").trim()))
                                    .findFirst()
                                    .orElse(new JSONObject())
                                    .getString("name");
                            if (schemaEnName == null) {
                                continue;
                            }
                            // put overwrites, so a synonym that appears under several lexicon
                            // entries or several metrics keeps the last one processed; the
                            // previous value returned by put is not used.
                            synonyms.forEach(sy -> {
                                Tuple3<String, String, String> tuple = synon2Detail.put(sy, new Tuple3<>(standardName, schemaEnName, entityType));
                            });
                        }
                    }
                }
            }
        }
        // The map is stored even when empty and is a plain Java map rather than JSON, which is why
        // synonymReplaceStandard casts it back.
        context.put("synonymsMap", synon2Detail);
    }

    /**
     * 取字符串中点号后的部分
     *
     * @param str 输入字符串
     * @return 点号后的部分，如果没有点号则返回原字符串
     */
    public static String getPostDotElement(String str) {
        // Splits at the first dot only: "a.b.c" gives "b.c" and ".x" gives "x", while a name
        // without a dot is returned unchanged.
        int dotIndex = str.indexOf('.');
        // 如果没有点号，返回原字符串
        if (dotIndex == -1) {
            return str;
        }
        // 返回点号后的部分
        return str.substring(dotIndex + 1);
    }

    /**
     * 构建简单的展示定义
     *
     * @param context      上下文
     * @param easySqlJson  简单SQL JSON对象
     */
    public static void buildSimpleShowDefine(JSONObject context, JSONObject easySqlJson) {
        // Builds a one-entry showType list from the easy JSON keys T and V, read as title and
        // value, and stores it as the context's showDefine, replacing any earlier one. An
        // exception at any step is logged and leaves the context as it was.
        try {
            JSONObject showDefineObj = new JSONObject();
            String title = easySqlJson.getString("T");
            String value = easySqlJson.getString("V");
            // Only when both are blank is nothing written; one blank side still produces a display
            // entry.
            if (StringUtils.isBlank(title) && StringUtils.isBlank(value)) {
                log.error("title and value is empty");
                return;
            }
            // 详情需要的字段 aliasGrain
            showDefineObj.put("aliasGrain", context.getOrDefault("aliasGrain", new ArrayList<>()));
            JSONArray typeList = new JSONArray();
            JSONObject typeJSONObject = new JSONObject();

            typeJSONObject.put("title", title);
            typeJSONObject.put("value", value);

            JSONObject languageTitle = new JSONObject();
            JSONObject language = new JSONObject();

            // The title is stored in both simplified and traditional forms under zh_CN and zh_TW,
            // so either client language can show it.
            languageTitle.put("zh_CN", ZhTwConverterUtil.toSimple(title));
            languageTitle.put("zh_TW", ZhTwConverterUtil.toTraditional(title));

            language.put("title", languageTitle);

            typeJSONObject.put("language", language);
            typeList.add(typeJSONObject);
            JSONArray showTypeNewList = new JSONArray();
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", typeList);
            // The action id links this display to the question hash and sorted metric ids; it is
            // an empty string when no metrics are selected.
            jsonObject.put("actionId", getActionId(context));

            showTypeNewList.add(jsonObject);
            showDefineObj.put("showType", showTypeNewList);

            context.put("showDefine", showDefineObj);
        } catch (Exception e) {
            log.error("build showDefine error: ", e);
        }
    }

    /**
     * 构建通用展示定义
     *
     * @param context      上下文
     * @param easySqlJson  easysql JSON对象
     */
    public static void buildGeneralShowDefine(JSONObject context, JSONObject easySqlJson) {
        try {
            // Unlike the simple variant, nothing is built here unless easySqlJson already carries
            // a showDefine with a showType key.
            JSONObject showDefineObj = easySqlJson.getJSONObject("showDefine");
            if (null == showDefineObj || showDefineObj.isEmpty() || !showDefineObj.containsKey("showType")) {
                return;
            }
            // Serialising and reparsing yields fresh objects, so the puts below on showDefine and
            // newType do not alter easySqlJson.
            JSONObject showDefine = JSON.parseObject(showDefineObj.toJSONString(), JSONObject.class);
            JSONObject showTypeObj = showDefine.getJSONObject("showType");
            if (null == showTypeObj || showTypeObj.isEmpty()) {
                return;
            }
            JSONArray showTypeNewList = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            JSONArray typeList = new JSONArray();
            JSONObject type = showTypeObj.getJSONObject("type");
            if (null != type && !type.isEmpty()) {
                String orDefault = (String) type.getOrDefault("value", "");
            }
            // newType is the showType's type object itself; when it is missing, the calls below
            // throw, the catch logs the error and the context is left unchanged.
            JSONObject newType = showTypeObj.getJSONObject("type");
            JSONObject languageTitle = new JSONObject();
            JSONObject language = new JSONObject();

            languageTitle.put("zh_CN", ZhTwConverterUtil.toSimple(newType.getString("title")));
            languageTitle.put("zh_TW", ZhTwConverterUtil.toTraditional(newType.getString("title")));

            language.put("title", languageTitle);
            newType.put("language", language);
            typeList.add(newType);
            jsonObject.put("type", typeList);
            jsonObject.put("actionId", getActionId(context));
            showTypeNewList.add(jsonObject);
            // The object-valued showType is replaced by an array holding one entry, the same shape
            // that buildSimpleShowDefine produces.
            showDefine.put("showType", showTypeNewList);
            // 兼容详情展示
            showDefine.put("show", easySqlJson.getOrDefault("show", new JSONArray()));
            // 详情需要的字段 aliasGrain
            showDefine.put("aliasGrain", context.getOrDefault("aliasGrain", new ArrayList<>()));
            context.put("showDefine", showDefine);
        } catch (Exception e) {
            log.error("build showDefine error: ", e);
        }
    }

    /**
     * 获取动作ID
     */
    private static String getActionId(JSONObject context) {
        // Every "explain:" marker is removed and each backslash-quote pair becomes a plain quote
        // before hashing, so an explain-prefixed question hashes the same as the plain one.
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "").replace("\\\"", "\"");
        log.info("combination question: {}", question);
        // Keeps the first 16 of the 64 hex characters, that is 64 bits of the digest.
        String questionHash = getSHA256Hash(question).substring(0, 16);

        JSONArray finalMetric = context.getJSONArray("final_metric");
        // Same choice as getMetricInfo: the mere presence of scelect_dataSet, whatever its value,
        // switches the source to final_dataSet.
        if (context.containsKey("scelect_dataSet")) {
            finalMetric = context.getJSONArray("final_dataSet");
        }
        if (CollectionUtils.isEmpty(finalMetric)) {
            log.error("get metric info is empty");
            return "";
        }
        // Sorting makes the id independent of metric order. Example: hash prefix
        // "0123456789abcdef" with metrics m2 then m1 gives "0123456789abcdef-m1-m2"; entries
        // without metricId are left out.
        String metricIdSortStr = finalMetric.stream()
                .map(obj -> ((JSONObject) obj).getString("metricId"))
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.joining("-"));
        return questionHash + "-" + metricIdSortStr;
    }

    /**
     * 获取指标信息
     */
    public static JSONArray getMetricInfo(JSONObject context) {
        // 获取最终的数据集或指标
        JSONArray finalMetric;
        // Key presence alone decides; a scelect_dataSet key holding any value, even false, selects
        // final_dataSet.
        if (context.containsKey("scelect_dataSet")) {
            finalMetric = context.getJSONArray("final_dataSet");
        } else {
            finalMetric = context.getJSONArray("final_metric");
        }

        // An empty array replaces null, so callers can iterate the result without a null check;
        // that array is not stored back in the context.
        if (CollectionUtils.isEmpty(finalMetric)) {
            log.error("get metric info is empty");
            return new JSONArray();
        }
        log.info("getMetricInfo metricInfo: {}", finalMetric);
        return finalMetric;
    }

    /**
     * 获取语言对象
     *
     * @param fieldSchema 字段模式
     * @param language    语言对象
     */
    public static void getLanguage(JSONObject fieldSchema, JSONObject language) {
        // 获取标题的JSONObject
        JSONObject titleJsonObject = Optional.ofNullable(fieldSchema.getJSONObject("lang"))
                .map(lang -> lang.getJSONObject("title"))
                .orElse(new JSONObject());

        // en_US is removed from the title object before it is stored, so only the remaining
        // language keys reach language; an absent or empty title leaves language untouched.
        if (!titleJsonObject.isEmpty()) {
            // 删除en_US属性
            titleJsonObject.remove("en_US");
            // 将处理后的标题添加到language中
            language.put("title", titleJsonObject);
        }
    }

    /**
     * 获取SHA-256哈希值
     */
    public static String getSHA256Hash(String input) {
        // Stays empty if the SHA-256 algorithm is unavailable, so callers receive an empty string
        // instead of an exception.
        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest is 32 bytes long, rendered below as 64 lowercase hex characters.
            byte[] hashBytes = md.digest(input.getBytes());

            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff maps a negative byte into 0 to 255, so byte -1 becomes "ff"
                // rather than "ffffffff".
                String hex = Integer.toHexString(0xff & b);
                // Single-digit values get a leading zero so that each byte always takes two
                // characters: 0x0a becomes "0a".
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            hash = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            log.error("Error generating SHA-256 hash: ", e);
        }
        return hash;
    }

    /**
     * 获取右侧操作数类型
     *
     * @param splitOrBlankItem 分割后的过滤项
     * @return 右侧操作数类型
     */
    public static String getRightType(String[] splitOrBlankItem) {
        // Only a four-part split from customSplit carries an explicit type at index 3; one- and
        // two-part splits default to "const".
        return splitOrBlankItem.length == 4 ? splitOrBlankItem[3] : "const";
    }

    /**
     * 检查字段是否在结构中
     *
     * @param fieldName     字段名称
     * @param jsonOutPut    输出JSON对象
     * @param solutionSteps 解决方案步骤
     * @return 是否在结构中
     */
    public static boolean checkFieldInSchema(String fieldName, JSONObject jsonOutPut, JSONArray solutionSteps) {
        // Returns true when the field can NOT be resolved, meaning the check failed, and false
        // when it is known or not checked. Only the segment after the first dot is kept, so
        // "s1.amount" is checked as "amount" and "a.b.c" as "b".
        if (fieldName.contains(".")) {
            fieldName = fieldName.split("\\.")[1];
        }
        // datasetObject must be present; the step and dual dataset types skip validation and
        // report the field as acceptable.
        JSONObject datasetObject = jsonOutPut.getJSONObject("datasetObject");
        String datasetType = datasetObject.getString("datasetType");
        if ("step".equals(datasetType)) {
            // 当前步骤不处理
            return false;
        }
        // 数据集场景 不处理
        if ("dual".equals(datasetType)) {
            return false;
        }
        // True from checkFromMetric means the name exists in the schema of the main dataset's
        // metric or of a joined dataset's metric.
        if (checkFromMetric(fieldName, jsonOutPut, datasetObject)) {
            return false;
        }
        // A name produced by this step's own computeList counts as known.
        JSONObject computeObj = jsonOutPut.getJSONObject("computeList");
        if (null != computeObj) {
            if (computeObj.containsKey(fieldName)) {
                return false;
            }
        }

        // Earlier steps make a name known if they compute it or select it under that alias or
        // content; a null solutionSteps, as processDateCompute passes, skips this search.
        if(CollectionUtils.isNotEmpty(solutionSteps)) {
            for (Object solutionStep : solutionSteps) {
                JSONObject solutionStepObj = (JSONObject) solutionStep;
                JSONObject allCompute = solutionStepObj.getJSONObject("computeList");
                if (allCompute != null && allCompute.containsKey(fieldName)) {
                    return false;
                }
                JSONArray selects = solutionStepObj.getJSONArray("select");
                if (CollectionUtils.isNotEmpty(selects)) {
                    for (int i = 0; i < selects.size(); i++) {
                        JSONObject select = selects.getJSONObject(i);
                        JSONObject dataObject = select.getJSONObject("dataObject");
                        if (fieldName.equals(dataObject.getString("alias")) || fieldName.equals(dataObject.getString("content"))) {
                            return false;
                        }
                    }
                }
            }
        }
        log.error("solutionStep转换字段：{} 校验不通过,已解析完成的步骤：{}, 当前的json输出：{}, ", fieldName, solutionSteps, jsonOutPut);

        return true;
    }

    /**
     * 从指标中检查字段是否存在
     *
     * @param fieldName     字段名
     * @param step          JSON对象
     * @param datasetObject 数据集对象
     * @return 字段是否存在
     */
    private static boolean checkFromMetric(String fieldName, JSONObject step, JSONObject datasetObject) {
        // Only dataset types listed in SolutionStepConstants.ALL_DATA_DATASET_TYPE are searched;
        // any other type returns false so the caller keeps looking elsewhere.
        if (null != datasetObject) {
            String datasetType = datasetObject.getString("datasetType");
            if (SolutionStepConstants.ALL_DATA_DATASET_TYPE.contains(datasetType)) {
                JSONArray metricList = step.getJSONArray("metricInfo");
                // For each metric the main datasetObject is tried first, then each join entry's
                // datasetObject; a metric only matches a dataset whose metric key equals its
                // metricId.
                for (Object object : metricList) {
                    JSONObject metricObj = (JSONObject) object;
                    if (checkInDatasetObject(metricObj, datasetObject, fieldName)) {
                        return true;
                    }
                    // join is read again for every metric, so with M metrics and J joins up to M
                    // times J schema scans can run.
                    JSONArray join = step.getJSONArray("join");
                    if (CollectionUtils.isNotEmpty(join)) {
                        for (int i = 0; i < join.size(); i++) {
                            JSONObject dataset = (JSONObject) join.get(i);
                            JSONObject datasetObject1 = dataset.getJSONObject("datasetObject");
                            if (Objects.nonNull(datasetObject1) && checkInDatasetObject(metricObj, datasetObject1,
                                    fieldName)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检查dataset对象是否包含指定的字段
     *
     * @param metricObj     度量对象
     * @param datasetObject 数据集对象
     * @param fieldName     字段名
     * @return 是否包含指定的字段
     */
    private static boolean checkInDatasetObject(JSONObject metricObj, JSONObject datasetObject, String fieldName) {
        // Field names are compared exactly, so the match is case-sensitive and uses the schema
        // name, not the title.
        if (metricObj.getString("metricId").equals(datasetObject.getString("metric"))) {
            List<String> fieldList = metricObj.getJSONArray("fieldSchema")
                    .stream()
                    .map(obj -> ((JSONObject) obj).getString("name"))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (fieldList.contains(fieldName))
                return true;
        }
        return false;
    }

    /**
     * 设置维度计数
     *
     * @param jsonOutPut JSON对象
     * @param context    上下文对象
     */
    public static void setDimensionCount(JSONObject jsonOutPut, JSONObject context) {
        try {
            // Counts select entries whose dataObject dataType is string or datetime as dimensions;
            // number and decimal selects are not counted.
            JSONArray selectList = jsonOutPut.getJSONArray("select");
            if (CollectionUtils.isNotEmpty(selectList)) {
                int dimensionCount = 0;
                for (Object select : selectList) {
                    JSONObject jsonObjectItem = (JSONObject) select;
                    JSONObject datasetObject = jsonObjectItem.getJSONObject("dataObject");
                    String dataType = datasetObject.getString("dataType");
                    if ("string".equals(dataType) || "datetime".equals(dataType)) {
                        dimensionCount++;
                    }
                }
                // Written only when select is non-empty, so an empty select, or an exception such
                // as a select without dataObject, leaves any earlier dimensionCnt as it was.
                context.put("dimensionCnt", dimensionCount);
            }
        } catch (Exception e) {
            log.error("setDimensionCount is error", e);
        }
    }

    /**
     * 完善别名
     *
     * @param allSelectVariables 所有选择变量
     * @param steps              步骤
     * @return 完善后的别名
     */
    public static List<String> improveAliases(List<String> allSelectVariables, List<Map<String, List<StepFieldInfo>>> steps) {
        // Returns a qualified "step.alias" name for each requested variable by scanning steps in
        // order. Repeated variables are grouped so each repetition resumes after the step that
        // matched the previous one: for ["x","x"] with steps s1 and s2 both exposing x the result
        // is ["s1.x","s2.x"]. Groups come from a hash map, so across different names the output
        // follows hash order, not input order.
        List<String> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(allSelectVariables) || CollectionUtils.isEmpty(steps)) {
            log.info("完善别名入参为空");
            return result;
        }

        // 根据allSelectVariables分组
        List<List<String>> selectVariablesGrouped = allSelectVariables.stream()
                .collect(Collectors.groupingBy(s -> s))
                .values()
                .stream()
                .collect(Collectors.toList());
        // 遍历分组后的select变量
        for (List<String> group : selectVariablesGrouped) {
            // 初始化搜索起始位置
            int startIndex = 0;
            // 遍历每个分组后的select变量
            for (int i = 0; i < group.size(); i++) {
                // 当前select变量
                String selectVariable = group.get(i);
                // 遍历每个步骤的Map
                for (int j = startIndex; j < steps.size(); j++) {
                    // Only the first entry of each step map is read, so each map is expected to
                    // hold a single step alias with its field list.
                    Map<String, List<StepFieldInfo>> step = steps.get(j);
                    // 获取Map的键（alias）和对应的StepFieldInfo列表（structsMap）
                    Map.Entry<String, List<StepFieldInfo>> entry = step.entrySet().iterator().next();
                    String stepName = entry.getKey();
                    List<StepFieldInfo> value = entry.getValue();
                    boolean ifSearched = false;
                    for (StepFieldInfo stepFieldInfo : value) {
                        // 检查aliasName
                        if (selectVariable.equals(stepFieldInfo.getAliasName())) {
                            result.add(stepName + "." + stepFieldInfo.getAliasName());
                            ifSearched = true;
                            // Moving startIndex past the matching step stops the next copy of the
                            // same variable from matching that step again.
                            startIndex = j + 1;
                            break;
                        }
                        // 检查fieldName
                        if (selectVariable.equals(stepFieldInfo.getFieldName())) {
                            // A match on the raw field name is reported under its alias when one
                            // exists: field amt with alias total in step s1 yields "s1.total".
                            result.add(stepName + "." + (StringUtils.isEmpty(stepFieldInfo.getAliasName()) ? stepFieldInfo.getFieldName() : stepFieldInfo.getAliasName()));
                            ifSearched = true;
                            startIndex = j + 1;
                            break;
                        }
                    }
                    // A variable matched by no step adds nothing, so the result can be shorter
                    // than the input.
                    if (ifSearched) {
                        break;
                    }
                }

            }
        }
        return result;
    }

    /**
     * 自定义分割字符串
     *
     * @param input 输入字符串
     * @return 分割后的字符串数组
     */
    public static String[] customSplit(String input) {
        // "not in" is first rewritten to "nin" so the two-word operator does not shift positions:
        // "a not in (1,2) c" splits as a, nin, (1,2), c.
        input = replaceNotInWithNin(input);

        // 找到第一个空格的位置
        int firstSpaceIndex = input.indexOf(' ');
        // Without any space the whole rewritten input comes back as a single element.
        if (firstSpaceIndex == -1) {
            // 如果找不到空格，返回原字符串
            return new String[]{input};
        }
        // Null checks are detected anywhere in the string; the field is the text before the first
        // space and the result is padded to four parts with an empty value and type code "c", e.g.
        // "a is_null" gives ["a","is_null","","c"].
        if (input.contains("is_null") || input.contains("is_not_null")) {
            return new String[]{input.substring(0, firstSpaceIndex), input.contains("is_null") ? "is_null" : "is_not_null", "", "c"};
        } else {
            // 找到第二个空格的位置
            int secondSpaceIndex = input.indexOf(' ', firstSpaceIndex + 1);
            // With exactly one space there are two parts: the field and everything after it.
            if (secondSpaceIndex == -1) {
                // 如果只有一个空格，返回前两部分
                return new String[]{input.substring(0, firstSpaceIndex), input.substring(firstSpaceIndex + 1)};
            }
            // 找到最后一个空格的位置
            int lastSpaceIndex = input.lastIndexOf(' ');
            // With exactly two spaces the result also has two parts, e.g. "a = 1" gives ["a","=
            // 1"]. With three or more, the parts are field, operator, everything up to the last
            // space (which may itself hold spaces) and the last token: "n = New York c" gives
            // ["n","=","New York","c"].
            if (lastSpaceIndex == secondSpaceIndex) {
                return new String[]{input.substring(0, firstSpaceIndex), input.substring(firstSpaceIndex + 1)};
            }
            // 返回分割后的字符串数组
            return new String[]{input.substring(0, firstSpaceIndex),
                    input.substring(firstSpaceIndex + 1, secondSpaceIndex),
                    input.substring(secondSpaceIndex + 1, lastSpaceIndex),
                    input.substring(lastSpaceIndex + 1)};
        }
    }

    /**
     * 查询权限场景或指标
     *
     * @param context    上下文
     * @param metricList 指标列表
     * @return 权限场景或指标列表
     */
    public static List<String> queryPermissionSceneOrMetric(JSONObject context, List<JSONObject> metricList) {
        // Callers get one of three results: the granted id list, the full requested id list when
        // the lookup fails or returns null, or null when the service grants nothing. The Question
        // must be present in the context.
        String userId = context.getObject("question", Question.class).getUserId();
        String token = context.getObject("question", Question.class).getToken();
        String routerKey = context.getObject("question", Question.class).getRouterKey();
        // Application codes and metric ids are de-duplicated before the remote query.
        List<String> applicationCodes = metricList.stream().map(t -> t.getString("applicationCode")).distinct().collect(Collectors.toList());
        List<String> metricIdList = metricList.stream().map(t -> t.getString("metricId")).distinct().collect(Collectors.toList());
        // The service bean is fetched from the Spring context on every call.
        KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
        try {
            JSONObject res = bean.queryPermissionSceneOrMetric(token, routerKey, userId, applicationCodes, metricIdList);
            if (res == null) {
                // 如果获取用户权限失败，则不过滤权限
                return metricIdList;
            }
            // A missing response is turned into an empty list, which the following check turns
            // into the null result.
            List<String> permissionList = Objects.isNull(res.getObject("response", List.class)) ? new ArrayList<>() : res.getObject("response", List.class);
            if (!CollectionUtils.isNotEmpty(permissionList)) {
                // 用户没有权限,不展示数据
                return null;
            }
            return permissionList;
        } catch (Exception e) {
            log.error("用户场景指标权限获取失败:{}", e);
            // 如果获取用户权限失败，则不过滤权限
            return metricIdList;
        }
    }

    /**
     * 过滤指标权限
     *
     * @param context 上下文
     * @param metrics 指标列表
     * @return 过滤后的指标列表
     */
    public static List<JSONObject> filterMetricPermission(JSONObject context, List<JSONObject> metrics) {
        // A null or empty permission list is handled the same way: every input metric id is
        // recorded as noPermissionMetrics and null is returned in place of a list.
        List<String> metricIdList = queryPermissionSceneOrMetric(context, metrics);
        if (metricIdList == null || CollectionUtils.isEmpty(metricIdList)) {
            context.put("noPermissionMetrics", metrics.stream().map(metric -> metric.getString("metricId")).collect(Collectors.toSet()));
            return null;
        }

        Set<String> noPermissionApps = new HashSet<>();
        List<JSONObject> noPermissionMetrics = new ArrayList<>();
        Set<String> noPermissionMetricIds = new HashSet<>();
        for (JSONObject metric : metrics) {
            String appcode = metric.getString("applicationCode");
            String metricId = metric.getString("metricId");
            // A metric is denied when its id is not in the granted list, and its application code
            // is collected along with it.
            if (!metricIdList.contains(metricId)) {
                JSONObject noPermissionMetric = new JSONObject();
                noPermissionMetric.put("metricId", metricId);
                noPermissionMetric.put("applicationCode", appcode);
                noPermissionMetrics.add(noPermissionMetric);
                noPermissionMetricIds.add(metricId);
                noPermissionApps.add(appcode);
            }
        }
        // noPermissionMetrics is overwritten on every call with the ids denied this time, and is
        // empty when all were granted.
        context.put("noPermissionMetrics", noPermissionMetricIds);
        log.info("用户无权限查看指标以及应用：{} ", noPermissionMetrics);
        // 过滤无权限指标
        if (CollectionUtils.isNotEmpty(noPermissionApps)) {
            // Removal goes by application code, not by id, and changes metrics in place, so the
            // list must be mutable. Example: if m1 of app A is denied, m2 of app A is removed too
            // even though m2 was granted.
            noPermissionApps.forEach(appcode -> metrics.removeIf(metric -> metric.getString("applicationCode").equals(appcode)));
        }
        return metrics;

    }

    /**
     * 获取企业代码
     *
     * @param context     上下文
     * @param companyName 企业名称
     * @return 企业代码
     */
    public static String getEocCompanyId(JSONObject context, String companyName) {
        // Fetches the full company name-to-id map on every call and looks up companyName; an empty
        // map, an unknown name or any exception yields null.
        try {
            EocService eocService = SpringContextUtil.getBean(EocService.class);
            String token = context.getObject("question", Question.class).getToken();
            // The StopWatch only times the remote call for the log line that follows.
            StopWatch stopWatch = StopWatch.createStarted();
            HashMap<String, String> map = eocService.corpCompany(token);
            stopWatch.stop();
            log.info("getEocCompanyId from EOC elapsed time: {}ms", stopWatch.getTime());
            if (map.isEmpty()) {
                return null;
            }
            return map.get(companyName);
        } catch (Exception e) {
            log.error("获取EOC公司ID异常：", e);
            return null;
        }
    }

    /**
     * 获取企业名称
     *
     * @param context   上下文
     * @param companyId 企业代码
     * @return 企业名称
     */
    public static String getEocCompanyName(JSONObject context, String companyId) {
        // Mirror of getEocCompanyId using the id-to-name map from getCompanyNameById; the same
        // null cases apply.
        try {
            EocService eocService = SpringContextUtil.getBean(EocService.class);
            String token = context.getObject("question", Question.class).getToken();
            StopWatch stopWatch = StopWatch.createStarted();
            HashMap<String, String> map = eocService.getCompanyNameById(token);
            stopWatch.stop();
            log.info("getEocCompanyName from EOC elapsed time: {}ms", stopWatch.getTime());
            if (map.isEmpty()) {
                return null;
            }
            return map.get(companyId);
        } catch (Exception e) {
            log.error("获取EOC公司name异常：", e);
            return null;
        }

    }

    /**
     * 获取格式化后的JSON对象
     *
     * @param filterJsonObj 原始过滤条件JSON对象
     * @param outLogical    外部逻辑关键字
     * @return 格式化后的JSON对象
     */
    public static JSONObject getFormatObj(JSONObject filterJsonObj, String outLogical) {
        // Moves an or-group embedded in an and-list under one "and" object that holds separate
        // "or" and "and" arrays. Example with outLogical "and": {"and":["x = 1 c",{"or":["y = 2
        // c","y = 3 c"]}]} becomes {"and":{"or":["y = 2 c","y = 3 c"],"and":["x = 1 c"]}}.
        try {
            // A filter that already holds both keys is wrapped whole under a new "and" key,
            // whatever outLogical is.
            if (filterJsonObj.containsKey("and") && filterJsonObj.containsKey("or")) {
                JSONObject newFilterJson = new JSONObject();
                newFilterJson.put("and", filterJsonObj);
                return newFilterJson;
            }
            // Only an and-list is restructured; any other outLogical, or a value that is not an
            // array, is returned as is.
            if (!"and".equals(outLogical)) {
                return filterJsonObj;
            }
            Object logicalJson = filterJsonObj.get(outLogical);
            if (!(logicalJson instanceof JSONArray)) {
                return filterJsonObj;
            }
            boolean isNotFormat = false;
            JSONArray arr = (JSONArray) logicalJson;
            for (Object object : arr) {
                if (object instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) object;
                    if (jsonObj.containsKey("or")) {
                        isNotFormat = true;
                    }
                }
            }
            // Without an embedded or-group the original object comes back unchanged.
            if (!isNotFormat) {
                return filterJsonObj;
            }
            JSONObject newFilterJson = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            JSONArray andArr = new JSONArray();
            JSONArray orArr = new JSONArray();
            // String elements go to the and-array, and the or-array is taken from the element that
            // holds "or".
            for (Object object : arr) {
                if (object instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) object;
                    if (jsonObj.containsKey("or")) {
                        orArr = jsonObj.getJSONArray("or");
                    }
                }
                if (object instanceof String) {
                    andArr.add(object);
                }
            }
            // An empty array is left out, so the inner object may carry only one of the two keys.
            if (CollectionUtils.isNotEmpty(orArr)) {
                jsonObject.put("or", orArr);
            }
            if (CollectionUtils.isNotEmpty(andArr)) {
                jsonObject.put("and", andArr);
            }
            newFilterJson.put("and", jsonObject);
            return newFilterJson;
        } catch (Exception e) {
            log.error("filterJsonObj format error", e);
            return filterJsonObj;
        }
    }

    /**
     * 获取是否需要权限
     *
     * @param context 上下文数据
     */
    public static Boolean queryMetricSwitch(JSONObject context) {
        // switchName is set on the caller's context as the lookup key for Retrieve.SWITCH_CONFIG
        // and stays there after the call.
        context.put("switchName", "metric_permission_switch");
        // The retrieval result is read along hits.hits, taking each hit's _source; a null result
        // becomes an empty list.
        List<JSONObject> configList = Optional.ofNullable(Retrieve.SWITCH_CONFIG.retrieve(context)).map(temps -> temps.getJSONObject("hits")
                        .getJSONArray("hits")
                        .stream()
                        .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                        .collect(Collectors.toList()))
                .orElse(Lists.newArrayList());
        if (CollectionUtils.isNotEmpty(configList)) {
            // Only the first hit counts, and the switch is on only when its integer value equals
            // Constants.APPCODE_PERMISSION_OPEN; no hits means off.
            JSONObject jsonObject = configList.get(0);
            if (Constants.APPCODE_PERMISSION_OPEN.equals(jsonObject.getInteger("value"))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取字段模式列表
     */
    public static JSONArray getFieldSchemaList(JSONObject jsonOutPut) {
        // Returns the fieldSchema of the metric named by the datasetObject's metric key, or an
        // empty array when the dataset type is outside ALL_DATA_DATASET_TYPE, metricInfo is empty
        // or no metric matches.
        JSONArray fieldSchemaList = new JSONArray();
        JSONObject datasetObject = jsonOutPut.getJSONObject("datasetObject");
        String datasetType = datasetObject.getString("datasetType");
        if (!SolutionStepConstants.ALL_DATA_DATASET_TYPE.contains(datasetType)) {
            return new JSONArray();
        }
        String metricId = datasetObject.getString("metric");
        JSONArray metricList = jsonOutPut.getJSONArray("metricInfo");
        if (CollectionUtils.isEmpty(metricList)) {
            return fieldSchemaList;
        }
        for (Object metric : metricList) {
            JSONObject metricObj = (JSONObject) metric;
            if (metricObj.getString("metricId").equals(metricId)) {
                // The result can be null when the matching metric has no fieldSchema; callers test
                // it with CollectionUtils.isEmpty, which accepts null.
                fieldSchemaList = metricObj.getJSONArray("fieldSchema");
                break;
            }
        }
        return fieldSchemaList;
    }

    /**
     * 获取字段枚举列表
     */
    public static List<JSONObject> getFieldEnumsList(JSONArray fieldSchemaList, String fieldName) {
        // Builds a name-to-enums map over all fields, then returns the enums for fieldName or an
        // empty list; fields whose enums list is empty are not put in the map.
        if (CollectionUtils.isEmpty(fieldSchemaList)) {
            return new ArrayList<>();
        }
        Map<String, List<JSONObject>> enumFieldMap = new HashMap<>();
        fieldSchemaList.forEach(item -> {
            JSONObject fieldSchema = (JSONObject) item;
            List<JSONObject> enums = (List<JSONObject>) fieldSchema.getOrDefault("enums", new ArrayList<>());
            if (CollectionUtils.isNotEmpty(enums)) {
                // When two fields share a name, the later one's enums replace the earlier.
                enumFieldMap.put(fieldSchema.getString("name"), enums);
            }
        });
        if (enumFieldMap.isEmpty()) {
            return new ArrayList<>();
        }
        if (!enumFieldMap.containsKey(fieldName)) {
            return new ArrayList<>();
        }
        return enumFieldMap.get(fieldName);
    }

    /**
     * 过滤无效字段
     *
     * @param jsonOutPut    JSON对象
     * @param filterJsonObj 过滤条件JSON对象
     * @param outLogical    外部逻辑关键字
     * @return 过滤后的结果
     */
    public static JSONObject filterInvalidField(JSONObject jsonOutPut, JSONObject filterJsonObj, String outLogical) {
        // Rewrites filter values against the enums of the step's metric fields; when that schema
        // is empty or outLogical has no value, filterJsonObj is returned untouched.
        JSONArray fieldSchemaList = getFieldSchemaList(jsonOutPut);
        if (CollectionUtils.isEmpty(fieldSchemaList)) {
            return filterJsonObj;
        }
        List<String> fieldNameList = fieldSchemaList
                .stream()
                .map(obj -> ((JSONObject) obj).getString("name"))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // The value under outLogical is either an object holding "or" and "and" arrays, the shape
        // getFormatObj produces, or a plain array of filter strings.
        Object logicalJson = filterJsonObj.get(outLogical);
        if (Objects.isNull(logicalJson)) {
            return filterJsonObj;
        }
        if (logicalJson instanceof JSONObject) {
            JSONArray newOrItems = new JSONArray();
            JSONArray orItems = Optional.ofNullable(((JSONObject) logicalJson).getJSONArray("or")).orElse(new JSONArray());
            for (int i = 0; i < orItems.size(); i++) {
                // Only four-part items (field, operator, value, type code) go to checkIsInEnums;
                // items that split into fewer parts are not carried into the rebuilt list.
                String[] filterItem = customSplit(orItems.get(i).toString());
                if (filterItem.length == 4) {
                    checkIsInEnums(orItems.get(i).toString(), filterItem, fieldNameList, fieldSchemaList, newOrItems);
                }
            }

            JSONArray andItems = Optional.ofNullable(((JSONObject) logicalJson).getJSONArray("and")).orElse(new JSONArray());
            JSONArray newAndItems = new JSONArray();
            for (int i = 0; i < andItems.size(); i++) {
                String[] filterItem = customSplit(andItems.get(i).toString());
                if (filterItem.length == 4) {
                    checkIsInEnums(andItems.get(i).toString(), filterItem, fieldNameList, fieldSchemaList, newAndItems);
                }
            }
            // The result is a new object holding only the rebuilt groups: both non-empty nest
            // under "and", a single non-empty group sits under its own key, and none gives an
            // empty object.
            JSONObject newFilterJson = new JSONObject();
            if (CollectionUtils.isNotEmpty(newOrItems) && CollectionUtils.isNotEmpty(newAndItems)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("or", newOrItems);
                jsonObject.put("and", newAndItems);
                newFilterJson.put("and", jsonObject);
            }
            if (CollectionUtils.isNotEmpty(newOrItems) && CollectionUtils.isEmpty(newAndItems)) {
                newFilterJson.put("or", newOrItems);
            }
            if (CollectionUtils.isNotEmpty(newAndItems) && CollectionUtils.isEmpty(newOrItems)) {
                newFilterJson.put("and", newAndItems);
            }
            filterJsonObj = newFilterJson;
        } else if (logicalJson instanceof JSONArray) {
            JSONArray newItems = new JSONArray();
            JSONArray jsonArray = (JSONArray) logicalJson;
            for (int i = 0; i < jsonArray.size(); i++) {
                // getString turns a non-string element into its JSON text before splitting.
                String[] filterItem = customSplit(jsonArray.getString(i).toString());
                if (filterItem.length == 4) {
                    checkIsInEnums(jsonArray.getString(i).toString(), filterItem, fieldNameList, fieldSchemaList, newItems);
                }

            }
            // If no item survives, an empty object is returned in place of filterJsonObj.
            if (CollectionUtils.isEmpty(newItems)) {
                return new JSONObject();
            }
            // Otherwise the array under outLogical is replaced in place and the other keys of
            // filterJsonObj are kept.
            filterJsonObj.put(outLogical, newItems);
        }
        return filterJsonObj;
    }

    /**
     * 检查是否在枚举值内
     */
    public static void checkIsInEnums(String item, String[] filterItem, List<String> fieldNameList, JSONArray fieldSchemaList, JSONArray newItems) {
        // filterItem must have four parts, each trimmed here; every path appends at most one item
        // to newItems.
        String fieldName = filterItem[0].trim();
        String operate = filterItem[1].trim();
        String content = filterItem[2].trim();
        String constant = filterItem[3].trim();
        // Names that are not fields of the schema are passed through unchanged.
        if (fieldNameList.contains(fieldName)) {
            List<JSONObject> fieldEnumsList = getFieldEnumsList(fieldSchemaList, fieldName);
            if (CollectionUtils.isNotEmpty(fieldEnumsList)) {
                // For "=", the value is mapped to its enum value, and the condition is dropped
                // when no enum matches. Example: enums [{value:"01", description:"North"}] turn
                // "region = North c" into "region = 01 c".
                if ("=".equals(operate)) {
                    String enumValue = checkAndReplaceValueByEqual(content, fieldEnumsList);
                    if (StringUtils.isNotEmpty(enumValue)) {
                        String newItem = fieldName.concat(" ").concat(operate).concat(" ").concat(enumValue).concat(" ").concat(constant);
                        newItems.add(newItem);
                    }
                } else if ("in".equals(operate) || "not_in".equals(operate) || "nin".equals(operate)) {
                    // In-lists are expected as "(a,b)": the outer characters are cut off, the
                    // items split on commas, trimmed and mapped one by one, unmatched items
                    // dropped and the rest rejoined without spaces, so "(North, 01, X)" gives
                    // "(01,01)"; if none match, the condition is dropped.
                    String trimmedInput = content.substring(1, content.length() - 1);
                    String[] inContentArr = trimmedInput.split(",");
                    List<String> stringList = Arrays.asList(inContentArr);
                    List<String> contentList = new ArrayList<>();
                    for (String contentValue : stringList) {
                        String enumValue = checkAndReplaceValueByEqual(contentValue.trim(), fieldEnumsList);
                        if (StringUtils.isNotEmpty(enumValue)) {
                            contentList.add(enumValue);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(contentList)) {
                        String newContent = contentList.stream().collect(Collectors.joining(",", "(", ")"));
                        String newItem = fieldName.concat(" ").concat(operate).concat(" ").concat(newContent).concat(" ").concat(constant);
                        newItems.add(newItem);
                    }
                } else {
                    // Any other operator keeps the original item text.
                    newItems.add(item.toString());
                }
            } else {
                // 无枚举时，等号下的日期字段转为 btw 区间
                if ("=".equals(operate) && "date".equals(getDataTypeByFieldName(fieldName, fieldSchemaList))) {
                    // Both ends of the range are the same value joined by #: "d = X c" becomes "d
                    // btw X#X c". The test uses the schema's raw dataType, so only the exact value
                    // "date" qualifies.
                    String newItem = fieldName.concat(" ").concat("btw").concat(" ").concat(content).concat("#").concat(content).concat(" ").concat(constant);
                    newItems.add(newItem);
                } else {
                    newItems.add(item.toString());
                }
            }
        } else {
            newItems.add(item.toString());
        }
    }

    /**
     * Returns the raw dataType of the first schema object whose name equals fieldName, or null;
     * entries that are not objects are skipped.
     */
    private static String getDataTypeByFieldName(String fieldName, JSONArray fieldSchemaList) {
        for (Object field : fieldSchemaList) {
            if (field instanceof JSONObject) {
                JSONObject fieldObj = (JSONObject) field;
                String name = fieldObj.getString("name");
                if (fieldName.equals(name)) {
                    return fieldObj.getString("dataType");
                }
            }
        }
        return null;
    }

    /**
     * 使用等号检查并替换值
     */
    private static String checkAndReplaceValueByEqual(String content, List<JSONObject> fieldEnumsList) {
        // For each enum entry in order it tries value, then description, then the zh_TW and zh_CN
        // descriptions under lang; the first entry that matches in any way decides. A match on
        // value returns the input itself, the other matches return the entry's value, and no match
        // returns null, which callers treat as dropping the value.
        for (JSONObject fieldEnum : fieldEnumsList) {
            if (content.equals(fieldEnum.getString("value"))) {
                return content;
            } else {
                if (content.equals(fieldEnum.getString("description"))) {
                    return fieldEnum.getString("value");
                } else {
                    //取繁体或简体
                    JSONObject descJsonObject = Optional.ofNullable(fieldEnum.getJSONObject("lang"))
                            .map(lang -> lang.getJSONObject("description"))
                            .orElse(new JSONObject());

                    if (!descJsonObject.isEmpty()) {
                        if (content.equals(descJsonObject.getString("zh_TW")) || content.equals(descJsonObject.getString("zh_CN"))) {
                            return fieldEnum.getString("value");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 检查是否需要添加排序
     */
    public static boolean checkIsNeedAddSort(JSONObject step) {
        // True when sort is absent, null or an empty array.
        return !step.containsKey("sort") || CollectionUtils.isEmpty(step.getJSONArray("sort"));
    }

    /**
     * 检查简单是否是详情选择
     */
    public static boolean checkEasyIsDetailSelect(JSONObject GPTJson) {
        // A detail query means S holds exactly one element equal to "*"; ["*","a"] does not
        // qualify.
        if (CollectionUtils.isNotEmpty(GPTJson.getJSONArray("S"))) {
            JSONArray selectArray = GPTJson.getJSONArray("S");
            if (selectArray.size() == 1 && selectArray.get(0).equals("*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查一般是否是详情选择
     */
    public static boolean checkGeneralIsDetailSelect(JSONObject GPTInput) {
        // Same rule as the easy form, but here S is an object and the list sits under its field
        // key.
        JSONObject selectJson = GPTInput.getJSONObject("S");
        if (GPTInput.getJSONObject("S") != null) {
            JSONArray selectArray = selectJson.getJSONArray("field");
            if (selectArray.size() == 1 && selectArray.get(0).equals("*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 添加默认排序
     */
    public static void addDefaultSort(JSONObject step) {
        // Adds an ascending sort on each string or datetime select, in select order, copying
        // content, source, dataType and contentType; number and decimal selects are not sorted.
        JSONArray selectList = step.getJSONArray("select");
        if (CollectionUtils.isNotEmpty(selectList)) {
            JSONArray sortArray = new JSONArray();
            for (Object select : selectList) {
                JSONObject jsonObjectItem = (JSONObject) select;
                JSONObject datasetObject = jsonObjectItem.getJSONObject("dataObject");
                String dataType = datasetObject.getString("dataType");
                if ("string".equals(dataType) || "datetime".equals(dataType)) {
                    JSONObject orderByJson = new JSONObject();
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("content", datasetObject.getString("content"));
                    dataObject.put("source", datasetObject.getString("source"));
                    dataObject.put("dataType", dataType);
                    dataObject.put("contentType", datasetObject.getString("contentType"));
                    orderByJson.put("order", "asc");
                    orderByJson.put("dataObject", dataObject);
                    sortArray.add(orderByJson);
                }
            }
            // sort is written only when at least one dimension exists, so a step with only
            // measures keeps its absent or empty sort.
            if (CollectionUtils.isNotEmpty(sortArray)) {
                step.put("sort", sortArray);
            }
        }
    }

    /**
     * 补充过滤日期格式
     */
    public static String[] supplementFilterDateFormat(String[] btwDateItem, JSONObject metricFieldSchema) {
        return btwDateItem;
    }

    /**
     * 获取年月日日期内容
     */
    public static String getYMDDateContent(String dateContent, String operator, JSONObject fieldSchema) {
        String[] dateItem = new String[2];
        dateItem[0] = dateContent;
        dateItem[1] = dateContent;
        dateItem = supplementFilterDateFormat(dateItem, fieldSchema);
        // gte takes the start slot and lte the end slot of the pair; any other operator gets the
        // raw content.
        if ("gte".equals(operator)) {
            return dateItem[0];
        } else if ("lte".equals(operator)) {
            return dateItem[1];
        } else {
            return dateContent;
        }
    }

    /**
     * 检查过滤日期格式
     */
    public static boolean checkFilterDateFormat(String dateString) {
        // True only for the full "yyyy-MM-dd HH:mm:ss" form; a value without the time part, or
        // with a T separator, is rejected.
        try {
            LocalDateTime.parse(dateString, DATE_TIME_FORMATTER);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * 将日期格式HHmmss转为yyyyMMdd格式
     */
    private static String convertDateTimeToDate(String dateContent) {
        try {
            LocalDateTime dateTime = LocalDateTime.parse(dateContent, DATE_TIME_FORMATTER);
            return dateTime.format(DATE_FORMATTER);
        } catch (Exception e) {
            log.error("日期格式HHmmss转yyyyMMdd异常", e);
            return dateContent;
        }
    }

    /**
     * 将日期格式yyyyMMdd转为HHmmss格式
     *
     * @param dateString 日期字串
     * @param i          0 - 开始，其他 - 结束
     * @return 转换后的日期字符串
     */
    public static String convertDateToDateTime(String dateString, int i) {
        // i equal to 0 gives the start of the day (00:00:00) and any other value the last whole
        // second (23:59:59), so calls with 0 and 1 bound one full day; input not in yyyy-MM-dd
        // form comes back unchanged.
        try {
            LocalDate date = LocalDate.parse(dateString, DATE_FORMATTER);
            if (i == 0) {
                LocalDateTime dateTime = date.atStartOfDay();
                return dateTime.format(DATE_TIME_FORMATTER);
            }
            LocalDateTime dateTime = date.atTime(23, 59, 59);
            return dateTime.format(DATE_TIME_FORMATTER);
        } catch (DateTimeParseException e) {
            log.error("日期格式yyyyMMdd转HHmmss异常", e);
            return dateString;
        }
    }

    /**
     * 构建数据对象
     *
     * @param content     内容
     * @param source      源
     * @param dataType    数据类型
     * @param contentType 内容类型
     * @return 构建后的数据对象
     */
    public static JSONObject buildDataObject(String content, String source, String dataType, String contentType) {
        // Builds the four-key dataObject shape used by select entries, sort entries and
        // computeList params.
        JSONObject dataObject = new JSONObject();
        dataObject.put("content", content);
        dataObject.put("source", source);
        dataObject.put("dataType", dataType);
        dataObject.put("contentType", contentType);
        return dataObject;
    }

    /**
     * 替换not in表达式
     */
    public static String replaceNotInWithNin(String input) {
        // Blank or null input is returned as is. The word boundaries stop a match inside a longer
        // word, so "cannot in" is left alone, while "not  in" with several spaces still becomes
        // "nin".
        if (StringUtils.isBlank(input)) {
            return input;
        }
        // 正则表达式，匹配 "not in" 表达式，确保它前后有单词边界
        String regex = "\\bnot\\s+in\\b";
        // 替换为 "nin"
        return input.replaceAll(regex, "nin");
    }

    /**
     * 获取数据集类型
     */
    public static String getDatasetType(JSONObject context) {
        // The flagship product version always yields "dataset"; otherwise the presence of
        // scelect_metric picks "metric", and anything else is "metricDataset".
        Question question = context.getObject("question", Question.class);
        String productVersion = question.getProductVersion();
        boolean ifMetric = context.containsKey("scelect_metric");
        if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            return "dataset";
        }
        if (ifMetric) {
            return "metric";
        }
        return "metricDataset";
    }

    /**
     * 根据源和内容获取别名
     *
     * @param solutionSteps 解决方案步骤
     * @param source        源
     * @param content       内容
     * @return 别名
     */
    public static String getAliasBySourceAndContent(JSONArray solutionSteps, String source, String content, List<Map<String, List<StepFieldInfo>>> selectInfoCacheList) {
        // Looks in the solution step whose alias equals source for a select whose content equals
        // content and returns that select's alias; when none is found it falls back to the cached
        // step field info through getContentAlias.
        try {
            for (Object solutionStepObj : solutionSteps) {
                if (((JSONObject) solutionStepObj).getString("alias").equals(source)) {
                    for (Object selectObj : ((JSONObject) solutionStepObj).getJSONArray("select")) {
                        if (content.equals(((JSONObject) selectObj).getJSONObject("dataObject").getString("content"))) {
                            return ((JSONObject) selectObj).getJSONObject("dataObject").getString("alias");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a step without alias or select, returns content directly and
            // skips the fallback.
            log.error("getAliasBySourceAndContent异常:{}", e);
            return content;
        }
        return getContentAlias(content, source, selectInfoCacheList);
    }
    /**
     * Uses replaceAlias's result unless it is null or empty, in which case the original content is
     * returned; that happens when a matching field has no alias.
     */
    public static String getContentAlias(String content, String source, List<Map<String, List<StepFieldInfo>>> selectInfoCacheList) {
        String alias = replaceAlias(content, source, selectInfoCacheList);
        if (StringUtils.isNotEmpty(alias)) {
            return alias;
        }

        return content;
    }
    /**
     * 替换别名
     *
     * @param fieldName         字段名称
     * @param source            源
     * @param fromJoinList      来自JOIN的列表
     * @return 替换后的别名
     */
    public static String replaceAlias(String fieldName, String source, List<Map<String, List<StepFieldInfo>>> fromJoinList) {
        // Scans every entry whose key equals source and returns the aliasName of the first
        // StepFieldInfo whose fieldName matches, or fieldName itself when none does. The alias
        // returned may be null or empty; only getContentAlias replaces that with the content.
        for (Map<String, List<StepFieldInfo>> map : fromJoinList) {
            for (Map.Entry<String, List<StepFieldInfo>> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key.equals(source)) {
                    List<StepFieldInfo> fieldInfos = entry.getValue();
                    for (StepFieldInfo fieldInfo : fieldInfos) {
                        if (fieldName.equals(fieldInfo.getFieldName())) {
                            return fieldInfo.getAliasName();
                        }
                    }

                }
            }
        }
        return fieldName;
    }

    /**
     * 检查是否是常量
     *
     * @param step                 步骤
     * @param solutionSteps        解决方案步骤
     * @param rightContent         右内容
     * @return 是否是常量
     */
    public static Boolean ifConst(JSONObject step, JSONArray solutionSteps, String rightContent) {
        // A value is a reference when its part before the first dot is a metricId of this step or
        // an alias of an earlier step, and a constant otherwise. With metric m1 and step s1,
        // "s1.total" and "m1" are references while "100" and "abc.x" are constants.
        List<String> metricIdsOrAlias = step.getJSONArray("metricInfo").stream()
                .map(m -> ((JSONObject) m).getString("metricId"))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(solutionSteps)) {
            List<String> aliasList = solutionSteps.stream()
                    .map(solutionStep -> ((JSONObject) solutionStep).getString("alias"))
                    .collect(Collectors.toList());
            metricIdsOrAlias.addAll(aliasList);
        }
        if (!metricIdsOrAlias.contains(rightContent.split("\\.")[0])) {
            return true;
        }
        return false;
    }

    /**
     * 带常量检查获取内容
     *
     * @param step                 步骤
     * @param solutionSteps        解决方案步骤
     * @param rightContent         右内容
     * @return 右内容分割数组
     */
    public static String[] getContentWithIfConst(JSONObject step, JSONArray solutionSteps, String rightContent) {
        // Constants stay whole, so "1.5" is not split, while references are split on every dot:
        // "s1.total" gives ["s1","total"].
        String[] rightContentSplit;
        if (ifConst(step, solutionSteps, rightContent)) {
            rightContentSplit = new String[]{rightContent};
        } else {
            rightContentSplit = rightContent.split("\\.");
        }
        return rightContentSplit;
    }

    /**
     * 查找原始字段
     *
     * @param selectContent   选择内容
     * @param currentIndex    当前索引
     * @param solutionSteps   解决方案步骤
     * @param count           计数
     * @return 找到的原始字段
     */
    public static String findOrgField(String selectContent, int currentIndex, JSONArray solutionSteps, int count) {
        // Traces a selected value back through earlier steps to find the sort order applied to its
        // origin. count grows by one per call and stops at 500; because it is passed by value, it
        // bounds the depth of one chain rather than the total number of calls, and callers start
        // it at 0.
        if (++count > 500) {
            log.error("出现递归异常");
            return null;
        }
        // An index past the end of solutionSteps returns null.
        if (solutionSteps.size() < currentIndex + 1) {
            return null;
        }
        JSONObject currentStep = solutionSteps.getJSONObject(currentIndex);
        JSONArray sorts = currentStep.getJSONArray("sort");
        // A sort on this exact content in the current step wins and its order string, such as
        // "asc", is returned.
        if (CollectionUtils.isNotEmpty(sorts)) {
            for (Object sort : sorts) {
                String sortContent = ((JSONObject) sort).getJSONObject("dataObject").getString("content");
                if (sortContent.equals(selectContent)) {
                    return ((JSONObject) sort).getString("order");
                }
            }
        }
        // The first step has no earlier steps to trace into.
        if (currentIndex == 0) {
            return null;
        }
        // subList is a view of the steps before currentIndex, searched from the first onward.
        List<Object> previousSolutionSteps = solutionSteps.subList(0, currentIndex);
        // 向上递归：查找当前内容是否来自之前某一步的select
        for (int i = 0; i < previousSolutionSteps.size(); i++) {
            JSONArray previousSelects = ((JSONObject) previousSolutionSteps.get(i)).getJSONArray("select");
            if (CollectionUtils.isEmpty(previousSelects)) {
                continue;
            }
            for (Object previousSelectObj : previousSelects) {
                JSONObject previousSelect = (JSONObject) previousSelectObj;
                String alias = previousSelect.getJSONObject("dataObject").getString("alias");
                // When earlier step i exposes selectContent as an alias, the search recurses into
                // step i with the underlying content; the first non-empty order found is returned,
                // and a null branch lets the loop try further selects.
                if (alias.equals(selectContent)) {
                    String content = previousSelect.getJSONObject("dataObject").getString("content");
                    String res = findOrgField(content, i, solutionSteps, count);
                    if (StringUtils.isNotEmpty(res)) {
                        return res;
                    }
                }
            }
        }
        // 当前步骤：当前的动态句内容是否来自于计算内容？
        if (Objects.isNull(currentStep.getJSONObject("computeList")) || CollectionUtils.isEmpty(currentStep.getJSONObject("computeList").getJSONArray(selectContent))) {
            // Without a computeList entry under this name in the current step there is nothing
            // further to trace.
            return null;
        }

        JSONObject compute = (JSONObject) currentStep.getJSONObject("computeList").getJSONArray(selectContent).get(0);
        if (Objects.isNull(compute)) {
            return null;
        }
        // Only DateFormat computations, compared case-insensitively, are traced further; any other
        // function ends the search.
        if (!compute.getString("calFunction").equalsIgnoreCase("DateFormat")) {
            return null;
        }
        // The first param is the date field being formatted; its source is matched against earlier
        // step aliases and its content resolved to that step's select content before recursing.
        String paramContent = ((JSONObject) compute.getJSONArray("params").get(0)).getString("content");
        String paramSource = ((JSONObject) compute.getJSONArray("params").get(0)).getString("source");
        // 当前步骤的DateFormat是否来自于之前某一步？
        for (int i = 0; i < previousSolutionSteps.size(); i++) {
            JSONArray previousSelects = ((JSONObject) previousSolutionSteps.get(i)).getJSONArray("select");
            String alias = ((JSONObject) previousSolutionSteps.get(i)).getString("alias");
            if (paramSource.equals(alias)) {
                String content = getSelectContent(paramContent, previousSelects);
                // If the matching step does not select that alias, the search stops with null
                // instead of trying later steps.
                if (StringUtils.isEmpty(content)) {
                    return null;
                }
                String res = findOrgField(content, i, solutionSteps, count);
                if (StringUtils.isNotEmpty(res)) {
                    return res;
                }
            }
        }
        return null;

    }

    /**
     * 获取选择内容
     */
    private static String getSelectContent(String paramContent, JSONArray previousSelects) {
        // Maps an alias back to the content of the select that produced it; null when the list is
        // empty or no alias matches.
        if (CollectionUtils.isEmpty(previousSelects)) {
            return null;
        }
        for (Object previousSelectObj : previousSelects) {
            JSONObject previousSelect = (JSONObject) previousSelectObj;
            String selectAlias = previousSelect.getJSONObject("dataObject").getString("alias");
            if (selectAlias.equals(paramContent)) {
                return previousSelect.getJSONObject("dataObject").getString("content");
            }
        }
        return null;
    }

    /**
     * 构建数据标签中的字段类型
     *
     * @param dataTagList    数据标签列表
     * @param select         选择对象
     * @param allTypeFields  所有类型字段列表
     * @param type           类型
     * @return 构建后的数据标签列表
     */
    public static List<JSONObject> buildFieldTypeInDataTag(List<JSONObject> dataTagList, JSONArray select, List<String> allTypeFields, String type) {
        // For each select whose alias, as reduced by StringUtil.getStringAfterLastChar with "#",
        // is in allTypeFields, sets the flag named by type to true on the data tag with that
        // alias, adding a new tag when none exists.
        if (CollectionUtils.isEmpty(allTypeFields)) {
            return dataTagList;
        }
        for (Object o : select) {
            String alias = ((JSONObject) o).getJSONObject("dataObject").getString("alias");
            if (allTypeFields.contains(StringUtil.getStringAfterLastChar(alias, "#"))) {
                Optional<JSONObject> first = dataTagList.stream()
                        .filter(d -> alias.equals(d.getString("alias")))
                        .findFirst();
                // Every existing tag with that alias gets the flag, so duplicates are all updated;
                // dataTagList is changed in place and also returned.
                if (first.isPresent()) {
                    for (JSONObject dataTag : dataTagList) {
                        if (alias.equals(dataTag.getString("alias"))) {
                            dataTag.put(type, true);
                        }
                    }
                } else {
                    JSONObject dataTag = new JSONObject();
                    dataTag.put("alias", alias);
                    dataTag.put(type, true);
                    dataTagList.add(dataTag);
                }
            }
        }
        return dataTagList;
    }


    /**
     * 获取原始数据类型
     * 在别名为stepName的步骤中，查找别名为content的select及其数据类型
     */
    public static String getOrgDataType(JSONArray previousSolutionSteps, String content, String stepName) {
        // Steps with empty select are skipped before their alias is compared; the first matching
        // select in the first matching step decides, and null means nothing was found.
        for (int i = 0; i < previousSolutionSteps.size(); i++) {
            JSONArray previousSelects = ((JSONObject) previousSolutionSteps.get(i)).getJSONArray("select");
            if (CollectionUtils.isEmpty(previousSelects)) {
                continue;
            }
            if (!stepName.equals(((JSONObject) previousSolutionSteps.get(i)).getString("alias"))) {
                continue;
            }
            for (Object previousSelectObj : previousSelects) {
                JSONObject previousSelect = (JSONObject) previousSelectObj;
                String alias = previousSelect.getJSONObject("dataObject").getString("alias");
                if (alias.equals(content)) {
                    return previousSelect.getJSONObject("dataObject").getString("dataType");
                }
            }
        }
        return null;
    }

    // Use unmodifiableSet to make sets immutable
    private static final Set<String> OP_RETURNS_FIRST_TYPE = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("SUM", "MIN", "ABS")));

    /**
     * ADD, MINUS and MULTIPLY take the more precise of the two types, so number with decimal gives
     * decimal.
     */
    private static final Set<String> OP_REQUIRES_HIGHEST_PRECISION = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("ADD", "MINUS", "MULTIPLY")));

    /**
     * These results are always decimal, even when both inputs are number.
     */
    private static final Set<String> OP_ALWAYS_RETURNS_DECIMAL = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("DIVIDE", "AVERAGE", "GROWTHRATE", "STDDEV")));

    /**
     * Numeric types accepted by most operators; validateInputType lowercases its input before
     * checking this set.
     */
    private static final Set<String> VALID_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(TYPE_NUMBER, TYPE_DECIMAL)));

    /**
     * Used only for COUNT, which accepts string and datetime fields as well as numeric ones.
     */
    private static final Set<String> VALID_TYPES_SUM = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(TYPE_STRING, TYPE_NUMBER, TYPE_DECIMAL, TYPE_DATE_TIME)));

    /**
     * Used for MAX and MIN, which also accept datetime but not string.
     */
    private static final Set<String> VALID_TYPES_4_MAX = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(TYPE_NUMBER, TYPE_DECIMAL, TYPE_DATE_TIME)));

    /**
     * A higher rank means more precise, and any type missing here ranks 0 in
     * getHigherPriorityType; the map is filled only in the static block below.
     */
    private static final Map<String, Integer> TYPE_PRECEDENCE = new HashMap<>();
    static {
        TYPE_PRECEDENCE.put(TYPE_NUMBER, 1);
        TYPE_PRECEDENCE.put(TYPE_DECIMAL, 2);
    }

    /**
     * Validates the operation name, then the operand types against the set for that operation, and
     * maps the operation to a result type; the branch order matters because MAX and MIN are tested
     * first with their wider type set. Examples: ADD(number, decimal) gives decimal,
     * DIVIDE(number, number) gives decimal, COUNT(string) gives number.
     */
    public static String determineResultType(String operation, String firstType, String secondType) {
        validateInputOperation(operation);

        // MAX and MIN return firstType even when secondType differs, so MAX(number, decimal) gives
        // number.
        if (OP_MAX.equalsIgnoreCase(operation) || OP_MIN.equalsIgnoreCase(operation)) {
            validateInputType(firstType, secondType, VALID_TYPES_4_MAX);
            return firstType; // 这里用第一个类型
        }
        // MIN is already handled above, so only SUM and ABS reach this branch.
        if (OP_RETURNS_FIRST_TYPE.contains(operation)) {
            validateInputType(firstType, secondType, VALID_TYPES);
            return firstType;
        }

        if (OP_REQUIRES_HIGHEST_PRECISION.contains(operation)) {
            validateInputType(firstType, secondType, VALID_TYPES);
            return getHigherPriorityType(firstType, secondType);
        }

        if (OP_ALWAYS_RETURNS_DECIMAL.contains(operation)) {
            validateInputType(firstType, secondType, VALID_TYPES);
            return TYPE_DECIMAL;
        }

        // ROWNUMBER still requires numeric operand types even though its result is always number.
        if (OP_ROWNUMBER.equals(operation)) {
            validateInputType(firstType, secondType, VALID_TYPES);
            return TYPE_NUMBER;
        }

        if (OP_COUNT.equals(operation)) {
            validateInputType(firstType, secondType, VALID_TYPES_SUM);
            return TYPE_NUMBER;
        }

        // DATEFORMAT skips type validation entirely; DATESERIES and LAG, the remaining valid
        // names, fall through below and return firstType without any type check.
        if (OP_DATEFORMAT.equals(operation)) {
            return TYPE_STRING;
        }

        // 其他运算返回第一个类型
        return firstType;
    }

    /**
     * An empty side yields the other and equal ranks keep type1. Example: (number, decimal) ranks
     * 1 against 2 and returns decimal.
     */
    private static String getHigherPriorityType(String type1, String type2) {
        if (StringUtils.isEmpty(type1)) {
            return type2;
        }
        if (StringUtils.isEmpty(type2)) {
            return type1;
        }
        int precedence1 = TYPE_PRECEDENCE.getOrDefault(type1, 0);
        int precedence2 = TYPE_PRECEDENCE.getOrDefault(type2, 0);
        return precedence1 >= precedence2 ? type1 : type2;
    }

    private static void validateInputOperation(String operation) {
        // The allowed set is rebuilt on every call; membership is exact, so names must match the
        // OP_ constants in upper case, and a null operation is rejected the same way.
        Set<String> validOperations = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                OP_GROWTHRATE, OP_ADD, OP_ABS, OP_MINUS, OP_MULTIPLY, OP_DIVIDE,
                OP_SUM, OP_AVERAGE, OP_COUNT, OP_MAX, OP_MIN, OP_STDDEV, OP_ROWNUMBER,
                OP_DATEFORMAT, OP_DATESERIES, OP_LAG
        )));
        if (!validOperations.contains(operation)) {
            throw new IllegalArgumentException("不支持的运算函数名：" + operation);
        }
    }

    private static void validateInputType(String firstType, String secondType, Set<String> validTypes) {
        // firstType is mandatory and compared in lower case, so "Number" passes; the exception
        // message names the rejected value.
        if (StringUtils.isEmpty(firstType) || !validTypes.contains(firstType.toLowerCase())) {
            throw new IllegalArgumentException("无效的第一个字段类型：" + firstType);
        }
        // 第二个字段类型为空时不校验
        if (StringUtils.isNotEmpty(secondType) && !validTypes.contains(secondType.toLowerCase())) {
            throw new IllegalArgumentException("无效的第二个字段类型：" + secondType);
        }
    }

    /**
     * 检查字段是否来自当前的metric
     */
    public static boolean checkFromCurrentMetric(String fieldName, JSONObject step, String metricId) {
        // An empty metricId returns false before metricInfo is read; every metric carrying that id
        // is searched, not only the first.
        if (StringUtils.isEmpty(metricId)) {
            return false;
        }
        JSONArray metricList = step.getJSONArray("metricInfo");
        for (Object object : metricList) {
            JSONObject metricObj = (JSONObject) object;
            if (metricObj.getString("metricId").equals(metricId)) {
                List<String> fieldList = metricObj.getJSONArray("fieldSchema")
                        .stream()
                        .map(obj -> ((JSONObject) obj).getString("name"))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                if (fieldList.contains(fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否是度量
     *
     * @param dataType 数据类型
     * @return 是否是度量
     */
    public static boolean isMeasure(String dataType) {
        // The comparison ignores case, so "NUMBER" and "Decimal" count as measures, while null and
        // every other type do not.
        if (!TYPE_NUMBER.equalsIgnoreCase(dataType) && !TYPE_DECIMAL.equalsIgnoreCase(dataType)) {
            return false;
        }
        return true;
    }

    /**
     * 获取内容类型
     *
     * @param jsonOutPut JSON对象
     * @param fieldName 字段名称
     * @return 内容类型
     */
    public static String getContentType(JSONObject jsonOutPut, String fieldName, JSONArray solutionSteps) {
        // Classifies a name as const, dateFormat, field or calculate, testing in this order; a
        // dotted name that ifConst does not recognise as a reference, such as "1.5", is a constant
        // at once.
        if (fieldName.contains(".") && ifConst(jsonOutPut, solutionSteps, fieldName)) {
            return "const";
        }
        // 日期函数
        if (DATE_FORMAT.contains(fieldName)) {
            return "dateFormat";
        }
        // The full name, dots included, is compared with schema names here.
        JSONObject metricFieldSchema = getMetricFieldSchema(fieldName, jsonOutPut);
        if (!metricFieldSchema.isEmpty()) {
            return "field";
        }
        // A name computed in this step is calculate, whereas a name computed by an earlier step is
        // reported as field.
        JSONObject computeObj = jsonOutPut.getJSONObject("computeList");
        if (null != computeObj) {
            if (computeObj.containsKey(fieldName)) {
                return "calculate";
            }
        }

        if(CollectionUtils.isNotEmpty(solutionSteps)) {
            for (Object solutionStep : solutionSteps) {
                JSONObject solutionStepObj = (JSONObject) solutionStep;
                JSONObject allCompute = solutionStepObj.getJSONObject("computeList");
                if (null != allCompute) {
                    if (allCompute.containsKey(fieldName)) {
                        return "field";
                    }
                }
            }
        }
        // With no earlier steps nothing else can resolve the name, so it falls back to const.
        if(CollectionUtils.isEmpty(solutionSteps)) {
            return "const";
        }
        for (Object solutionStep : solutionSteps) {
            // A dotted name whose prefix is an earlier step's alias is a field; otherwise select
            // aliases and contents are compared ignoring case, and selects without dataObject are
            // skipped.
            if (fieldName.contains(".")) {
                if (fieldName.split("\\.")[0].equals(((JSONObject) solutionStep).getString("alias"))) {
                    return "field";
                }
            }
            JSONArray selects = ((JSONObject) solutionStep).getJSONArray("select");
            for (Object select : selects) {
                JSONObject dataObj = ((JSONObject) select).getJSONObject("dataObject");
                if(Objects.isNull(dataObj)){
                    continue;
                }
                if (fieldName.equalsIgnoreCase(dataObj.getString("alias")) || fieldName.equalsIgnoreCase(dataObj.getString("content"))) {
                    return "field";
                }
            }
        }

        return "const";

    }

    /**
     * Returns the first field, across all metrics, whose name equals fieldName, or an empty object
     * rather than null, so callers test isEmpty; metricInfo must be present.
     */
    public static JSONObject getMetricFieldSchema(String fieldName, JSONObject jsonOutPut) {
        JSONArray metricArray = jsonOutPut.getJSONArray("metricInfo");
        for(Object metricObj : metricArray) {
            JSONObject metricObjJson = (JSONObject) metricObj;
            JSONArray fieldSchema = metricObjJson.getJSONArray("fieldSchema");
            if(CollectionUtils.isNotEmpty(fieldSchema)) {
                for (Object field : fieldSchema) {
                    JSONObject fieldObj = (JSONObject) field;
                    String name = fieldObj.getString("name");
                    if (fieldName.equals(name)) {
                        return fieldObj;
                    }
                }
            }
        }
        return new JSONObject();
    }

    /**
     * 补充源
     *  @param fieldName 字段名称
     * @param tableSource 表源
     * @param GPTInput GPT输入
     * @param jsonOutPut JSON输出
     * @param isSource 是否是源
     * @param stepAlias_selectedAliasAndFieldName_map 步骤别名与已选字段信息
     * @return 补充后的源
     */
    public static String supplementSource(String fieldName, String tableSource, JSONObject GPTInput, JSONObject jsonOutPut, boolean isSource,
                                          List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        // Returns either a source step name (isSource true) or the field name to use (isSource
        // false); the default source is the step's datasetObject alias.
        String sourceOrFieldName = getSource(jsonOutPut) + "." + fieldName;
        if (!GPTInput.containsKey("J") && !GPTInput.getJSONObject("F").containsKey("step")) {
            // 不是SHALLOW 并且 没有JOIN的情况下，直接返回
            if (isSource) {
                // Only the part before the first dot is kept, which is the default source.
                return sourceOrFieldName.split("\\.")[0];
            }
            return fieldName;
        }
        List<String> sourceList = new ArrayList<>();

        // Candidate sources are F.step when it is set plus the F.step of each join entry in J.
        String fromSource = GPTInput.getJSONObject("F").getString("step");
        if (StringUtils.isBlank(fromSource)) {
            fromSource = GPTInput.getJSONObject("F").getString("metric");
        } else {
            sourceList.add(fromSource);
        }
        JSONArray joinArray = GPTInput.getJSONArray("J");
        if (CollectionUtils.isNotEmpty(joinArray)) {
            for (Object joinObj : joinArray) {
                JSONObject joinObjJson = (JSONObject) joinObj;
                String joinSource = joinObjJson.getJSONObject("F").getString("step");
                sourceList.add(joinSource);
            }
        }
        // Keeps only the cached step maps whose key is one of these sources.
        List<Map<String, List<StepFieldInfo>>> fromJoinList = removeKeysNotInList(stepAlias_selectedAliasAndFieldName_map, sourceList);
        if (CollectionUtils.isEmpty(sourceList) || CollectionUtils.isEmpty(fromJoinList)) {
            if (isSource) {
                return sourceOrFieldName.split("\\.")[0];
            }
            return fieldName;
        }
        fromJoinList.removeIf(map -> map.isEmpty());

        // For a source, improveAliases yields "step.alias" for the first step exposing fieldName
        // as a field or alias, and the part before the dot is that step's name; without a match
        // the default source is used.
        if (isSource) {
            List<String> stringList = improveAliases(Arrays.asList(fieldName), fromJoinList);
            if (CollectionUtils.isNotEmpty(stringList)) {
                sourceOrFieldName = stringList.get(0);
            }
            return  sourceOrFieldName.split("\\.")[0];
        } else {
            // For a field, tableSource picks the cached step whose fieldName mapping supplies the
            // alias; without a match fieldName comes back unchanged.
            return replaceAlias(fieldName, tableSource, fromJoinList);
        }
    }

    /**
     * 移除列表中不在键列表中的键值对
     */
    public static List<Map<String, List<StepFieldInfo>>> removeKeysNotInList(List<Map<String, List<StepFieldInfo>>> mapsList, List<String> keysList) {
        // No map is altered: each map with a key in keysList is added to the result once per
        // matching key, and the maps themselves are shared with the input list.
        List<Map<String, List<StepFieldInfo>>> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(mapsList)) {
            return result;
        }
        for (Map<String, List<StepFieldInfo>> map : mapsList) {
            Iterator<Map.Entry<String, List<StepFieldInfo>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<StepFieldInfo>> entry = iterator.next();
                if (keysList.contains(entry.getKey())) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    /**
     * 获取源
     *
     * @param jsonOutPut JSON对象
     * @return 源
     */
    public static String getSource(JSONObject jsonOutPut) {
        // The step's datasetObject alias serves as its source name; datasetObject must be present.
        JSONObject datasetObject = jsonOutPut.getJSONObject("datasetObject");
        return datasetObject.getString("alias");
    }

    /**
     * 获取数据类型
     *
     * @param fieldNameIn 字段名称 - 可能源.字段
     * @param jsonOutPut JSON对象
     * @return 数据类型
     */
    public static String getDataType(String fieldNameIn, JSONObject jsonOutPut, JSONArray solutionSteps) {
        String fieldName;
        // Only a name with exactly one dot is reduced to its field part: "s1.amt" becomes "amt",
        // while "a.b.c" stays whole.
        String[] contentSplit = fieldNameIn.split("\\.");
        if (contentSplit.length == 2) {
            fieldName = contentSplit[1];
        } else {
            fieldName = fieldNameIn;
        }

        // Lookup order: metric schema (mapped through SolutionStepConstants.getDataTypeMap, or
        // kept raw when unmapped), this step's computeList valueType, earlier steps' computeList,
        // earlier steps' select aliases, then "string".
        JSONObject metricFieldSchema = getMetricFieldSchema(fieldName, jsonOutPut);
        if (!metricFieldSchema.isEmpty()) {
            String dataType = metricFieldSchema.getString("dataType");
            // 如果 dataType 存在且不为空，则根据 map 进行转换
            if (StringUtils.isNotBlank(dataType)) {
                return SolutionStepConstants.getDataTypeMap().getOrDefault(dataType, dataType);
            }
        }
        JSONObject computeObj = jsonOutPut.getJSONObject("computeList");
        if (computeObj != null) {
            JSONArray fieldArr = computeObj.getJSONArray(fieldName);
            if(CollectionUtils.isNotEmpty(fieldArr)) {
                return fieldArr.getJSONObject(0).getString("valueType");
            }
        }

        // solutionSteps must not be null here, unlike in checkFieldInSchema.
        for (Object solutionStep : solutionSteps) {
            JSONObject solutionStepObj = (JSONObject) solutionStep;
            JSONObject allCompute = solutionStepObj.getJSONObject("computeList");
            if (null != allCompute) {
                JSONArray fieldArr = allCompute.getJSONArray(fieldName);
                if(CollectionUtils.isNotEmpty(fieldArr)) {
                    return fieldArr.getJSONObject(0).getString("valueType");
                }
            }
        }

        for (Object solutionStep : solutionSteps) {
            JSONObject solutionStepObj = (JSONObject) solutionStep;
            JSONArray selects = solutionStepObj.getJSONArray("select");
            if (CollectionUtils.isNotEmpty(selects)) {
                for (Object selectObj : selects) {
                    JSONObject select = (JSONObject) selectObj;
                    JSONObject dataobject = select.getJSONObject("dataObject");
                    // Only select aliases are matched here, not contents, and the match is
                    // case-sensitive.
                    if(Objects.nonNull(dataobject) && fieldName.equals(dataobject.getString("alias"))) {
                        return dataobject.getString("dataType");
                    }
                }
            }
        }

        return "string";
    }

    /**
     * 分割空格
     *
     * @param input 输入字符串
     * @return 分割后的字符串数组
     */
    public static String[] splitBlank(String input, JSONObject jsonOutPut, JSONArray solutionSteps) {
        // 由customSplit切分
        String[] parts = customSplit(input);
        // 检查最后一个部分是否为'c'或'i'
        if (parts.length == 4) {
            // The fourth token is a type code: "c" becomes field when the value has exactly one
            // dot and const otherwise, "i" always becomes field, and any other token is replaced
            // by getContentType's inference on the value. Examples: "a = s1.x c" gets field, "a =
            // 100 c" gets const, and "a is_null" gets const because its value is empty.
            if ("c".equals(parts[3])) {
                String[] split = parts[2].split("\\.");
                if (split.length == 2) {
                    parts[3] = "field";
                } else {
                    parts[3] = "const";
                }
            } else if ("i".equals(parts[3])) {
                parts[3] = "field";
            } else {
                parts[3] = getContentType(jsonOutPut, parts[2], solutionSteps);
            }
        }
        return parts;
    }

    /**
     * 获取指标ID
     *
     * @param step 步骤
     * @return 指标ID
     */
    public static String getMetricId(JSONObject step) {
        // Returns the datasetObject alias, the same value getSource reads, or null when
        // datasetObject or its alias is missing.
        String metricId = null;
        JSONObject datasetObject = step.getJSONObject("datasetObject");
        if (datasetObject != null) {
            String alias = datasetObject.getString("alias");
            if (alias != null) {
                metricId = alias;
            }
        }
        return metricId;
    }

    /**
     * 获取指标字段模式
     *
     * @param fieldName 字段名称
     * @param step      步骤
     * @return 字段模式
     */
    public static JSONObject getMetricFieldSchema4Easy(String fieldName, JSONObject step) {
        // Only the first metric is searched; the result is null when it has no fieldSchema key, an
        // empty schema or no field of that name, unlike getMetricFieldSchema, which returns an
        // empty object.
        JSONObject metricInfo = step.getJSONArray("metricInfo").getJSONObject(0);
        if (metricInfo != null && metricInfo.containsKey("fieldSchema")) {
            JSONArray fieldSchema = metricInfo.getJSONArray("fieldSchema");
            if (CollectionUtils.isNotEmpty(fieldSchema)) {
                for (Object field : fieldSchema) {
                    if (field instanceof JSONObject) {
                        JSONObject fieldObj = (JSONObject) field;
                        String name = fieldObj.getString("name");
                        if (fieldName.equals(name)) {
                            return fieldObj;
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 获取数据类型
     *
     * @param fieldName 字段名称
     * @param step      步骤
     * @return 数据类型
     */
    public static String getDataType4Easy(String fieldName, JSONObject step) {
        // A field used as the first param of a count computation reports number before any schema
        // lookup.
        if (ifCount(fieldName, step)) {
            return "number";
        }
        // The schema lookup here spans every metric through getMetricFieldSchema, not only the
        // first.
        JSONObject metricFieldSchema = getMetricFieldSchema(fieldName, step);
        if (!metricFieldSchema.isEmpty()) {
            String dataType = metricFieldSchema.getString("dataType");
            // 如果 dataType 存在且不为空，则根据 map 进行转换
            if (StringUtils.isNotBlank(dataType)) {
                return SolutionStepConstants.getDataTypeMap().getOrDefault(dataType, dataType);
            }
        }
        JSONObject computeObj = step.getJSONObject("computeList");
        // Without computeList, a name not found in the schema is string.
        if (computeObj == null) {
            return "string";
        }
        JSONArray fieldArr = computeObj.getJSONArray(fieldName);
        if(CollectionUtils.isNotEmpty(fieldArr)) {
            return fieldArr.getJSONObject(0).getString("valueType");
        }
        return "string";
    }

    public static boolean ifCount(String fieldName, JSONObject step) {
        // Each computeList value is an array; only its first computation and that computation's
        // first param are read, and both the field and the function name are compared ignoring
        // case.
        JSONObject computeObject = step.getJSONObject("computeList");
        if (computeObject != null) {
            for (Map.Entry<String, Object> stringObjectEntry : computeObject.entrySet()) {
                JSONObject jsonObject = (JSONObject) ((JSONArray) stringObjectEntry.getValue()).get(0);
                JSONArray params = jsonObject.getJSONArray("params");
                if (fieldName.equalsIgnoreCase(((JSONObject) params.get(0)).getString("content")) && "count".equalsIgnoreCase(jsonObject.getString("calFunction"))) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * 获取内容类型
     *
     * @param step 步骤
     * @return 内容类型
     */
    public static String getContentType4Easy(JSONObject step, String fieldName) {
        // A reduced form of getContentType: schema field, then this step's computeList, else
        // const; earlier steps and dotted names are not considered.
        JSONObject metricFieldSchema = getMetricFieldSchema(fieldName, step);
        if (!metricFieldSchema.isEmpty()) {
            return "field";
        }
        JSONObject computeObj = step.getJSONObject("computeList");
        if (null != computeObj) {
            if (computeObj.containsKey(fieldName)) {
                return "calculate";
            }
        }
        return "const";
    }

    /**
     * Captures the text inside the first DateFormat( up to the next closing parenthesis; the
     * function name is case-sensitive.
     */
    public static final Pattern dateFormatContentPattern = Pattern.compile("DateFormat\\(([^)]+)\\)");

    public static List<String> getDateFormatContent(String dateFormatStr) {
        // 使用正则表达式提取括号内的内容
        Matcher matcher = dateFormatContentPattern.matcher(dateFormatStr);
        // find scans the whole string, so text before DateFormat is allowed; "DateFormat(odate,
        // y_M)" gives ["odate","y_M"], and no match returns an empty list.
        if (matcher.find()) {
            String extracted = matcher.group(1);
            // 根据逗号分割字符串
            String[] array = extracted.split(",");
            // 使用stream和map去除每个元素的前后空格
            return Arrays.stream(array)
                    .map(String::trim)
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 处理日期计算
     *
     * @param step 步骤
     * @param fieldName 字段名称
     * @param fmtType 格式类型
     * @return 新的字段名称
     */
    public static String processDateCompute(JSONObject step, String fieldName, String fmtType) {
        // Registers a DateFormat computation named field_fmtType in the step's computeList and
        // returns that name: field "odate" with fmtType "y_M" yields "odate_y_M".
        JSONObject computeList = null;
        if (step.containsKey("computeList")) {
            computeList = step.getJSONObject("computeList");
        } else {
            computeList = new JSONObject();
        }
        String newFieldName = fieldName + "_" + fmtType;
        // An existing entry with that name is reused, so repeated calls add nothing.
        if (computeList.containsKey(newFieldName)) {
            return newFieldName;
        }
        // A field that checkFieldInSchema cannot resolve gets null; earlier steps are not
        // consulted because solutionSteps is null here.
        if (checkFieldInSchema(fieldName, step, null)) {
            return null;
        }
        JSONObject calFunction = new JSONObject();
        JSONArray calFunctionList = new JSONArray();
        calFunction.put("newField", newFieldName);
        calFunction.put("calFunction", "DateFormat");
        // getDataType and getDataType4Easy read this valueType for the new field, so it reports
        // string.
        calFunction.put("valueType", "string");
        JSONArray params = new JSONArray();
        // The first param is the source field typed datetime and the second the format token typed
        // as a dateFormat constant; both use the step's datasetObject alias as source.
        JSONObject paramsFirst = buildDataObject(fieldName, getMetricId(step), "datetime", "field");
        params.add(paramsFirst);
        JSONObject paramsSecond = buildDataObject(fmtType, getMetricId(step), "string", "dateFormat");
        params.add(paramsSecond);
        calFunction.put("params", params);
        calFunctionList.add(calFunction);
        computeList.put(newFieldName, calFunctionList);
        // Writing computeList back matters only when it was created above; an existing one was
        // already changed in place.
        step.put("computeList", computeList);
        return newFieldName;
    }

}
