/*
 * Builds the "select" array of a step's output JSON from the model's "S" section and records which
 * field names and aliases each step selects. getSelectJson drives the work: processSelect turns
 * each "field" entry into a dataObject with source, content, type, alias and a Chinese title, and
 * turns each "dataset" entry into a sub-query placeholder. For the last step, buildDataTag and
 * buildAliasGrain then read that select array and write measure tags and date grains into the
 * shared context. computeMap is shared and mutated across these calls: processSelect copies
 * compute entries onto aliases, and buildDataTag adds default entries that replaceBusinessType
 * later reads. processSelect must therefore run before the two builders, since both read
 * jsonOutPut's "select".
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectProcesser {
    private static final Logger log = LoggerFactory.getLogger(SelectProcesser.class);

    /**
     * The select is built only when GPTInput holds a non-null "S" object. dataTag and aliasGrain
     * are written to context only on the last step, and only when non-empty, so a null from
     * buildAliasGrain leaves context unchanged.
     */
    public void getSelectJson(JSONObject GPTInput, JSONObject jsonOutPut, JSONObject context, Map<String, String> otherInfoMap, JSONArray solutionSteps, boolean isLast, Map<String, JSONObject> computeMap, Map<String, List<StepFieldInfo>> selectedAliasAndFieldName, List<String> rowNumberList, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        if (GPTInput.containsKey("S") && GPTInput.getJSONObject("S") != null) {
            processSelect(GPTInput.getJSONObject("S"), jsonOutPut, otherInfoMap, solutionSteps, selectedAliasAndFieldName, computeMap, GPTInput, stepAlias_selectedAliasAndFieldName_map);
            if (isLast) {
                List<JSONObject> dataTagList = buildDataTag(computeMap, jsonOutPut, solutionSteps, context, rowNumberList);
                if (CollectionUtils.isNotEmpty(dataTagList)) {
                    context.put("dataTag", dataTagList);
                }
                List<JSONObject> aliasGrainList = buildAliasGrain(jsonOutPut, solutionSteps);
                if (CollectionUtils.isNotEmpty(aliasGrainList)) {
                    context.put("aliasGrain", aliasGrainList);
                }
                //设置维度字段的个数
                ConvertorJsonCommonMethod.setDimensionCount(jsonOutPut, context);
            }
        }
        // This append happens even when there is no "S" section, so each call adds exactly one map
        // to the per-step list, possibly an empty one.
        stepAlias_selectedAliasAndFieldName_map.add(selectedAliasAndFieldName);

    }

    /**
     * selectTitleMap is the caller's otherInfoMap: three-part field entries write their titles
     * into it, and the title lookups below read from it, so titles set by earlier calls are also
     * visible here.
     */
    private void processSelect(JSONObject selectJson, JSONObject jsonOutPut, Map<String, String> selectTitleMap, JSONArray solutionSteps, Map<String, List<StepFieldInfo>> selectedAliasAndFieldName, Map<String, JSONObject> computeMap, JSONObject GPTInput, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        JSONArray selectArray = new JSONArray();
        JSONArray fieldArray = selectJson.getJSONArray("field");
        JSONArray subQueryArray = selectJson.getJSONArray("dataset");
        // Distinct applies to the whole select: a single field carrying "distinct " marks the step
        // distinct.
        Boolean ifDistinct = false;

        if (CollectionUtils.isNotEmpty(fieldArray)) {
            List<StepFieldInfo> selectFieldList = new ArrayList<>();
            for (Object item : fieldArray) {
                if (item.toString().contains("distinct ")) {
                    item = item.toString().replace("distinct ", "");
                    ifDistinct = true;
                }
                String source = "";
                JSONObject selectObj = new JSONObject();
                JSONObject dataObject = new JSONObject();
                JSONObject language = new JSONObject();
                //selectField字段
                String fieldContent = item.toString();
                // A field entry split on "#" has one part (bare field), two parts (only the first
                // part is used) or three parts (field#alias#title). For example,
                // "t.amt#total#Total amount" yields source "t", field "amt" and alias "total", and
                // stores selectTitleMap["total"] = "Total amount".
                String[] selectAlias = fieldContent.split("#");
                int selectAliasSize = selectAlias.length;
                //解析selectField字段
                if (selectAliasSize == 2) {
                    fieldContent = selectAlias[0];
                }
                // A two-element result means the content is written as "source.field", so source
                // and field are taken from the dot split. Otherwise the source is resolved below.
                String[] split = ConvertorJsonCommonMethod.getContentWithIfConst(jsonOutPut, solutionSteps, fieldContent);
                String fieldName = fieldContent;
                String alias = "";
                if (split.length == 2) {
                    fieldName = fieldContent.split("\\.")[1];
                    source = fieldContent.split("\\.")[0];
                } else {
                    //先算现有的指标是否满足字段
                    String metricSource = GPTInput.getJSONObject("F").getString("metric");
                    boolean ifFromCurrentMetric = ConvertorJsonCommonMethod.checkFromCurrentMetric(fieldName, jsonOutPut, metricSource);
                    if (ifFromCurrentMetric) {
                        source = metricSource;
                    } else {
                        source = ConvertorJsonCommonMethod.supplementSource(fieldName, null, GPTInput, jsonOutPut, true, stepAlias_selectedAliasAndFieldName_map);
                    }
                }
                String title = "";
                // The three-part form overrides the field and source derived above, re-splitting
                // its first part on "." in case it carries a source prefix.
                if (selectAliasSize == 3) {
                    fieldName = selectAlias[0];
                    alias = selectAlias[1];

                    //解析alias内容
                    String[] splitSelect = selectAlias[0].split("\\.");

                    //防止GPT把fieldName和Source混淆
                    if (splitSelect.length == 2) {
                        fieldName = splitSelect[1];
                        source = splitSelect[0];
                    } else {
                        source = ConvertorJsonCommonMethod.supplementSource(fieldName, null, GPTInput, jsonOutPut, true, stepAlias_selectedAliasAndFieldName_map);
                    }
                    selectTitleMap.put(alias, selectAlias[2]);
                }

                //select字段不在schema中存在
                if (ConvertorJsonCommonMethod.checkFieldInSchema(fieldName, jsonOutPut, solutionSteps)) {
                    throw new BussinessException("checkFieldIsFalse");
                }

                //如果跟计算字段匹配上，则需要在compute中增加该字段
                if (Objects.nonNull(computeMap.get(fieldName))) {
                    computeMap.put(alias, computeMap.get(fieldName));
                }

                //补全字段来源
                dataObject.put("content", ConvertorJsonCommonMethod.supplementSource(fieldName, source, GPTInput, jsonOutPut, false, stepAlias_selectedAliasAndFieldName_map));

                dataObject.put("source", source);
                String contentType = ConvertorJsonCommonMethod.getContentType(jsonOutPut, fieldName, solutionSteps);
                //如果title中有别名设置别名，取select中的title
                if (!"calculate".equals(contentType) && selectTitleMap.containsKey(fieldName)) {
                    contentType = "field";
                }
                dataObject.put("contentType", contentType);

                //计算dataType
                dataObject.put("dataType", ConvertorJsonCommonMethod.getDataType(fieldName, jsonOutPut, solutionSteps));

                //计算alias
                if (StringUtils.isBlank(alias)) {
                    // Default alias is source#stepAlias#field. For example, source "t", step alias
                    // "s2" and field "amt" give "t#s2#amt".
                    alias = source + "#" + jsonOutPut.getString("alias") + "#" + fieldName;
                }
                dataObject.put("alias", alias);

                //存入selectFieldList
                StepFieldInfo stepFieldInfo = new StepFieldInfo();
                stepFieldInfo.setFieldName(fieldName).setAliasName(alias);
                selectFieldList.add(stepFieldInfo);
                StepFieldInfo stepFieldInfo1 = new StepFieldInfo();
                stepFieldInfo1.setFieldName(ConvertorJsonCommonMethod.supplementSource(fieldName, source, GPTInput, jsonOutPut, false, stepAlias_selectedAliasAndFieldName_map)).setAliasName(alias);
                selectFieldList.add(stepFieldInfo1);

                //获取title
                if (contentType.equals("calculate") && selectTitleMap.containsKey(fieldName)) {
                    title = selectTitleMap.get(fieldName);
                }
                if (contentType.equals("field")) {
                    title = selectTitleMap.get(alias);
                    if (StringUtils.isBlank(title)) {
                        title = selectTitleMap.get(fieldName);
                    }
                    if (selectAliasSize == 1 && StringUtils.isBlank(title)) {
                        JSONObject fieldSchema = ConvertorJsonCommonMethod.getMetricFieldSchema(fieldName, jsonOutPut);
                        title = fieldSchema.getString("title").trim();
                    }
                }

                //获取title多语言的翻译
                JSONObject languageTitle = new JSONObject();
                // The same title is stored in simplified and traditional Chinese forms.
                languageTitle.put("zh_CN", ZhTwConverterUtil.toSimple(title));
                languageTitle.put("zh_TW", ZhTwConverterUtil.toTraditional(title));
                language.put("title", languageTitle);

                dataObject.put("title", title);
                // This overwrites the contentType set earlier: a "calculate" type is kept only if
                // the current step's computeList contains the field, otherwise it becomes "field".
                dataObject.put("contentType", checkSelectContentType(jsonOutPut, fieldName, contentType));

                dataObject.put("language", language);

                selectObj.put("dataObject", dataObject);
                selectArray.add(selectObj);
            }
            if (CollectionUtils.isNotEmpty(selectFieldList)) {
                // Keyed by the step's alias, so a repeated step alias replaces the earlier list.
                selectedAliasAndFieldName.put(jsonOutPut.getString("alias"), selectFieldList);
            }
        }

        // Each dataset entry becomes the same fixed subQuery placeholder; the entry's own contents
        // are not read.
        if (CollectionUtils.isNotEmpty(subQueryArray)) {
            subQueryArray.forEach(item -> {
                JSONObject subQueryObj = new JSONObject();
                subQueryObj.put("metric", "subQuery");
                subQueryObj.put("datasetType", "subQuery");
                JSONObject dataSetObject = new JSONObject();
                dataSetObject.put("datasetObject", subQueryObj);
                selectArray.add(dataSetObject);
            });
        }
        // Replaces any existing "select" on the step output.
        jsonOutPut.put("select", selectArray);
        if (ifDistinct) {
            jsonOutPut.put("distinct", true);
        }
    }

    /**
     * 构建dataTag list
     *
     * @param computeMap
     * @param jsonOutPut
     * @param solutionSteps
     * @param context
     * @param rowNumberList
     * @return
     */
    public List<JSONObject> buildDataTag(Map<String, JSONObject> computeMap, JSONObject jsonOutPut, JSONArray solutionSteps, JSONObject context, List<String> rowNumberList) {
        // Produces one tag per measure column in the select, skipping row-number columns, with
        // formula and language left empty. A measure missing from computeMap first gets a default
        // entry: the select's source as alias, the datasetObject of the first step with that
        // alias, and a null businessType. replaceBusinessType then resolves that null to the
        // metric's own business type.
        JSONArray jsonArray = jsonOutPut.getJSONArray("select");
        List<JSONObject> dataTagList = new ArrayList<>();
        jsonArray.forEach(item -> {
            JSONObject datasetObj = (JSONObject) item;
            JSONObject select = datasetObj.getJSONObject("dataObject");
            String dataType = select.getString("dataType");
            // Dimension columns get no dataTag; they are handled by buildAliasGrain instead.
            if (!ConvertorJsonCommonMethod.isMeasure(dataType)) {
                return;
            }
            JSONObject dataTag = new JSONObject();
            //alias
            dataTag.put("alias", select.getString("alias"));
            //公式先暂定是空，后续再修改
            dataTag.put("formula", "");
            //法文先暂定是空，后续再修改
            dataTag.put("language", "");
            //businessType
            String content = select.getString("content");
            //防止出现select字段别名为A,info.A#A#总和计算指标
            String[] split = content.split("#");
            // Content with three "#" parts is reduced to its third part. For example,
            // "t.amt#amt#sum" becomes "sum", and that is the key used for the row-number and
            // computeMap checks.
            if (split.length == 3) {
                content = split[2];
            }
            //如果是#row_number
            if (rowNumberList.contains(content)) {
                return;
            }
            if (!computeMap.containsKey(content)) {
                JSONObject jsonObject = new JSONObject();
                String alias = select.getString("source");
                jsonObject.put("alias", alias);
                for (Object solutionStep : solutionSteps) {
                    JSONObject solutionStepObj = (JSONObject) solutionStep;
                    if (alias.equals(solutionStepObj.getString("alias"))) {
                        jsonObject.put("datasetObject", solutionStepObj.getString("datasetObject"));
                        break;
                    }
                }
                jsonObject.put("businessType", null);
                computeMap.put(content, jsonObject);
            }
            //如果buesiness type包含占比，直接返回占比
            String replaceBusinessType = replaceBusinessType(jsonOutPut, content, computeMap, solutionSteps, context);
            dataTag.put("businessType", replaceBusinessType);
            dataTagList.add(dataTag);
        });
        return dataTagList;
    }

    /**
     * For each dimension column, looks up its compute definition. When the first definition is a
     * DateFormat call with exactly two params, the second param's content becomes the column's
     * "grain". Only columns with a non-blank grain are returned. Any exception is logged and null
     * is returned, which getSelectJson then ignores.
     */
    private List<JSONObject> buildAliasGrain(JSONObject jsonOutPut, JSONArray solutionSteps) {
        try {
            JSONArray jsonArray = jsonOutPut.getJSONArray("select");
            List<JSONObject> aliasGrainList = new ArrayList<>();
            jsonArray.forEach(item -> {
                JSONObject datasetObj = (JSONObject) item;
                JSONObject select = datasetObj.getJSONObject("dataObject");
                String dataType = select.getString("dataType");
                if (ConvertorJsonCommonMethod.isMeasure(dataType)) {
                    return;
                }
                JSONObject aliasGrain = new JSONObject();
                aliasGrain.put("alias", select.getString("alias"));
                String content = select.getString("content");

                //防止出现select字段别名为A,info.A#A#总和计算指标
                String[] split = content.split("#");
                if (split.length == 3) {
                    content = split[2];
                }

                JSONArray dateComputeArray = new JSONArray();
                // With solution steps present, every step's computeList is scanned without a
                // break, so the last step that defines the content wins. Without steps, only the
                // current output's computeList is used.
                if (CollectionUtils.isNotEmpty(solutionSteps)) {
                    for (Object solutionStep : solutionSteps) {
                        JSONObject solutionStepObj = (JSONObject) solutionStep;
                        JSONObject allCompute = solutionStepObj.getJSONObject("computeList");
                        if (null != allCompute && allCompute.containsKey(content)) {
                            dateComputeArray = allCompute.getJSONArray(content);
                        }
                    }
                } else {
                    JSONObject computeObj = jsonOutPut.getJSONObject("computeList");
                    if (null != computeObj && computeObj.containsKey(content)) {
                        dateComputeArray = computeObj.getJSONArray(content);
                    }
                }
                if (CollectionUtils.isNotEmpty(dateComputeArray)) {
                    // Only the first compute definition for the column is inspected.
                    JSONObject jsonObject = dateComputeArray.getJSONObject(0);
                    String calFunction = jsonObject.getString("calFunction");
                    if (StringUtils.isNotBlank(calFunction) && "DateFormat".equals(calFunction)) {
                        //判断参数个数,按要求 就俩个参数
                        JSONArray paramArray = jsonObject.getJSONArray("params");
                        if (CollectionUtils.isNotEmpty(paramArray) && paramArray.size() == 2) {
                            aliasGrain.put("grain", paramArray.getJSONObject(1).getString("content"));
                        }
                    }
                }
                if (aliasGrain.containsKey("grain") && StringUtils.isNotBlank(aliasGrain.getString("grain"))) {
                    aliasGrainList.add(aliasGrain);
                }
            });
            return aliasGrainList;
        } catch (Exception e) {
            log.error("buildAliasGrain is error {}", e);
            return null;
        }
    }

    /**
     * 如果在compute中，返回calculate，如果不在，返回field
     *
     * @param step
     * @param fieldName
     * @param contentType
     * @return
     */
    private String checkSelectContentType(JSONObject step, String fieldName, String contentType) {
        if (!"calculate".equals(contentType)) {
            return contentType;
        }
        JSONObject computeObj = step.getJSONObject("computeList");
        if (null != computeObj && computeObj.containsKey(fieldName)) {
            return "calculate";
        }
        return "field";
    }

    /**
     * 替换businessType的名称
     *
     * @param content
     * @param computeMap
     * @param solutionSteps
     * @return
     */

    private String replaceBusinessType(JSONObject jsonOutPut,
                                       String content,
                                       Map<String, JSONObject> computeMap,
                                       JSONArray solutionSteps,
                                       JSONObject context) {
        //根据content找到datasetObject
        JSONObject jsonObject = computeMap.get(content);
        // computeMap must hold content here; buildDataTag guarantees this by adding a default
        // entry before calling. A "Rate" type from the model wins outright, with no metric lookup.
        String gptBusinessType = jsonObject.getString("businessType");
        if ("Rate".equals(gptBusinessType)) {
            return gptBusinessType;
        }
        String metricBusinessType = "";
        //根据datasetObject找到真的的datasetType 如果是step字段，需要找到step的dataset 如果是allData 直接 找到metricinfo中数据
        JSONArray metricInfoList = jsonOutPut.getJSONArray("metricInfo");
        // Requires "metricInfo" to be present. With a single metric, the type comes from that
        // metric, or, when context has "scelect_dataSet", from the field's schema entry. A field
        // absent from the schema gives an empty object, so the type becomes null.
        if (metricInfoList.size() == 1) {
            if (context.containsKey("scelect_dataSet")) {
                JSONObject fieldSchema = getFieldSchema(content, metricInfoList.getJSONObject(0));
                if (Objects.nonNull(fieldSchema)) {
                    metricBusinessType = fieldSchema.getString("businessType");
                }
            } else {
                metricBusinessType = metricInfoList.getJSONObject(0).getString("businessType");
            }
        } else {
            // With several metrics, the metric id comes from the compute entry's datasetObject.
            // For an all-data type, the id is the value stored under the key named by that type.
            // For "step", it is the referenced step's dataset metric.
            JSONObject dataObject = jsonObject.getJSONObject("datasetObject");
            if (null != dataObject) {
                String metricId = null;
                String dataSetType = dataObject.getString("datasetType");
                if (SolutionStepConstants.ALL_DATA_DATASET_TYPE.contains(dataSetType)) {
                    metricId = dataObject.getString(dataSetType);
                } else if ("step".equals(dataSetType)) {
                    // No break here, so the last step with a matching alias supplies the metric
                    // id.
                    for (int i = 0; i < solutionSteps.size(); i++) {
                        JSONObject step = solutionSteps.getJSONObject(i);
                        if (dataObject.getString("alias").equals(step.getString("alias"))) {
                            metricId = step.getJSONObject("datasetObject").getString("metric");
                        }
                    }
                }
                log.info("metricIDAndContent {},{}", content, metricId);
                if (metricId != null) {
                    for (Object metric : metricInfoList) {
                        JSONObject metricObj = (JSONObject) metric;
                        if (metricObj.getString("metricId").equals(metricId)) {
                            metricBusinessType = metricObj.getString("businessType");
                            if (context.containsKey("scelect_dataSet")) {
                                JSONObject fieldSchema = getFieldSchema(content, metricObj);
                                if (Objects.nonNull(fieldSchema)) {
                                    metricBusinessType = fieldSchema.getString("businessType");
                                }
                            } else {
                                metricBusinessType = metricObj.getString("businessType");
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Final choice: a null model type falls back to the metric type. Otherwise the model type
        // is kept except for two overrides, for example model "amount" with metric "unitPrice"
        // returns "unitPrice", and model "Quantity" with metric "days" returns "days".
        if (gptBusinessType == null) {
            return metricBusinessType;
        } else {
            //如果是单价的时候，用金额替换
            if ("amount".equals(gptBusinessType) && "unitPrice".equals(metricBusinessType)) {
                return "unitPrice";
            }
            //如果数量是天数
            if ("Quantity".equals(gptBusinessType) && "days".equals(metricBusinessType)) {
                return "days";
            }
        }
        return gptBusinessType;
    }


    /**
     * Linear search of the metric's "fieldSchema" by "name", returning the first match. It never
     * returns null: a missing array or an unmatched name yields a new empty JSONObject.
     */
    public JSONObject getFieldSchema(String fieldName, JSONObject metricObjJson) {
        JSONArray fieldSchema = metricObjJson.getJSONArray("fieldSchema");
        if (CollectionUtils.isNotEmpty(fieldSchema)) {
            for (Object field : fieldSchema) {
                JSONObject fieldObj = (JSONObject) field;
                String name = fieldObj.getString("name");
                if (fieldName.equals(name)) {
                    return fieldObj;
                }
            }
        }
        return new JSONObject();
    }
}
