/*
 * Rewrites the query held in the fluctuate request so that its select list fits the data set found
 * earlier. doProcess reads "fluctuateRequest" and "final_dataSet" from the context and leaves
 * queries that already carry a "step" plan untouched. A lone "*" in the select list is expanded
 * into every field name of the first data set. Otherwise aggregate expressions are moved into a
 * compute map "C" and replaced in "S" by their aliases, keyed with a business type taken from the
 * aggregate name or the first data set's field schema.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 补充被search出来的dataSet的数据与业务类型
 * */
public class EasySolutionStep2GenExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(EasySolutionStep2GenExecutor.class);

    /**
     * 重构output
     * */
    @Override
    public Output doProcess(JSONObject reasoningContext){
        FluctuateRequest fluctuateRequest = reasoningContext.getObject("fluctuateRequest", FluctuateRequest.class);
        JSONObject orgOutPutSql = fluctuateRequest.getOrgOutPutSql();

        // A multi-step plan is passed on as is, before "final_dataSet" or "S" are read.
        if (fluctuateRequest.getOrgOutPutSql().containsKey("step"))
            return Output.through();
        List<JSONObject> dataSets = reasoningContext.getObject("final_dataSet", List.class);
        JSONArray select = orgOutPutSql.getJSONArray("S");
        // Only a select list of exactly one "*" entry is expanded; "*" mixed with other entries
        // goes through the rebuild below.
        if (select.size() == 1 && select.get(0).equals("*")) {
            orgOutPutSql.put("S",convertAsterisk2AllField(dataSets.get(0)));
            fluctuateRequest.setOrgOutPutSql(orgOutPutSql);
            return Output.through("fluctuateRequest",fluctuateRequest);
        }
        orgOutPutSql = rebuildComputeListAndSelect(orgOutPutSql, dataSets, select);
        fluctuateRequest.setOrgOutPutSql(orgOutPutSql);
        return Output.through("fluctuateRequest",fluctuateRequest);
    }

    /**
     * 重构计算列，并以别名替换查询列中的计算表达式
     * */
    private JSONObject rebuildComputeListAndSelect(JSONObject orgOutPutSql, List<JSONObject> dataSets, JSONArray select) {
        JSONArray convertedSelect = new JSONArray();
        JSONObject computeObj = new JSONObject();
        for (Object item : select) {
            // An entry such as "Sum(DOCAMT)#Amount#订单金额" splits into expression, alias and label.
            // A two-part entry is re-split on dots, and any entry not left with three parts is
            // copied unchanged.
            String[] split = item.toString().split("#");
            if (split.length == 2) {
                split = split[0].split("\\.");
            }
            if (split.length == 3) {
                String fieldName = getFieldName(split[0]);
                String alias = split[1];
                // The expression must contain "(". For "Sum(DOCAMT)" the function is "Sum" and the
                // field is "DOCAMT", and the key becomes "Amount|" plus the business type, mapped
                // to a one-element list holding the whole entry.
                String aggFunction = split[0].substring(0, split[0].indexOf("(")).trim();
                String bussinesType = getBussinesType(fieldName, dataSets.get(0), aggFunction);
                computeObj.put(alias + "|" + bussinesType, Arrays.asList(item));
                convertedSelect.add(alias);
            } else {
                convertedSelect.add(item);
            }
        }
        // When no entry was an aggregate, neither "C" nor "S" is replaced.
        if (computeObj.size() > 0) {
            orgOutPutSql.put("C", computeObj);
            orgOutPutSql.put("S", convertedSelect);
        }
        return orgOutPutSql;
    }

    private String getFieldName(String s) {
        // Keeps the first comma-separated argument between the first "(" and the first ")" and
        // drops "distinct ", so "count(distinct USER_ID)" gives "USER_ID".
        String fieldName = s.substring(s.indexOf("(") + 1, s.indexOf(")")).trim();
        fieldName = fieldName.split(",")[0];
        if (fieldName.contains("distinct ")) {
            fieldName = fieldName.replace("distinct ", "");
        }
        return fieldName;
    }

    private JSONArray convertAsterisk2AllField(JSONObject dataSet) {
        return dataSet.getJSONArray("fieldSchema").stream().map(item -> (JSONObject) item).map(fieldSchema -> {
            return fieldSchema.getString("name");
        }).collect(JSONArray::new, JSONArray::add, JSONArray::addAll);
    }

    /**
     * 对于自定义字段或者未添加到数据集的字段，默认为数量
     * */
    public String getBussinesType(String fieldName, JSONObject dataSet, String aggFunction) {
        // count maps to "Quantity" and DateFormat to "date" without a schema lookup. Otherwise the
        // first schema entry with the same name supplies "businessType", and a missing entry or an
        // empty value falls back to "Quantity".
        if ("count".equalsIgnoreCase(aggFunction))
            return "Quantity";
        if ("DateFormat".equalsIgnoreCase(aggFunction))
            return "date";
        JSONArray fieldSchemas = dataSet.getJSONArray("fieldSchema");
        Optional<JSONObject> first = fieldSchemas.stream().map(schema -> (JSONObject) schema).filter(schema -> fieldName.equals(schema.getString("name"))).findFirst();
        String bussinesType = null;
        if (first.isPresent()) {
            bussinesType = first.get().getString("businessType");
        }
        if (StringUtils.isEmpty(bussinesType))
            bussinesType = "Quantity";
        return bussinesType;
    }
}
