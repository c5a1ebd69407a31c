/*
 * Runs a SQL query produced upstream for spreadsheet questions and turns its rows into pipeline
 * output. The query sits under "sql_string" in the "nl2sql_excel_multisheet" context object.
 * addLimitIfAbsent reparses it, rejects anything that is not a SELECT and caps the row count, and
 * then the read-only mapper executes it. Date values become strings, and column names are replaced
 * by comments from "fieldNameMapping", with a header row placed first. Every failure, an empty
 * result included, sends an intent-analysis failure notice over SSE and finishes the pipeline with
 * a localized sheet-match error reply and success false.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.mapper.mysql.onlyRead.ReportReadMapper;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4Lite;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SetOperationList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 执行GPT生成的sql并查询数据
 *
 */
public class SearchDataWithGptSql implements Executor {
    private final static Logger log = LoggerFactory.getLogger(SearchDataWithGptSql.class);
    /**
     * Row count written into a query that has no LIMIT, and the cap that replaces a larger LIMIT
     * on a single SELECT.
     */
    public static final Integer QUERY_LIMIT = 50;
    public static final String SQL_STRING = "sql_string";

    @Override
    public Output doProcess(JSONObject context) {

        JSONObject nl2sqlExcel = context.getJSONObject("nl2sql_excel_multisheet");
        QuestionLite question = context.getObject("question", QuestionLite.class);
        String fileName = context. getString("fileName");
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        // The failure reply is built before any check, with the file name filled into the
        // localized message, so every failure exit below returns this same text.
        String reply = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.match.sheet.error", question.getLocale(), fileName);
        SseSendService4Lite sseSendService4Lite = SpringContextUtil.getBean(SseSendService4Lite.class);

        if (!Objects.isNull(nl2sqlExcel)) {

            // A non-empty reply from the SQL generator, or intent_code "0", means no query runs;
            // both cases apply only when the "reply" key is present.
            if (nl2sqlExcel.containsKey("reply")
                    && (StringUtils.isNotEmpty(nl2sqlExcel.getString("reply")) || "0".equals(nl2sqlExcel.getString("intent_code")))) {
                sseSendService4Lite.asyncSendIntentAnalysisDetail(
                        question.getId(), question.getLocale(), "意图解析失败", context, question.isIfStream(), false
                );
                return Output.finish("reply", reply).keep("success", false);
            }

            String querySql = nl2sqlExcel.getString(SQL_STRING);
            // A blank or missing query skips execution and falls through to the failure exit at
            // the end.
            if (StringUtils.isNotBlank(querySql)) {
                ReportReadMapper reportReadMapper = SpringContextUtil.getBean(ReportReadMapper.class);
                try {
                    log.info("GPT生成sql数据库查询sql：{} ", querySql);

                    // null here means the text did not parse or was not a SELECT, and nothing is
                    // executed.
                    String finalSql = addLimitIfAbsent(querySql, context);
                    log.info("经过sql工具处理后的sql：{} ", finalSql);
                    if(StringUtils.isBlank(finalSql)){
                        sseSendService4Lite.asyncSendIntentAnalysisDetail(
                                question.getId(), question.getLocale(), "意图解析失败", context, question.isIfStream(), false
                        );
                        return Output.finish("reply", reply).keep("success", false);
                    }
                    // 获取sql查询数据库结果
                    List<LinkedHashMap<String, Object>> dataList = reportReadMapper.selectByGpt(finalSql);
                    // 处理时间类型
                    dataList.forEach(entry -> {
                        // The default LinkedHashMap keeps insertion order, so replacing the value
                        // of an existing key is not a structural change and iteration stays valid.
                        // Date values are replaced by their toString() text.
                        entry.forEach((key, value) -> {
                            if (null!=value && value instanceof Date) {
                                entry.put(key, value.toString());
                            }
                        });
                    });
                    // Null rows are removed, so a result made only of null rows counts as empty.
                    dataList.removeAll(Collections.singleton(null));

                    // An empty result also ends in the failure exit, so only non-empty data is
                    // passed on.
                    if (CollectionUtils.isNotEmpty(dataList)) {
                        List<LinkedHashMap<String, Object>> sqlDataList = getFieldTitle(context, dataList);
                        String sqlDataStr = CommonUtil.mapToString(sqlDataList);
                        // Later steps receive the string form of the rows, the header-prefixed
                        // rows, the SQL actually run and the user's question.
                        return Output.through("sqlQueryData", sqlDataStr).keep("sqlDataList", sqlDataList)
                                .keep("querySql", finalSql).keep("userQuestion", question.getMessage());
                    }
                } catch (Exception e) {
                    // Parsing, execution and conversion errors all end in the same failure reply.
                    log.error("GPT生成sql数据库查询失败：{} ", e);
                    sseSendService4Lite.asyncSendIntentAnalysisDetail(
                            question.getId(), question.getLocale(), "意图解析失败", context, question.isIfStream(), false
                    );
                    return Output.finish("reply", reply).keep("success", false);
                }
            }
        }
        sseSendService4Lite.asyncSendIntentAnalysisDetail(
                question.getId(), question.getLocale(), "意图解析失败", context, question.isIfStream(), false
        );
        return Output.finish("reply", reply).keep("success", false);
    }

