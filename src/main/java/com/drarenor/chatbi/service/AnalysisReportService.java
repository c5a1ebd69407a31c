/*
 * Imports an uploaded Excel workbook into one database table per sheet and returns sample
 * questions for querying them. pushReportV2 downloads the workbook bytes and lists its sheets. It
 * takes a time-limited lock on the uploader's relation record, drops the tables from the previous
 * upload and submits one SheetReaderTask per sheet to a thread pool. Each task runs
 * doPushReportV2, which asks a callGpt executor for a CREATE TABLE statement built from sampled
 * rows, creates the table and inserts the rows in batches; if an insert fails, it retries with the
 * database error fed to a second template. The per-sheet JSON results are then merged into one
 * response with a status code, and a finally block releases the lock taken inside the main try.
 */
package com.drarenor.chatbi.service;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.chatbi.beans.TableSchema;
import com.drarenor.chatbi.beans.entity.UserReportRelationEntity;
import com.drarenor.chatbi.beans.entity.UserReportsEntity;
import com.drarenor.chatbi.beans.pojos.ReportV2Dto;
import com.drarenor.chatbi.common.DmcServiceInvoker;
import com.drarenor.chatbi.common.enums.ReportTypeEnum;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.common.util.DateTimeUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.mapper.mysql.onlyRead.ReportReadMapper;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.ReportWriteMapper;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.prompt.TemplateLocalFileBroker;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class AnalysisReportService {
    private static final Logger log = LoggerFactory.getLogger(AnalysisReportService.class);

    /**
     * Write-side mapper that runs the dynamic DROP, CREATE and INSERT statements assembled as
     * strings in this class.
     */
    @Autowired
    private ReportWriteMapper reportMapper;

    /**
     * Read-side mapper, used here only to read back the column list of a freshly created table.
     */
    @Autowired
    private ReportReadMapper reportReadMapper;

    /**
     * Fetches the workbook bytes by URL and parses a single sheet of those bytes into a JSON
     * object with columns, datas, sheetIndex and sheetName.
     */
    @Autowired
    private DmcServiceInvoker dmcServiceInvoker;

    /**
     * Owns the relation and report records: lookup by user or URL, insert, lock, release, delete
     * by relation id and batch insert.
     */
    @Autowired
    private ReportService reportService;

    /**
     * Age in minutes after which a held upload lock counts as stale. For example, a lock taken 7
     * minutes ago is released and reused, while one taken 3 minutes ago rejects the upload.
     */
    private static final int maxLockTime = 5;

    /**
     * Runs one SheetReaderTask per sheet. Its underlying ThreadPoolExecutor is used directly so
     * that submit returns a Future whose result pushReportV2 waits on.
     */
    @Autowired
    @Qualifier("excelThreadPool")
    private ThreadPoolTaskExecutor executor;

    /**
     * 问句样本数据的字段分隔符
     */
    public final static String SENTENCES_CONNECTOR_SYMBOL = "|";

    /**
     * Returns a JSON object with code (0 all sheets imported, 1 none, 2 some), success and failure
     * counts, per-sheet resultDetail, sample sentences and, for codes 0 and 2, a sentenceTitle.
     * Validation and lock contention throw BussinessException; failures after the lock is taken
     * are rethrown as a plain Exception that carries only the message.
     */
    public JSONObject pushReportV2(ReportV2Dto reportV2Dto, String locale) throws Exception {
        if (Objects.isNull(reportV2Dto)) {
            throw new BussinessException("请求为空");
        }

        if (StringUtils.isEmpty(reportV2Dto.getUrl())) {
            throw new BussinessException("url为空");
        }

        // Common reports are keyed by URL alone, so tenant and user ids are required only for
        // per-user uploads.
        if (!reportV2Dto.isIfCommonFlag() && (StringUtils.isEmpty(reportV2Dto.getTenantId()) || StringUtils.isEmpty(reportV2Dto.getUserId()))) {
            throw new BussinessException("租户或用户id为空");
        }


        // The whole workbook is held in memory, and this one byte array is later handed to every
        // sheet task so each can parse its own sheet.
        byte[] bytes = dmcServiceInvoker.getSheet(reportV2Dto.getUrl());
        List<ReadSheet> sheets = new ArrayList<ReadSheet>(4);
        InputStream inputStream = new ByteArrayInputStream(bytes);

        ExcelReader build = null;
        try {
            build = EasyExcel.read(inputStream).build();
            sheets = build.excelExecutor().sheetList();
        } catch (Exception e) {
            // A listing failure is only logged; sheets then stays the empty list created above,
            // and the emptiness check below rejects the upload.
            log.error("读取文件sheet失败：{} ", e);
        } finally {
            // Closing the stream and finishing the reader run whether or not listing succeeded.
            inputStream.close();
            if (!Objects.isNull(build)) {
                build.finish();
            }
        }

        if (CollectionUtils.isEmpty(sheets)) {
            throw new BussinessException("页签读取失败");
        }

        if (sheets.size() <= 0) {
            throw new BussinessException("页签数量为0");
        }
        UserReportRelationEntity userReportRelationEntity = new UserReportRelationEntity();
        // 查看当前用户是否有在上传报表
        List<UserReportRelationEntity> userReportRelationEntities;
        String prefix;
        // Common uploads find their relation by URL and use the common table prefix; user uploads
        // find it by user and tenant id and use the user prefix. The prefix becomes part of every
        // table name made below.
        if (reportV2Dto.isIfCommonFlag()) {
            userReportRelationEntities = reportService.selectCommonReport(reportV2Dto.getUrl());
            userReportRelationEntity.setFileUrl(reportV2Dto.getUrl());
            userReportRelationEntity.setReportType(ReportTypeEnum.COMMON.getCode());
            prefix = "scrumbi_common_report_";
        } else {
            // A failed lookup is treated the same as no relation, so a new relation row is
            // inserted below.
            try {
                userReportRelationEntities = reportService.selectUserReport(reportV2Dto.getUserId(), reportV2Dto.getTenantId());
            } catch (Exception e) {
                userReportRelationEntities = null;
            }
            userReportRelationEntity.setUserId(reportV2Dto.getUserId());
            userReportRelationEntity.setTenantId(reportV2Dto.getTenantId());
            userReportRelationEntity.setReportType(ReportTypeEnum.USER.getCode());
            prefix = "scrumbi_user_report_";
        }
        UserReportRelationEntity userReportRelationCheck;
        // A new relation is stamped with the current time as its lock time; when several relations
        // exist, only the first one returned is used.
        if (CollectionUtils.isEmpty(userReportRelationEntities)) {
            userReportRelationEntity.setLockTime(new Date());
            reportService.insertReportRelation(userReportRelationEntity);
            userReportRelationCheck = userReportRelationEntity;
        } else {
            userReportRelationCheck = userReportRelationEntities.get(0);
        }
        Date lockTime = userReportRelationCheck.getLockTime();
        // 如果处于锁定状态，查看该锁是否超时
        if ("1".equals(userReportRelationCheck.getLockStatus())) {
            if (DateTimeUtil.minutesDiffer(lockTime, new Date()) < maxLockTime) {
                log.error("用户正在上传报表，请耐心等待");
                throw new BussinessException("用户正在上传报表，请耐心等待");
            } else {
                // 锁定时间超5分钟重置锁状态
                log.info("锁定时间超时，释放锁定状态");
                reportService.releaseLock(userReportRelationCheck);
            }
        }
        // The relation id survives re-uploads, so the same table names are rebuilt and the report
        // rows are replaced, not added alongside the old ones.
        Integer relationId = userReportRelationCheck.getId();
        JSONObject finalResult = new JSONObject();
        try {
            // 锁定userReportRelation
            reportService.lock(userReportRelationCheck);

            //删除原报表数据，关系保持
            List<UserReportsEntity> userReportsEntities = reportService.selectReportByRelationId(relationId);
            if (CollectionUtils.isNotEmpty(userReportsEntities)) {
                for (UserReportsEntity userReportsEntity : userReportsEntities) {
                    // Tables from the previous upload are dropped by the names stored in their
                    // report rows, before those rows are deleted.
                    reportMapper.dropDynamicReport("DROP TABLE IF EXISTS " + userReportsEntity.getTableName());
                }
            }

            reportService.deleteByRelationId(relationId);
            List<Future<JSONObject>> futures = new ArrayList<Future<JSONObject>>();

            for (ReadSheet sheet : sheets) {
                // 根据关系id和sheet序号生成唯一表名，交由线程池解析建表
                String tableName = prefix + relationId + "_" + sheet.getSheetNo();
                ExecutorService executorService = executor.getThreadPoolExecutor();
                Future<JSONObject> future = executorService.submit(new SheetReaderTask(reportV2Dto, locale, sheet, tableName, bytes));
                futures.add(future);
            }
            log.info("报表解析完毕，准备开始开始建表");

            List<UserReportsEntity> userReportsEntitys = new ArrayList<UserReportsEntity>();
            List<JSONObject> allResults = new ArrayList<>();
            // 等待线程池中的线程执行完成

            for (Future<JSONObject> future : futures) {
                // 获取线程执行结果
                try {
                    // Futures are awaited in submission order, so results keep sheet order. The
                    // first task that throws aborts the whole upload through the outer catch.
                    JSONObject everyResult = future.get();
                    // Sheets the parser returned empty are dropped entirely and count neither as a
                    // success nor as a failure.
                    if ("读取文档中心文件为空".equals(everyResult.getString("errorMsg"))) {
                        continue;
                    }
                    buildInsertUserReports(relationId, userReportsEntitys, everyResult);
                    everyResult.put("ifCheckExcelFormat", false);
                    // Only the non-compliant-data message, which doPushReportV2 returns for
                    // malformed rows and for exhausted retries, sets ifCheckExcelFormat to true.
                    if ("数据不合规".equals(everyResult.getString("errorMsg"))) {
                        everyResult.put("ifCheckExcelFormat", true);
                    }
                    // A locale of zh_TW gets Traditional characters; any other locale gets
                    // Simplified.
                    everyResult.put("errorMsg", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(everyResult.getString("errorMsg")) : ZhConverterUtil.toSimple(everyResult.getString("errorMsg")));
                    allResults.add(everyResult);
                } catch (Exception exception) {
                    log.error("获取建表结果系统异常：{}", exception);
                    throw new Exception("解析excel系统异常");
                }
            }

            // 批量插入 user-report 信息
            if (CollectionUtils.isNotEmpty(userReportsEntitys)) {
                log.info("建表ok，准备批量川总如数据,数据总数" + userReportsEntitys.size());
                // Report rows exist only for successful sheets, because buildInsertUserReports
                // filtered out the rest.
                reportService.batchInsertReport(userReportsEntitys);
            }
            int successResultSize = 0;
            int failedResultSize = 0;
            for (JSONObject everyResult : allResults) {
                if (everyResult.getBoolean("result")) {
                    successResultSize++;
                } else {
                    failedResultSize++;
                }
            }
            // Sample sentences come from the first successful sheet that produced any. If none
            // did, the title is taken from the first successful sheet and the sentence list stays
            // empty.
            JSONObject jsonObject = allResults.stream().filter(json -> json.getBoolean("result") && CollectionUtils.isNotEmpty((List) json.get("sentences"))).findFirst().orElse(new JSONObject());
            List<String> sentences = (List<String>) jsonObject.getOrDefault("sentences", new ArrayList<String>());
            String sentenceTitle = jsonObject.getString("sentenceTitle");
            if (CollectionUtils.isEmpty(sentences)) {
                jsonObject = allResults.stream().filter(json -> json.getBoolean("result")).findFirst().orElse(new JSONObject());
                sentenceTitle = jsonObject.getString("sentenceTitle");
            }
            // With 3 sheets where 2 succeed and 1 fails, the result is code 2 with counts 2 and 1.
            // If every sheet was skipped as empty, allResults is empty and 0 equals 0, so the next
            // branch sets code 1.
            if (!allResults.isEmpty() && allResults.size() == successResultSize) {
                finalResult.put("code", 0);
                finalResult.put("sentenceTitle", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(sentenceTitle) : ZhConverterUtil.toSimple(sentenceTitle));
            } else if (allResults.size() == failedResultSize) {
                finalResult.put("code", 1);
            } else {
                finalResult.put("code", 2);
                finalResult.put("sentenceTitle", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("部分表数据上传成功，请针对这部分表做数据提问") : ZhConverterUtil.toSimple("部分表数据上传成功，请针对这部分表做数据提问"));
            }
            finalResult.put("successResultSize", successResultSize);
            finalResult.put("failedResultSize", failedResultSize);
            finalResult.put("resultDetail", allResults);
            finalResult.put("sentences", sentences);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            // Runs on success and on every exception after the lock check, so a failed import does
            // not leave the relation locked until the stale timeout.
            reportService.releaseLock(userReportRelationCheck);
        }
        log.info("pushReportV2结果{}", finalResult);
        return finalResult;
    }

    /**
     * Appends a report row for the sheet only when result is true. A missing result is checked for
     * null first and treated as a failure instead of being unboxed.
     */
    private void buildInsertUserReports(Integer relationId, List<UserReportsEntity> userReportsEntitys, JSONObject jsonObject) {
        String sheetIndex = jsonObject.getString("sheetIndex");
        String sheetName = jsonObject.getString("sheetName");
        String tableName = jsonObject.getString("tableName");

        UserReportsEntity userReportsEntity = new UserReportsEntity();
        userReportsEntity.setRelationId(relationId);
        userReportsEntity.setTableName(tableName);
        userReportsEntity.setSheetIndex(sheetIndex);
        userReportsEntity.setSheetName(sheetName);
        if (!Objects.isNull(jsonObject.getBoolean("result")) && jsonObject.getBoolean("result")) {
            userReportsEntitys.add(userReportsEntity);
        }
    }

    /**
     * Carries one sheet's inputs into the pool. call parses that sheet from the shared workbook
     * bytes and starts doPushReportV2 at attempt 1 with an empty error buffer, so the first
     * attempt uses the CreateDDL template.
     */
    class SheetReaderTask implements Callable<JSONObject> {
        private final ReadSheet sheet;
        private final ReportV2Dto reportV2Dto;
        private final String locale;
        private final String tableName;
        private final byte[] excelBytes;

        public SheetReaderTask(ReportV2Dto reportV2Dto, String locale, ReadSheet sheet, String tableName, byte[] excelBytes) {
            this.sheet = sheet;
            this.reportV2Dto = reportV2Dto;
            this.locale = locale;
            this.tableName = tableName;
            this.excelBytes = excelBytes;
        }

        @Override
        public JSONObject call() throws Exception {
            log.info("当前解析页签名称：" + sheet.getSheetName());

            JSONObject reportByUrl = dmcServiceInvoker.getReportByUrl(excelBytes, sheet);
            log.info("解析页面");
            return doPushReportV2(reportV2Dto, locale, 1, new StringBuilder(), sheet, tableName, reportByUrl);
        }
    }

    /**
     * Builds the failure shape that pushReportV2 expects: result false plus the sheet index, sheet
     * name, table name and an error message.
     */
    private JSONObject buildFailedResult(ReadSheet sheet, String errorMsg, String tableName) {
        JSONObject res = new JSONObject();
        res.put("sheetIndex", sheet.getSheetNo());
        res.put("sheetName", sheet.getSheetName());
        res.put("errorMsg", errorMsg);
        res.put("result", false);
        res.put("tableName", tableName);
        return res;
    }

    /**
     * 解析单个页签并建表导入数据，构建response
     * 导入失败时带上错误信息重新建表，最多尝试3次
     */
    public JSONObject doPushReportV2(ReportV2Dto reportV2Dto, String locale, int count, StringBuilder errorMsg, ReadSheet sheet, String tableName, JSONObject reportByUrl) throws Exception {
        // Each retry is a recursive call with count raised and errorMsg grown, and it reuses the
        // same parsed sheet and table name.
        log.info("{}尝试建表第{}次", sheet.getSheetName(), count);

        // count starts at 1 and each failed insert adds 1, so at most three create-and-insert
        // attempts run; the fourth call returns the non-compliant-data failure.
        if (count > 3) {
            log.error("超出重新建表次数上限:{}", errorMsg);
            return buildFailedResult(sheet, "数据不合规", tableName);
        }

        List<String> sentences = new ArrayList<String>();
        // A sheet with no rows or no headers returns the empty-file message, which pushReportV2
        // skips entirely.
        if (Objects.isNull(reportByUrl) || CollectionUtils.isEmpty(reportByUrl.getJSONArray("datas")) || CollectionUtils.isEmpty(reportByUrl.getJSONArray("columns"))) {
            log.error("{}读取文档中心文件为空", sheet.getSheetName());
            return buildFailedResult(sheet, "读取文档中心文件为空", tableName);
        }
        //获取demo数据
        JSONArray datas = null;
        JSONArray columns = null;
        JSONArray demoDatasArray = null;
        try {
            datas = reportByUrl.getJSONArray("datas");
            columns = reportByUrl.getJSONArray("columns");
            demoDatasArray = new JSONArray();
            // The sample sent to the first template begins with the raw header array, followed by
            // at most five rows turned into objects keyed by header.
            demoDatasArray.add(columns);

            if (datas.size() > 5) {
                JSONArray balanceddArray = fetchBalancedObjects(datas, 5);
                for (int i = 0; i < 5; i++) {
                    JSONArray dataArray = (JSONArray) balanceddArray.get(i);
                    JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
                    for (int j = 0; j < columns.size(); j++) {
                        if (Objects.isNull(columns.get(j))) {
                            continue;
                        }
                        // A header "Order\nAmount" becomes the key "OrderAmount"; the linked map
                        // keeps the keys in column order.
                        jsonObject.put(String.valueOf(columns.get(j)).replaceAll("\n", ""), dataArray.get(j));
                    }
                    demoDatasArray.add(jsonObject);
                }
            } else {
                for (int i = 0; i < datas.size(); i++) {
                    JSONArray dataArray = (JSONArray) datas.get(i);
                    JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
                    for (int j = 0; j < columns.size(); j++) {
                        if (Objects.isNull(columns.get(j))) {
                            continue;
                        }
                        jsonObject.put(String.valueOf(columns.get(j)).replaceAll("\n", ""), dataArray.get(j));
                    }
                    demoDatasArray.add(jsonObject);
                }
            }
        } catch (Exception e) {
            // A row shorter than the header list makes get(j) throw, and that ends here as the
            // non-compliant-data failure.
            return buildFailedResult(sheet, "数据不合规", tableName);
        }

        String gptResult;
        if (StringUtils.isEmpty(errorMsg.toString())) {
            JSONObject json = new JSONObject();
            // WriteMapNullValue keeps null cells as explicit null values in the serialized sample
            // instead of dropping those keys.
            json.put("demoDatas", JSONArray.toJSONString(demoDatasArray, SerializerFeature.WriteMapNullValue));
            gptResult = ExecutorFactory.CALL_GPT_WITH_CREATE_TABLE.callGpt(systemMessage(json, "CreateDDL"), "", null, 4000, null, Pipeline.getUserToken());
        } else {
            StringBuilder finalErrorMsg =errorMsg;
            JSONObject json = new JSONObject();
            json.put("errorMsg", finalErrorMsg.toString());
            // The retry template receives only the accumulated DDL and database error text, not
            // the sample rows.
            gptResult = ExecutorFactory.CALL_GPT_WITH_RE_CREATE_TABLE.callGpt(systemMessage(json, "ReCreateDDL"), "", null, 4000, null, Pipeline.getUserToken());
        }

        String ddl;
        try {
            // The reply is parsed only to confirm that it is JSON; the parsed value is discarded
            // and TableSchema works from the raw string.
            JSONObject.parseObject(gptResult);
            ddl = null;
        } catch (Exception e) {
            return buildFailedResult(sheet, "GPT解析失败", tableName);
        }

        try {
            // types is indexed like the data columns, so types.get(i) describes cell i of every
            // row.
            JSONObject ddlRes = TableSchema.createDDL(gptResult, tableName);
            ddl = ddlRes.getString("ddl");
            List<String> types = (List<String>) ddlRes.get("types");

            for (Object data : datas) {
                JSONArray dataArray = (JSONArray) data;
                for (int i = 0; i < types.size(); i++) {
                    // Cells of INT or DECIMAL columns lose their thousands separators in place, so
                    // "1,234.50" becomes "1234.50". The change persists in datas across retries
                    // and into buildSentences.
                    if ((types.get(i).startsWith("INT") || types.get(i).startsWith("DECIMAL")) && CollectionUtils.isNotEmpty(dataArray) && !Objects.isNull(dataArray.get(i))) {
                        String s = dataArray.get(i).toString().replaceAll(",", "");
                        dataArray.set(i, s);
                    }
                }
            }
        } catch (Exception e) {
            return buildFailedResult(sheet, "message.scrumbi.no.metric", tableName);
        }

        //用新表名删掉多余表，防止报错
        reportMapper.dropDynamicReport("DROP TABLE IF EXISTS " + tableName);
        log.info("删除表" + tableName);
        //创建新表
        reportMapper.createDynamicReport(ddl);
        log.info("新建表" + ddl);
        // 获取新建表column信息
        List<Map<String, Object>> tableSchema = reportReadMapper.getTableSchema(tableName);
        StringBuilder enColumns = new StringBuilder();
        tableSchema.forEach(t -> {
            // The id column is left out of the INSERT column list, so the list matches the data
            // cells, which carry no id.
            if (!"id".equals(t.get("Field").toString())) {
                enColumns.append(t.get("Field").toString()).append(",");
            }
        });
        String enColumnsStr = enColumns.toString().substring(0, enColumns.toString().length() - 1);
        int batchSize = 10000; // 每组包含的对象数量
        // Rows are grouped by index / 10000, so 25,000 rows give groups 0, 1 and 2 holding 10,000,
        // 10,000 and 5,000 rows, each sent as one multi-row INSERT.
        Map<Integer, List<Object>> groupedData = IntStream.range(0, datas.size())
                .boxed()
                .collect(Collectors.groupingBy(index -> index / batchSize,
                        Collectors.mapping(datas::get, Collectors.toList())));

        String finalTableName = tableName;
        try {
            groupedData.entrySet().forEach(g -> {
                List<Object> partDatas = g.getValue();
                StringBuilder dataStr = new StringBuilder();
                for (Object data : partDatas) {
                    dataStr = dataStr.append("(");
                    String result = IntStream.range(0, ((JSONArray) data).size()).mapToObj(i -> {
                        // A null cell comes back as null, which Collectors.joining writes as the
                        // text null, giving SQL NULL. Other cells are quoted after escapeSql, so
                        // the row ["a", null, "O'Neil"] becomes ('a',null,'O''Neil').
                        if (Objects.isNull(((JSONArray) data).getString(i))) {
                            return ((JSONArray) data).getString(i);
                        } else {
                            return "'" + escapeSql(((JSONArray) data).getString(i)) + "'";
                        }
                    }).collect(Collectors.joining(","));
                    dataStr = dataStr.append(result).append("),");
                }
                String values = dataStr.toString().substring(0, dataStr.toString().length() - 1);
                reportMapper.insertDynamicReport("INSERT INTO " + finalTableName + "(" + enColumnsStr + ")\n" + "VALUES\n" + values + ";");
            });
        } catch (Exception e) {
            // The mapper's wrapper exception carries the database error as its cause, so the cause
            // message is preferred.
            String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error("导入失败：{}", errorMessage);
            //当前sheet导入失败，带上错误信息重新建表导入，这里捕获的异常链getCause才是具体的异常信息
            count++;
            // The first failure starts the error text with one DDL-and-error block; later failures
            // append another block after a newline, so the retry template sees every earlier
            // attempt.
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = new StringBuilder(("### Original DDL:\n" +
                        "``` sql\n" +
                        "${error.ddl}\n" +
                        "```\n" +
                        "### Database Error:\n" +
                        "``` plantext\n" +
                        "${error.msg}\n" +
                        "```").replace("${error.ddl}", ddl).replace("${error.msg}", errorMessage));
            } else {
                errorMsg = errorMsg.append("\n").append(("### Original DDL:\n" +
                        "``` sql\n" +
                        "${error.ddl}\n" +
                        "```\n" +
                        "### Database Error:\n" +
                        "``` plantext\n" +
                        "${error.msg}\n" +
                        "```").replace("${error.ddl}", ddl).replace("${error.msg}", errorMessage));
            }
            JSONObject res = doPushReportV2(reportV2Dto, locale, count, errorMsg, sheet, tableName, reportByUrl);
            // Every return in doPushReportV2 yields an object, so after a failed insert the
            // retry's result is returned, and the sentence step below runs only for the attempt
            // whose inserts all succeeded.
            if (!Objects.isNull(res))
                return res;
        }
        // 根据sheet表数据生成问句演示
        String sentenceTitle = buildSentences(sentences, datas, columns, tableSchema, reportV2Dto.isIfCommonFlag());

        // Success result; sentences and title are converted for the locale like the error messages
        // in pushReportV2.
        JSONObject json = new JSONObject();
        json.put("result", true);
        List<String> convertedSentences = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(sentences)) {
            sentences.forEach(sentence -> {
                convertedSentences.add("zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(sentence) : ZhConverterUtil.toSimple(sentence));
            });
        }
        json.put("sentences", convertedSentences);
        json.put("sentenceTitle", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(sentenceTitle) : ZhConverterUtil.toSimple(sentenceTitle));
        // Sheet index and name are copied from the parser output rather than from the ReadSheet.
        json.put("sheetIndex", reportByUrl.getString("sheetIndex"));
        json.put("sheetName", reportByUrl.getString("sheetName"));
        json.put("tableName", tableName);
        return json;
    }

    /**
     * Returns null for null input. Otherwise a backslash is doubled, a single quote becomes two
     * quotes, and newline, carriage return, tab and NUL become backslash escapes; every other
     * character, including double quotes, underscore and percent, is copied as is. For example,
     * It's becomes It''s and a\b becomes a\\b.
     */
    public static String escapeSql(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder escapedString = new StringBuilder();
        for (char c : input.toCharArray()) {
            switch (c) {
                case '\\':
                    escapedString.append("\\\\");
                    break;
                case '\'':
                    escapedString.append("''");
                    break;
                case '\"':
                    escapedString.append(c);
                    break;
                case '\n':
                    escapedString.append("\\n");
                    break;
                case '\r':
                    escapedString.append("\\r");
                    break;
                case '\t':
                    escapedString.append("\\t");
                    break;
                case '\0':
                    escapedString.append("\\0");
                    break;
                case '_':
                    escapedString.append(c);
                    break;
                case '%':
                    escapedString.append(c);
                    break;
                default:
                    escapedString.append(c);
                    break;
            }
        }
        return escapedString.toString();
    }

    /**
     * Fills the caller's sentences list in place and returns the title to show above it.
     */
    private String buildSentences(List<String> sentences, JSONArray datas, JSONArray columns, List<Map<String, Object>> tableSchema, boolean ifCommonFlag) throws BussinessException {

        // Common uploads get a fixed set of five sample questions and the default title, with no
        // executor call.
        if (ifCommonFlag) {
            sentences.add("24年6月份的分销订单的订单金额汇总是多少");
            sentences.add("24年订单金额排名前5的产品是哪些");
            sentences.add("24年订单金额趋势按月汇总");
            sentences.add("日式咖啡24盒装单据性质占比");
            sentences.add("各个单据性质今年订单金额同比去年状况");
            return "你已成功上传Excel文件，请参考下方示例问句提问";
        }

        StringBuilder sentencesDatas = new StringBuilder();

        // The first line lists the created column names except id, each followed by the separator.
        for (int i = 0; i < tableSchema.size(); i++) {
            Map<String, Object> t = tableSchema.get(i);
            if ("id".equals(t.get("Field").toString())) {
                continue;
            }
            sentencesDatas.append(t.get("Field").toString()).append(SENTENCES_CONNECTOR_SYMBOL);
        }

        // The second line holds the original sheet headers, followed by the same five or fewer
        // sampled rows used for the DDL sample, each ending with a separator.
        sentencesDatas.append("\n").append(String.join(SENTENCES_CONNECTOR_SYMBOL, columns.toJavaList(String.class)));
        if (datas.size() > 5) {
            JSONArray balanceddArray = fetchBalancedObjects(datas, 5);
            for (int i = 0; i < 5; i++) {
                sentencesDatas.append("\n").append(String.join(SENTENCES_CONNECTOR_SYMBOL, ((JSONArray) balanceddArray.get(i)).toJavaList(String.class))).append(SENTENCES_CONNECTOR_SYMBOL);
            }
        } else {
            for (int i = 0; i < datas.size(); i++) {
                sentencesDatas.append("\n").append(String.join(SENTENCES_CONNECTOR_SYMBOL, ((JSONArray) datas.get(i)).toJavaList(String.class))).append(SENTENCES_CONNECTOR_SYMBOL);
            }
        }

        //根据表数据生成问句提示词
        String sentenceTitle = "你已成功上传Excel文件，请参考下方示例问句提问";
        try {
            // The template is rendered with an empty context, and the table text is passed as the
            // second argument. The reply must be JSON with a querys array.
            String excelQueryGenerate = ExecutorFactory.CALL_GPT_WITH_EXCEL_QUERY.callGpt(systemMessage(new JSONObject(), "Excel_Query_Generate"), sentencesDatas.toString(), null, 4000, null, Pipeline.getUserToken());
            JSONObject jsonObject = JSONObject.parseObject(excelQueryGenerate);
            // A null or empty querys array keeps the upload successful but switches to the title
            // for no measure fields found.
            if (Objects.isNull(jsonObject) || CollectionUtils.isEmpty(jsonObject.getJSONArray("querys"))) {
                sentenceTitle = "未解析到任何度量字段，请自行依据表内数据进行提问。";
            } else {
                jsonObject.getJSONArray("querys").forEach(query -> sentences.add(query.toString()));
            }
        } catch (Exception e) {
            // Any call or parse failure still counts as success and only changes the title.
            sentenceTitle = "你已成功上传Excel文件，请对表内数据进行提问吧。";
        }
        return sentenceTitle;
    }

    /**
     * Looks up the template broker bean on each call, loads the named template from the prompts
     * group and renders it with the given context.
     */
    private String systemMessage(JSONObject context, String name) {
        return SpringContextUtil.getBean(TemplateLocalFileBroker.class)
                .get("prompts", name)
                .getContent(context);
    }

    /**
     * Returns the input array itself when it holds no more than sampleSize items. Otherwise it
     * picks sampleSize items at a fixed stride.
     */
    public static JSONArray fetchBalancedObjects(JSONArray jsonArray, int sampleSize) {
        int arrayLength = jsonArray.size();
        JSONArray balanceddArray = new JSONArray();

        if (arrayLength <= sampleSize) {
            // 如果数组对象数不超过抽样数量，直接返回原数组
            return jsonArray;
        }

        // 计算抽取的间隔
        int interval = arrayLength / sampleSize;

        // With 23 rows and a sample of 5, the interval is 23 / 5 = 4, so rows 0, 4, 8, 12 and 16
        // are taken and rows past 16 are never sampled.
        for (int i = 0; i < sampleSize; i++) {
            int index = i * interval;
            balanceddArray.add(jsonArray.get(index));
        }

        return balanceddArray;
    }

}
