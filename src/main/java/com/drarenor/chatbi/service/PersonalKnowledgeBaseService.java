/*
 * Lists, adds, updates and deletes a user's personal knowledge entries stored through
 * OperateESService and the MATCH_PERSONAL_KNOWLEDGE_WEB retriever. User and tenant ids come from
 * Pipeline accessors, and each public method calls Pipeline.clearAll in its finally block. That
 * means the Pipeline context is cleared after every call, whether it succeeds or fails. On an
 * update that carries both a title and content, the keywords are regenerated through the
 * KNOWLEDGE_UPDATE_PROMPT executor first. Failures are rethrown as RuntimeException; addKnowledge
 * uses a fixed text, the others a localized message.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.aop.OperationLog;
import com.drarenor.chatbi.beans.entity.PersonalKnowledgeEntity;
import com.drarenor.chatbi.beans.pojos.personalKnowledge.PersonalKnowledgeDeleteRequest;
import com.drarenor.chatbi.common.enums.OperationType;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PersonalKnowledgeBaseService {

    private static final Logger log = LoggerFactory.getLogger(PersonalKnowledgeBaseService.class);

    @Resource
    private OperateESService operateESService;

    @Resource
    private MessageUtils messageUtils;

    /**
     * Returns a map with "list" holding this page's documents and "total" holding the hit count
     * reported by the search.
     */
    public Map<String, Object> queryList(String applicationCode, String query, int pageNum, int pageSize) {
        try {
            // 构建查询参数，适配MATCH_PERSONAL_KNOWLEDGE_WEB
            com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
            params.put("applicationCode", applicationCode);
            params.put("tenantId", com.drarenor.chatbi.reasoning.pipeline.Pipeline.getTenantIdNotDelete());
            params.put("message", query);
            params.put("userId", com.drarenor.chatbi.reasoning.pipeline.Pipeline.getUserIdNotDelete());
            params.put("sortField", "createTime");
            params.put("sortOrder", "desc");

            // Page numbers start at 1. For example, pageNum 3 with pageSize 10 gives from 20,
            // while pageNum 0 or 1 gives 0.
            int from = 0;
            if(pageNum > 1){
                from = (pageNum - 1) * pageSize;
            }
            params.put("from", from);
            params.put("size", pageSize);

            // 2. 添加参数日志
            log.info("个人知识查询列表入参:{}", JSON.toJSONString(params));

            com.alibaba.fastjson.JSONObject searchResult = com.drarenor.chatbi.reasoning.retrieve.Retrieve.MATCH_PERSONAL_KNOWLEDGE_WEB.retrieve(params);

            Map<String, Object> resultMap = new HashMap<>();
            List<Map<String, Object>> list = new ArrayList<>();
            long total = 0;

            // Reads the response as hits.total.value plus hits.hits[]._source. When "hits" is
            // absent, the result is an empty list with total 0.
            if (searchResult != null && searchResult.containsKey("hits")) {
                com.alibaba.fastjson.JSONObject hitsObj = searchResult.getJSONObject("hits");

                if (hitsObj.containsKey("total")) {
                    com.alibaba.fastjson.JSONObject totalObj = hitsObj.getJSONObject("total");
                    total = totalObj.getLongValue("value");
                }

                if (hitsObj.containsKey("hits")) {
                    com.alibaba.fastjson.JSONArray hitsArr = hitsObj.getJSONArray("hits");
                    for (int i = 0; i < hitsArr.size(); i++) {
                        com.alibaba.fastjson.JSONObject hit = hitsArr.getJSONObject(i);
                        // Hits without _source are skipped, so the list can be shorter than
                        // pageSize.
                        if (hit.containsKey("_source")) {
                            list.add(hit.getJSONObject("_source"));
                        }
                    }
                }
            }

            resultMap.put("list", list);
            resultMap.put("total", total);

            return resultMap;

        } catch (Exception e) {
            log.error("查询个人知识库失败: appCode={}, query={}", applicationCode, query, e);
            // 错误信息国际化
            String msg = messageUtils.getMessage("message.scrumbi.personal.knowledge.query.fail");
            throw new RuntimeException(msg, e);
        } finally {
            // Clearing here means the user and tenant read above are gone after the call. A caller
            // that needs them later must read them first.
            com.drarenor.chatbi.reasoning.pipeline.Pipeline.clearAll();
        }
    }

    /**
     * 新增个人知识库
     *
     * @param request 新增请求参数
     */
    @OperationLog(value = "新增个人知识", type = OperationType.CREATE)
    public void addKnowledge(PersonalKnowledgeEntity request) {
        String applicationCode = request.getApplicationCode();
        // A non-blank Pipeline user id takes precedence over the one in the request; the request's
        // value is only the fallback. Tenant id follows the same rule.
        String userId = StringUtils.defaultIfBlank(Pipeline.getUserIdNotDelete(), request.getUserId());
        request.setUserId(userId);
        request.setTenantId(StringUtils.defaultIfBlank(Pipeline.getTenantIdNotDelete(), request.getTenantId()));
        try {
            // 1. 参数校验
            if (StringUtils.isBlank(applicationCode)) {
                // This is thrown inside the try, so it is caught by the BussinessException handler
                // and surfaces as RuntimeException("新增记忆异常").
                throw new BussinessException("applicationCode cannot be null");
            }

            // 2. 生成 applicationCode + UUID 的id
            String kgId = applicationCode + "_" + UUID.randomUUID();
            request.setKgId(kgId);
            request.setCreateTime(new Date());
            request.setCreateBy(userId);
          // 3.1 构建请求参数
            com.alibaba.fastjson.JSONObject content = (com.alibaba.fastjson.JSONObject) JSON.toJSON(request);

            // 2. 添加参数日志
            log.info("个人知识新增入参:{}", JSON.toJSONString(content));

            operateESService.addEsData(kgId, content);

            log.info("新增个人知识库成功: applicationCode={}, kgId={}, userId={}",
                    applicationCode, kgId, userId);
        } catch (BussinessException e) {
            log.warn("新增个人知识库业务异常: applicationCode={}, userId={}, error={}",
                    applicationCode, userId, e.getMessage());
            // Both handlers throw the same message, so callers can tell the two cases apart only
            // through the cause.
            throw new RuntimeException("新增记忆异常", e);
        } catch (Exception e) {
            log.error("新增个人知识库系统异常: applicationCode={}, kgId={}, userId={}",
                    applicationCode, request.getKgId(), userId, e);
           throw new RuntimeException("新增记忆异常", e);
        }finally {
            Pipeline.clearAll();
        }
    }


    /**
     * 更新个人知识库
     *
     * @param request 更新请求参数
     */
    @OperationLog(value = "更新个人知识", type = OperationType.UPDATE)
    public void updateKnowledge(PersonalKnowledgeEntity request) {
        String kgId = request.getKgId();
        // Ownership below is checked against this resolved user id and the resolved tenant id.
        String userId = StringUtils.defaultIfBlank(Pipeline.getUserIdNotDelete(), request.getUserId());
        request.setUserId(userId);
        request.setTenantId(StringUtils.defaultIfBlank(Pipeline.getTenantIdNotDelete(), request.getTenantId()));

        try {
            // 1. 参数校验
            if (StringUtils.isBlank(kgId)) {
                throw new BussinessException("Knowledge ID cannot be null");
            }
            Map<String, Object> stored = operateESService.queryById(kgId);
            // The update is rejected when a stored entry exists and its userId or tenantId
            // differs. When queryById returns null, the check is skipped and the write goes ahead.
            if (stored != null && !(Objects.equals(stored.get("userId"), userId) && Objects.equals(stored.get("tenantId"), request.getTenantId()))) {
                throw new BussinessException("Knowledge ID does not belong to the user");
            }


            // 2. 大模型 - 根据更新的内容补充kgKeywords的值
            if(StringUtils.isNotEmpty(request.getKgTitle()) && StringUtils.isNotEmpty(request.getKgContent())){
                List<String> kgKeywords = generateKgKeywords(request);
                request.setKgKeywords(kgKeywords);
            }

            // 2.1 设置更新时间
            request.setUpdateTime(new Date());


            com.alibaba.fastjson.JSONObject updateContent = (com.alibaba.fastjson.JSONObject) JSON.toJSON(request);

            // 2. 添加参数日志
            log.info("个人知识更新入参:{}", JSON.toJSONString(updateContent));

            // The written document is the request as serialized here, including the new keywords
            // and updateTime.
            operateESService.restoreEsData(kgId, updateContent);

            log.info("更新个人知识库成功: kgId={}, userId={}", kgId, userId);

        } catch (BussinessException e) {
            log.warn("更新个人知识库业务异常: kgId={}, userId={}, error={}", kgId, userId, e.getMessage());
            // 错误信息国际化
            String msg = messageUtils.getMessage("message.scrumbi.personal.knowledge.update.fail");
            // Business and system failures give the caller the same localized message; only the
            // log level and the cause differ.
            throw new RuntimeException(msg, e);
        } catch (Exception e) {
            log.error("更新个人知识库系统异常: kgId={}, userId={}", kgId, userId, e);
            // 错误信息国际化
            String msg = messageUtils.getMessage("message.scrumbi.personal.knowledge.update.fail");
            throw new RuntimeException(msg, e);
        } finally {
            // 清理上下文
            Pipeline.clearAll();
        }
    }


    /**
     * 删除知识库
     * @param request
     */
    @OperationLog(value = "删除个人知识(底层)", type = OperationType.DELETE)
    public void delete(PersonalKnowledgeDeleteRequest request) {
            try {
                String kgId = request.getKgId();
                String applicationCode = request.getApplicationCode();

                Map<String, Object> map = new HashMap<>();
                // 1. 优先按 kgId 处理
                if (StringUtils.isNotEmpty(kgId)) {
                    map.put("kgId", kgId);
                    map.put("userId", Pipeline.getUserIdNotDelete());
                    map.put("tenantId", Pipeline.getTenantIdNotDelete());
                }
                // 2. 没有 kgId 则按 applicationCode 清空
                else {
                    map.put("applicationCode", applicationCode);
                    map.put("userId", Pipeline.getUserIdNotDelete());
                    map.put("tenantId", Pipeline.getTenantIdNotDelete());
                }

                // 2. 添加参数日志
                log.info("删除/清空入参:{}", JSONObject.toJSONString(map));

                operateESService.deletePersonalKnowledgeBaseWithRefresh(map);

            } catch (Exception e) {
                // These are read again because the try block's variables are not visible in the
                // catch block.
                String kgId = request.getKgId();
                String applicationCode = request.getApplicationCode();
                log.error("删除知识库失败: kgId={}, applicationCode={}, error={}", kgId, applicationCode, e.getMessage(), e);
                // 错误信息国际化
                String msg = messageUtils.getMessage("message.scrumbi.personal.knowledge.delete.fail");
                throw new RuntimeException(msg, e);
            } finally {
                // 清理上下文
                Pipeline.clearAll();
            }
    }


    /**
     * Runs the KNOWLEDGE_UPDATE_PROMPT executor and reads
     * KeywordExtraction.update_knowledge[0].kgKeywords from its output context. A RuntimeException
     * is thrown if any level is missing or empty. Elements after the first one are ignored.
     */
    private List<String> generateKgKeywords(PersonalKnowledgeEntity request) {
        // 1. 创建输入参数
        JSONObject obj = new JSONObject();
        obj.put("kgId", request.getKgId());
        obj.put("kgTitle", request.getKgTitle());
        obj.put("kgContent", request.getKgContent());

        // 2. 调用KeywordExtraction
        Output output = ExecutorFactory.KNOWLEDGE_UPDATE_PROMPT.doProcess(obj);

        // 3. 获取输出结果
        JSONObject context = output.getOutputContext();
        JSONObject resultJson = context.getJSONObject("KeywordExtraction");

        // 4. 校验结果不能为空
        if (resultJson == null) {
            log.warn("KeywordExtraction结果为空, kgId={}", request.getKgId());
            throw new RuntimeException("大模型返回结果为空");
        }

        // 5. 检查 update_knowledge 字段是否存在且不为空
        JSONArray updateKnowledge = resultJson.getJSONArray("update_knowledge");
        if (updateKnowledge == null || updateKnowledge.isEmpty()) {
            log.warn("KeywordExtraction返回的update_knowledge为空, kgId={}", request.getKgId());
            throw new RuntimeException("大模型返回update_knowledge为空");
        }

        // 6. 获取第一个元素的 kgKeywords
        JSONObject first = updateKnowledge.getJSONObject(0);
        JSONArray keywordsArray = first.getJSONArray("kgKeywords");
        if (keywordsArray == null || keywordsArray.isEmpty()) {
            log.warn("KeywordExtraction返回的kgKeywords为空, kgId={}", request.getKgId());
            throw new RuntimeException("大模型返回kgKeywords为空");
        }

        // 7. 返回 kgKeywords 字符串数组
        return keywordsArray.toJavaList(String.class);
    }

}
