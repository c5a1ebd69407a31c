/*
 * Turns the group-by list of a simple query into the step's groupby array. Each entry is either a
 * plain field name or a DateFormat(field,format) expression. Both kinds are checked against the
 * step's schema and converted into a data object that carries the step's metric id and an empty
 * alias. A DateFormat entry becomes a string-typed calculated field whose content is built by
 * processDateCompute from the field and the format.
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
 * 简单问题中的群组特定处理类
 */
public class EasyJoinProcesser {

    private static final Logger log = LoggerFactory.getLogger(EasyJoinProcesser.class);

    public void processGroupBy(JSONObject step, JSONArray gArray) throws BussinessException {
        if(CollectionUtils.isEmpty(gArray)) {
            return;
        }
        String metricId = ConvertorJsonCommonMethod.getMetricId(step);
        JSONArray groupArray = new JSONArray();
        for (Object item : gArray) {
            JSONObject groupByJson = new JSONObject();
            //以DateFormat(字段,格式)开头的日期分组
            if (item.toString().startsWith("DateFormat(")) {
                // getDateFormatContent returns the field at index 0 and the format at index 1 of
                // the parsed list.
                List<String> contentList = ConvertorJsonCommonMethod.getDateFormatContent(item.toString());
                String content = contentList.get(0);
                // A true result from checkFieldInSchema aborts the whole group-by with
                // checkFieldIsFalse, so no partial groupby is written to the step.
                if (ConvertorJsonCommonMethod.checkFieldInSchema(content,step,null)) {
                    throw new BussinessException("checkFieldIsFalse");
                }
                String fmtType = contentList.get(1);
                // Content is the computed date expression, not the raw field, with the data type
                // fixed to string and contentType calculate.
                groupByJson = ConvertorJsonCommonMethod.buildDataObject(
                        ConvertorJsonCommonMethod.processDateCompute(step,content,fmtType),
                        metricId,"string","calculate");
                groupByJson.put("alias","");
            } else {
                if (ConvertorJsonCommonMethod.checkFieldInSchema(item.toString(),step,null)) {
                    throw new BussinessException("checkFieldIsFalse");
                }
                groupByJson = ConvertorJsonCommonMethod.buildDataObject(item.toString(),
                        metricId,ConvertorJsonCommonMethod.getDataType4Easy(item.toString(),step),
                        ConvertorJsonCommonMethod.getContentType4Easy(step,item.toString()));
                groupByJson.put("alias","");
            }
            groupArray.add(groupByJson);
        }
        // The groupby key is written only here, after every entry has passed the schema check.
        if (CollectionUtils.isNotEmpty(groupArray)) {
            step.put("groupby", groupArray);
        }

    }

}
