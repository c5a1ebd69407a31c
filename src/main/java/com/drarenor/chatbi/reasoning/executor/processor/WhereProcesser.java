/*
 * Converts the W entry of an input JSON into a nested filter tree of left/operator/right
 * conditions and stores it under filter in the output JSON. getWhereFilter passes the entry to
 * processWhereOrHaving, which normalizes it, chooses and/or as the top logic and hands the value
 * to processLogicalJson. A JSON object holding and/or arrays goes to buildObjectFilterJson, and a
 * plain JSON array goes to buildArrayFilterJson. Each condition string is split into field,
 * operator and value, then routed by operator to buildBtwFilter, buildOperatorIn or
 * buildCommonFilter. Right-hand values whose source is a solution-step alias become datasetObject
 * references to that step, and company name/id conditions are collected into the shared context.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;
import com.drarenor.chatbi.common.exception.BussinessException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state, so one instance can be reused: every list and JSON object it builds
 * is created inside the method call that fills it.
 */
public class WhereProcesser {
    private static final Logger log = LoggerFactory.getLogger(WhereProcesser.class);

    /**
     * Entry point: fills jsonOutPut.filter from GPTInput.W with isFilter set to true, so value
     * synonyms are resolved and company conditions are recorded. It throws BussinessException when
     * a condition names a field that is not in the schema.
     */
    public void getWhereFilter(JSONObject GPTInput, JSONObject jsonOutPut, JSONObject context, JSONArray solutionSteps, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        // No W key means no filter at all, and jsonOutPut is left untouched.
        if (!GPTInput.containsKey("W")) {
            return;
        }
        JSONObject whereJson = new JSONObject();
        processWhereOrHaving(GPTInput.getJSONObject("W"), whereJson, jsonOutPut, solutionSteps, context, true,GPTInput,stepAlias_selectedAliasAndFieldName_map);
        // The filter is attached only when at least one condition was built; a W entry that
        // normalizes to nothing leaves no empty filter node in the output.
        if (!whereJson.isEmpty() && whereJson.containsKey("children") && CollectionUtils.isNotEmpty(whereJson.getJSONArray("children"))) {
            jsonOutPut.put("filter", whereJson);
        }
    }

    /**
     * Shared builder for where- and having-style groups: it writes logic and children into
     * filterJson, which the caller passes in empty and inspects afterwards. isFilter controls
     * whether right-hand values go through synonym replacement and company tracking in
     * buildCommonFilter.
     */
    public void processWhereOrHaving(JSONObject filterJsonObj, JSONObject filterJson, JSONObject jsonOutPut, JSONArray solutionSteps,
                                     JSONObject context, boolean isFilter, JSONObject GPTInPut,
                                     List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        // First guess at the top-level operator: and wins when present, otherwise or is assumed
        // even if neither key exists.
        String outLogical = (filterJsonObj.containsKey("and")) ? "and" : "or";
        try {
            // Normalizing and dropping invalid fields may rewrite the object's keys, so the
            // operator is read again on the next lines from the rewritten object instead of
            // trusting the first guess.
            filterJsonObj = ConvertorJsonCommonMethod.getFormatObj(filterJsonObj, outLogical);
            filterJsonObj = ConvertorJsonCommonMethod.filterInvalidField(jsonOutPut, filterJsonObj, outLogical);
            outLogical = filterJsonObj.containsKey("and") ? "and" : "or";
            // If normalization removed every condition, filterJson stays empty and getWhereFilter
            // then skips attaching it.
            if (!filterJsonObj.containsKey(outLogical)) {
                return;
            }
            Object logicalJson = filterJsonObj.get(outLogical);
            // A null value under the key leaves filterJson without logic or children, the same
            // outcome as an empty group.
            if (!Objects.isNull(logicalJson)) {
                filterJson.put("logic", outLogical);
                processLogicalJson(filterJson, logicalJson, jsonOutPut, solutionSteps, context, isFilter,GPTInPut,stepAlias_selectedAliasAndFieldName_map);
            }

        } catch (Exception e) {
            // Every failure is logged once here and rethrown unchanged, so callers still see the
            // BussinessException raised for unknown fields.
            log.error("转换filterJsonObj异常", e);
            throw e;
        }
    }

