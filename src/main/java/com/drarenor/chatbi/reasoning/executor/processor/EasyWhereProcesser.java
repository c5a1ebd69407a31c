/*
 * Turns the W part of a compact query JSON into a nested filter tree of left/operator/right
 * conditions and stores it on the step as "filter". buildFilter hands W to processFilterOrHaving,
 * which normalises it, rewrites DateFormat(...) items, drops invalid fields, then dispatches the
 * top-level "and"/"or" value. An array becomes one flat children list; an object holding nested
 * "or" and "and" arrays becomes the and-children plus one nested or-group. Each condition string
 * is split into field, operator, value and value type, checked against the schema, and built as a
 * between pair, an in-list or a single comparison. Company conditions seen in filter mode end up
 * in the context under "multiCompanySetEocMaps".
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

public class EasyWhereProcesser {

    private static final Logger log = LoggerFactory.getLogger(EasyWhereProcesser.class);

    /**
     * filterJson starts empty and is filled by processFilterOrHaving. A W that is absent or
     * reduces to no conditions leaves step without a "filter" key rather than with an empty one.
     */
    public void buildFilter(JSONObject context, JSONObject easySqlJson, JSONObject step) throws BussinessException {
        JSONObject filterJson = new JSONObject();
        if (easySqlJson.containsKey("W") && Objects.nonNull(easySqlJson.getJSONObject("W"))) {
            processFilterOrHaving(easySqlJson.getJSONObject("W"), filterJson, step, true, context);
        }
        if (!filterJson.isEmpty() && filterJson.containsKey("children") &&
                CollectionUtils.isNotEmpty(filterJson.getJSONArray("children"))) {
            step.put("filter", filterJson);
        }
    }

    /**
     * Results are written into the caller's filterJson as "logic" and "children"; nothing is
     * returned. isFilter decides whether value synonyms are replaced and company conditions
     * recorded. An exception from any step is logged and rethrown unchanged.
     */
    public void processFilterOrHaving(JSONObject filterJsonObj, JSONObject filterJson, JSONObject step, boolean isFilter, JSONObject context) throws BussinessException {
        // Any object without an "and" key is treated as "or", including one with neither key.
        String outLogical = filterJsonObj.containsKey("and") ? "and" : "or";
        try {
            filterJsonObj = ConvertorJsonCommonMethod.getFormatObj(filterJsonObj, outLogical);
            filterJsonObj = dateFormatFilter(step, filterJsonObj, outLogical);
            filterJsonObj = ConvertorJsonCommonMethod.filterInvalidField(step, filterJsonObj, outLogical);
            // Recomputed because the rewrites above can change the top key:
            // {"and":{"or":[x],"and":[y]}} whose y is dropped becomes {"or":[x]}.
            outLogical = filterJsonObj.containsKey("and") ? "and" : "or";
            // An object emptied by the rewrites has neither key and ends here with filterJson
            // unchanged.
            if (!filterJsonObj.containsKey(outLogical)) {
                return;
            }
            Object logicalJson = filterJsonObj.get(outLogical);
            if (!Objects.isNull(logicalJson)) {
                filterJson.put("logic", outLogical);
                processLogicalJson(filterJson, logicalJson, step, isFilter, context);
            }
        } catch (Exception e) {
            log.error("转换filterJsonObj异常", e);
            throw e;
        }
    }

    /**
     * Passes every condition string through formatDateFilter and drops those that come back blank.
     * For a nested object the result is rebuilt: both lists non-empty gives
     * {"and":{"or":..,"and":..}}, only one non-empty gives that list under its own key at top
     * level, neither gives an empty object. For an array, the list is replaced in place on the
     * given object, or an empty object is returned when nothing survives.
     */
    private JSONObject dateFormatFilter(JSONObject step, JSONObject filterJsonObj, String outLogical) {
        Object logicalJson = filterJsonObj.get(outLogical);
        if (Objects.isNull(logicalJson)) {
            return filterJsonObj;
        } else if (logicalJson instanceof JSONObject) {
            JSONArray newOrItems = new JSONArray();
            JSONArray orItems = ((JSONObject) logicalJson).getJSONArray("or");
            for (int i = 0; orItems != null && i < orItems.size(); i++) {
                String filterItem = orItems.getString(i).toString();
                String newFilterItem = formatDateFilter(step, filterItem);
                if (StringUtils.isNotBlank(newFilterItem)) {
                    newOrItems.add(newFilterItem);
                }
            }
            JSONArray andItems = ((JSONObject) logicalJson).getJSONArray("and");
            JSONArray newAndItems = new JSONArray();
            for (int i = 0; andItems != null && i < andItems.size(); i++) {
                String filterItem = andItems.getString(i).toString();
                String newFilterItem = formatDateFilter(step, filterItem);
                if (StringUtils.isNotBlank(newFilterItem)) {
                    newAndItems.add(newFilterItem);
                }
            }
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
                String filterItem = jsonArray.getString(i).toString();
                String newFilterItem = formatDateFilter(step, filterItem);
                if (StringUtils.isNotBlank(newFilterItem)) {
                    newItems.add(newFilterItem);
                }
            }
            if (CollectionUtils.isEmpty(newItems)) {
                return new JSONObject();
            }
            filterJsonObj.put(outLogical, newItems);
        }
        return filterJsonObj;
    }

    /**
     * Returns the item unchanged unless it starts with "DateFormat(" and its content list is
     * non-empty; then the first two content parts are resolved to a field name by
     * processDateCompute. An empty name returns null, so dateFormatFilter drops the whole
     * condition.
     */
    private String formatDateFilter(JSONObject step, String filterItem) {
        if (filterItem.startsWith("DateFormat(")) {
            List<String> contentList = ConvertorJsonCommonMethod.getDateFormatContent(filterItem);
            if (CollectionUtils.isNotEmpty(contentList)) {
                // get(1) needs at least two entries; a one-element list throws
                // IndexOutOfBoundsException.
                String newFieldName = ConvertorJsonCommonMethod.processDateCompute(step, contentList.get(0), contentList.get(1));
                if (StringUtils.isEmpty(newFieldName)) {
                    return null;
                }
                return replaceFilterField(filterItem, newFieldName);
            }
        }
        return filterItem;
    }

    private String replaceFilterField(String oldFilterContent, String newField) {
        // The reluctant .*? stops at the first closing parenthesis, and every such call in the
        // string is replaced: "DateFormat(a,b) = x" with newField "f" becomes "f = x". newField is
        // a regex replacement string, so $ and \ in it are read as group references and escapes.
        return oldFilterContent.replaceAll("DateFormat\\(.*?\\)", newField);
    }

    /**
     * A fresh leftMapList is made per call, so the company maps put into context reflect only this
     * clause. A value of any other type is ignored and filterJson keeps only its "logic".
     */
    private void processLogicalJson(JSONObject filterJson, Object logicalJson, JSONObject step, boolean isFilter, JSONObject context) throws BussinessException {
        List<Map<String, String>> leftMapList = new ArrayList<>();
        if (logicalJson instanceof JSONObject) {
            dealObjectFilter(filterJson, (JSONObject) logicalJson, step, isFilter, context, leftMapList);
        } else if (logicalJson instanceof JSONArray) {
            dealArrayFilter(filterJson, (JSONArray) logicalJson, step, isFilter, context, leftMapList);
        }
    }

    /**
     * And-conditions go straight into filterJson's children; all or-conditions are wrapped in one
     * nested {"logic":"or","children":[...]} group appended as the last child. Example:
     * {"and":[a],"or":[b,c]} gives children [a, {or: b, c}] under the outer logic. orObject is
     * non-empty whenever orItems was, since dealOrItems sets "logic" first.
     */
    private void dealObjectFilter(JSONObject filterJson, JSONObject logicalJson, JSONObject step,
                                  boolean isFilter, JSONObject context, List<Map<String, String>> leftMapList) throws BussinessException {
        JSONArray filterItems = new JSONArray();
        JSONObject orObject = new JSONObject();
        JSONArray orItems = logicalJson.getJSONArray("or");
        JSONArray andItems = logicalJson.getJSONArray("and");
        if (CollectionUtils.isNotEmpty(andItems)) {
            dealAndItems(filterJson, step, isFilter, leftMapList, andItems, filterItems, context);
        }
        if (CollectionUtils.isNotEmpty(orItems)) {
            dealOrItems(step, isFilter, leftMapList, orObject, orItems, context);
        }
        if (!orObject.isEmpty()) {
            // filterJson "children" is the same array that dealAndItems set, so this append still
            // appears there. It is also put here for the case where andItems is empty.
            filterItems.add(orObject);
            filterJson.put("children", filterItems);
        }
        // Overwrites any earlier context value with this call's list, even when it is empty.
        context.put("multiCompanySetEocMaps", leftMapList);
    }

    /**
     * Flat case: each string becomes one or more children under the outer logic. Unlike
     * dealAndItems, a value naming a schema field keeps the type from the split and is not
     * switched to "field".
     */
    private void dealArrayFilter(JSONObject filterJson, JSONArray logicalJson, JSONObject step,
                                 boolean isFilter, JSONObject context, List<Map<String, String>> leftMapList) throws BussinessException {
        JSONArray filterItems = new JSONArray();
        for (Object item : logicalJson) {
            String[] splitBlankItem = splitBlankFilter(item.toString(), step);
            String rightType = ConvertorJsonCommonMethod.getRightType(splitBlankItem);
            // A split with fewer than three parts throws ArrayIndexOutOfBoundsException here; a
            // fourth part only feeds getRightType.
            List<String> stringList = Arrays.asList(splitBlankItem[0], splitBlankItem[1], splitBlankItem[2]);
            // A true result rejects the field and throws, which ends conversion with the error
            // reply.
            if (ConvertorJsonCommonMethod.checkFieldInSchema(stringList.get(0).trim(), step, null)) {
                //校验字段是否在SCHEMA中，不在则返回错误
                throw new BussinessException("checkFieldIsFalse");
            }
            if (CollectionUtils.isNotEmpty(stringList) && stringList.size() == 3) {
                String operator = stringList.get(1);
                // btw appends two children (gte and lte), in/not_in one child with a list on the
                // right, and every other operator one single comparison.
                if ("btw".equals(operator)) {
                    buildBtwFilter(step, filterItems, stringList, rightType, context);
                } else if ("in".equals(operator) || "not_in".equals(operator)) {
                    buildOperatorIn(step, stringList, rightType, filterItems);
                } else {
                    buildNotBtwFilter(step, isFilter, context, leftMapList, stringList, rightType, filterItems);
                }
            }
        }
        // Replaces the context entry, as dealObjectFilter does.
        context.put("multiCompanySetEocMaps", leftMapList);
        filterJson.put("children", filterItems);
    }

    /**
     * Fills filterItems with and-conditions and sets it as filterJson's children; dealObjectFilter
     * later appends the or-group to this same array.
     */
    private void dealAndItems(JSONObject filterJson, JSONObject step, boolean isFilter,
                              List<Map<String, String>> leftMapList, JSONArray andItems, JSONArray filterItems,
                              JSONObject context) throws BussinessException {
        for (int i = 0; i < andItems.size(); i++) {
            // Split by customSplit, so "amount > 100 c" gives field "amount", operator ">", value
            // "100" and type "const".
            String[] splitBlankItem = splitBlank(andItems.get(i).toString(), step);
            String rightType = ConvertorJsonCommonMethod.getRightType(splitBlankItem);
            List<String> stringList = Arrays.asList(splitBlankItem[0], splitBlankItem[1], splitBlankItem[2]);
            if (ConvertorJsonCommonMethod.checkFieldInSchema(stringList.get(0).trim(), step, null)) {
                //校验字段是否在SCHEMA中，不在则返回错误
                throw new BussinessException("checkFieldIsFalse");
            }
            // 如果Where中出现的表达式是字段间比较，type改为field
            JSONObject metricFieldSchema = ConvertorJsonCommonMethod.getMetricFieldSchema4Easy(
                    stringList.get(2).trim(), step);
            // Example: "price > cost" where cost is found in the schema yields rightType "field",
            // so the right side is built with contentType "field" instead of the split's type.
            if (null != metricFieldSchema) {
                rightType = "field";
            }
            if (CollectionUtils.isNotEmpty(stringList) && stringList.size() == 3) {
                String operator = stringList.get(1);
                if ("btw".equals(operator)) {
                    buildBtwFilter(step, filterItems, stringList, rightType, context);
                } else if ("in".equals(operator) || "not_in".equals(operator)) {
                    buildOperatorIn(step, stringList, rightType, filterItems);
                } else {
                    buildNotBtwFilter(step, isFilter, context, leftMapList, stringList, rightType, filterItems);
                }
            }
        }
        filterJson.put("children", filterItems);
    }

    /**
     * Same split, schema check and operator dispatch as the and-branch, except that a value naming
     * a field is not switched to "field". All results go into one child list under orObject, which
     * keeps "logic":"or" even if orItems yields nothing.
     */
    private void dealOrItems(JSONObject step, boolean isFilter, List<Map<String, String>> leftMapList, JSONObject orObject, JSONArray orItems, JSONObject context) throws BussinessException {
        orObject.put("logic", "or");
        JSONArray chdOrArray = new JSONArray();
        for (Object item : orItems) {
            String[] splitOrBlankItem = splitBlank(item.toString(), step);
            String rightOrType = ConvertorJsonCommonMethod.getRightType(splitOrBlankItem);
            List<String> stringOrList = Arrays.asList(splitOrBlankItem[0], splitOrBlankItem[1], splitOrBlankItem[2]);
            if (ConvertorJsonCommonMethod.checkFieldInSchema(stringOrList.get(0).trim(), step, null)) {
                //校验字段是否在SCHEMA中，不在则返回错误
                throw new BussinessException("checkFieldIsFalse");
            }
            if (CollectionUtils.isNotEmpty(stringOrList) && stringOrList.size() == 3) {
                String optOr = stringOrList.get(1);
                if ("btw".equals(optOr)) {
                    buildBtwFilter(step, chdOrArray, stringOrList, rightOrType, context);
                } else if ("in".equals(optOr) || "not_in".equals(optOr)) {
                    buildOperatorIn(step, stringOrList, rightOrType, chdOrArray);
                } else {
                    buildNotBtwFilter(step, isFilter, context, leftMapList, stringOrList, rightOrType, chdOrArray);
                }
            }
        }
        orObject.put("children", chdOrArray);
    }

    /**
     * 普通filter中的分割，由customSplit切分
     */
    private String[] splitBlankFilter(String input, JSONObject step) {
        String parts[] = ConvertorJsonCommonMethod.customSplit(input);
        // A fourth part of "c" marks the value as a constant; any other fourth part is replaced by
        // the left field's content type. Splits of other lengths are returned as they are.
        if (parts.length == 4) {
            if ("c".equals(parts[3])) {
                parts[3] = "const";
            } else {
                parts[3] = ConvertorJsonCommonMethod.getContentType4Easy(step, parts[0]);
            }
        }
        return parts;
    }

    /**
     * The value is split on "#": "amount btw 10#20" gives two children, amount gte 10 and amount
     * lte 20, appended side by side to filterItems rather than grouped. A value without "#" yields
     * only the gte child; a third part yields a child with no operator.
     */
    private void buildBtwFilter(JSONObject step, JSONArray filterItems, List<String> stringList, String rightType, JSONObject context) {
        String dataType = ConvertorJsonCommonMethod.getDataType4Easy(stringList.get(0).trim(), step);
        String metricId = ConvertorJsonCommonMethod.getMetricId(step);
        String[] dateItem = stringList.get(2).split("#");
        for (int j = 0; j < dateItem.length; j++) {
            // Rebuilt for each bound so each child holds its own left object.
            JSONObject leftDateObject = ConvertorJsonCommonMethod.buildDataObject(stringList.get(0), metricId, dataType, ConvertorJsonCommonMethod.getContentType4Easy(step, stringList.get(0)));
            JSONArray rightDateArray = new JSONArray();
            JSONObject dateObj = new JSONObject();
            JSONObject rightObject = ConvertorJsonCommonMethod.buildDataObject(dateItem[j], metricId, dataType, rightType);
            JSONObject rightDataObject = new JSONObject();
            rightDataObject.put("dataObject", rightObject);
            rightDateArray.add(rightDataObject);
            if (j == 0) {
                dateObj.put("operator", "gte");
            } else if (j == 1) {
                dateObj.put("operator", "lte");
            }
            dateObj.put("left", leftDateObject);
            dateObj.put("right", rightDateArray);
            filterItems.add(dateObj);
        }
    }

    /**
     * Builds one child whose right side is a list of data objects; the operator goes through the
     * op map with the raw text as fallback.
     */
    private void buildOperatorIn(JSONObject step, List<String> stringList, String rightType, JSONArray filterItems) {
        String operator = stringList.get(1);
        JSONObject coJson = new JSONObject();
        JSONArray rightArray = new JSONArray();
        String leftContent = stringList.get(0).trim();
        String dataType = ConvertorJsonCommonMethod.getDataType4Easy(leftContent, step);
        // Datetime fields are listed as strings, so both the left object and every list entry
        // carry "string".
        if ("datetime".equals(dataType)) {
            dataType = "string";
        }
        JSONObject leftObject = ConvertorJsonCommonMethod.buildDataObject(leftContent, ConvertorJsonCommonMethod.getMetricId(step), dataType, ConvertorJsonCommonMethod.getContentType4Easy(step, leftContent));
        String rightContent = stringList.get(2).trim();
        // Drops the first and last character, the enclosing pair around the list; a value shorter
        // than two characters throws StringIndexOutOfBoundsException.
        String trimmedInput = rightContent.substring(1, rightContent.length() - 1);
        List<String> inContentArr;
        // A plain comma split would cut inside DATE_FORMAT's own arguments, so such lists are
        // split on the function name. Example: "DATE_FORMAT(a,b), DATE_FORMAT(c,d)" splits to "",
        // "(a,b), " and "(c,d)"; the empty piece is filtered, the trailing ", " removed and the
        // name restored, giving two entries.
        if (trimmedInput.contains("DATE_FORMAT(")) {
            inContentArr = Arrays.stream(trimmedInput.split("DATE_FORMAT"))
                    .filter(s -> StringUtils.isNotEmpty(s))
                    .map(s -> {
                        if (s.endsWith(",")) {
                            return "DATE_FORMAT" + s.substring(0, s.length() - 1);
                        } else if (s.endsWith(", ")) {
                            return "DATE_FORMAT" + s.substring(0, s.length() - 2);
                        } else {
                            return "DATE_FORMAT" + s;
                        }
                    })
                    .collect(Collectors.toList());
        } else {
            // Example: "(x, y)" gives "x" and " y"; blanks are trimmed when the entries are built.
            inContentArr = Arrays.asList(trimmedInput.split(","));
        }
        // Measure fields get BigDecimal contents built inline; a non-numeric entry throws
        // NumberFormatException.
        if (ConvertorJsonCommonMethod.isMeasure(dataType)) {
            // Measure lists must be plain numbers; blanks around the commas are trimmed.
            List<BigDecimal> resultList = inContentArr.stream().map(s -> new BigDecimal(s.trim())).collect(Collectors.toList());
            for (BigDecimal content : resultList) {
                JSONObject rightObject = new JSONObject();
                rightObject.put("content", content);
                rightObject.put("dataType", dataType);
                rightObject.put("source", ConvertorJsonCommonMethod.getMetricId(step));
                rightObject.put("contentType", rightType);
                JSONObject rightDataObject = new JSONObject();
                rightDataObject.put("dataObject", rightObject);
                rightArray.add(rightDataObject);
            }
        } else {
            for (String content : inContentArr) {
                JSONObject rightDataObject = new JSONObject();
                rightDataObject.put("dataObject", ConvertorJsonCommonMethod.buildDataObject(content.trim(), ConvertorJsonCommonMethod.getMetricId(step), dataType, rightType));
                rightArray.add(rightDataObject);
            }
        }
        coJson.put("left", leftObject);
        coJson.put("operator", SolutionStepConstants.getOpMap().getOrDefault(operator, operator));
        coJson.put("right", rightArray);
        filterItems.add(coJson);
    }

    /**
     * Builds a single comparison child. In order: like patterns become fm or sm with the % signs
     * removed, filter mode applies synonym replacement and records company conditions, the right
     * dataType is chosen, the operator is mapped, datetime values are reformatted, and is null /
     * is not null become is_null / is_not_null with empty content.
     */
    private void buildNotBtwFilter(JSONObject step, boolean isFilter, JSONObject context, List<Map<String, String>> leftMapList, List<String> stringList, String rightType, JSONArray filterItems) {
        String operator = stringList.get(1);
        JSONObject coJson = new JSONObject();
        JSONArray rightArray = new JSONArray();
        String leftContent = stringList.get(0).trim();
        JSONObject leftObject = ConvertorJsonCommonMethod.buildDataObject(leftContent, ConvertorJsonCommonMethod.getMetricId(step), ConvertorJsonCommonMethod.getDataType4Easy(leftContent, step), ConvertorJsonCommonMethod.getContentType4Easy(step, leftContent));
        JSONObject rightObject = new JSONObject();
        String rightContent = stringList.get(2).trim();
        // Examples: "%abc%" or "'%abc%'" gives fm with "abc"; "%abc" gives sm with "abc"; "abc%"
        // keeps like and becomes "abc".
        if ("like".equals(operator)) {
            //判断rightContent的开头是不是有%，结尾是不是有%
            if ((rightContent.startsWith("%") && rightContent.endsWith("%"))
                    || rightContent.startsWith("'%") && rightContent.endsWith("%'")) {
                operator = "fm";
            } else if (rightContent.startsWith("%") || rightContent.startsWith("'%")) {
                operator = "sm";
            }
            if (!rightContent.startsWith("'%") && !rightContent.endsWith("%'")) {
                rightContent = StringUtils.strip(rightContent, "%");
            } else {
                //去掉开头和结尾的'与%字符
                rightContent = StringUtils.stripStart(rightContent, "'%");
                rightContent = StringUtils.stripEnd(rightContent, "%'");
            }
        }
        rightObject.put("content", rightContent);
        // Only the stored content gets the synonym result; the local rightContent keeps the
        // original text, which the dataType and is-null checks below read.
        if (isFilter) {
            rightObject.put("content", ConvertorJsonCommonMethod.synonymReplaceStandard(leftContent, rightContent, step, context));

            // The recorded value is the replaced content; the list reaches the context through the
            // calling deal method.
            if ("eoc_company_name".equals(leftContent)) {
                Map<String, String> leftMap = new HashMap<>();
                leftMap.put("eoc_company_name", rightObject.getString("content"));
                leftMapList.add(leftMap);
            }
            if ("eoc_company_id".equals(leftContent)) {
                Map<String, String> leftMap = new HashMap<>();
                leftMap.put("eoc_company_id", rightObject.getString("content"));
                leftMapList.add(leftMap);
            }
        }
        // For constants this guess from the value text is overridden by the left field's dataType.
        rightObject.put("dataType", ConvertorJsonCommonMethod.getDataType4Easy(rightContent, step));
        if ("const".equals(rightType)) {
            rightObject.put("dataType", leftObject.getString("dataType"));
        }
        // Mapped before the datetime step because getYMDDateContent receives the mapped operator,
        // and the is-null check below compares the mapped name.
        operator = (String) SolutionStepConstants.getOpMap().getOrDefault(operator, operator);
        if ("datetime".equals(rightObject.getString("dataType"))) {
            String dateContent = rightObject.getString("content");
            rightObject.put("content", ConvertorJsonCommonMethod.getYMDDateContent(dateContent, operator, ConvertorJsonCommonMethod.getMetricFieldSchema4Easy(dateContent, step)));
        }
        rightObject.put("source", ConvertorJsonCommonMethod.getMetricId(step));
        rightObject.put("contentType", rightType);
        // Example: "x is null" becomes is_null with contentType const and empty content; if x is a
        // date or datetime field, the rule below then switches both sides to string.
        if ("is".equalsIgnoreCase(operator) && ("null".equalsIgnoreCase(rightContent) || "not null".equalsIgnoreCase(rightContent))) {
            operator = "null".equalsIgnoreCase(rightContent) ? "is_null" : "is_not_null";
            rightType = "const";
            rightObject.put("contentType", rightType);
            rightObject.put("content", "");
        }
        // 左右数据类型字段为日期，右侧数据为空时，两侧的数据格式各自转换为字符串格式
        if ((StringUtils.equals(leftObject.getString("dataType"), "datetime")
                || StringUtils.equals(leftObject.getString("dataType"), "date"))
                && StringUtils.isEmpty(rightObject.getString("content"))) {
            rightObject.put("dataType", "string");
            leftObject.put("dataType", "string");
        }
        JSONObject rightDataObject = new JSONObject();
        rightDataObject.put("dataObject", rightObject);
        rightArray.add(rightDataObject);
        coJson.put("left", leftObject);
        coJson.put("operator", operator);
        coJson.put("right", rightArray);
        filterItems.add(coJson);
    }

    /**
     * Same handling as splitBlankFilter, used by the and and or branches.
     */
    private String[] splitBlank(String input, JSONObject step) {
        // 由customSplit切分
        String parts[] = ConvertorJsonCommonMethod.customSplit(input);
        if (parts.length == 4) {
            if ("c".equals(parts[3])) {
                parts[3] = "const";
            } else {
                parts[3] = ConvertorJsonCommonMethod.getContentType4Easy(step, parts[0]);
            }
        }
        return parts;
    }
}
