/*
 * Builds the select part of a step from the "S" list of a simple query. It also records in the
 * shared context a data tag for each measure column and a date grain for each aliased date column.
 * A lone "*" selects every field of the first metric's fieldSchema. Otherwise each entry is a
 * plain field or an aggregate written as FUNC(args)#alias#title, and each aggregate is also
 * registered in the step's computeList through processCompute. After the loop it marks the step
 * distinct when any entry had the "distinct " prefix, then calls setDimensionCount with the step
 * and context.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单问题中特定处理类
 */
public class EasySelectProcesser {

    private static final Logger log = LoggerFactory.getLogger(EasySelectProcesser.class);


    public void processSelect(JSONObject easySqlJson, JSONObject step,
                              JSONObject context) throws BussinessException {
        // A missing or empty S leaves the step and the context untouched, including their dataTag
        // and aliasGrain keys.
        if (CollectionUtils.isEmpty(easySqlJson.getJSONArray("S"))) {
            return;
        }

        JSONArray data = easySqlJson.getJSONArray("S");
        // Only a list holding exactly one "*" selects all fields; a "*" next to other entries goes
        // through the normal loop like any other item.
        if (data.size() == 1 && data.get(0).equals("*")){
            buildDetailSelect(step,context);
            return;
        }

        // Set by any single entry with the distinct prefix, and it then applies to the whole step
        // rather than to that one column.
        Boolean ifDistinct = false;

        String metricId = ConvertorJsonCommonMethod.getMetricId(step);
        JSONArray selectArray = new JSONArray();

        List<JSONObject> dataTagList = new ArrayList<>();
        List<JSONObject> aliasGrainList = new ArrayList<>();
        for (Object item : data) {
            // replace removes every occurrence of "distinct " in the entry, not just the leading
            // one.
            if (item.toString().startsWith("distinct ")) {
                item = item.toString().replace("distinct ","");
                ifDistinct = true;
            }

            JSONObject dataTag = new JSONObject();
            JSONObject aliasGrain = new JSONObject();
            // Example: "MAX(amount)#amount_Max#Amount_Max" splits into three parts and is handled
            // as an aggregate. With exactly two #-parts, only the text before # is kept and split
            // on dots. A single part is a plain field name.
            String[] split = item.toString().split("#");
            if (split.length == 2) {
                split = split[0].split("\\.");
            }
            JSONObject selectObj = new JSONObject();
            JSONObject dataObject = new JSONObject();
            JSONObject language = new JSONObject();//用于data里面可能是带函数的计算字段，多语种无法判断
            if (split.length == 3) {
                String title = split[2];
                //取max括号里面的字段名，如果有逗号，取第一个字段名,若包含DISTINCT 需要去掉
                String fieldName = split[0].substring(split[0].indexOf("(") + 1, split[0].indexOf(")")).trim();
                // Example: "COUNT(distinct user_id)" yields "distinct user_id" between the
                // parentheses; it has no comma, and the replace below leaves "user_id" for the
                // schema check.
                fieldName = fieldName.split(",")[0];
                if (fieldName.contains("distinct ")) {
                    fieldName = fieldName.replace("distinct ","");
                }
                // A true result aborts the whole select before anything is written to the step or
                // context.
                if (ConvertorJsonCommonMethod.checkFieldInSchema(fieldName,step,null)) {
                    throw new BussinessException("checkFieldIsFalse");
                }
                // processCompute receives the full entry, including alias and title, and does its
                // own #-split to build the computeList entry.
                processCompute(step, item.toString());
                String alias = split[1];
                String dataType = ConvertorJsonCommonMethod.getDataType4Easy(fieldName,step);
                //度量字段才处理dataTag
                if (ConvertorJsonCommonMethod.isMeasure(dataType)) {
                    dataTag = buildDataTag(step,alias, fieldName);
                }
                // A date grain is recorded only when the parentheses hold exactly two
                // comma-separated parts. The second part is mapped through the date grain map and
                // falls back to itself when unmapped.
                if ("datetime".equals(dataType)) {
                    //时间字段按string处理
                    dataType = "string";
                    //MONTH(stat_date,get_month) month_Max	月份_Max
                    String content = split[0].substring(split[0].indexOf("(") + 1, split[0].indexOf(")")).trim();
                    String[] dateSplit = content.split(",");
                    if (dateSplit.length == 2) {
                        aliasGrain.put("alias",alias);
                        aliasGrain.put("grain",SolutionStepConstants.getDateGrainMap().getOrDefault(dateSplit[1].trim(),dateSplit[1].trim()));
                    }
                }
                // The column's content is the alias, not the source field, with contentType
                // calculate.
                dataObject = ConvertorJsonCommonMethod.buildDataObject(alias,metricId,dataType,"calculate");
                dataObject.put("title",title);
                dataObject.put("alias",alias);
                JSONObject languageTitle = new JSONObject();
                // Both the simplified and the traditional Chinese forms of the title are stored,
                // using opencc4j's converter.
                languageTitle.put("zh_CN", ZhTwConverterUtil.toSimple(title));
                languageTitle.put("zh_TW", ZhTwConverterUtil.toTraditional(title));
                language.put("title",languageTitle);
            }
            //单值的一般是group by字段
            if (split.length == 1 && !ConvertorJsonCommonMethod.checkFieldInSchema(split[0],step,null)) {
                String fieldName = split[0];
                dataTag = buildSelectNormalField(step, fieldName, dataObject, metricId, dataTag,language,context);
            }
            // Every S entry adds a column, even one that matched neither branch. When a
            // single-part field gets a true result from checkFieldInSchema, its data object holds
            // only this language key.
            dataObject.put("language",language);
            selectObj.put("dataObject",dataObject);
            selectArray.add(selectObj);
            if (!dataTag.isEmpty()) {
                dataTagList.add(dataTag);
            }
            if (!aliasGrain.isEmpty()) {
                aliasGrainList.add(aliasGrain);
            }
        }
        step.put("select",selectArray);
        if (ifDistinct) {
            step.put("distinct", true);
        }
        // The context's dataTag and aliasGrain lists are replaced on each call, not appended to.
        context.put("dataTag", dataTagList);
        context.put("aliasGrain",aliasGrainList);
        ConvertorJsonCommonMethod.setDimensionCount(step,context);
    }

