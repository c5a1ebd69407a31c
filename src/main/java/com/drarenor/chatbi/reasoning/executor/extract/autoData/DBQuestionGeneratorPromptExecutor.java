/*
 * Turns the report sections that need database queries into concrete database questions. It strips
 * routing flags from the sections and collects their distinct related metrics. It then retrieves
 * matching datasets, using the V2 retriever for the flagship product version and V1 otherwise.
 * Each dataset becomes a schema entry keyed by name plus id, and GPT is asked for per-section
 * queries. The inherited setContext parses the answer into the output, and reSetId splits each
 * query's combined table keys back into parallel name and id lists. With no sections or no
 * datasets it returns an empty pass-through before any GPT call.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBQuestionGeneratorPromptExecutor extends PromptExecutor {
    private static final Logger log = LoggerFactory.getLogger(DBQuestionGeneratorPromptExecutor.class);

    public static DBQuestionGeneratorPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new DBQuestionGeneratorPromptExecutor() {
            @Override
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(JSONObject context) {
        ReportCreateReq req = context.getObject("reportCreateReq", ReportCreateReq.class);
        // The locale label is written into the context, which systemMessage(context) later
        // receives.
        context.put("locale_zh", "zh_TW".equalsIgnoreCase(req.getLocale()) ? "繁体中文" : "简体中文");
        List<JSONObject> query_database_sections = (List<JSONObject>) context.get("query_database_sections");

        if (CollectionUtils.isEmpty(query_database_sections)) {
            log.info("数据库任务规划为空");
            return Output.through();
        }
        // Mutates the section objects held in the context itself, so the flags are also gone for
        // any later reader of query_database_sections.
        query_database_sections.forEach(q -> {
            q.remove("query_database");
            q.remove("query_internet");
        });

        JSONObject userJson = new JSONObject();
        userJson.put("blueprint_sections", query_database_sections);

        // Flattens every section's relate_metrics and removes duplicates by equals, e.g.
        // ["gmv","uv"] and ["uv"] give ["gmv","uv"]; a section lacking relate_metrics gets null
        // from getJSONArray and throws here.
        ArrayList<Object> relate_metrics = query_database_sections.stream().flatMap(section -> section.getJSONArray("relate_metrics").stream()).distinct().collect(ArrayList::new, List::add, List::addAll);

        // These context keys are the inputs the chosen Retrieve implementation reads.
        context.put("appCodesCondition", Arrays.asList(req.getAppCode()));
        context.put("version", context.get("version"));
        context.put("metrics", relate_metrics);
        Retrieve retrieve;
        if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(req.getProductVersion())) {
            retrieve = Retrieve.DATASET_V2;
        } else {
            retrieve = Retrieve.DATASET_V1;
        }
        // A null response yields an empty list; otherwise the response must have the Elasticsearch
        // shape hits.hits[]._source, and each _source is one dataset.
        List<JSONObject> dataSets = Optional.ofNullable(retrieve.retrieve(context)).map(temps -> {
            return temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> {
                return ((JSONObject) hit).getJSONObject("_source");
            }).collect(Collectors.toList());
        }).orElse(Lists.newArrayList());

        if (CollectionUtils.isEmpty(dataSets)) {
            log.warn("未找到数据集");
            return Output.through();
        }
        List<JSONObject> database_schema = dataSets.stream().map(dataSet -> {
            String datasetName = dataSet.getString("datasetName");
            String datasetId = dataSet.getString("datasetId");
            // Only each field's title is offered as a column name, not its type or id.
            List<String> columns = dataSet.getJSONArray("fieldSchema").stream().map(JSONObject.class::cast).map(field -> field.getString("title")).collect(Collectors.toList());
            JSONArray metrics = dataSet.getJSONArray("metrics");
            JSONObject res = new JSONObject();
            JSONObject dataset = new JSONObject();
            dataset.put("columns", columns);
            dataset.put("metrics", metrics);
            // key carries name and id, split again in reSetId
            res.put(datasetName + "__id=__" + datasetId, dataset);
            return res;
        }).collect(Collectors.toList());

        userJson.put("database_schema", database_schema);

        // Unlike the answer step, no result-type code is passed; on an exception the fallback
        // returns an "error:"-prefixed string, which setContext then receives.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() ->
                super.callGpt(null, super.systemMessage(context), JSONObject.toJSONString(userJson), null, 4096, context.getString("temperature"), req.getToken()), e -> "error:" + e.getMessage()
        );

        // final_dataSet is kept even when question generation yields nothing, so later steps still
        // see the retrieved datasets.
        Output keep = setContext(gptResult, context).keep("final_dataSet", dataSets);

        JSONObject db_question_generator = keep.getOutputContext().getJSONObject("DB_question_generator");
        if (Objects.isNull(db_question_generator)) {
            log.warn("未生成数据库问句");
            return keep;
        }

        JSONArray sections = db_question_generator.getJSONArray("sections");

        if (CollectionUtils.isEmpty(sections)) {
            log.warn("数据库生成问句主题为空");
            return keep;
        }

        // Sections without queries and empty query objects are skipped, so reSetId only sees
        // non-empty queries.
        for (Object obj : sections) {
            JSONObject section = (JSONObject) obj;
            if (CollectionUtils.isEmpty(section.getJSONArray("queries"))) {
                continue;
            }
            for (Object queryObj : section.getJSONArray("queries")) {
                JSONObject query = (JSONObject) queryObj;
                if (MapUtils.isEmpty(query)) {
                    continue;
                }
                reSetId(query);
            }
        }

        // Stores the rewritten generator object under the same key, now with split table names and
        // ids.
        keep.keep("DB_question_generator", db_question_generator);

        return keep;
    }

    @Override
    public boolean onCondition(JSONObject jsonObject) {
        return true;
    }

    /**
     * Splits each target table key at the first marker, e.g. "Sales__id=__42" becomes "Sales" in
     * target_tables and "42" in target_table_ids, keeping both lists in the same order; a query
     * without target_tables throws NullPointerException.
     */
    private void reSetId(JSONObject query) {
        List<String> namesAndIds = query.getJSONArray("target_tables").toJavaList(String.class);
        List<String> names = namesAndIds.stream().map(s -> StringUtil.splitStringByFirstOccurrence(s, "__id=__")[0]).collect(Collectors.toList());
        List<String> ids = namesAndIds.stream().map(s -> StringUtil.splitStringByFirstOccurrence(s, "__id=__")[1]).collect(Collectors.toList());
        query.put("target_tables", JSONArray.parseArray(JSONObject.toJSONString(names)));
        query.put("target_table_ids", JSONArray.parseArray(JSONObject.toJSONString(ids)));
    }
}
