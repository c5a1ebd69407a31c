/*
 * Picks the data table the question will be answered from, then loads that table's DDL, column
 * schema and a few sample rows for later steps. It reads the previous step's table choice from the
 * context and may replace the question text with a reworded version. With no chosen table, several
 * chosen tables or any lookup error, it returns early with a finished Output. Each return path
 * first sends a status event over SSE. On success it passes the table details on through the
 * pipeline. The helper buildExampleData adds a header row of column comments to the sample rows
 * before they are serialized.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.entity.UserReportsEntity;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.mapper.mysql.onlyRead.ReportReadMapper;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4Lite;
import com.drarenor.chatbi.service.MessageUtils;
import com.drarenor.chatbi.service.ReportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchSchemasAndExampleData implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchSchemasAndExampleData.class);
    public static final String CHOSE_TABLE = "chose_table";
    public static final String SEMANTIC_COMPREHENSION = "semantic_comprehension";


    @Override
    public Output doProcess(JSONObject context) {
        // This object may be absent. When present it holds the chose_table ids and the reworded
        // question under semantic_comprehension.
        JSONObject multiDialogueAndSelect = context.getJSONObject("Multi_dialogue_and_select");
        QuestionLite questionLite = context.getObject("question", QuestionLite.class);
        // 按照确认结果 进行问句格式化


        String finallyQuestion = Objects.isNull(multiDialogueAndSelect) ? null : multiDialogueAndSelect.getString(SEMANTIC_COMPREHENSION);
        // The message is replaced only when the reworded question is non-empty, so the question's
        // original text survives a missing or empty rewrite.
        if (StringUtils.isNotEmpty(finallyQuestion)) {
            questionLite.setMessage(finallyQuestion);
        }
        String tableName = "";
        SseSendService4Lite sseSendService4Lite = SpringContextUtil.getBean(SseSendService4Lite.class);
        String fileName = context.getString("fileName");

        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);

        // The failure reply is built once, formatted with the file name in the question's locale,
        // and reused by every failure return below.
        String reply = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.match.sheet.error", questionLite.getLocale(), fileName);

        if (!Objects.isNull(multiDialogueAndSelect)) {
            log.info("多表查询GPT输出：{}", multiDialogueAndSelect);
            JSONArray choseTableList = multiDialogueAndSelect.getJSONArray(CHOSE_TABLE);

            // With no chosen table, the status event is sent with its flag false, and the reply
            // carries success false plus the file name in 【】 for highlighting.
            if (CollectionUtils.isEmpty(choseTableList)) {
                sseSendService4Lite.asyncSendSMDetailAndIATitle(questionLite.getId(),
                        "页签匹配失败", questionLite.getLocale(), questionLite.isIfStream(), context, false);
                return Output.finish("reply", reply)
                        .keep("success", false)
                        .keep("highLightWord", "【" + fileName + "】");
            } else if (choseTableList.size() > 1) {
                // With more than one chosen table the user must pick one. sheet_list_info supplies
                // table-to-sheet names for labelling the choices, and if it is missing or empty
                // this fails like the empty case.
                List<UserReportsEntity> userReportsEntityList = Objects.isNull(context.getObject("sheet_list_info", List.class)) ?
                        new ArrayList<>() : context.getObject("sheet_list_info", List.class);

                if (CollectionUtils.isEmpty(userReportsEntityList)) {
                    sseSendService4Lite.asyncSendSMDetailAndIATitle(questionLite.getId(),
                            "页签匹配失败", questionLite.getLocale(), questionLite.isIfStream(), context, false);
                    return Output.finish("reply", reply)
                            .keep("success", false)
                            .keep("highLightWord", "【" + fileName + "】");

                }

                List<JSONObject> moreSheetInfos = new ArrayList<>();

                // Each chosen id becomes {tableId, tableName}, where tableName is the sheet name
                // of the first entity whose table name equals the id. For example, ids ["t1","t9"]
                // with only t1 known give [{tableName:sheetA, tableId:t1}, {tableId:t9}].
                for (Object o : choseTableList) {
                    String tableId = (String) o;
                    JSONObject metricsAppInfo = new JSONObject();
                    for (UserReportsEntity userReportsEntity : userReportsEntityList) {
                        if (tableId.equals(userReportsEntity.getTableName())) {
                            metricsAppInfo.put("tableName", userReportsEntity.getSheetName());
                            break;
                        }
                    }
                    metricsAppInfo.put("tableId", tableId);
                    moreSheetInfos.add(metricsAppInfo);
                }
                sseSendService4Lite.asyncSendSMDetailAndIATitle(questionLite.getId(),
                        "页签匹配失败", questionLite.getLocale(), questionLite.isIfStream(), context, false);
                // Returns finish with more_sheet_check "Y" and the labelled list so the caller can
                // ask which sheet to use. The reply value is the message key itself, not formatted
                // text.
                return Output.finish("reply", "message.scrumbi.more.sheet")
                        .keep("more_sheet_check", "Y")
                        .keep("more_sheet_list", moreSheetInfos);
            }
            // Exactly one id remains here.
            tableName = choseTableList.getString(0);
        }

        ReportReadMapper reportReadMapper = SpringContextUtil.getBean(ReportReadMapper.class);

        // tableName is still blank when Multi_dialogue_and_select was absent, or when its single
        // id is blank.
        if (StringUtils.isBlank(tableName)) {
            sseSendService4Lite.asyncSendSMDetailAndIATitle(questionLite.getId(),
                    "页签匹配失败", questionLite.getLocale(), questionLite.isIfStream(), context, false);
            return Output.finish("reply", reply)
                    .keep("success", false)
                    .keep("highLightWord", "【" + fileName + "】");
        }

        ReportService reportService = SpringContextUtil.getBean(ReportService.class);
        String sheetName = reportService.getSheetNameByTableName(tableName);

        String tableDDL = null;
        String exampleDataStr = null;
        // 数据表的Schema
        List<LinkedHashMap<String, Object>> tableSchemaList = null;
        // 查询页签结构信息 + 示例数据
        try {
            // Every lookup sits in this try, so any exception ends in the shared failure reply
            // instead of propagating. That includes a null map, which throws on isEmpty. The DDL
            // comes from the "Create Table" column of the returned row.
            Map<String, String> createTableSQL = reportReadMapper.getCreatTableSQL(tableName);
            if (!createTableSQL.isEmpty()) {
                tableDDL = createTableSQL.get("Create Table");
            }
            tableSchemaList = reportReadMapper.queryTableStructureInfo(tableName);
            // 取表的数据样例
            //5行
            Integer count = reportReadMapper.getCount(tableName);
            // The sample indexes from StringUtil for this row count and a limit of 5 are joined
            // into a SQL-style list. For example, [0, 3, 7] becomes "(0, 3, 7)".
            List<Integer> sampleIndexs = StringUtil.fetchBalancedSampleIndexs(count, 5);
            List<LinkedHashMap<String, Object>> exampleDataList = reportReadMapper.getExampleData(tableName, sampleIndexs.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")")));
            // This must run before mapToString, because it prepends the header row to the same
            // list that is serialized.
            buildExampleData(tableSchemaList, exampleDataList);
            exampleDataStr = CommonUtil.mapToString(exampleDataList);
        } catch (Exception e) {
            log.error("查询数据表结构示例数据失败：{} ", e.getMessage());

            sseSendService4Lite.asyncSendSMDetailAndIATitle(questionLite.getId(),
                    "页签匹配失败", questionLite.getLocale(), questionLite.isIfStream(), context, false);
            return Output.finish("reply", reply)
                    .keep("success", false)
                    .keep("highLightWord", "【" + fileName + "】");
        }

        // The success event carries flag true and names the sheet that will be used.
        sseSendService4Lite.asyncSendSMDetailAndIATitle(questionLite.getId(),
                String.format("将尝试用【 %s 】Sheet进行回答", sheetName), questionLite.getLocale(), questionLite.isIfStream(), context, true);

        // Passes on the DDL, sheet name, serialized samples, and the raw schema rows as
        // fieldNameMapping.
        return Output.through("creatTableSQL", tableDDL)
                .keep("sheetName", sheetName)
                .keep("dataSample", exampleDataStr)
                .keep("fieldNameMapping", tableSchemaList);
    }


    /**
     * Inserts a header row at index 0 of the samples, mapping each column key to its schema
     * comment. It does nothing when there are no samples. For example, schema [{field:amt,
     * comment:金额}, {field:id, comment:""}] with sample keys amt, id yields the header {amt:金额,
     * id:id}.
     */
    private void buildExampleData(List<LinkedHashMap<String, Object>> tableSchemaList, List<LinkedHashMap<String, Object>> exampleDataList) {
        if (CollectionUtils.isNotEmpty(exampleDataList)) {
            Map<String, String> schemaMap = new HashMap<>();
            for (LinkedHashMap<String, Object> tableSchema : tableSchemaList) {
                String field = (String) tableSchema.get("field");
                String comment = (String) tableSchema.get("comment");
                // An empty or null comment falls back to the field name itself.
                schemaMap.put(field, comment != null && !comment.isEmpty() ? comment : field);
            }
            LinkedHashMap<String, Object> fieldComment = new LinkedHashMap<>();
            // The first sample row's keys define the columns and their order. A key absent from
            // the schema maps to itself.
            exampleDataList.get(0).keySet().forEach(key -> {
                String comment = schemaMap.getOrDefault(key, key);
                fieldComment.put(key, comment);
            });
            // Putting the header at index 0 makes the serialized sample read as labels followed by
            // data rows.
            exampleDataList.add(0, fieldComment);
        }
    }

}
