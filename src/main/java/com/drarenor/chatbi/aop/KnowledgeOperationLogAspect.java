/*
 * Records an operation log around every method annotated with OperationLog, and keeps a backup of
 * the ES document so a failed operation can be restored. beforeOperation works out the operation
 * type, then saves a PENDING log and stores it in a ThreadLocal. For UPDATE and DELETE it also
 * stores the current ES document in a second ThreadLocal. afterOperationSuccess or
 * afterOperationFailure read both holders on the same thread, complete the log as SUCCESS or
 * FAILED, restore the backup on failure, and clear the holders. Separate public helpers check for
 * and create the monthly log table named from the base name plus yyyyMM in Asia/Shanghai time.
 */
package com.drarenor.chatbi.aop;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.entity.PersonalKnowledgeEntity;
import com.drarenor.chatbi.beans.entity.PersonalKnowledgeOpLogEntity;
import com.drarenor.chatbi.beans.pojos.personalKnowledge.PersonalKnowledgeDeleteRequest;
import com.drarenor.chatbi.common.enums.OperationStatus;
import com.drarenor.chatbi.common.enums.OperationType;
import com.drarenor.chatbi.common.util.JSONUtils;
import com.drarenor.chatbi.mapper.mysql.shardingSphere.readAndWrite.PersonalKnowledgeOperateLogMapper;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.service.OperateESService;
import com.drarenor.chatbi.service.PersonalKnowledgeOpLogService;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class KnowledgeOperationLogAspect {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeOperationLogAspect.class);

    /**
     * Saves the pending log and later writes its final status and content.
     */
    @Autowired
    private PersonalKnowledgeOpLogService opLogService;

    @Resource
    private OperateESService operateESService;

    @Autowired
    private PersonalKnowledgeOperateLogMapper personalKnowledgeOperateLogMapper;

    /**
     * Table-existence checks read metadata through a connection from the write data source.
     */
    @Autowired
    @Qualifier("writeShardingDataSource")
    private DataSource writeDataSource;

    /**
     * 基础表名
     */
    private static final String BASE_TABLE_NAME = "scrumbi_personal_knowledge_op_log";

    /**
     * 使用 ThreadLocal 保存当前操作的日志实体
     */
    private static final ThreadLocal<PersonalKnowledgeOpLogEntity> logHolder = new ThreadLocal<>();

    /**
     * 保存 ES 回滚所需的原始数据
     */
    private static final ThreadLocal<Map<String, Object>> esRollbackDataHolder = new ThreadLocal<>();

    /**
     * 定义切点：指向标注了 @OperationLog 注解的方法
     */
    @Pointcut("@annotation(com.drarenor.chatbi.aop.OperationLog)")
    public void knowledgeOperationPointcut() {
        // 切点方法，不需要实现
    }

    /**
     * 前置通知：记录操作日志开始
     *
     * @param joinPoint 切点信息
     */
    @Before("knowledgeOperationPointcut()")
    public void beforeOperation(JoinPoint joinPoint) {
        // Any failure here is rethrown, so the annotated method does not run. The log is saved
        // before it is put in the holder, so a failed save leaves no entity in the ThreadLocal.
        try {
            // 获取方法信息
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            Method method = signature.getMethod();
            Object[] args = joinPoint.getArgs();

            // 解析操作类型
            String operationType = resolveOperationType(method);
            // 构建初始日志（状态为 PENDING）
            PersonalKnowledgeOpLogEntity opLog = buildOperationLog(operationType, args, method);
            opLog.setOperationStatus(OperationStatus.PENDING.getValue());

            // 保存日志到数据库
            opLogService.savePendingLog(opLog);

            // 将日志实体保存到 ThreadLocal
            logHolder.set(opLog);

            // 准备 ES 回滚数据（保存原始数据）
            backupEsDataForRollback(opLog);

            log.info("操作日志记录开始: operationType={}, kgId={}", operationType, opLog.getKgId());
        } catch (Exception e) {
            log.error("操作日志记录前处理异常", e);
            throw new RuntimeException("操作日志记录失败", e);
        }
    }

    /**
     * 后置通知：操作成功后更新日志状态
     *
     * @param joinPoint 切点信息
     * @param result    方法返回值
     */
    @AfterReturning(value = "knowledgeOperationPointcut()", returning = "result")
    public void afterOperationSuccess(JoinPoint joinPoint, Object result) {
        // 从 ThreadLocal 中获取日志实体
        PersonalKnowledgeOpLogEntity opLog = logHolder.get();
        // Without a pending log there is nothing to complete. The holders are still cleared so a
        // stale rollback map is not left on a pooled thread for the next request.
        if (opLog == null) {
            cleanup();
            return;
        }

        // If completing the log fails after the method itself succeeded, the whole operation is
        // treated as failed. The log is marked FAILED, ES is restored from the backup and the
        // exception is thrown to the caller.
        try {
            // 填充 kgId 和 newContent
            fillKgIdAndNewContentIfNeeded(joinPoint, opLog);

            // 更新日志状态为 SUCCESS
            opLog.setOperationStatus(OperationStatus.SUCCESS.getValue());
            opLogService.updateLogStatus(opLog);

            log.info("操作日志记录成功: logId={}", opLog.getId());
        } catch (Exception e) {
            log.error("操作成功日志记录异常, 触发ES回滚", e);

            // 更新状态为 FAILED
            opLog.setOperationStatus(OperationStatus.FAILED.getValue());
            // StringUtils.substring keeps a null message as null and keeps at most 256 characters,
            // so a 300-character message is stored as its first 256.
            opLog.setErrorMessage(StringUtils.substring(e.getMessage(), 0, 256));
            // A nested try ensures that a second database failure does not skip the ES rollback
            // below.
            try {
                opLogService.updateLogStatus(opLog);
            } catch (Exception ex) {
                log.error("操作失败状态写入异常", ex);
            }

            // 执行 ES 回滚
            performEsRollback(opLog);

            throw new RuntimeException("操作日志更新失败", e);
        } finally {
            // Both holders are cleared whether the status update succeeded or threw.
            cleanup();
        }
    }

    /**
     * 异常通知：捕获异常，执行 ES 回滚
     *
     * @param joinPoint 切点信息
     * @param ex        异常
     */
    @AfterThrowing(value = "knowledgeOperationPointcut()", throwing = "ex")
    public void afterOperationFailure(JoinPoint joinPoint, Exception ex) {
        // 从 ThreadLocal 中获取日志实体
        PersonalKnowledgeOpLogEntity opLog = logHolder.get();
        if (opLog == null) {
            cleanup();
            return;
        }

        // A failure writing the FAILED status is only logged, so the rollback still runs.
        // Returning normally from this advice lets the method's original exception propagate
        // unchanged.
        try {
            // 填充 kgId 和 newContent
            fillKgIdAndNewContentIfNeeded(joinPoint, opLog);

            // 更新日志状态为 FAILED
            opLog.setOperationStatus(OperationStatus.FAILED.getValue());
            opLog.setErrorMessage(StringUtils.substring(ex.getMessage(), 0, 256));
            opLogService.updateLogStatus(opLog);
        } catch (Exception e) {
            log.error("操作失败日志记录异常", e);
        }

        // 执行 ES 回滚
        performEsRollback(opLog);

        log.error("操作日志记录失败: logId={}, error={}", opLog.getId(), ex.getMessage());

        cleanup();
    }

    /**
     * 清理 ThreadLocal 数据
     */
    private void cleanup() {
        logHolder.remove();
        esRollbackDataHolder.remove();
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 根据注解或方法自动判断操作类型
     */
    private String resolveOperationType(Method method) {
        // An explicit type other than OTHER wins. Otherwise keywords are checked in the order
        // create/add, update, delete, so "addOrUpdateItem" becomes CREATE. A name matching none of
        // them becomes UPDATE, which also triggers an ES backup.
        OperationLog annotation = method.getAnnotation(OperationLog.class);
        if (annotation != null && annotation.type() != OperationType.OTHER) {
            return annotation.type().getValue();
        }

        // 根据方法名自动判断操作类型
        String methodName = method.getName().toLowerCase();
        if (methodName.contains("create") || methodName.contains("add")) {
            return OperationType.CREATE.getValue();
        } else if (methodName.contains("update")) {
            return OperationType.UPDATE.getValue();
        } else if (methodName.contains("delete")) {
            return OperationType.DELETE.getValue();
        }

        // 默认返回修改
        return OperationType.UPDATE.getValue();
    }

    /**
     * 构建操作日志实体
     */
    private PersonalKnowledgeOpLogEntity buildOperationLog(String operationType, Object[] args, Method method) {
        // Builds the initial log with fresh timestamps; the fields below are filled from the
        // method arguments.
        PersonalKnowledgeOpLogEntity opLog = PersonalKnowledgeOpLogEntity.builder()
                .operationType(operationType)
                .operationStatus(OperationStatus.PENDING.getValue())
                .createTime(LocalDateTime.now())
                .updateTime(LocalDateTime.now())
                .build();

        // 遍历参数，提取信息
        Parameter[] parameters = method.getParameters();
        // Walks the parameters by index, so args[i] lines up with parameters[i].
        for (int i = 0; i < parameters.length; i++) {
            Object arg = args[i];

            // A later matching argument overwrites an earlier one, so with two entities the last
            // one's newContent and applicationCode are kept. The applicationCode is copied even
            // when blank, unlike kgId, userId and tenantId.
            if (arg instanceof PersonalKnowledgeEntity) {
                PersonalKnowledgeEntity entity = (PersonalKnowledgeEntity) arg;
                if (StringUtils.isNotBlank(entity.getKgId())) {
                    opLog.setKgId(entity.getKgId());
                }
                opLog.setNewContent(JSONUtils.toJson(entity));
                opLog.setApplicationCode(entity.getApplicationCode());
                if (StringUtils.isNotBlank(entity.getUserId())) {
                    opLog.setUserId(entity.getUserId());
                }
                if (StringUtils.isNotBlank(entity.getTenantId())) {
                    opLog.setTenantId(entity.getTenantId());
                }
            } else if (arg instanceof PersonalKnowledgeDeleteRequest) {
                PersonalKnowledgeDeleteRequest dto = (PersonalKnowledgeDeleteRequest) arg;
                if (StringUtils.isNotBlank(dto.getKgId())) {
                    opLog.setKgId(dto.getKgId());
                }
                if (StringUtils.isNotBlank(dto.getApplicationCode())) {
                    opLog.setApplicationCode(dto.getApplicationCode());
                }
            }
        }

        // 参数中没有时从 Pipeline 获取用户信息
        if (StringUtils.isBlank(opLog.getUserId())) {
            opLog.setUserId(getCurrentUserId());
        }
        if (StringUtils.isBlank(opLog.getTenantId())) {
            opLog.setTenantId(getCurrentTenantId());
        }

        return opLog;
    }

    /**
     * 判断并填充 kgId 和 newContent
     */
    private void fillKgIdAndNewContentIfNeeded(JoinPoint joinPoint, PersonalKnowledgeOpLogEntity opLog) {
        // This runs after the method, so it sees changes the method made to the same argument
        // object, such as a kgId assigned during creation.
        Object[] args = joinPoint.getArgs();

        for (Object arg : args) {
            if (arg instanceof PersonalKnowledgeEntity) {
                PersonalKnowledgeEntity entity = (PersonalKnowledgeEntity) arg;

                // For CREATE only blank fields are filled, so values captured before the call are
                // kept.
                if (OperationType.CREATE.getValue().equals(opLog.getOperationType())) {
                    // CREATE: 填充 kgId 和 newContent
                    if (StringUtils.isBlank(opLog.getKgId()) && StringUtils.isNotBlank(entity.getKgId())) {
                        opLog.setKgId(entity.getKgId());
                    }
                    if (StringUtils.isBlank(opLog.getNewContent())) {
                        opLog.setNewContent(JSONUtils.toJson(entity));
                    }
                } else if (OperationType.UPDATE.getValue().equals(opLog.getOperationType())) {
                    // UPDATE: 填充 newContent、applicationCode、oldContent
                    Map<String, Object> rollbackData = esRollbackDataHolder.get();
                    // Round-trips the backed-up map through JSON to get a typed entity. The map is
                    // always present because the backup step sets it in a finally block.
                    PersonalKnowledgeEntity originalData = JSONUtils.parseObject(JSONUtils.toJson(rollbackData.get("originalData")), PersonalKnowledgeEntity.class);
                    // Old content, new content and the stored applicationCode are overwritten only
                    // when the backup parses to a non-empty entity.
                    if (ObjectUtils.isNotEmpty(originalData)) {
                        opLog.setNewContent(JSONUtils.toJson(entity));
                        opLog.setApplicationCode(originalData.getApplicationCode());
                        opLog.setOldContent(JSONUtils.toJson(originalData));
                    }
                    // UPDATE: 填充 kgId
                    if (StringUtils.isBlank(opLog.getKgId()) && StringUtils.isNotBlank(entity.getKgId())) {
                        opLog.setKgId(entity.getKgId());
                    }
                }

                // For any operation type, a still-blank applicationCode is taken from the entity.
                if (StringUtils.isBlank(opLog.getApplicationCode()) && StringUtils.isNotBlank(entity.getApplicationCode())) {
                    opLog.setApplicationCode(entity.getApplicationCode());
                }
            }
        }
    }

    /**
     * 备份 ES 数据用于回滚
     */
    private void backupEsDataForRollback(PersonalKnowledgeOpLogEntity opLog) {
        // The map always records the operation type so the rollback knows which case applies.
        Map<String, Object> backupData = new HashMap<>();
        String operationType = opLog.getOperationType();

        backupData.put("operationType", operationType);

        try {
            // Only UPDATE and DELETE with a known kgId query ES. Without a kgId no originalData is
            // kept, and a later rollback only logs a warning.
            if (OperationType.UPDATE.getValue().equals(operationType) ||
                    OperationType.DELETE.getValue().equals(operationType)) {
                // UPDATE 和 DELETE 需要保存原始数据
                if (StringUtils.isNotBlank(opLog.getKgId())) {
                    Map<String, Object> esData = operateESService.queryById(opLog.getKgId());
                    if (esData != null) {
                        backupData.put("originalData", esData);
                    }
                }
            }
            // CREATE 不需要备份，只需要记录操作类型
        } catch (Exception e) {
            // A failed ES read does not stop the operation; it proceeds without a backup.
            log.error("备份ES数据失败", e);
        } finally {
            // Setting the holder in finally means it always holds a map, even when the query
            // failed.
            esRollbackDataHolder.set(backupData);
        }
    }

    /**
     * 执行 ES 回滚
     */
    private void performEsRollback(PersonalKnowledgeOpLogEntity opLog) {
        // Every exception is caught and logged, so a rollback failure never replaces the exception
        // already being reported.
        try {
            Map<String, Object> rollbackData = esRollbackDataHolder.get();
            if (rollbackData == null) {
                log.warn("ES回滚数据为空, 跳过回滚");
                return;
            }

            String operationType = (String) rollbackData.get("operationType");

            // 从 opLog 中获取 kgId 和 applicationCode
            String kgId = opLog.getKgId();
            String applicationCode = opLog.getApplicationCode();

            // Without a kgId there is no document to target, so the rollback is skipped.
            if (StringUtils.isBlank(kgId)) {
                log.warn("ES回滚时 kgId 为空, operationType={}, applicationCode={}", operationType, applicationCode);
                return;
            }

            log.warn("触发ES回滚: operationType={}, kgId={}, applicationCode={}", operationType, kgId, applicationCode);

            // These literals must equal the OperationType values stored by the backup step for a
            // restore to happen.
            switch (operationType) {
                case "UPDATE":
                case "DELETE":
                    // 恢复原始数据
                    Map<String, Object> originalData = (Map<String, Object>) rollbackData.get("originalData");
                    if (originalData != null) {
                        // The backed-up map is wrapped as a fastjson JSONObject so the stored
                        // document can be written back under the same kgId.
                        JSONObject jsonObject = new JSONObject(originalData);
                        operateESService.restoreEsData(kgId, jsonObject);
                    } else {
                        log.warn("ES回滚缺少原始数据: kgId={}, applicationCode={}", kgId, applicationCode);
                    }
                    break;
                // CREATE and any other type fall through with no change to ES.
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("ES回滚操作严重失败", e);
        }
    }

    /**
     * 获取当前用户 ID（从 Pipeline 获取）
     */
    private String getCurrentUserId() {
        return Pipeline.getUserIdNotDelete();
    }

    /**
     * 获取当前租户 ID（从 Pipeline 获取）
     */
    private String getCurrentTenantId() {
        return Pipeline.getTenantIdNotDelete();
    }

    /**
     * 检查并创建当月分表
     */
    public void checkAndCreateCurrentMonthTable() {
        // This is public and not tied to the pointcut, so callers must invoke it themselves. It
        // checks the name for the current Shanghai month and creates that table only if it is
        // missing.
        String currentMonthTable = getCurrentMonthTableName();

        if (!isTableExists(currentMonthTable)) {
            createShardingTable(currentMonthTable);
            log.info("自动创建本月分表：" + currentMonthTable);
        } else {
            log.info("本月分表已存在：" + currentMonthTable);
        }
    }

    /**
     * 获取当前月份的分表名（格式：scrumbi_personal_knowledge_op_log_YYYYMM）
     */
    public String getCurrentMonthTableName() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat YEAR_MONTH_FORMAT = new SimpleDateFormat("yyyyMM");
        // The fixed zone makes month boundaries follow Shanghai time. At 23:30 UTC on a month's
        // last day, Shanghai is already in the next month, so that month's table name is returned.
        YEAR_MONTH_FORMAT.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String yearMonth = YEAR_MONTH_FORMAT.format(new Date());
        return BASE_TABLE_NAME + "_" + yearMonth;
    }

    /**
     * 检测表是否存在
     *
     * @param tableName 查询的表名
     * @return 是否存在
     */
    public boolean isTableExists(String tableName) {
        // The connection is closed by try-with-resources. Its catalog is used as the database
        // name, and a null schema matches any schema.
        try(Connection conn = writeDataSource.getConnection()){
            DatabaseMetaData metaData = conn.getMetaData();
            String databaseName = conn.getCatalog();
            try (ResultSet resultSet = metaData.getTables(
                    databaseName, null, tableName,
                    new String[]{"TABLE"}
            )) {
                // True if metadata returns at least one TABLE row for the name.
                return resultSet.next();
            }
        } catch (SQLException e) {
            // The SQLException is wrapped unchecked with the table name added for context.
            throw new RuntimeException("检测表存在性失败 → " + tableName, e);
        }
    }

    /**
     * 创建指定名称的分表
     */
    private void createShardingTable(String tableName) {
        // The DDL itself lives in the mapper, which receives the full table name.
        personalKnowledgeOperateLogMapper.createCurrentMonthTable(tableName);
    }

    /**
     * 查询指定年月的表是否存在
     * @param year 年份
     * @param month 月份 (1-12)
     * @return 是否存在
     */
    public boolean isTableExists(int year, int month) {
        // The month is zero-padded to two digits, so 3 becomes "03" and 12 stays "12", matching
        // the yyyyMM suffix. There is no range check, so month 13 yields the suffix "13".
        String yearMonth = String.format("%04d%02d", year, month);
        String tableName = BASE_TABLE_NAME + "_" + yearMonth;
        return isTableExists(tableName);
    }

}
