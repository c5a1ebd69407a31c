/*
 * Runs Elasticsearch lookups by packing an index name with an id, a DSL string or a rendered
 * template into a RequestDto and handing it to the matching EsQueryFacade method. Template queries
 * are rendered by DslFormatEngine from a template code and a variable map. When the ApolloService
 * switch returns "1", string variables are escaped first. Every call funnels through
 * performAction, which logs a failure and rethrows it unchanged.
 */
package com.drarenor.chatbi.reasoning.search;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.ChatBiException;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.search.dto.RequestDto;
import com.drarenor.chatbi.reasoning.search.facade.EsQueryFacade;
import com.drarenor.chatbi.reasoning.search.template.DslFormatEngine;
import com.drarenor.chatbi.service.ApolloService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EsQueryExecutor {
    private static final Logger log = LoggerFactory.getLogger(EsQueryExecutor.class);

    @Resource
    private DslFormatEngine dslFormatEngine;
    @Resource
    private EsQueryFacade esQueryFacade;

    /**
     * QA特殊字符分为两类，一类是转译类别的字符，如换行符，回车符，制表符等；另一类是ES语法方面的特殊字符<br />
     * ES语法方面的特殊字符如下:<br />
     * + ^ & (not &&) | (not ||) ! ( ) { } [ ] . ? - * " \ / \n \r \b \f \t <br />
     * 此处统一处理范围：" \<br />
     * 对QA层面的字符的转译，包含 \n \t \r "
     */
    private static final String SPECIAL_CHARACTERS = "[\"\\\\]";


    /**
     * 指定索引ID搜索
     *
     * @param indexName 索引名称
     * @param id        索引ID
     * @return JsonObject
     */
    public JSONObject queryById(String indexName, String id) {
        return performAction(esQueryFacade::queryById, RequestDto.builder().indexName(indexName).id(id).build());
    }

    /**
     * 根据传入的查询语句搜索匹配数据的数量。
     *
     * @param indexName 索引名称
     * @param dsl       Dsl
     * @return JsonObject
     */
    public JSONObject countByParam(String indexName, String dsl) {
        return performAction(esQueryFacade::countByParam, RequestDto.builder().indexName(indexName).param(dsl).build());
    }

    /**
     * 根据传入的查询语句搜索匹配数据
     *
     * @param indexName   索引名称
     * @param dsl         Dsl
     * @param queryString 用户查询语句
     * @return JsonObject
     */
    public JSONObject queryByParam(String indexName, String dsl, String queryString) {
        return performAction(esQueryFacade::queryByParam, RequestDto.builder()
                .indexName(indexName)
                .param(dsl)
                .queryString(queryString)
                .build()
        );
    }


    /**
     * 根据传入的查询语句模板码与参数匹配模板，得到查询语句并搜索匹配
     *
     * @param indexName    索引名称
     * @param templateCode 查询语句模板码
     * @param body         模板变量内容
     * @return JsonObject
     */
    public JSONObject queryByDslTemplate(String indexName, String templateCode, Map<String, Object> body) {
        // A null fourth argument gives the request a null queryString.
        return queryByDslTemplate(indexName, templateCode, body, null);
    }

    /**
     * Escapes in two passes: quotes and backslashes first, then newline, tab and carriage return
     * become backslash-letter pairs. The order matters, since running the control-character pass
     * first would have its added backslashes doubled by the first pass. Example: say "hi" followed
     * by a newline becomes say \"hi\"\n, with the trailing \n as two characters. Null input
     * returns null.
     */
    public String escapeQueryString(String query) {
        if (query == null) {
            return null;
        }
        String escapeQuoAndSlash = query.replaceAll(SPECIAL_CHARACTERS, "\\\\$0");
        return escapeQuoAndSlash.replaceAll("\n", "\\\\n")
                .replaceAll("\t", "\\\\t")
                .replaceAll("\r", "\\\\r");
    }

    /**
     * 根据传入的查询语句模板码与参数匹配模板，得到查询语句并搜索匹配
     *
     * @param indexName    索引名称
     * @param templateCode 查询语句模板码
     * @param body         模板变量内容
     * @param param        查询语句内容
     * @return JsonObject
     */
    public JSONObject queryByDslTemplate(String indexName, String templateCode, Map<String, Object> body, String param) {
        // The bean is looked up from the Spring context and the switch read on every call, so each
        // request follows the switch's current value.
        ApolloService bean = SpringContextUtil.getBean(ApolloService.class);
        String switchValue = bean.getQuestionQuotationMarksSwitch();
        log.info("switchValue is {}", switchValue);
        if ("1".equals(switchValue)) {
            // Works on a copy so the caller's map is not modified; setValue during iteration is
            // allowed because it does not change the map's structure. The copy constructor needs a
            // non-null body.
            Map<String, Object> newBody = new HashMap<>(body);
            if (!newBody.isEmpty()) {
                for (Map.Entry<String, Object> entry : newBody.entrySet()) {
                    Object value = entry.getValue();
                    // Only String values are escaped, and the dimension_words entry is left as is;
                    // numbers, lists and other objects pass through unchanged.
                    if (value instanceof String) {
                        if (!"dimension_words".equals(entry.getKey())) {
                            String strValue = (String) value;
                            strValue = escapeQueryString(strValue);
                            entry.setValue(strValue);
                        }
                    }
                }
            }
            // The fourth argument fills queryString, while the rendered template becomes param.
            RequestDto request = RequestDto.builder()
                    .indexName(indexName)
                    .queryString(param)
                    .param(dslFormatEngine.transform2String(templateCode, newBody))
                    .build();
            return performAction(esQueryFacade::queryByParam, request);
        }
        RequestDto request = RequestDto.builder()
                .indexName(indexName)
                .queryString(param)
                .param(dslFormatEngine.transform2String(templateCode, body))
                .build();
        return performAction(esQueryFacade::queryByParam, request);
    }


    /**
     * 直接Sql查询
     *
     * @param indexName    索引名称
     * @param templateCode 查询语句模板码
     * @param body         模板变量内容
     * @return JsonObject
     */
    public JSONObject queryBySqlTemplate(String indexName, String templateCode, Map<String, Object> body) {
        // The rendered template goes through the facade's searchByParam with no escaping and no
        // queryString, whatever the switch says.
        return performAction(esQueryFacade::searchByParam, RequestDto.builder()
                .indexName(indexName)
                .param(dslFormatEngine.transform2String(templateCode, body))
                .build());
    }


    /**
     * Function.apply declares no checked exceptions, so only unchecked ones arrive here and the
     * generic rethrow compiles. A ChatBiException logs just its message; any other exception logs
     * its class and message via toString.
     */
    private JSONObject performAction(Function<RequestDto, JSONObject> action, RequestDto param) {
        try {
            return action.apply(param);
        } catch (ChatBiException e) {
            log.error(e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error(e.toString());
            throw e;
        }
    }

}
