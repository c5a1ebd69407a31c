/*
 * Checks the asker's permission on an uploaded file, loads the report sheets linked to it, and
 * builds a text block that describes each sheet's table for a language-model prompt. doProcess
 * reads the question from the shared context and calls the permission service. If that call
 * returns an error, empty data, or a file with no linked sheets, it sends a failure status over
 * SSE and finishes with success false. Otherwise it stores the sheet list in the context, joins
 * one buildGtpParam block per sheet, and passes that text on with the file name and URL.
 * buildGtpParam gathers DDL, column comments and sampled rows through the read mapper, and
 * buildExampleData puts a header row in front of the samples.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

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
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.drarenor.chatbi.service.ReportService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据收集器
 */
public class CheckSheetTable4LiteExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(CheckSheetTable4LiteExecutor.class);

    /**
     * Separates the parts of each sheet block with one blank line.
     */
    public static final String LINE_BREAK = "\n\n";

    @Override
    public Output doProcess(JSONObject context) {
        QuestionLite questionLite = context.getObject("question", QuestionLite.class);
        context.getObject("question", QuestionLite.class).isMultiDialogue();
        context.getObject("question", QuestionLite.class).getTableId();

        // Stores the raw question text in the shared context under "userQuestion".
        context.put("userQuestion", context.getObject("question", QuestionLite.class).getMessage());

        KnowledgemapsService knowledgemapsService = SpringContextUtil.getBean(KnowledgemapsService.class);

        Map<String, Object> params = new HashMap<>();


        String userId = context.getString("userId");
        String tenantId = context.getString("tenantId");

        params.put("userId", userId);
        params.put("tenantId", tenantId);
        params.put("conversationId", questionLite.getConversationId());
        params.put("messageId", questionLite.getMessageId4Ania());

        // The result is read in two ways only: a non-empty "errorMessage" string, or a "data"
        // object with id, fileName and fileUrl.
        JSONObject res = knowledgemapsService.checkPermission(params, questionLite.getToken(), questionLite.getRouterKey(), questionLite.getLocale());

        SseSendService4Lite sseSendService4Lite = SpringContextUtil.getBean(SseSendService4Lite.class);


        // An error message is checked first. Only this path replies with the service's own text;
        // the two later failure paths reply with a message key instead.
        if (StringUtils.isNotEmpty(res.getString("errorMessage"))) {
            sseSendService4Lite.asyncSendFCDetailAndSMTitle(questionLite.getId(), "文件校验失败",
                    questionLite.getLocale(), questionLite.isIfStream(), context, false);
            return Output.finish("reply", res.getString("errorMessage"))
                    .keep("success", false);
        }

        // A missing or empty data object is treated like a missing file and gets the same failure
        // status.
        if (MapUtils.isEmpty(res.getJSONObject("data"))) {
            sseSendService4Lite.asyncSendFCDetailAndSMTitle(questionLite.getId(), "文件校验失败",
                    questionLite.getLocale(), questionLite.isIfStream(), context, false);
            return Output.finish("reply", "message.scrumbi.no.sheet")
                    .keep("success", false);
        }

        // fastjson's getIntValue yields 0 when "id" is absent, so the report lookup then runs with
        // relation id 0.
        Integer id = res.getJSONObject("data").getIntValue("id");
        String fileName = res.getJSONObject("data").getString("fileName");
        String fileUrl = res.getJSONObject("data").getString("fileUrl");
        List<UserReportsEntity> userReportsList = SpringContextUtil.getBean(ReportService.class).selectReportByRelationId(id);

        if (CollectionUtils.isEmpty(userReportsList)) {
            sseSendService4Lite.asyncSendFCDetailAndSMTitle(questionLite.getId(), "文件校验失败",
                    questionLite.getLocale(), questionLite.isIfStream(), context, false);
            return Output.finish("reply", "message.scrumbi.no.sheet")
                    .keep("success", false);
        }


        // These two context entries are written only on the success path, after all three checks
        // have passed.
        context.put("sheet_list_info", userReportsList);
        context.put("gpt_chose_table", "Y");
        StringBuilder bf = new StringBuilder();

        // Blocks are appended in list order, so the prompt lists the sheets in the order the
        // report service returned them.
        for (UserReportsEntity userReportsEntity : userReportsList) {
            String tableName = userReportsEntity.getTableName();
            String sheetName = userReportsEntity.getSheetName();
            bf.append(buildGtpParam(tableName, sheetName));
        }
        List<String> sheets = userReportsList.stream().map(UserReportsEntity::getSheetName).collect(Collectors.toList());

        // The status text lists the sheet names in List.toString form, for example [Sheet1,
        // Sheet2]. The last argument is true here and false on every failure call.
        sseSendService4Lite.asyncSendFCDetailAndSMTitle(questionLite.getId(), String.format("读取最近一份文件【%s】，可用的页签有：%s", fileName, sheets.toString()),
                questionLite.getLocale(), questionLite.isIfStream(), context, true);

        // Returns through rather than finish, unlike the failure paths, and carries the joined
        // blocks under "checkSheetDatasource".
        return Output.through("checkSheetDatasource", bf.toString())
                .keep("fileName", fileName)
                .keep("fileUrl", fileUrl);
    }


    /**
     * Builds one block in this order: DDL, blank line, #sheetName#, blank line, sample rows, blank
     * line. Any exception inside the try is only logged. Parts filled before the failure are kept
     * and later parts stay empty, so a sheet always produces a block with at least its name.
     */
    private String buildGtpParam(String tableName, String sheetName) {

        ReportReadMapper reportReadMapper = SpringContextUtil.getBean(ReportReadMapper.class);

        String tableDDL = "";
        String exampleDataStr = "";
        List<LinkedHashMap<String, Object>> tableSchemaList = null;
        try {
            Map<String, String> createTableSQL = reportReadMapper.getCreatTableSQL(tableName);
            if (!createTableSQL.isEmpty()) {
                // The DDL is the value under the "Create Table" key. If the map has no such key,
                // tableDDL becomes null and is concatenated as "null".
                tableDDL = createTableSQL.get("Create Table");
            }
            tableSchemaList = reportReadMapper.queryTableStructureInfo(tableName);

            Integer count = reportReadMapper.getCount(tableName);

            // The row count and 5 are passed to the sampler. Its indexes are joined into an
            // IN-style list, so [3, 10, 17] becomes "(3, 10, 17)".
            List<Integer> sampleIndexs = StringUtil.fetchBalancedSampleIndexs(count, 5);
            List<LinkedHashMap<String, Object>> exampleDataList = reportReadMapper.getExampleData(tableName, sampleIndexs.stream()
                    .map(String::valueOf) // Convert each integer to a string
                    .collect(Collectors.joining(", ", "(", ")")));

            // Mutates exampleDataList in place, so the header row is already first when the list
            // is turned into a string.
            buildExampleData(tableSchemaList, exampleDataList);
            exampleDataStr = CommonUtil.mapToString(exampleDataList);
        } catch (Exception e) {
            log.error("组装GPT示例数据失败：{} ", e.getMessage());
        }

        return tableDDL + LINE_BREAK +
                "#" + sheetName + "#" +
                LINE_BREAK +
                exampleDataStr + LINE_BREAK;
    }


    /**
     * Returns null when userId or tenantId is missing, and also when the lookup throws, because
     * the list is still unassigned at that point.
     */
    private List<UserReportsEntity> getUserReportsByUseIdAndTenantId(JSONObject context) {
        List<UserReportsEntity> userReportsList = null;
        try {
            String userId = context.getString("userId");
            String tenantId = context.getString("tenantId");

            log.info("根据tenantId userId查询用户多sheet参数：userId:{},tenantId:{}", userId, tenantId);
            if (userId == null || tenantId == null) {
                return null;
            }
            ReportService reportService = SpringContextUtil.getBean(ReportService.class);
            userReportsList = reportService.getUserReportsByUseIdAndTenantId(userId, tenantId);
        } catch (Exception e) {
            log.error("根据tenantId userId查询用户多sheet失败：{} ", e.getMessage());
        }
        return userReportsList;
    }


    /**
     * Does nothing when there are no sample rows. Otherwise it maps each schema field to its
     * comment, falling back to the field name when the comment is null or empty. For example,
     * field amt with comment 金额 gives amt→金额, and field id with no comment gives id→id.
     */
    private void buildExampleData(List<LinkedHashMap<String, Object>> tableSchemaList, List<LinkedHashMap<String, Object>> exampleDataList) {
        if (CollectionUtils.isNotEmpty(exampleDataList)) {
            // 创建schema映射，将字段名映射到comment
            Map<String, String> schemaMap = new HashMap<>();
            for (LinkedHashMap<String, Object> tableSchema : tableSchemaList) {
                String field = (String) tableSchema.get("field");
                String comment = (String) tableSchema.get("comment");
                schemaMap.put(field, (comment == null || comment.isEmpty()) ? field : comment);
            }
            // 创建字段注释行
            LinkedHashMap<String, Object> fieldComment = new LinkedHashMap<>();
            // Header keys come from the first sample row, so the header follows the data's column
            // order. A column missing from the schema labels itself.
            exampleDataList.get(0).keySet().forEach(key -> {
                String comment = schemaMap.getOrDefault(key, key);
                fieldComment.put(key, comment);
            });
            // 将字段注释行添加到exampleDataList
            exampleDataList.add(0, fieldComment);
        }
    }
}