    /**
     * Returns SQL text with a row cap, or null when the text cannot be parsed or is not a SELECT.
     * For example, "SELECT * FROM t LIMIT 200" comes back with LIMIT 50 and stores the localized
     * tip under "dataMoreSizeTip", "LIMIT 20" stays as it is, and a query with no LIMIT gets LIMIT
     * 50.
     */
    private String addLimitIfAbsent(String sql, JSONObject context) {
        try {
            // Parse the SQL statement
            Statement statement = CCJSqlParserUtil.parse(sql);

            // Statements other than SELECT, such as updates, return null, so the caller replies
            // with failure and does not execute them.
            if (!(statement instanceof Select)) {
                return null;
            }

            Select select = (Select) statement;
            if (!(select.getSelectBody() instanceof PlainSelect)) {
                // A union that has its own LIMIT, or whose last member has one, is returned with
                // its row count as written.
                if (select.getSelectBody() instanceof SetOperationList) {
                    // A trailing LIMIT is parsed onto the last select, a LIMIT after ORDER BY or parentheses onto the union
                    List<SelectBody> selects = ((SetOperationList) select.getSelectBody()).getSelects();
                    SelectBody last = selects.get(selects.size() - 1);
                    if (((SetOperationList) select.getSelectBody()).getLimit() != null
                            || last instanceof PlainSelect && ((PlainSelect) last).getLimit() != null) {
                        return select.toString();
                    }
                }
                // For other select forms, append the limit to the parsed statement as text
                return buildSqlLimit(select.toString());
            }
            PlainSelect plainSelect = (PlainSelect) select.getSelectBody();

            // Check if LIMIT already exists
            Limit limit = plainSelect.getLimit();
            if (limit == null) {
                // If no LIMIT, add LIMIT clause
                limit = new Limit();
                limit.setRowCount(new LongValue(QUERY_LIMIT));
                plainSelect.setLimit(limit);
            } else {
                // If LIMIT exists, parse and validate the value
                try {
                    // The row count is read through its text form. A non-numeric count, such as a
                    // parameter, fails to parse and is replaced with QUERY_LIMIT without a tip.
                    Integer num = Integer.parseInt(limit.getRowCount().toString());
                    // Only counts above QUERY_LIMIT are lowered and trigger the tip, which is
                    // formatted with QUERY_LIMIT in the question's locale.
                    if (num > QUERY_LIMIT) {
                        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                        QuestionLite question = context.getObject("question", QuestionLite.class);
                        String locale = question.getLocale();
                        String reply = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.report.more.data.tip", locale, QUERY_LIMIT);
                        context.put("dataMoreSizeTip", reply);
                        limit.setRowCount(new LongValue(QUERY_LIMIT));
                    }
                } catch (NumberFormatException e) {
                    // If the limit isn't a valid number, set it to QUERY_LIMIT
                    limit.setRowCount(new LongValue(QUERY_LIMIT));
                }
            }

            // Return the modified SQL
            return select.toString();

        } catch (Exception e) {
            // If parsing fails, the statement is not executed
            e.printStackTrace();
            // Any parsing or handling error gives null, which the caller treats like a non-SELECT.
            return null;
        }
    }

