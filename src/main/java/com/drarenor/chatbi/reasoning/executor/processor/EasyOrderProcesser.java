/*
 * Converts the "O" list of a simple query into the step's sort array. Each entry has the form
 * field#direction, where the field may be a DateFormat(field,format) expression. The field is
 * checked against the step's schema, and each sort entry pairs the direction with a data object
 * built for the step's metric. One rejected field stops the whole list.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.exception.BussinessException;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单问题中，特定处理类
 */
public class EasyOrderProcesser {

    private static final Logger log = LoggerFactory.getLogger(EasyOrderProcesser.class);

    public void processOrderBy(JSONObject simpleJson, JSONObject step) throws BussinessException {
        if (!simpleJson.containsKey("O") || CollectionUtils.isEmpty(simpleJson.getJSONArray("O")) ) {
            return;
        }
        JSONArray sortArray = new JSONArray();
        String metricId = ConvertorJsonCommonMethod.getMetricId(step);
        for (Object item : simpleJson.getJSONArray("O")) {
            JSONObject orderByJson = new JSONObject();
            //元素格式：字段#排序方式，字段可为DateFormat(字段,格式)
            String[] orderByItem = item.toString().split("#");
            // Example: "amount#desc" gives fieldName "amount" and, further down, orderByType
            // "desc"; each entry needs a # so that index 1 exists.
            String fieldName = orderByItem[0];
            String content = "";
            String dataType = "";
            if (fieldName.startsWith("DateFormat(")) {
                List<String> contentList = ConvertorJsonCommonMethod.getDateFormatContent(fieldName);
                content = contentList.get(0);
                String fmtType = contentList.get(1);
                // For a DateFormat entry, content keeps the raw field for the schema check, while
                // fieldName becomes the computed date expression used in the data object.
                fieldName = ConvertorJsonCommonMethod.processDateCompute(step,content,fmtType);
                dataType = "string";
            } else {
                content = fieldName;
                dataType = ConvertorJsonCommonMethod.getDataType4Easy(content,step);
            }
            // The check runs on the raw field in both branches; a true result throws
            // checkFieldIsFalse before the step's sort is touched.
            if (ConvertorJsonCommonMethod.checkFieldInSchema(content,step,null)) {
                throw new BussinessException("checkFieldIsFalse");
            }
            String orderByType = orderByItem[1];
            orderByJson.put("order",orderByType);
            orderByJson.put("dataObject",
                    ConvertorJsonCommonMethod.buildDataObject(fieldName,metricId,
                            dataType,ConvertorJsonCommonMethod.getContentType4Easy(step,fieldName)));
            sortArray.add(orderByJson);
        }
        // Any earlier sort on the step is replaced, not merged with these entries.
        step.put("sort",sortArray);
    }

}
