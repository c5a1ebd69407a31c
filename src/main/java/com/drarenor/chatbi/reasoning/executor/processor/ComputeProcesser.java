/*
 * Turns the "C" (compute) section of a model-produced step into calculation objects under the
 * output step's computeList. getComputeJson drives it: processComputeList orders keys so "|Rate"
 * keys run last, moves bracket-less entries into an alias map and splits nested functions.
 * dealComputeList then parses each "expression#newField#title" entry, sending window expressions
 * to parseSQLToJson or parseOverToJson and arguments to dealParamsList or buildRankOverDataObject.
 * The computeList object is shared across keys, so earlier entries set the types of later ones.
 * Afterwards aliases rewrite S.field, and buildComputeMap registers typed top-level fields,
 * skipping names in rowNumberList.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.common.util.FunctionUtil;
import com.drarenor.chatbi.common.util.JSONUtils;
import com.drarenor.chatbi.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComputeProcesser {
    private static final Logger log = LoggerFactory.getLogger(ComputeProcesser.class);
    // RowNumber处理
    public static final Pattern rankOverPattern = Pattern.compile("(?i)(\\w+)\\(\\)\\s+over\\s+\\((.*?)\\)#(\\w+)#");
    // 匹配PARTITION BY开始位置
    public static final Pattern partitionPattern = Pattern.compile("(?i)(partition\\s+by\\s+)(.*?)(?=(\\s+order\\s+by)|(\\s*$))");
    // 匹配ORDER BY开始位置并获取后续内容
    public static final Pattern orderPattern = Pattern.compile("(?i)order\\s+by\\s+(.*)");
    // 匹配窗口函数 xxx(...) over (...)
    public static final Pattern overPattern = Pattern.compile("(?i)\\b(\\w+)\\s*\\(.*?\\)\\s+over\\s*\\(\\s*(.*?)\\s*\\)");

    // 处理partition by分区
    public static final Pattern overPartitionPattern = Pattern.compile(
            "(?i)partition\\s+by\\s+(.*?)(?=\\s+order\\s+by|\\s*\\))"
    );
    // 处理order by子句
    public static final Pattern overOrderPattern = Pattern.compile(
            "(?i)order\\s+by\\s+([\\w.,\\s]+?(?:asc|desc)?\\s*)\\s*\\)"
    );
    /**
     * Each find yields one order item: a column of word characters and dots, then an optional
     * asc/desc. Commas between items are skipped because find scans past them, so "b desc, c"
     * gives ("b", "desc") and then ("c", null).
     */
    private static final Pattern orderItemPattern = Pattern.compile(
            "\\s*([\\w.]+)\\s*(asc|desc)?\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * These four patterns find sum(, max(, min( and lag( anywhere in a string, ignoring case.
     * parseOverToJson uses them only to pick calFunction, and tests them in this order.
     */
    public static final Pattern sumContentPattern = Pattern.compile("(?i)sum\\s*\\(\\s*(.*?)\\s*\\)");
    public static final Pattern maxContentPattern = Pattern.compile("(?i)max\\s*\\(\\s*(.*?)\\s*\\)");
    public static final Pattern minContentPattern = Pattern.compile("(?i)min\\s*\\(\\s*(.*?)\\s*\\)");
    public static final Pattern lagContentPattern = Pattern.compile("(?i)lag\\s*\\(\\s*(.*?)\\s*\\)");


    /**
     * 解析GPT返回的计算字段(C)，写入jsonOutPut的computeList，并收集顶级计算字段到computeMap
     */
    //  [{"ADD#FLOAT#FLOAT":[{"content":"3.3.4","contentType":"field"},{"content":"3.3.5","contentType":"field"}]}]
    public void getComputeJson(JSONObject GPTInput, JSONObject jsonOutPut, Map<String, String> otherInfoMap,
                               JSONArray solutionSteps, Map<String, JSONObject> computeMap, List<String> rowNumberList,
                               List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map
    ) throws BussinessException {
        //{"COD_ID|business":[]
        if (!GPTInput.containsKey("C") || null == GPTInput.getJSONObject("C")) {
            // With no compute section nothing is written, and computeMap, rowNumberList and
            // otherInfoMap keep their contents.
            return;
        }
        // functionCheck fills this map with field → whole definition for bracket-less entries. For
        // example, "SUM#COL_C#COL_C_SUM" is stored under "COL_C". It is used afterwards to rewrite
        // S.field.
        Map<String, String> aliasMap = new HashMap<>();
        processComputeList(GPTInput.getJSONObject("C"), jsonOutPut, otherInfoMap, solutionSteps, aliasMap, rowNumberList,
                GPTInput, stepAlias_selectedAliasAndFieldName_map);

        // This check runs after processing, so it sees C as processComputeList left it, with keys
        // possibly nulled or replaced by split entries.
        if (JSONUtils.isEmptyObject(GPTInput.getJSONObject("C"))) {
            GPTInput.put("C", null);
        }
        // This must come after processComputeList, because aliasMap is only filled there.
        if (MapUtils.isNotEmpty(aliasMap)) {
            replaceAliasFields(GPTInput, aliasMap);
        }
        //当compute字段作为顶级元素时，需要将改字段存入computeMap
        buildComputeMap(computeMap, GPTInput, jsonOutPut, rowNumberList);
    }

    /**
     * Walks the keys of C in a fixed order and builds each key's calculation list into the shared
     * computeList. A C without keys throws convertError. A key's value is rewritten in place in
     * one of two ways. It is set to null when functionCheck finds a bracket-less alias entry,
     * which drops every entry of that key. Otherwise it is replaced by the nested-function split
     * result before dealComputeList reads it.
     */
    private void processComputeList(JSONObject computeJson, JSONObject jsonOutPut, Map<String, String> otherInfoMap,
            JSONArray solutionSteps, Map<String, String> aliasMap, List<String> rowNumberList, JSONObject GPTInput,
                                    List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        JSONArray calFunctionList;
        JSONObject computeList;
        // An existing computeList on jsonOutPut is reused, so entries from earlier calls on the
        // same step stay visible and are extended rather than replaced.
        computeList = jsonOutPut.containsKey("computeList") ? jsonOutPut.getJSONObject("computeList") : new JSONObject();
        // The keys are copied into a list so they can be reordered without touching C itself.
        List<String> list = new ArrayList<>(computeJson.keySet());
        if (CollectionUtils.isEmpty(list)) {
            log.error("转换异常:computeJson为空");
            throw new BussinessException("convertError");
        }
        //后置处理GrowthRate
        growthRateReversed(list);
        for (String key : list) {
            // {"ROA|business":[{"ADD": [
            calFunctionList = new JSONArray();
            JSONArray subArray = computeJson.getJSONArray(key);
            // SUM#COL_C#COL_C_SUM 这类不带括号的定义放在aliasMap中，select时使用
            if (functionCheck(subArray, aliasMap)) {
                // Nulling the key drops all of its entries, including those with brackets. The
                // steps below then find nothing and skip the key.
                computeJson.put(key, null);
            }
            //计算字段拆解
            List<String> newList = nestFunctionProcess(computeJson.getJSONArray(key));
            if (!CollectionUtils.isEmpty(newList)) {
                computeJson.put(key, newList);
            }
            if (CollectionUtils.isNotEmpty(computeJson.getJSONArray(key))) {
                dealComputeList(jsonOutPut, otherInfoMap, solutionSteps, key,
                        computeJson.getJSONArray(key), calFunctionList, computeList, rowNumberList,
                        GPTInput, stepAlias_selectedAliasAndFieldName_map);
            }
            // Storing on every pass means that from the second key on, jsonOutPut's computeList is
            // this same object. Lookups through jsonOutPut, such as getDataType and
            // getRowNumberDataType, therefore see entries added for earlier keys.
            jsonOutPut.put("computeList", computeList);
        }
    }

    /**
     * Reorders keys so that those whose part after the first '|' is exactly "Rate" come after all
     * others. Otherwise the original positions are kept, using the index map as tie-breaker. For
     * example, ["X|Rate", "Y|business", "Z|business"] becomes ["Y|business", "Z|business",
     * "X|Rate"].
     */
    private void growthRateReversed(List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        final Map<String, Integer> originalIndexMap = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            originalIndexMap.put(keys.get(i), i);
        }
        keys.sort((s1, s2) -> {
            String[] parts1 = s1.split("\\|");
            String[] parts2 = s2.split("\\|");
            // Keys without a part after '|' are compared by original position only.
            if (parts1.length < 2 || parts2.length < 2) {
                return originalIndexMap.get(s1) - originalIndexMap.get(s2);
            }
            String right1 = parts1[1];
            String right2 = parts2[1];

            if (right1.equals("Rate") && !right2.equals("Rate")) {
                return 1;
            }
            if (!right1.equals("Rate") && right2.equals("Rate")) {
                return -1;
            }
            return originalIndexMap.get(s1) - originalIndexMap.get(s2);
        });
    }

    /**
     * Reports whether the array holds any three-part entry whose first part has no '('. Each such
     * entry is recorded in aliasMap under its second part: "SUM#COL_C#COL_C_SUM" adds COL_C →
     * "SUM#COL_C#COL_C_SUM". Entries containing "distinct " and entries that do not split into
     * exactly three '#' parts are ignored.
     */
    private boolean functionCheck(JSONArray subArray, Map<String, String> aliasMap) {
        if (CollectionUtils.isEmpty(subArray)) {
            return false;
        }
        boolean flag = false;
        for (Object child : subArray) {
            String childStr = child.toString();
            // distinct COUNT#IFNULL(STY_ID,'X')#CATEGORY_COUNT
            String[] orderByItem = childStr.split("#");
            if (orderByItem.length == 3 && childStr.contains("distinct ")) {
                continue;
            }
            if (orderByItem.length == 3) {
                //ADD#FLOAT#FLOAT or SUM#COL_C#COL_C_SUM or RANK_OVER()over(partition by id order by createTims desc)#RANK#rank
                String aggregate = orderByItem[0];
                if (!aggregate.contains("(")) {
                    //其中SUM#COL_C#COL_C_SUM    COL_C为原数据字段
                    aliasMap.put(orderByItem[1], childStr);
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 步骤中出现前面步骤定义的同名别名输出字段处理
     */
    private void replaceAliasFields(JSONObject GPTInput, Map<String, String> aliasMap) {
        // Any missing piece (the input, the map, S, or a non-empty S.field) ends the method
        // without changes.
        if (GPTInput == null || aliasMap == null || aliasMap.isEmpty()) {
            return;
        }
        JSONObject s = GPTInput.getJSONObject("S");
        if (s == null) {
            return;
        }
        JSONArray fields = s.getJSONArray("field");
        if (fields == null || fields.isEmpty()) {
            return;
        }
        // Each plain string in S.field that equals an alias key is replaced with the full
        // definition, so "COL_C" becomes "SUM#COL_C#COL_C_SUM". Non-string entries and unmatched
        // names are left as they are.
        for (int i = 0; i < fields.size(); i++) {
            Object fieldValue = fields.get(i);
            if (fieldValue instanceof String) {
                String currentField = (String) fieldValue;
                if (aliasMap.containsKey(currentField)) {
                    String mappedValue = aliasMap.get(currentField);
                    if (mappedValue != null) {
                        fields.set(i, mappedValue);
                    }
                }
            }
        }
    }

    /**
     * Puts each qualifying top-level compute of C into computeMap under its name, with the step's
     * alias, datasetObject and business type. Only keys of the form "name|type" whose type is in
     * the business type list qualify. Names that dealComputeList added to rowNumberList are left
     * out, so this must run after processComputeList. For example, "ROA|business" gives
     * computeMap["ROA"] with businessType "business", provided "business" is listed. A later key
     * with the same name overwrites the earlier one.
     */
    private void buildComputeMap(Map<String, JSONObject> computeMap, JSONObject GPTInput, JSONObject jsonOutPut,
                                 List<String> rowNumberList) {
        JSONObject computeJson = GPTInput.getJSONObject("C");
        if (Objects.isNull(computeJson)) {
            return;
        }
        Set<String> keys = computeJson.keySet();
        if (CollectionUtils.isNotEmpty(keys)) {
            for (String key : keys) {
                String[] keyAndType = key.split("\\|");
                if (keyAndType.length == 2
                        && SolutionStepConstants.getBusinessTypeList().contains(keyAndType[1])
                        && !rowNumberList.contains(keyAndType[0])) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("alias", jsonOutPut.getString("alias"));
                    jsonObject.put("datasetObject", jsonOutPut.getString("datasetObject"));
                    jsonObject.put("businessType", keyAndType[1]);
                    computeMap.put(keyAndType[0], jsonObject);
                }
            }
        }
    }

    /**
     * *嵌套函数处理
     */
    private List<String> nestFunctionProcess(JSONArray subArray) {
        // Flattens the key's entries in array order. A multi-nested function is replaced by the
        // entries decomposeNestedFunction returns for it, and other entries are copied unchanged.
        // Null or empty input gives an empty list.
        if (CollectionUtils.isEmpty(subArray)) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        try {
            for (int i = 0; i < subArray.size(); i++) {
                // The second argument grows by 10 per entry: entry 0 passes 0 and entry 2 passes
                // 20.
                int count = i * 10;
                if (FunctionUtil.isMultiNestedFunction(subArray.getString(i))) {
                    result.addAll(FunctionUtil.decomposeNestedFunction(subArray.getString(i), count));
                } else {
                    result.add(subArray.getString(i));
                }
            }
        } catch (Exception e) {
            // Any failure while splitting discards the partial result and falls back to the
            // original entries as strings.
            result = subArray.toJavaList(String.class);
            log.info("拆解嵌套函数失败，{}", e.getMessage());
        }
        return result;
    }

    /**
     * Converts each entry of one key into a calculation object appended to calFunctionList, then
     * stores that list in computeList under the key's name (the part before '|'). Entries that do
     * not split into exactly three '#' parts are skipped silently. The second part is the new
     * field name and the third is its title. Keys typed ROW_NUMBER go to parseSQLToJson.
     * Expressions matching overPattern go to parseOverToJson plus parameter parsing. All others
     * become a plain function call.
     */
    private void dealComputeList(JSONObject jsonOutPut, Map<String, String> otherInfoMap, JSONArray solutionSteps,
            String key, JSONArray subArray, JSONArray calFunctionList, JSONObject computeList, List<String> rowNumberList,
            JSONObject GPTInput, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        //"REC_CNT|business": ["RowCount#1#REC_CNT"]
        String[] keyAndType = key.split("\\|");
        // Without a '|' the whole key is the name and the type is empty, so the ROW_NUMBER path is
        // never taken for it.
        String computeType = "";
        if (keyAndType.length == 2) {
            key = keyAndType[0];
            computeType = keyAndType[1];
        }
        String finalKey = key;
        String finalComputeType = computeType;
        for (Object child : subArray) {
            String childStr = child.toString();
            // distinct MAX#IFNULL(LPU_CODE,'X')#max_Code
            Boolean ifDistinct = false;
            // Every "distinct " is removed before splitting, so "distinct
            // MAX#IFNULL(LPU_CODE,'X')#max_Code" is handled as MAX with a distinct flag. The flag
            // is kept only on the plain path, because the two window paths replace calFunctionObj.
            if (childStr.contains("distinct ")) {
                childStr = childStr.replace("distinct ", "");
                ifDistinct = true;
            }
            //"REC_CNT|business": ["RowCount#1#REC_CNT"]
            String[] orderByItem = childStr.split("#");
            if (orderByItem.length == 3) {
                //ADD#FLOAT#FLOAT or SUM#COL_C#COL_C_SUM or RANK_OVER()over(partition by id order by createTims desc)#RANK#rank
                JSONObject calFunctionObj = new JSONObject();
                if (ifDistinct) {
                    calFunctionObj.put("distinct", true);
                }
                String aggregate = orderByItem[0];
                // Bracket-less entries without "distinct " in C's original array never get here,
                // because functionCheck already nulled their whole key.
                if (!aggregate.contains("(")) {
                    log.error("compute计算字段错误：{}", childStr);
                    throw new BussinessException("convertError");
                }
                Matcher over = overPattern.matcher(aggregate);
                // The ROW_NUMBER path is chosen by the key's type, not by the expression text. Its
                // name goes into rowNumberList so that buildComputeMap leaves it out.
                if ("ROW_NUMBER".equals(finalComputeType)) {
                    calFunctionObj = parseSQLToJson(childStr, otherInfoMap, jsonOutPut, solutionSteps, computeList, GPTInput,
                            stepAlias_selectedAliasAndFieldName_map);
                    if (Objects.isNull(calFunctionObj)) {
                        log.error("转换异常:ROW_NUMBER处理异常");
                        throw new BussinessException("convertError");
                    }
                    rowNumberList.add(finalKey);
                } else {
                    if (over.find()) {
                        calFunctionObj = parseOverToJson(childStr, otherInfoMap, jsonOutPut, solutionSteps, computeList, GPTInput,
                                stepAlias_selectedAliasAndFieldName_map);
                        JSONArray params = new JSONArray();
                        // contains("(")已经校验过
                        String aggFunction = aggregate.substring(0, aggregate.indexOf("(")).trim();
                        if (!SolutionStepConstants.getcalFuctionTypeList().contains(aggFunction.toUpperCase())) {
                            log.error("compute计算字段方法暂不支持：{}", childStr);
                            throw new BussinessException("convertError");
                        }
                        // On this path the content ends at the first ')'. For "SUM(amount) over
                        // (partition by dept)", aggFunction is "SUM" and aggContent is "amount".
                        String aggContent = aggregate.substring(aggregate.indexOf("(") + 1, aggregate.indexOf(")")).trim();
                        // The field check applies only when this key has a single entry, and it
                        // tests the first comma-separated argument. A true result from
                        // checkFieldInSchema aborts with checkFieldIsFalse.
                        if (subArray.size() == 1 && ConvertorJsonCommonMethod.checkFieldInSchema(aggContent.split(",")[0], jsonOutPut, solutionSteps)) {
                            log.error("over.find校验字段异常：{}", aggContent);
                            throw new BussinessException("checkFieldIsFalse");
                        }
                        //COUNT#DISTINCT resv2#count_distinct
                        //COUNT(DISTINCT declare_pat_id)
                        dealParamsList(jsonOutPut, solutionSteps, aggContent, aggFunction, params,
                                calFunctionList, computeList, GPTInput, stepAlias_selectedAliasAndFieldName_map);
                        // The result type comes from the first two argument types. With one
                        // argument the second is padded with null, and arguments beyond the second
                        // do not affect it.
                        List<String> types = new ArrayList<>();
                        for (Object param : params) {
                            types.add(((JSONObject) param).getString("dataType"));
                        }
                        if (types.size() == 1) {
                            types.add(null);
                        }
                        calFunctionObj.put("valueType", ConvertorJsonCommonMethod.determineResultType(aggFunction.toUpperCase(), types.get(0), types.get(1)));
                        calFunctionObj.put("params", params);
                    } else {
                        //ADD#FLOAT#FLOAT or SUM#COL_C#COL_C_SUM
                        String aggFunction = aggregate.substring(0, aggregate.indexOf("(")).trim();
                        if (!SolutionStepConstants.getcalFuctionTypeList().contains(aggFunction.toUpperCase())) {
                            log.error("compute计算字段方法暂不支持：{}", childStr);
                            throw new BussinessException("convertError");
                        }
                        //AVG(YEAR_MONTH) order by YEAR_MONTH desc#MA#avg_YEAR_MONTH
                        String aggContent = aggregate.substring(aggregate.indexOf("(") + 1, aggregate.lastIndexOf(")")).trim();
                        if (!aggFunction.equals("DateSeries") && subArray.size() == 1 && ConvertorJsonCommonMethod.checkFieldInSchema(aggContent.split(",")[0], jsonOutPut, solutionSteps)) {
                            log.error("校验字段异常：{}", aggContent);
                            throw new BussinessException("checkFieldIsFalse");
                        }
                        //Variance#PAT_CNT#avg_PAT_CNT#
                        String title = orderByItem[2];
                        String alias = orderByItem[1];
                        otherInfoMap.put(alias, title);
                        calFunctionObj.put("newField", alias);
                        calFunctionObj.put("calFunction", aggFunction);
                        JSONArray params = new JSONArray();

                        dealParamsList(jsonOutPut, solutionSteps, aggContent, aggFunction, params,
                                calFunctionList, computeList, GPTInput, stepAlias_selectedAliasAndFieldName_map);
                        List<String> types = new ArrayList<>();
                        for (Object param : params) {
                            types.add(((JSONObject) param).getString("dataType"));
                        }
                        if (types.size() == 1) {
                            types.add(null);
                        }
                        calFunctionObj.put("valueType", ConvertorJsonCommonMethod.determineResultType(aggFunction.toUpperCase(), types.get(0), types.get(1)));
                        calFunctionObj.put("params", params);
                    }
                }
                // Only non-empty objects join calFunctionList. Later entries of the same key
                // consult that list in dealParamsList.
                if (Objects.nonNull(calFunctionObj) && !calFunctionObj.isEmpty()) {
                    calFunctionList.add(calFunctionObj);
                }
            }
        }
        // computeList is keyed by the name without its type. If every entry of a key was skipped,
        // nothing is written and any earlier entry for that name stays.
        if (CollectionUtils.isNotEmpty(calFunctionList)) {
            computeList.put(key, calFunctionList);
        }
    }

    /**
     * Builds a RowNumber calculation from "f() over (...)#newField#title". newField comes from the
     * pattern's third group, and otherInfoMap gets newField → title. The OVER text is split into
     * partition columns and order items. The function name in group 1 is not used, so any "name()"
     * becomes RowNumber. Returns null when the pattern does not match, for example with no space
     * between "()" and "over"; the caller then throws convertError.
     */
    private JSONObject parseSQLToJson(String sqlFragment, Map<String, String> otherInfoMap, JSONObject jsonOutPut, JSONArray solutionSteps,
                                      JSONObject computeList, JSONObject GPTInput,
                                      List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        // ROW_NUMBER() over (partition by id order by createTime desc)#RANK#rank
        Matcher matcher = rankOverPattern.matcher(sqlFragment);

        if (!matcher.find()) {
            log.error("RANK_OVER 片段解析失败 content {}", sqlFragment);
            return null;
        }
        String[] orderByItem = sqlFragment.split("#");

        // 提取各部分
        String overParams = matcher.group(2);
        String newField = matcher.group(3);

        // 构建JSON对象
        JSONObject result = new JSONObject();
        result.put("calFunction", "RowNumber");
        result.put("valueType", "number");

        // 构建overParams对象
        JSONObject overParamsJson = new JSONObject();
        result.put("newField", newField);

        // orderByItem has at least three parts here, because rankOverPattern required a word
        // between two '#'.
        otherInfoMap.put(orderByItem[1], orderByItem[2]);

        // 解析partition by
        JSONArray partitionBy = new JSONArray();
        JSONArray orderBy = new JSONArray();

        Matcher partitionMatcher = partitionPattern.matcher(overParams);
        // The column list stops before " order by" or at the end of the text. "partition by id,
        // dept order by t desc" gives the columns "id" and "dept".
        if (partitionMatcher.find()) {
            String[] partitionColumns = partitionMatcher.group(2).split(",");
            for (String col : partitionColumns) {
                partitionBy.add(buildRankOverDataObject(col.trim(), jsonOutPut, solutionSteps, computeList, GPTInput, stepAlias_selectedAliasAndFieldName_map));
            }
        }

        // 解析order by
        Matcher orderMatcher = orderPattern.matcher(overParams);
        if (orderMatcher.find()) {
            // Each order item is split on whitespace. The first token is the column and the
            // second, lower-cased, is the direction, defaulting to "asc". "createTime DESC" gives
            // createTime/desc, and any third token is ignored.
            String[] orderColumns = orderMatcher.group(1).split(",");
            for (String col : orderColumns) {
                String[] colParts = col.trim().split("\\s+");
                String columnName = colParts[0];
                String order = (colParts.length > 1) ? colParts[1].toLowerCase() : "asc";

                JSONObject orderObj = new JSONObject();
                orderObj.put("dataObject", buildRankOverDataObject(columnName.trim(), jsonOutPut, solutionSteps, computeList, GPTInput, stepAlias_selectedAliasAndFieldName_map));
                orderObj.put("order", order);
                orderBy.add(orderObj);
            }
        }

        // 添加非空部分
        if (partitionBy.size() > 0) {
            overParamsJson.put("partition", partitionBy);
        }
        if (orderBy.size() > 0) {
            overParamsJson.put("orderBy", orderBy);
        }
        // overParams is always present. With neither a partition nor an order clause it is an
        // empty object.
        result.put("overParams", overParamsJson);
        return result;
    }

    /**
     * Builds a window calculation from "func(...) over (...)#newField#title" after collapsing
     * whitespace runs to one space. calFunction is Sum, Max, Min or Lag, by the first of these
     * patterns that matches anywhere in the text, and is left out when none does. valueType is set
     * to "number" here. The caller then adds params and replaces valueType.
     */
    private JSONObject parseOverToJson(String sqlFragment, Map<String, String> otherInfoMap, JSONObject jsonOutPut, JSONArray solutionSteps,
                                       JSONObject computeList, JSONObject GPTInput, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        // This needs at least three '#' parts. The caller only passes entries that split into
        // exactly three.
        String[] orderByItem = sqlFragment.split("#");
        String aggregate = orderByItem[0];
        String newField = orderByItem[1];
        // 预处理：压缩空格
        String processed = aggregate.replaceAll("\\s+", " ").trim();
        JSONObject result = new JSONObject();

        // 提取主聚合函数
        Matcher sumContentMatcher = sumContentPattern.matcher(processed);
        Matcher maxContentMatcher = maxContentPattern.matcher(processed);
        Matcher minContentMatcher = minContentPattern.matcher(processed);
        Matcher lagContentMatcher = lagContentPattern.matcher(processed);
        // Because each pattern may match anywhere, a text containing both sum( and max( is
        // labelled Sum, whichever appears first.
        if (sumContentMatcher.find()) {
            result.put("calFunction", "Sum");
        } else if (maxContentMatcher.find()) {
            result.put("calFunction", "Max");
        } else if (minContentMatcher.find()) {
            result.put("calFunction", "Min");
        } else if (lagContentMatcher.find()) {
            result.put("calFunction", "Lag");
        }
        result.put("newField", newField);
        result.put("valueType", "number");

        // 构建overParams对象
        JSONObject overParamsJson = new JSONObject();

        otherInfoMap.put(orderByItem[1], orderByItem[2]);

        // 解析partition by
        JSONArray partitionBy = new JSONArray();
        JSONArray orderBy = new JSONArray();

        // The partition list runs until whitespace followed by "order by", or until ")" with or
        // without whitespace before it.
        Matcher partitionMatcher = overPartitionPattern.matcher(processed);
        if (partitionMatcher.find()) {
            String[] partitionColumns = partitionMatcher.group(1).split(",");
            for (String col : partitionColumns) {
                partitionBy.add(buildRankOverDataObject(col.trim(), jsonOutPut, solutionSteps, computeList, GPTInput, stepAlias_selectedAliasAndFieldName_map));
            }
        }

        // 解析order by
        Matcher orderMatcher = overOrderPattern.matcher(processed);
        // overOrderPattern accepts only word characters, dots, commas and spaces before the
        // closing ')'. "order by b desc, c)" gives "b desc, c", but an order list containing a
        // function call does not match and no orderBy is written.
        if (orderMatcher.find()) {
            String orderContent = orderMatcher.group(1);
            // 处理多字段排序
            List<Map<String, String>> orderItems = parseOrderItems(orderContent);
            for (Map<String, String> item : orderItems) {
                String order = item.get("column");
                String sort = item.get("direction");
                JSONObject orderObj = new JSONObject();
                orderObj.put("dataObject", buildRankOverDataObject(order.trim(), jsonOutPut, solutionSteps, computeList, GPTInput, stepAlias_selectedAliasAndFieldName_map));
                orderObj.put("order", sort);
                orderBy.add(orderObj);
            }
        }

        // 添加非空部分
        if (!partitionBy.isEmpty()) {
            overParamsJson.put("partition", partitionBy);
        }
        if (!orderBy.isEmpty()) {
            overParamsJson.put("orderBy", orderBy);
        }
        result.put("overParams", overParamsJson);
        return result;
    }

    /**
     * Turns the argument text of one function into parameter objects with contentType, source,
     * content and dataType, appended to params in argument order. Later rules override earlier
     * ones in this order: the schema content type, a reference to a defined compute, DateFormat's
     * second argument, a "source.field" prefix, GrowthRate, a match with an earlier newField of
     * the same key, and finally numeric constants. Blank argument text adds nothing.
     */
    private void dealParamsList(JSONObject jsonOutPut, JSONArray solutionSteps, String aggContent,
            String aggFunction, JSONArray params, JSONArray calFunctionList, JSONObject computeList, JSONObject GPTInput,
                                List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        if (StringUtils.isNotBlank(aggContent)) {
            List<String> paramsList = new ArrayList<>();
            if (StringUtils.equals(aggFunction, "DateSeries")) {
                // Only DateSeries gets quote- and bracket-aware splitting. For other functions a
                // plain comma split also cuts inside nested calls and quoted text.
                paramsList = splitFunctionArgs(aggContent);
            } else {
                paramsList = Arrays.asList(aggContent.split(","));
            }
            //YEAR_MONTH 移动平均  AVG(YEAR_MONTH) order by YEAR_MONTH desc
            for (int i = 0; i < paramsList.size(); i++) {
                String param = paramsList.get(i).trim();
                JSONObject fieldObj = new JSONObject();
                String fieldName = ConvertorJsonCommonMethod.getPostDotElement(param);
                fieldObj.put("contentType", ConvertorJsonCommonMethod.getContentType(jsonOutPut, fieldName, solutionSteps));
                // 已定义的计算字段被再次引用
                if (computeList != null && computeList.containsKey(fieldName)) {
                    fieldObj.put("contentType", "field");
                }
                // DateFormat 的第二个参数为日期格式
                if (i == 1 && "DateFormat".equalsIgnoreCase(aggFunction)) {
                    fieldObj.put("contentType", "dateFormat");
                }
                // 带数据源前缀的字段 source.field
                if (param.contains(".")) {
                    fieldObj.put("contentType", "field");
                    fieldObj.put("source", param.split("\\.")[0]);
                } else {
                    fieldObj.put("source",
                            ConvertorJsonCommonMethod.supplementSource(param, null, GPTInput, jsonOutPut,true,
                                    stepAlias_selectedAliasAndFieldName_map));
                }
                // content comes from supplementSource with the source set just above and false as
                // fifth argument, so it depends on that source.
                fieldObj.put("content", ConvertorJsonCommonMethod.supplementSource(ConvertorJsonCommonMethod.getPostDotElement(param),
                        fieldObj.getString("source"), GPTInput, jsonOutPut,false,
                        stepAlias_selectedAliasAndFieldName_map));
                if ("GrowthRate".equals(aggFunction)) {
                    fieldObj.put("contentType", "field");
                }
                // The type is looked up in this order. First getOrgDataType on content and source.
                // A compute already in computeList under content replaces that result. Only when
                // the result is still empty does getDataType run, and then a compute under
                // fieldName or a DATE_FORMAT prefix (datetime) overrides it.
                String orgDataType = ConvertorJsonCommonMethod.getOrgDataType(solutionSteps, fieldObj.getString("content"), fieldObj.getString("source"));
                if (computeList != null && computeList.containsKey(fieldObj.getString("content"))) {
                    JSONObject jsonObject = (JSONObject) computeList.getJSONArray(fieldObj.getString("content")).get(0);
                    orgDataType = jsonObject.getString("valueType");
                }
                if (StringUtils.isEmpty(orgDataType)) {
                    fieldObj.put("dataType", getDataType(fieldName, jsonOutPut, solutionSteps));
                    if (computeList != null && computeList.containsKey(fieldName)) {
                        JSONObject jsonObject = (JSONObject) computeList.getJSONArray(fieldName).get(0);
                        fieldObj.put("dataType", jsonObject.getString("valueType"));
                    }
                    //DATE_FORMAT(PRCPT_TIME,'YYYY-MM-DD') 的场景
                    if (fieldName.startsWith("DATE_FORMAT")) {
                        fieldObj.put("dataType", "datetime");
                    }
                } else {
                    fieldObj.put("dataType", orgDataType);
                }
                // The content is matched case-insensitively against newField of entries already
                // built for this key. A match makes the argument a calculated column of this
                // step's alias with that entry's value type. The loop does not stop, so the last
                // match decides.
                if (CollectionUtils.isNotEmpty(calFunctionList)) {
                    for (Object calFunctionItem : calFunctionList) {
                        JSONObject calFunction = (JSONObject) calFunctionItem;
                        String newField = calFunction.getString("newField");
                        if (fieldObj.getString("content").equalsIgnoreCase(newField)) {
                            fieldObj.put("contentType", "calculate");
                            fieldObj.put("source", jsonOutPut.getString("alias"));
                            fieldObj.put("dataType", calFunction.getString("valueType"));
                        }
                    }
                }
                // 数值常量参数
                if (StringUtil.isNumber(param)) {
                    fieldObj.put("contentType", "const");
                    fieldObj.put("source", "");
                    fieldObj.put("content", param);
                    if (SolutionStepConstants.NUMERAL_CALFUCTION_TYPE_LIST.contains(aggFunction.toUpperCase())) {
                        fieldObj.put("dataType", param.contains(".") ? "decimal" : "number");
                    }
                }
                params.add(fieldObj);
            }
        }
    }

    /**
     * *构建窗口函数回参对象 {"contentType": "field", "source": "PAT_MR_INPUT", "content": "PAT_ID","dataType": "string"}
     */
    public JSONObject buildRankOverDataObject(String fieldContent, JSONObject jsonOutPut, JSONArray solutionSteps,
                                             JSONObject computeList,JSONObject GPTInput,
                                             List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map
                                             ) {
        // Builds a field reference for OVER clauses. Exactly one dot splits "source.field". No
        // dot, or several dots, keeps the whole text as the field name and lets supplementSource
        // find the source. Any content type other than "calculate" becomes "field". The data type
        // comes from getRowNumberDataType, which also consults the computeList being built.
        String[] split = fieldContent.split("\\.");
        String fieldName = fieldContent;
        String source = "";
        // 带数据源前缀：source.field
        if (split.length == 2) {
            fieldName =  fieldContent.split("\\.")[1];
            source = fieldContent.split("\\.")[0];
        } else {
            source = ConvertorJsonCommonMethod.supplementSource(fieldName,null, GPTInput, jsonOutPut,true,
                    stepAlias_selectedAliasAndFieldName_map);
        }
        String contentType = ConvertorJsonCommonMethod.getContentType(jsonOutPut, fieldName, solutionSteps);
        if (!"calculate".equals(contentType)) {
            contentType = "field";
        }
        return ConvertorJsonCommonMethod.buildDataObject(
                ConvertorJsonCommonMethod.supplementSource(fieldName, source, GPTInput, jsonOutPut, false,
                        stepAlias_selectedAliasAndFieldName_map), source
                , getRowNumberDataType(fieldName, jsonOutPut, solutionSteps, computeList), contentType);
    }

    /**
     * Returns one column/direction map per order item, in text order. A missing direction defaults
     * to "asc" and a given one is lower-cased, so "a DESC, b" gives [{a, desc}, {b, asc}].
     */
    private static List<Map<String, String>> parseOrderItems(String orderContent) {
        List<Map<String, String>> items = new ArrayList<>();
        Matcher itemMatcher = orderItemPattern.matcher(orderContent);

        while (itemMatcher.find()) {
            String column = itemMatcher.group(1);
            // 正确捕获方向关键字
            String direction = itemMatcher.group(2);
            // 规范化默认值
            if (direction == null || direction.isEmpty()) {
                direction = "asc";
            } else {
                direction = direction.toLowerCase();
            }
            Map<String, String> item = new HashMap<>();
            item.put("column", column);
            item.put("direction", direction);
            items.add(item);
        }
        return items;
    }

    //DateSeries(START_DATE,1,END_DATE,'month')
    private List<String> splitFunctionArgs(String input) {
        // Splits argument text on commas outside single quotes and outside brackets, then strips
        // one pair of surrounding quotes from each part. "START_DATE,1,END_DATE,'month'" gives
        // [START_DATE, 1, END_DATE, month]. "FMT(a,b),'x,y'" gives [FMT(a,b), x,y], keeping the
        // quoted comma.
        List<String> parts = new ArrayList<>();
        int start = 0;
        int depth = 0;
        boolean inSingleQuote = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // 处理引号逻辑
            if (c == '\'' && (i == 0 || input.charAt(i - 1) != '\\')) {
                inSingleQuote = !inSingleQuote;
            }
            // 非引号状态下处理括号和逗号
            else if (!inSingleQuote) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == ',' && depth == 0) {
                    parts.add(input.substring(start, i).trim());
                    start = i + 1;
                }
            }
        }
        // 添加最后一个片段
        parts.add(input.substring(start).trim());

        // The last segment is always added, so text ending in a comma yields a trailing empty
        // part. Quotes are stripped only when both ends are quotes and the part is longer than one
        // character, so a lone quote stays.
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            if (part.startsWith("'") && part.endsWith("'") && part.length() > 1) {
                parts.set(i, part.substring(1, part.length() - 1));
            }
        }
        return parts;
    }

    /**
     * Finds a field's type after stripping a "source." prefix when there is exactly one dot. It
     * tries, in order: the step's metric schema (mapped through getDataTypeMap, with unmapped
     * names kept), the step's own computeList, each solution step's computeList, and each solution
     * step's select dataObject aliases. The first hit wins. With no hit, or a schema entry with a
     * blank type, the result is "string".
     */
    private String getDataType(String fieldNameIn, JSONObject step, JSONArray solutionSteps) {
        //3.3.1字段，前面计算的字段，可能要跳着取
        String[] contentSplit = fieldNameIn.split("\\.");
        String fieldName;
        if (contentSplit.length == 2) {
            fieldName = contentSplit[1];
        } else {
            fieldName = fieldNameIn;
        }

        JSONObject metricFieldSchema = ConvertorJsonCommonMethod.getMetricFieldSchema(fieldName, step);
        if (metricFieldSchema.isEmpty()) {
            JSONObject computeObj = step.getJSONObject("computeList");
            if (computeObj != null) {
                JSONArray fieldArr = computeObj.getJSONArray(fieldName);
                if (CollectionUtils.isNotEmpty(fieldArr)) {
                    return fieldArr.getJSONObject(0).getString("valueType");
                }
            }
            for (Object solutionStep : solutionSteps) {
                JSONObject solutionStepObj = (JSONObject) solutionStep;
                JSONObject allCompute = solutionStepObj.getJSONObject("computeList");
                if (null != allCompute) {
                    JSONArray fieldArr = allCompute.getJSONArray(fieldName);
                    if (CollectionUtils.isNotEmpty(fieldArr)) {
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
                        if (Objects.nonNull(dataobject) && fieldName.equals(dataobject.getString("alias"))) {
                            return dataobject.getString("dataType");
                        }
                    }
                }
            }
        } else {
            String dataType = metricFieldSchema.getString("dataType");
            if (StringUtils.isNotBlank(dataType)) {
                return (String) SolutionStepConstants.getDataTypeMap().getOrDefault(dataType, dataType);
            }
        }
        return "string";
    }

    /**
     * Uses the same lookup as getDataType but without prefix stripping or the select-alias search.
     * It adds the computeList under construction, checked after the solution steps. That matters
     * for the first key, when jsonOutPut may not yet hold computeList.
     */
    private String getRowNumberDataType(String fieldName, JSONObject step, JSONArray solutionSteps,
                                      JSONObject computeList) {
        JSONObject metricFieldSchema = ConvertorJsonCommonMethod.getMetricFieldSchema(fieldName, step);
        if (metricFieldSchema.isEmpty()) {
            JSONObject computeObj = step.getJSONObject("computeList");
            if (computeObj != null) {
                JSONArray fieldArr = computeObj.getJSONArray(fieldName);
                if (CollectionUtils.isNotEmpty(fieldArr)) {
                    return fieldArr.getJSONObject(0).getString("valueType");
                }
            }
            for (Object solutionStep : solutionSteps) {
                JSONObject solutionStepObj = (JSONObject) solutionStep;
                JSONObject allCompute = solutionStepObj.getJSONObject("computeList");
                if (null != allCompute) {
                    JSONArray fieldArr = allCompute.getJSONArray(fieldName);
                    if (CollectionUtils.isNotEmpty(fieldArr)) {
                        return fieldArr.getJSONObject(0).getString("valueType");
                    }
                }
            }
            if (computeList != null) {
                JSONArray fieldArr = computeList.getJSONArray(fieldName);
                if (CollectionUtils.isNotEmpty(fieldArr)) {
                    return fieldArr.getJSONObject(0).getString("valueType");
                }
            }
        } else {
            String dataType = metricFieldSchema.getString("dataType");
            if (StringUtils.isNotBlank(dataType)) {
                return (String) SolutionStepConstants.getDataTypeMap().getOrDefault(dataType, dataType);
            }
        }
        return "string";
    }
}