    /**
     * Chooses the builder by the runtime type of the value under and/or; a value of any other
     * type, such as a bare string, adds nothing to filterJson.
     */
    private void processLogicalJson(JSONObject filterJson, Object logicalJson, JSONObject jsonOutPut, JSONArray solutionSteps,
                                    JSONObject context, boolean isFilter, JSONObject GPTInPut, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        if (logicalJson instanceof JSONObject) {
            buildObjectFilterJson(filterJson, (JSONObject) logicalJson, jsonOutPut, solutionSteps, context, isFilter,GPTInPut,stepAlias_selectedAliasAndFieldName_map);
        } else if (logicalJson instanceof JSONArray) {
            buildArrayFilterJson(filterJson, (JSONArray) logicalJson, jsonOutPut, solutionSteps, context, isFilter,GPTInPut,stepAlias_selectedAliasAndFieldName_map);
        }
    }

    /**
     * Handles the nested shape {"and":[...], "or":[...]}: and conditions become direct children
     * and or conditions become one extra child group. The and and or conditions share leftMapList,
     * so company conditions from either side end up in the same context list.
     */
    private void buildObjectFilterJson(JSONObject filterJson, JSONObject logicalJson, JSONObject jsonOutPut, JSONArray solutionSteps,
                                       JSONObject context, boolean isFilter, JSONObject GPTInput,
                                       List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        // Collects company name/id conditions found by buildCommonFilter; it is written to the
        // context at the end of this method.
        List<Map<String, String>> leftMapList = new ArrayList<>();
        JSONArray filterItems = new JSONArray();

        JSONArray andItems = logicalJson.getJSONArray("and");
        if (CollectionUtils.isNotEmpty(andItems)) {
            // This branch stores filterItems under children, and an or group below stores it too.
            // The or group added below reaches the output through this shared array.
            filterJson.put("children", buildAndItems(jsonOutPut, solutionSteps, context, isFilter, andItems, filterItems, leftMapList,GPTInput,stepAlias_selectedAliasAndFieldName_map));
        }

        // The or group is built separately and added as a single child, so its conditions combine
        // with or while sitting beside the and conditions.
        JSONObject orObject = new JSONObject();
        JSONArray orItems = logicalJson.getJSONArray("or");
        if (CollectionUtils.isNotEmpty(orItems)) {
            buildOrItems(jsonOutPut, solutionSteps, context, isFilter, orObject, orItems, leftMapList,GPTInput,stepAlias_selectedAliasAndFieldName_map);
        }
        // buildOrItems always puts logic into orObject, so this check only fails when the or array
        // was missing or empty. Children is set again here so an object holding only or conditions
        // still gets a children array.
        if (!orObject.isEmpty()) {
            filterItems.add(orObject);
            filterJson.put("children", filterItems);
        }
        // Each call replaces the context value instead of adding to it, so only the conditions
        // from the most recent group survive in the context.
        context.put("multiCompanySetEocMaps", leftMapList);
    }

    /**
     * Handles the flat shape where the and/or key holds a plain array of condition strings; every
     * condition becomes a direct child combined with the logic already set by
     * processWhereOrHaving.
     */
    private void buildArrayFilterJson(JSONObject filterJson, JSONArray logicalJson, JSONObject jsonOutPut, JSONArray solutionSteps,
                                      JSONObject context, boolean isFilter, JSONObject GPTInput,
                                      List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        List<Map<String, String>> leftMapList = new ArrayList<>();
        JSONArray filterItems = new JSONArray();

        for (Object subItem : logicalJson) {
            // Uses splitBlankFilter rather than splitBlank, so a fourth token can override the
            // value type; the split must yield at least three parts or the next lines fail with an
            // index error.
            String[] splitBlankItem = splitBlankFilter(subItem.toString(), jsonOutPut, solutionSteps);
            String rightType = ConvertorJsonCommonMethod.getRightType(splitBlankItem);
            // Only field, operator and value move on; any fourth part has already been turned into
            // rightType by getRightType.
            List<String> stringList = Arrays.asList(splitBlankItem[0], splitBlankItem[1], splitBlankItem[2]);
            // A true result means the field was not found, and the whole conversion stops with
            // checkFieldIsFalse instead of skipping the condition.
            boolean fieldNotFound = ConvertorJsonCommonMethod.checkFieldInSchema(stringList.get(0), jsonOutPut, solutionSteps);

            if (CollectionUtils.isNotEmpty(stringList) && stringList.size() == 3) {
                if (fieldNotFound) {
                    throw new BussinessException("checkFieldIsFalse");
                } else {
                    String operator = stringList.get(1);
                    // A between condition adds its own entries directly to filterItems, while the
                    // other two builders each return a single condition that is appended here.
                    if ("btw".equals(operator)) {
                        buildBtwFilter(jsonOutPut, context, stringList, rightType, filterItems, ConvertorJsonCommonMethod.getDataType(stringList.get(0).trim(), jsonOutPut, solutionSteps), solutionSteps,GPTInput,stepAlias_selectedAliasAndFieldName_map);
                    } else if ("in".equals(operator) || "not_in".equals(operator)) {
                        filterItems.add(buildOperatorIn(jsonOutPut, solutionSteps, stringList, rightType,GPTInput,stepAlias_selectedAliasAndFieldName_map));
                    } else {
                        filterItems.add(buildCommonFilter(jsonOutPut, solutionSteps, context, isFilter, leftMapList, stringList,GPTInput,stepAlias_selectedAliasAndFieldName_map));
                    }
                }
            }
        }
        // The company list is stored even when it is empty, which replaces any earlier value in
        // the context.
        context.put("multiCompanySetEocMaps", leftMapList);
        filterJson.put("children", filterItems);
    }