    /**
     * Adds " LIMIT 50" as text before the last semicolon, or at the end when there is none, so
     * "SELECT a FROM t;" becomes "SELECT a FROM t LIMIT 50;". On an error the text is returned
     * unchanged.
     */
    private String buildSqlLimit(String sql) {
        try {
            StringBuilder sb = new StringBuilder(sql);

            // Add LIMIT before the semicolon if it exists, or at the end if it doesn't
            String textToAdd = " LIMIT " + QUERY_LIMIT;
            int lastIndex = sb.lastIndexOf(";");

            if (lastIndex != -1) {
                // Insert limit before semicolon
                sql = sql.substring(0, lastIndex) + textToAdd + sql.substring(lastIndex);
            } else {
                // No semicolon, add limit at the end
                sql = sql + textToAdd;
            }
        } catch (Exception e) {
            // In case of any errors, return the original SQL
            log.error("添加sql limit失败：{} ", e.getMessage());
        }
        return sql;
    }

    /**
     * Copies each row with keys renamed by buildDataKey, keeping column order. It then inserts a
     * header row at index 0 whose keys and values are both the renamed column names from the first
     * row. An empty input is returned as is.
     */
    private List<LinkedHashMap<String, Object>>getFieldTitle(JSONObject context, List<LinkedHashMap<String, Object>> data){
        if (CollectionUtils.isNotEmpty(data)) {
            List<LinkedHashMap<String, Object>> newDataList = new ArrayList<>();
            for (LinkedHashMap<String, Object> datum : data) {
                LinkedHashMap<String, Object> newData = new LinkedHashMap<>();
                for (String key : datum.keySet()) {
                    Object value = datum.get(key);
                    newData.put(buildDataKey(context, key), value);
                }
                newDataList.add(newData);
            }
            //在第一行插入字段名
            LinkedHashMap<String, Object> fieldComment = new LinkedHashMap<>();
            // newDataList is non-empty here, since one copy is added for each input row.
            Optional.ofNullable(newDataList.get(0)).ifPresent(item -> item.keySet().forEach(key -> fieldComment.put(key, key)));
            newDataList.add(0, fieldComment);
            return newDataList;
        }
        return data;
    }

    private String buildDataKey (JSONObject context, String dataKey) {
        // The mapping is rebuilt for every key of every row, and each entry is read as a map with
        // "field" and "comment".
        JSONArray fieldNameMapping = context.getJSONArray("fieldNameMapping");
        if (CollectionUtils.isNotEmpty(fieldNameMapping)) {
            Map<String, String> schemaMap = new HashMap<>();
            for (Object mapping : fieldNameMapping) {
                LinkedHashMap<String, Object> tableSchema = (LinkedHashMap<String, Object>) mapping;
                String field = (String) tableSchema.get("field");
                String comment = (String) tableSchema.get("comment");
                // A field with a null or empty comment maps to itself, and for a repeated field
                // the later entry wins. Entry {"field":"amt","comment":"金额"} renames column "amt"
                // to "金额", while an unmapped column keeps its name.
                schemaMap.put(field, (comment == null ||  comment.isEmpty() )? field : comment);
            }
            return schemaMap.getOrDefault(dataKey, dataKey);
        }
        return dataKey;
    }

}
