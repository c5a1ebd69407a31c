/*
 * Looks up worked question/response examples in a search index, using a DSL template filtered by
 * the datasource IDs of the schemas in the context and the user's question. It groups the hits by
 * datasource and keeps only groups that have a schema. Each group is rendered as prompt text
 * headed by that schema's JSON. The joined text is passed on as "examples".
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.search.EsQueryExecutor;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCotExampleExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(AutoCotExampleExecutor.class);

    /**
     * Index and DSL template names handed to the search executor.
     */
    private static final String INDEX_NAME = "cot_index_003";
    private static final String DSL = "MATCHCOT";

    @Override
    public Output doProcess(JSONObject context) {
        // Maps each schema by its datasourceId for the lookup below; two schemas with the same
        // datasourceId make toMap throw.
        Map<String, JSONObject> schemaMap = context.getJSONArray("schemas").stream()
                .map(o -> (JSONObject) o)
                .collect(Collectors.toMap(json -> json.getString("datasourceId"), Function.identity()));

        // Joins the IDs into a quoted, comma-separated list. For ids a, b, c the reduce gives
        // ""a", "b"", "c"", and replacing doubled quotes yields "a", "b", "c".
        String datasourceId = context.getJSONArray("schemas").stream()
                .map(o -> ((JSONObject) o).getString("datasourceId"))
                .reduce((x, y) -> "\"" + x + "\", \"" + y + "\"")
                .orElse("\"\"");
        datasourceId = datasourceId.replace("\"\"", "\"");

        Question question = context.getObject("question", Question.class);
        String questionMsg = question.getMessage();
        // Removes every "explain:" marker so it does not take part in the search text.
        String filterMsg = questionMsg.replace("explain:", "");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("use_question", filterMsg);
        jsonObject.put("datasourceId", datasourceId.replace("\"\"", "\""));

        JSONObject searchResult = SpringContextUtil.getBean(EsQueryExecutor.class)
                .queryByDslTemplate(INDEX_NAME, DSL, jsonObject);

        // Keeps only the stored document of each hit, in hit order.
        List<JSONObject> cots = searchResult.getJSONObject("hits").getJSONArray("hits").stream().map(o -> (JSONObject) o)
                .map(o -> o.getJSONObject("_source")).collect(Collectors.toList());

        // Groups come from a hash-based groupingBy, so their order is not search rank; within a
        // group, hit order is kept. Each example reads "##示例##" followed by the user sentence and
        // the output. With no matching hits the result is "".
        String examples = cots.stream().collect(Collectors.groupingBy(json -> json.getString("datasourceId")))
                .entrySet().stream()
                .filter(entry -> schemaMap.containsKey(entry.getKey()))
                .map(entry -> "<示例表结构>\n" + schemaMap.get(entry.getKey()).toJSONString() + "\n" +
                        entry.getValue().stream().map(cot -> "##示例##\n  -用户语句:\n    " + cot.getString("question") + "\n  -输出:\n    " + cot.getString("response"))
                                .reduce((x, y) -> x + "\n" + y).orElse(""))
                .reduce((x, y) -> x + "\n" + y).orElse("");

        return Output.through("examples", examples);
    }
}