    /**
     * Same per-condition routing as buildArrayFilterJson, but it splits with splitBlank and
     * appends into the array passed in. It returns that same array, so the caller can attach it as
     * children before the or group is added.
     */
    private JSONArray buildAndItems(JSONObject jsonOutPut, JSONArray solutionSteps, JSONObject context, boolean isFilter, JSONArray andItems, JSONArray filterItems,
                                    List<Map<String, String>> leftMapList, JSONObject GPTInput,
                                    List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        for (int i = 0; i < andItems.size(); i++) {
            // Unlike the flat-array path, the plain splitBlank is used here, so a trailing type
            // tag is not converted by splitBlankFilter.
            String[] splitBlankItem = ConvertorJsonCommonMethod.splitBlank(andItems.get(i).toString(), jsonOutPut, solutionSteps);
            String rightType = ConvertorJsonCommonMethod.getRightType(splitBlankItem);
            List<String> stringList = Arrays.asList(splitBlankItem[0], splitBlankItem[1], splitBlankItem[2]);
            boolean fieldNotFound = ConvertorJsonCommonMethod.checkFieldInSchema(stringList.get(0), jsonOutPut, solutionSteps);

            if (CollectionUtils.isNotEmpty(stringList) && stringList.size() == 3) {
                if (fieldNotFound) {
                    throw new BussinessException("checkFieldIsFalse");
                } else {
                    String operator = stringList.get(1);
                    if ("btw".equals(operator)) {
                        buildBtwFilter(jsonOutPut, context, stringList, rightType, filterItems, ConvertorJsonCommonMethod.getDataType(stringList.get(0).trim(), jsonOutPut, solutionSteps), solutionSteps, GPTInput,stepAlias_selectedAliasAndFieldName_map);
                    } else if ("in".equals(operator) || "not_in".equals(operator)) {
                        filterItems.add(buildOperatorIn(jsonOutPut, solutionSteps, stringList, rightType,GPTInput,stepAlias_selectedAliasAndFieldName_map));
                    } else {
                        filterItems.add(buildCommonFilter(jsonOutPut, solutionSteps, context, isFilter, leftMapList, stringList,GPTInput,stepAlias_selectedAliasAndFieldName_map));
                    }
                }
            }
        }
        return filterItems;
    }