    /**
     * Used for select *: every field in the first metricInfo entry's fieldSchema becomes a field
     * column. Its type is the schema dataType mapped through the data type map, falling back to
     * the raw type. The step must already carry a non-empty metricInfo, which EasyFromProcesser
     * sets. Unlike processSelect, it sets no aliasGrain and does not call setDimensionCount.
     */
    private void buildDetailSelect(JSONObject step, JSONObject context) {
        String metricId = ConvertorJsonCommonMethod.getMetricId(step);
        List<JSONObject> dataTagList = new ArrayList<>();

        JSONArray fieldSchemaList = step.getJSONArray("metricInfo").getJSONObject(0).getJSONArray("fieldSchema");
        JSONArray selectArray = new JSONArray();
        //直接取fieldSchema作为select维度
        fieldSchemaList.forEach(item -> {
            JSONObject dataTag = new JSONObject();
            JSONObject fieldSchema = ((JSONObject)item);
            JSONObject selectObj = new JSONObject();
            JSONObject dataObject = new JSONObject();
            JSONObject language = new JSONObject();
            String fieldName = fieldSchema.getString("name");
            // The title is trimmed, so each schema entry must carry a non-null title.
            String title = fieldSchema.getString("title").trim();
            String metricDataType = fieldSchema.getString("dataType");
            String dataType = (String) SolutionStepConstants.getDataTypeMap().getOrDefault(metricDataType,metricDataType);
            if (ConvertorJsonCommonMethod.isMeasure(dataType)) {
                dataTag = buildDataTag(step,fieldName, fieldName);
            }
            dataObject = ConvertorJsonCommonMethod.buildDataObject(fieldName,metricId,dataType,"field");
            dataObject.put("alias",fieldName);
            dataObject.put("title",title);
            selectObj.put("dataObject",dataObject);
            ConvertorJsonCommonMethod.getLanguage(fieldSchema,language);
            dataObject.put("language",language);
            selectArray.add(selectObj);
            if (!dataTag.isEmpty()) {
                dataTagList.add(dataTag);
            }
        });
        step.put("select",selectArray);
        context.put("dataTag", dataTagList);
    }