    /**
     * Splits one condition string and, when a fourth token is present, replaces that tag with the
     * value type that getRightType reads later. A three-part result is returned as is.
     */
    private String[] splitBlankFilter(String input, JSONObject jsonOutPut, JSONArray solutionSteps) {
        String[] parts = ConvertorJsonCommonMethod.customSplit(input);
        if (parts.length == 4) {
            // Tag c decides by the value's shape: a value such as s1.amount splits into two
            // dot-separated parts and is treated as a field reference, while a value such as 100
            // becomes const.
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
                // Any other tag is replaced by the content type of the left field, looked up
                // through the schema and solution steps.
                parts[3] = ConvertorJsonCommonMethod.getContentType(jsonOutPut, parts[0], solutionSteps);
            }
        }
        return parts;
    }

    /**
     * Fills orObject with logic or and one child per condition; between conditions add two
     * children, matching the other builders. The field check runs before the size check here, so
     * an unknown field throws before anything is added.
     */
    private void buildOrItems(JSONObject jsonOutPut, JSONArray solutionSteps, JSONObject context, boolean isFilter, JSONObject orObject, JSONArray orItems,
                              List<Map<String, String>> leftMapList, JSONObject GPTInput,
                              List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        // Logic is set before any condition is parsed, so orObject counts as non-empty even when
        // an or condition yields no child.
        orObject.put("logic", "or");
        JSONArray chdOrArray = new JSONArray();
        for (Object item : orItems) {
            String[] splitOrBlankItem = ConvertorJsonCommonMethod.splitBlank(item.toString(), jsonOutPut, solutionSteps);
            String rightOrType = ConvertorJsonCommonMethod.getRightType(splitOrBlankItem);
            List<String> stringOrList = Arrays.asList(splitOrBlankItem[0], splitOrBlankItem[1], splitOrBlankItem[2]);
            if (ConvertorJsonCommonMethod.checkFieldInSchema(stringOrList.get(0), jsonOutPut, solutionSteps)) {
                throw new BussinessException("checkFieldIsFalse");
            } else {
                if (CollectionUtils.isNotEmpty(stringOrList) && stringOrList.size() == 3) {
                    String optOr = stringOrList.get(1);
                    if ("btw".equals(optOr)) {
                        buildBtwFilter(jsonOutPut, context, stringOrList, rightOrType, chdOrArray, ConvertorJsonCommonMethod.getDataType(stringOrList.get(0).trim(), jsonOutPut, solutionSteps), solutionSteps, GPTInput,stepAlias_selectedAliasAndFieldName_map);
                    } else if ("in".equals(optOr) || "not_in".equals(optOr)) {
                        chdOrArray.add(buildOperatorIn(jsonOutPut, solutionSteps, stringOrList, rightOrType,GPTInput,stepAlias_selectedAliasAndFieldName_map));
                    } else {
                        chdOrArray.add(buildCommonFilter(jsonOutPut, solutionSteps, context, isFilter, leftMapList, stringOrList,GPTInput,stepAlias_selectedAliasAndFieldName_map));
                    }
                }
            }
        }
        orObject.put("children", chdOrArray);
    }

    /**
     * Expands a between condition written as low#high into separate gte and lte conditions placed
     * side by side in filterItems, not inside a nested group. Example: price btw 10#20 adds
     * {operator gte, right 10} and then {operator lte, right 20}, both with price on the left.
     */
    private void buildBtwFilter(JSONObject jsonOutPut, JSONObject context, List<String> stringList, String rightType, JSONArray filterItems, String dataType, JSONArray solutionSteps, JSONObject GPTInput, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        // 判断dataType 是否时间
        boolean dataTypeIsDate = false;
        if ("datetime".equals(dataType)) {
            dataTypeIsDate = true;
        }
        // Values are separated by #, so a value that itself contains # is split further.
        String[] dateItem = stringList.get(2).split("#");
        if (dataTypeIsDate) {
            // Only datetime fields have their bounds reformatted against the left field's schema
            // before they are used.
            dateItem = ConvertorJsonCommonMethod.supplementFilterDateFormat(dateItem, ConvertorJsonCommonMethod.getMetricFieldSchema(stringList.get(0), jsonOutPut));
        }
        // The left side is rebuilt on each pass; it depends only on the field text, so every
        // generated condition gets an identical left object.
        for (int i = 0; i < dateItem.length; i++) {
            String content = stringList.get(0).trim();
            String leftSource = "";
            String[] contentSplit = content.split("\\.");
            // A qualified name such as s1.amount gives source s1 and field amount; any other
            // shape, including names with more dots, keeps the full text and asks supplementSource
            // for the source.
            if(contentSplit.length == 2){
                content = contentSplit[1];
                leftSource = contentSplit[0];
            }else{
                // With no explicit prefix, the source is looked up from the field name, the input
                // JSON and the step alias map.
                leftSource = ConvertorJsonCommonMethod.supplementSource(content,null,GPTInput,jsonOutPut,true,stepAlias_selectedAliasAndFieldName_map);
            }
            JSONObject leftDateObject = ConvertorJsonCommonMethod.buildDataObject(content, leftSource, dataType, ConvertorJsonCommonMethod.getContentType(jsonOutPut, content, solutionSteps));
            JSONArray rightDateArray = new JSONArray();
            JSONObject dateObj = new JSONObject();
            // Once a bound is recognised as a constant, rightType stays const for the following
            // bounds as well, because the parameter itself is reassigned.
            if(ConvertorJsonCommonMethod.ifConst(jsonOutPut, solutionSteps, dateItem[i])){
                rightType = "const";
            }

            // The right object's source starts as the output's own source; the alias check below
            // decides whether it turns into a step reference.
            JSONObject rightObject = ConvertorJsonCommonMethod.buildDataObject(dateItem[i], ConvertorJsonCommonMethod.getSource(jsonOutPut), dataType, rightType);
            // Without solution steps there are no aliases to match, so the bound always stays a
            // plain dataObject.
            if (CollectionUtils.isNotEmpty(solutionSteps)) {
                //获取所有的alias
                List<String> aliasList = solutionSteps.stream().map(solutionStep -> ((JSONObject) solutionStep).getString("alias")).collect(Collectors.toList());
                // A non-constant bound whose source is a step alias is rewritten as a reference to
                // that step, with its content mapped to the step's selected alias.
                if (aliasList.contains(rightObject.getString("source")) && !"const".equals(rightType)) {
                    JSONObject rightDatasetObject = new JSONObject();
                    rightDatasetObject.put("datasetType", "step");
                    rightDatasetObject.put("step", rightObject.getString("source"));
                    rightDatasetObject.put("contentType", rightType);
                    rightDatasetObject.put("content", ConvertorJsonCommonMethod.getContentAlias(rightObject.getString("content"),rightObject.getString("source"),stepAlias_selectedAliasAndFieldName_map));

                    JSONObject rightDataObject = new JSONObject();
                    rightDataObject.put("datasetObject", rightDatasetObject);
                    rightDateArray.add(rightDataObject);
                } else {
                    JSONObject rightDataObject = new JSONObject();
                    rightDataObject.put("dataObject", rightObject);
                    rightDateArray.add(rightDataObject);
                }
            } else {
                JSONObject rightDataObject = new JSONObject();
                rightDataObject.put("dataObject", rightObject);
                rightDateArray.add(rightDataObject);
            }
            // The first bound is the lower limit and the second the upper; entries after the
            // second are added without an operator.
            if (i == 0) {
                dateObj.put("operator", "gte");
            } else if (i == 1) {
                dateObj.put("operator", "lte");
            }
            dateObj.put("left", leftDateObject);
            dateObj.put("right", rightDateArray);
            filterItems.add(dateObj);
        }
    }

    /**
     * Builds one in/not_in condition whose right side lists every value in the parenthesised list.
     * The parameter named step carries the output JSON, as at every call site. Example: city in
     * (a,b) gives a left object for city and two right entries, a and b.
     */
    private JSONObject buildOperatorIn(JSONObject step, JSONArray solutionSteps, List<String> stringList, String rightType, JSONObject GPTInput, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        JSONObject coJson = new JSONObject();
        JSONArray rightArray = new JSONArray();
        String operator = stringList.get(1);
        String leftSource = "";
        String leftContent = stringList.get(0).trim();
        // Same prefix rule as buildBtwFilter: exactly one dot separates source and field,
        // otherwise the source is looked up.
        String[] contentSplit = leftContent.split("\\.");
        if(contentSplit.length == 2){
            leftContent = contentSplit[1];
            leftSource = contentSplit[0];
        }else {
            leftSource = ConvertorJsonCommonMethod.supplementSource(leftContent,null,GPTInput,step,true,stepAlias_selectedAliasAndFieldName_map);
        }
        String dataType = ConvertorJsonCommonMethod.getDataType(leftContent, step, solutionSteps);
        // Datetime fields are compared as strings in a list match, and the left and right objects
        // both use the converted type.
        if ("datetime".equals(dataType))
            dataType = "string";
        // The left content goes through supplementSource again, this time with the known source,
        // so it may be rewritten before being stored.
        JSONObject leftObject = ConvertorJsonCommonMethod.buildDataObject(ConvertorJsonCommonMethod.supplementSource(leftContent,leftSource,GPTInput,step,false,stepAlias_selectedAliasAndFieldName_map), leftSource, dataType, ConvertorJsonCommonMethod.getContentType(step, leftContent, solutionSteps));
        String rightContent = stringList.get(2).trim();
        // Removes the first and last character, the list brackets; a value shorter than two
        // characters makes substring throw.
        String trimmedInput = rightContent.substring(1, rightContent.length() - 1);
        // Values are split on every comma with no quoting, so a quoted value containing a comma
        // becomes two entries.
        String[] inContentArr = trimmedInput.split(",");
        if(ConvertorJsonCommonMethod.isMeasure(dataType)){
            // Measure values are read as numbers after trimming, so "1, 2" and "1.5" are accepted.
            // Other text throws, and the exception ends the conversion with the error reply.
            List<BigDecimal> resultList = Arrays.stream(inContentArr).map(s -> new BigDecimal(s.trim())).collect(Collectors.toList());
            for(BigDecimal content : resultList){
                JSONObject rightObject = new JSONObject();
                // Each numeric value takes its source from the left field, so a left field that
                // belongs to a step makes every number a reference to that step.
                String rightSource = ConvertorJsonCommonMethod.supplementSource(leftContent,null,GPTInput,step,true,stepAlias_selectedAliasAndFieldName_map);
                rightObject.put("content", content);
                rightObject.put("dataType", dataType);
                rightObject.put("source", rightSource);
                rightObject.put("contentType", rightType);
                // Here the step reference keeps the parsed number as content; no alias mapping is
                // applied on the measure path.
                if (CollectionUtils.isNotEmpty(solutionSteps)) {
                        //获取所有的alias
                        List<String> aliasList = solutionSteps.stream().map(solutionStep -> ((JSONObject) solutionStep).getString("alias")).collect(Collectors.toList());
                        if (aliasList.contains(rightSource) && !"const".equals(rightType)) {
                            JSONObject rightDatasetObject = new JSONObject();
                            rightDatasetObject.put("datasetType", "step");
                            rightDatasetObject.put("step", rightSource);
                            rightDatasetObject.put("contentType", rightType);
                            rightDatasetObject.put("content", rightObject.get("content"));

                            JSONObject rightDataObject = new JSONObject();
                            rightDataObject.put("datasetObject", rightDatasetObject);
                            rightArray.add(rightDataObject);
                        } else {
                            JSONObject rightDataObject = new JSONObject();
                            rightDataObject.put("dataObject", rightObject);
                            rightArray.add(rightDataObject);
                        }
                    } else {
                        JSONObject rightDataObject = new JSONObject();
                        rightDataObject.put("dataObject", rightObject);
                        rightArray.add(rightDataObject);
                    }
            }
        }else{
            for (String content : inContentArr) {
                // A constant value switches rightType to const for itself and for every value
                // after it in the list.
                if(ConvertorJsonCommonMethod.ifConst(step, solutionSteps, content)){
                    rightType = "const";
                }
                // A qualified value is split into source and content; an unqualified one keeps the
                // output's default source.
                String[] inSplit = ConvertorJsonCommonMethod.getContentWithIfConst(step, solutionSteps, content);
                String tableSource = inSplit.length > 1 ? inSplit[0] : ConvertorJsonCommonMethod.getSource(step);
                JSONObject rightDataObject = new JSONObject();
                rightDataObject.put("dataObject", ConvertorJsonCommonMethod.buildDataObject(inSplit.length > 1 ? inSplit[1].trim() : content.trim(), tableSource, dataType, rightType));
                if (CollectionUtils.isNotEmpty(solutionSteps)) {
                    //拿到内层的dataObject
                    JSONObject rightObject = rightDataObject.getJSONObject("dataObject");
                    //获取所有的alias
                    List<String> aliasList = solutionSteps.stream().map(solutionStep -> ((JSONObject) solutionStep).getString("alias")).collect(Collectors.toList());
                    // Same step-alias rule as the other builders, but the content is mapped with
                    // getAliasBySourceAndContent.
                    if (aliasList.contains(rightObject.getString("source")) && !"const".equals(rightType)) {
                        JSONObject rightDatasetObject = new JSONObject();
                        rightDatasetObject.put("datasetType", "step");
                        rightDatasetObject.put("step", rightObject.getString("source"));
                        rightDatasetObject.put("contentType", rightType);
                        rightDatasetObject.put("content", ConvertorJsonCommonMethod.getAliasBySourceAndContent(solutionSteps, rightObject.getString("source"), rightObject.getString("content"),stepAlias_selectedAliasAndFieldName_map));
                        // The same wrapper object is reused: the plain dataObject is removed so
                        // the entry holds only the datasetObject.
                        rightDataObject.remove("dataObject");
                        rightDataObject.put("datasetObject", rightDatasetObject);
                        rightArray.add(rightDataObject);
                    } else {
                        rightArray.add(rightDataObject);
                    }
                } else {
                    rightArray.add(rightDataObject);
                }
            }

        }

        coJson.put("left", leftObject);
        // Operator names missing from the shared operator map pass through unchanged.
        coJson.put("operator", SolutionStepConstants.getOpMap().getOrDefault(operator, operator));
        coJson.put("right", rightArray);
        return coJson;
    }

    /**
     * Builds a single condition for every operator except btw, in and not_in. It turns like
     * patterns into prefix/suffix match operators, resolves synonyms and company values when
     * isFilter is true, reformats datetime values, and maps is null / is not null to dedicated
     * operators.
     */
    private JSONObject buildCommonFilter(JSONObject step, JSONArray solutionSteps, JSONObject context, boolean isFilter, List<Map<String, String>> leftMapList, List<String> stringList,
                                         JSONObject GPTInput, List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        JSONObject coJson = new JSONObject();
        JSONArray rightArray = new JSONArray();
        String operator = stringList.get(1);

        String leftSource = "";
        String leftContent = stringList.get(0).trim();
        // Same source/field split as in the other builders, applied to the left side.
        String[] contentSplit = leftContent.split("\\.");
        if(contentSplit.length == 2){
            leftContent = contentSplit[1];
            leftSource = contentSplit[0];
        }else {
            leftSource = ConvertorJsonCommonMethod.supplementSource(leftContent,null,GPTInput,step,true,stepAlias_selectedAliasAndFieldName_map);
        }
        JSONObject leftObject = ConvertorJsonCommonMethod.buildDataObject(ConvertorJsonCommonMethod.supplementSource(leftContent,leftSource,GPTInput,step,false,stepAlias_selectedAliasAndFieldName_map), leftSource, ConvertorJsonCommonMethod.getDataType(leftContent, step, solutionSteps), ConvertorJsonCommonMethod.getContentType(step, leftContent, solutionSteps));
        String rightContent = stringList.get(2).trim();

        // The right type is worked out from the raw right text before any splitting or like
        // stripping.
        String rightType = ConvertorJsonCommonMethod.getContentType(step, rightContent, solutionSteps);

        String[] rightContentSplit = ConvertorJsonCommonMethod.getContentWithIfConst(step, solutionSteps, rightContent);
        String rightSource = "";
        // A source/content split is used only when the value is typed as a field; a constant that
        // contains a dot keeps its full text and gets its source from supplementSource.
        if(rightContentSplit.length == 2 && "field".equals(rightType)){
            rightContent = rightContentSplit[1];
            rightSource = rightContentSplit[0];
        }else {
            rightSource = ConvertorJsonCommonMethod.supplementSource(rightContent,null,GPTInput,step,true,stepAlias_selectedAliasAndFieldName_map);
        }
        // Like patterns: %abc% or '%abc%' become fm and %abc becomes sm; abc% keeps like. In each
        // case the wildcards and quotes are removed, so the stored content is abc.
        if ("like".equals(operator)) {

            //修改like到fm的逻辑
            if (rightContent.startsWith("%") && rightContent.endsWith("%") || (rightContent.startsWith("'%") && rightContent.endsWith("%'"))) {
                operator = "fm";
            } else if (rightContent.startsWith("%") || rightContent.startsWith("'%")) {
                operator = "sm";
            }



            // stripStart and stripEnd remove any run of quote and percent characters from that
            // end, so '%abc%' becomes abc.
            if(rightContent.startsWith("'%")||rightContent.endsWith("%'")){
                rightContent = StringUtils.stripStart(rightContent,"'%");
                rightContent = StringUtils.stripEnd(rightContent,"%'");
            }else {
                rightContent = StringUtils.strip(rightContent, "%");
            }
        }
        JSONObject rightObject = new JSONObject();
        rightObject.put("content", rightContent);
        if (isFilter) {
            // Filters store the standard value in place of a synonym of the left field, then let
            // supplementSource adjust it with the resolved right source.
            rightObject.put("content", ConvertorJsonCommonMethod.supplementSource(ConvertorJsonCommonMethod.synonymReplaceStandard(leftContent, rightContent, step, context),rightSource,GPTInput,step,false,stepAlias_selectedAliasAndFieldName_map));
            // Company name and id conditions record the final resolved value, and the containing
            // builder later places the list into the context under multiCompanySetEocMaps.
            if("eoc_company_name".equals(leftContent)){
                Map<String, String> leftMap = new HashMap<>();
                leftMap.put("eoc_company_name", rightObject.getString("content"));
                leftMapList.add(leftMap);
            }
            if("eoc_company_id".equals(leftContent)){
                Map<String, String> leftMap = new HashMap<>();
                leftMap.put("eoc_company_id", rightObject.getString("content"));
                leftMapList.add(leftMap);
            }
        }
        // Mapping happens before the datetime step because getYMDDateContent receives the mapped
        // operator.
        operator = (String) SolutionStepConstants.getOpMap().getOrDefault(operator, operator);
        // Datetime values are reshaped according to the field schema and the operator; other types
        // keep the content as set above.
        if ("datetime".equals(ConvertorJsonCommonMethod.getDataType(leftContent, step, solutionSteps))) {
            String dateContent = rightObject.getString("content");
            rightObject.put("content", ConvertorJsonCommonMethod.getYMDDateContent(dateContent, operator, ConvertorJsonCommonMethod.getMetricFieldSchema(leftContent, step)));
        }

        // The right side always takes the left field's data type, so both sides of the comparison
        // are typed alike.
        rightObject.put("dataType", ConvertorJsonCommonMethod.getDataType(leftContent, step, solutionSteps));
        rightObject.put("source", rightSource);
        rightObject.put("contentType", rightType);


        // is null and is not null become is_null and is_not_null with empty constant content; the
        // check reads the raw right text, not the synonym-replaced content.
        if ("is".equalsIgnoreCase(operator) && ("null".equalsIgnoreCase(rightContent) || "not null".equalsIgnoreCase(rightContent))) {
            operator = "null".equalsIgnoreCase(rightContent) ? "is_null" : "is_not_null";
            rightType = "const";
            rightObject.put("contentType", rightType);
            rightObject.put("content", "");
            // Date and datetime fields are switched to string on both sides so a null test does
            // not go through date handling.
            if(StringUtils.equals(leftObject.getString("dataType"), "datetime" ) || StringUtils.equals(leftObject.getString("dataType"), "date" ) ){
                rightObject.put("dataType", "string");
                leftObject.put("dataType", "string");
            }
        }
        // Because the null case set rightType to const above, a null test is never turned into a
        // step reference here.
        if (CollectionUtils.isNotEmpty(solutionSteps)) {
            //获取所有的alias
            List<String> aliasList = solutionSteps.stream().map(solutionStep -> ((JSONObject) solutionStep).getString("alias")).collect(Collectors.toList());
            // A non-constant value whose source is a step alias becomes a datasetObject pointing
            // at that step, with content mapped to the step's selected alias.
            if (aliasList.contains(rightSource) && !"const".equals(rightType)) {
                JSONObject rightDatasetObject = new JSONObject();
                rightDatasetObject.put("datasetType", "step");
                rightDatasetObject.put("step", rightSource);
                rightDatasetObject.put("contentType", rightType);
                rightDatasetObject.put("content", ConvertorJsonCommonMethod.getAliasBySourceAndContent(solutionSteps, rightObject.getString("source"), rightObject.getString("content"),stepAlias_selectedAliasAndFieldName_map));

                JSONObject rightDataObject = new JSONObject();
                rightDataObject.put("datasetObject", rightDatasetObject);
                rightArray.add(rightDataObject);
            } else {
                JSONObject rightDataObject = new JSONObject();
                rightDataObject.put("dataObject", rightObject);
                rightArray.add(rightDataObject);
            }
        } else {
            JSONObject rightDataObject = new JSONObject();
            rightDataObject.put("dataObject", rightObject);
            rightArray.add(rightDataObject);
        }
        // The condition always holds one right entry, either a dataObject or a datasetObject.
        coJson.put("left", leftObject);
        coJson.put("operator", operator);
        coJson.put("right", rightArray);
        return coJson;
    }

}