    /**
     * Builds the tag for a measure column from its alias and the first metric's formula.
     * businessType comes from the field's schema when non-empty, else from the metric. A field for
     * which ifCount returns true is forced to Quantity. language stays an empty string unless the
     * metric has a lang object, in which case it wraps that object's formula entry.
     */
    public JSONObject buildDataTag(JSONObject step,String alias, String fieldName) {
        JSONObject dataTag = new JSONObject();
        JSONObject metricInfo = step.getJSONArray("metricInfo").getJSONObject(0);
        dataTag.put("alias",alias);
        dataTag.put("formula",metricInfo.getString("formula"));
        dataTag.put("language","");
        JSONObject fieldSchema = ConvertorJsonCommonMethod.getMetricFieldSchema4Easy(fieldName,step);
        //业务类型：配置中的数（ Quantity，收益26、Revenue、費用27、Cost、金額28、Amount、單價29、Price）
        if (StringUtils.isNotEmpty(fieldSchema.getString("businessType"))) {
            dataTag.put("businessType",fieldSchema.getString("businessType"));
        } else {
            dataTag.put("businessType",metricInfo.getString("businessType"));
        }
        if (ConvertorJsonCommonMethod.ifCount(fieldName,step)) {
            dataTag.put("businessType","Quantity");
        }
        if (null != metricInfo.getJSONObject("lang")) {
            JSONObject formulaLang = metricInfo.getJSONObject("lang").getJSONObject("formula");
            JSONObject formulaLangObj = new JSONObject();
            formulaLangObj.put("formula",formulaLang);
            dataTag.put("language",formulaLangObj);
        }
        return dataTag;
    }

    /**
     * Fills the caller's dataObject and language in place for a plain field column. It returns a
     * new tag for a measure field and otherwise the tag passed in. Title and language are copied
     * only when a field schema is found.
     */
    private JSONObject buildSelectNormalField(JSONObject step, String fieldName, JSONObject dataObject, String metricId, JSONObject dataTag, JSONObject language,JSONObject context) {
        JSONObject fieldSchema = ConvertorJsonCommonMethod.getMetricFieldSchema4Easy(fieldName,step);
        dataObject.put("content",fieldName);
        dataObject.put("source",metricId);
        dataObject.put("contentType", "field");
        String dataType = ConvertorJsonCommonMethod.getDataType4Easy(fieldName,step);
        if (ConvertorJsonCommonMethod.isMeasure(dataType)) {
            //度量字段才处理dataTag
            dataTag = buildDataTag(step,fieldName, fieldName);
        }
        dataObject.put("dataType",dataType);
        dataObject.put("alias", fieldName);
        if (fieldSchema != null) {
            dataObject.put("title",fieldSchema.getString("title").trim());
            ConvertorJsonCommonMethod.getLanguage(fieldSchema,language);
        }
        return dataTag;
    }


    /**
     * Registers an aggregate in the step's computeList under its alias. The value is a one-element
     * array whose object holds newField, calFunction, params, valueType and an optional distinct
     * flag. computeList is written back to the step on every call, even when the entry lacks three
     * #-parts and nothing was added.
     */
    private void processCompute(JSONObject step, String item) throws BussinessException {
        JSONObject computeObj = null;
        if (step.containsKey("computeList")) {
            computeObj = step.getJSONObject("computeList");
        } else {
            computeObj = new JSONObject();
        }

        String[] orderByItem = item.split("#");
        if (orderByItem.length == 3) {
            //MIN(D11#1011766376000397#FundDate,MinDate) FundDate_Min  日期_Min
            boolean ifDistinct = false;
            JSONObject calFunctionObj = new JSONObject();
            JSONArray calFunctionList = new JSONArray();
            String aggregate = orderByItem[0];
            if (aggregate.contains("distinct ")) {
                ifDistinct = true;
                aggregate = aggregate.replace("distinct ","");
            }
            String aggFunction = aggregate.substring(0,aggregate.indexOf("(")).trim();
            // The function name is upper-cased before the lookup, so "sum" and "SUM" both match;
            // an unsupported name stops the conversion with convertError.
            if (!SolutionStepConstants.getcalFuctionTypeList().contains(aggFunction.toUpperCase())) {
                log.error("compute计算字段方法暂不支持：{} 方法",aggFunction);
                throw new BussinessException("convertError");
            }
            String aggContent = aggregate.substring(aggregate.indexOf("(") + 1,aggregate.indexOf(")")).trim();
            String alias = orderByItem[1];
            calFunctionObj.put("newField",alias);
            calFunctionObj.put("calFunction",aggFunction);
            JSONArray params = new JSONArray();
            if (StringUtils.isNotBlank(aggContent)) {
                // Each comma-separated argument becomes a param sourced from the step's metric.
                // Its content, contentType and dataType are derived from getPostDotElement of the
                // argument.
                List<String> paramsList = Arrays.asList(aggContent.split(","));
                for (int i=0; i < paramsList.size(); i++) {
                    String param = paramsList.get(i).trim();
                    JSONObject fieldObj = new JSONObject();
                    fieldObj.put("source",ConvertorJsonCommonMethod.getMetricId(step));
                    fieldObj.put("content",ConvertorJsonCommonMethod.getPostDotElement(param));
                    fieldObj.put("contentType",
                            ConvertorJsonCommonMethod.getContentType4Easy(step,ConvertorJsonCommonMethod.getPostDotElement(param)));
                    //DateFormat(D11#1011766376000397#FundDate,MinDate) 的第二个参数是日期格式
                    if (i == 1 &&
                         "DateFormat".equalsIgnoreCase(aggFunction)) {
                        fieldObj.put("contentType","dateFormat");
                    }
                    fieldObj.put("dataType",
                            ConvertorJsonCommonMethod.getDataType4Easy(ConvertorJsonCommonMethod.getPostDotElement(param),step));
                    params.add(fieldObj);
                }
            }
            List<String> types = new ArrayList<>();
            for (Object param : params) {
                types.add(((JSONObject)param).getString("dataType"));
            }
            // A one-argument call such as SUM(amount) is padded with a null second type so that
            // determineResultType always gets two. With three or more arguments, only the first
            // two types are used.
            if (types.size() == 1) {
                types.add(null);
            }
            calFunctionObj.put("valueType",ConvertorJsonCommonMethod.determineResultType(aggFunction.toUpperCase(),types.get(0), types.get(1)));
            calFunctionObj.put("params",params);
            if (ifDistinct) {
                calFunctionObj.put("distinct",true);
            }
            calFunctionList.add(calFunctionObj);
            // A later aggregate with the same alias replaces the earlier entry in computeList.
            computeObj.put(alias,calFunctionList);
        }

        step.put("computeList",computeObj);
    }


    /**
     * Reorders the step's select columns so string and datetime columns come before measure
     * columns. Columns that compare equal keep their relative order, since Collections.sort is
     * stable. The map argument only acts as a gate: when it is empty the selection is left
     * unchanged.
     */
    private void newFieldPutInFront(JSONObject step, Map<String, Integer> supplementSelectOrderMap) {
        if (supplementSelectOrderMap.isEmpty()) {
            return;
        }
        JSONArray selectList = step.getJSONArray("select");
        if (CollectionUtils.isEmpty(selectList)) {
            return;
        }
        log.info("before newFieldPutInFront selectList {}",selectList);
        List<JSONObject> jsonObjectList = new ArrayList<>();
        // 将JSONArray中的元素添加到ArrayList中
        for (int i = 0; i < selectList.size(); i++) {
            jsonObjectList.add(selectList.getJSONObject(i));
        }
        // Any failure while sorting, such as a column without a dataObject or dataType, is logged
        // and leaves the original select array on the step.
        try {
            Collections.sort(jsonObjectList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    String dataType1 = o1.getJSONObject("dataObject").getString("dataType");
                    String dataType2 = o2.getJSONObject("dataObject").getString("dataType");
                    // Only a string or datetime column paired with a measure column is ordered;
                    // any other pair, such as two measures, compares as equal.
                    if ( (dataType1.equalsIgnoreCase("string") || dataType1.equalsIgnoreCase("datetime"))
                            && ConvertorJsonCommonMethod.isMeasure(dataType2)) {
                        return -1;
                    } else if (ConvertorJsonCommonMethod.isMeasure(dataType1)
                            && (dataType2.equalsIgnoreCase("string") || dataType2.equalsIgnoreCase("datetime"))) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            // 将排序后的ArrayList转换回JSONArray
            JSONArray sortedJsonObjects = new JSONArray();
            for (JSONObject jsonObject : jsonObjectList) {
                sortedJsonObjects.add(jsonObject);
            }
            log.info("after newFieldPutInFront selectList {}",sortedJsonObjects);
            step.put("select",sortedJsonObjects);
        } catch (Exception e) {
            log.error("newFieldPutInFront error: ",e);
        }
    }



}
