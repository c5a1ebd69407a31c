/*
 * Enumerates search indexes paired with named DSL query templates, and gives each constant query,
 * write and delete operations against its index. Every operation fetches EsQueryExecutor or
 * EsIndexFacade from the Spring context at call time, so the constants only work once that context
 * is up. The target index always comes from resetIndex, which may add a suffix chosen by the first
 * active Spring profile. Queries send the constant's DSL name, a JSON parameter object and an
 * optional query string; the delete helpers build Elasticsearch bool/term query bodies from maps
 * or lists.
 */
package com.drarenor.chatbi.reasoning.retrieve;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.search.EsQueryExecutor;
import com.drarenor.chatbi.reasoning.search.dto.BulkDto;
import com.drarenor.chatbi.reasoning.search.facade.EsIndexFacade;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

/**
 * @Description: es检索
 **/
public enum Retrieve {

    /**
     * 指标多轮，最近键检索
     */
    TARGET("scrumbi_target", "MATCH_TARGET"),
    /**
     * 指标多轮，最近键检索
     */
    TARGET_NOQUESTION("scrumbi_target", "MATCH_TARGET_NOQUESTION"),
    /**
     * 指标多轮，最近键检索
     */
    TARGET_V2("scrumbi_target", "MATCH_TARGET_V2"),

    /**
     * 指标检索
     */
    METRIC("scrumbi_metric", "MATCH_METRIC"),

    /**
     * 指标entityId检索
     */
    METRIC_V2("scrumbi_metric", "MATCH_METRIC_V2"),

    /**
     * 指标合并检索
     */
    METRIC_ALIKE("scrumbi_metric", "MATCH_METRIC_ALIKE"),

    /**
     * 指标合并检索
     */
    METRIC_NOQUESTION("scrumbi_metric", "MATCH_METRIC_NOQUESTION"),

    /**
     * 维度检索
     */
    DIMENSION("scrumbi_dimension", "MATCH_DIMENSION"),

    /**
     * 模板检索
     */
    TEMPLATE("scrumbi_template", "MATCH_TEMPLATE"),

    /**
     * 实体检索
     */
    ENTITY("scrumbi_entity", "MATCH_ENTITY","filter_path=hits.hits.fields,hits.hits.inner_hits.entity_collection.hits.hits"),

    /**
     * 短词检索
     */
    WORDS("scrumbi_words", "MATCH_WORDS","filter_path=hits.hits.fields,hits.hits.inner_hits.entity_collection.hits.hits"),

    /**
     * 短词检索
     */
    WORDS_FOR_LONG("scrumbi_words", "MATCH_WORDS_FOR_LONG","filter_path=hits.hits.fields,hits.hits.inner_hits.entity_collection.hits.hits"),

    /**
     * 短词检索
     */
    WORDS_FOR_LOOOONG("scrumbi_words", "MATCH_WORDS_FOR_LOOOONG","filter_path=hits.hits.fields,hits.hits.inner_hits.entity_collection.hits.hits"),

    /**
     * 短词检索
     */
    APP_WORDS("scrumbi_app_words", "MATCH_APP_WORDS","filter_path=hits.hits.fields,hits.hits.inner_hits.entity_collection.hits.hits"),

    /**
     * 短词检索
     */
    APP_WORDS_FOR_LONG("scrumbi_app_words", "MATCH_APP_WORDS_FOR_LONG","filter_path=hits.hits.fields,hits.hits.inner_hits.entity_collection.hits.hits"),

    /**
     * 指标句子检索（参数）
     */
    TARGET_SEN("scrumbi_target", "GET_TARGET_SEN"),

    /**
     * 指标句子检索（参数）
     */
    DIMENSION_ALL("scrumbi_dimension", "GET_TARGET_SEN"),

    /**
     * 字典检索
     */
    DICTIONARY("scrumbi_dictionary", "MATCH_DICT"),

    /**
     * 少样本检索
     */
    FEW_SHOT("scrumbi_new_fewshot", "MATCH_FEWSHOT"),

    /**
     * 指标少样本检索
     */
    METRIC_FEW_SHOT("scrumbi_metric_fewshot", "MATCH_METRIC_FEWSHOT"),


    /**
     * v1 少样本检索
     */
    DATASET_V1_FEW_SHOT("scrumbi_dataset_v1_fewshot", "MATCH_METRIC_FEWSHOT"),

    /**
     * v2 少样本检索
     */
    DATASET_V2_FEW_SHOT("scrumbi_dataset_v2_fewshot", "MATCH_METRIC_FEWSHOT"),

    /**
     * mock检索
     */
    MOCK("scrumbi_mock", "GET_TARGET_SEN"),

    /**
     * 场景风格检索
     */
    SCENE("scrumbi_scene", "MATCH_SCENE"),

    /**
     * 场景风格检索
     */
    SCENE_AGG("scrumbi_scene", "MATCH_SCENE_AGG"),

    /**
     * 报告检索
     */
    REPORT("scrumbi_report", "MATCH_REPORT"),

    /**
     * 开关检索
     */
    SWITCH_CONFIG("scrumbi_switch_config", "MATCH_SWITCH_CONFIG"),

    /**
     * 规则匹配检索
     */
    Match_Rule_Pattern("scrumbi_{0}_pattern", "Match_Rule_Pattern"),

    /**
     * 关联数据集
     */
    DATASET_V1("scrumbi_dataset_v1", "MATCH_DATASET_V1"),

    /**
     * 关联数据集，各要素合并
     */
    DATASET_ALIKE_V1("scrumbi_dataset_v1", "MATCH_DATASET_ALIKE_V2"),

    /**
     * 关联数据集
     */
    DATASET_V2("scrumbi_dataset_v2", "MATCH_DATASET_V2"),

    /**
     * 关联数据集，各要素合并
     */
    DATASET_ALIKE_V2("scrumbi_dataset_v2", "MATCH_DATASET_ALIKE_V2"),

    /**
     * 非知识库检索
     */
    NOUNKNOWLEDGE("scrumbi_nounknowledge", "MATCH_NOUNKNOWLEDGE"),

    /**
     * 非知识库检索（逗号多个问题检索）
     */
    NOUNKNOWLEDGE_FOR_LONG("scrumbi_nounknowledge", "MATCH_NOUNKNOWLEDGE_FOR_LONG"),

    /**
     * 个人习惯是否检索
     */
    HABITUALKNOWLEDGE("scrumbi_habitualknowledge","MATCH_HABITUALKNOWLEDGE"),

    /**
     * 关联表
     */
    MATCH_TABLE_V2("scrumbi_dataset_v2", "MATCH_TABLE"),

    /**
     * 全量表信息
     */
    MATCH_ALL_TABLE_INFO_V2("scrumbi_dataset_v2", "MATCH_ALL_TABLE_INFO"),

    /**
     * 关联表
     */
    MATCH_TABLE_V1("scrumbi_dataset_v1", "MATCH_TABLE"),

    /**
     * 全量表信息
     */
    MATCH_ALL_TABLE_INFO_V1("scrumbi_dataset_v1", "MATCH_ALL_TABLE_INFO"),

    /**
     * 关联租户实体
     */
    MATCH_TENANT_ENTITY("scrumbi_tenant_entity", "MATCH_TENANT_ENTITY"),

    /**
     * v1 相似问题
     */
    MATCH_SIMILAR_QUESTION_V1("scrumbi_dataset_v1", "SIMILAR_QUESTION"),

    /**
     * v2 相似问题
     */
    MATCH_SIMILAR_QUESTION_V2("scrumbi_dataset_v2", "SIMILAR_QUESTION"),


    /**
     * 两数据集关联关系
     */
    MATCH_TABLE_RELATIONSHIPS("scrumbi_table_relationships", "MATCH_TABLE_RELATIONSHIPS"),

    /**
     * 两数据集直接2关联关系
     */
    MATCH_STRAIGHT_TABLE_RELATIONSHIPS("scrumbi_table_relationships", "MATCH_STRAIGHT_TABLE_RELATIONSHIPS"),

    /**
    * 表关联的关系
    * */
    MATCH_TABLE_RELATIONS("scrumbi_table_relations","MATCH_TABLE_RELATIONS"),

    /**
     * 个人知识库
     */
    MATCH_PERSONAL_KNOWLEDGE("scrumbi_personal_knowledge", "MATCH_PERSONAL_KNOWLEDGE"),

    /**
     * 个人知识库WEB
     */
    MATCH_PERSONAL_KNOWLEDGE_WEB("scrumbi_personal_knowledge", "MATCH_PERSONAL_KNOWLEDGE_WEB"),

    /**
     * v1 多轮
     */
    MATCH_DATASETS_BY_QUESTIONMSG_V1("scrumbi_dataset_v1", "MATCH_DATASETS_BY_QUESTIONMSG_V1"),

    /**
     * v2 多轮
     */
    MATCH_DATASETS_BY_QUESTIONMSG_V2("scrumbi_dataset_v2", "MATCH_DATASETS_BY_QUESTIONMSG_V2");
    ;

    /**
     * Starts from an empty parameter object, so the question under "use_question" is the only
     * parameter sent.
     */
    public JSONObject retrieveQuestion(String question) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("use_question", question);
        return retrieve(jsonObject);
    }

    /**
     * The caller's context is mutated and passed on; a non-empty "use_question" already in it wins
     * over the argument. A null context throws NullPointerException.
     */
    public JSONObject retrieveQuestion(String question, JSONObject context) {
        if (StringUtils.isEmpty(context.getString("use_question"))) {
            context.put("use_question", question);
        }
        return retrieve(context);
    }

    /**
     * The key "fileds" is used exactly as spelled; changing it changes the parameter name the DSL
     * template receives.
     */
    public JSONObject retrieveSentence(String... fileds) {
        JSONObject paramsObject = new JSONObject();
        paramsObject.put("fileds", fileds);
        return retrieve(paramsObject);
    }

    /**
     * Same as retrieveSentence, plus the application code list and version under their own keys.
     */
    public JSONObject retrieveSentenceByApplicationCodes(List<String> applicationCodes, String version, String... fileds) {
        JSONObject paramsObject = new JSONObject();
        paramsObject.put("fileds", fileds);
        paramsObject.put("applicationCodes", applicationCodes);
        paramsObject.put("version", version);
        return retrieve(paramsObject);
    }

    /**
     * The resolved index name is treated as a MessageFormat pattern, e.g. Match_Rule_Pattern with
     * argument "abc" targets "scrumbi_abc_pattern". The profile suffix is added before formatting,
     * giving "scrumbi_abc_pattern_paas" under the suffixing profile. Numeric arguments are
     * locale-formatted, so 1000 becomes "1,000".
     */
    public JSONObject retrieve(JSONObject param, Object... indexPattern) {
        return SpringContextUtil.getBean(EsQueryExecutor.class).queryByDslTemplate(MessageFormat.format(resetIndex(), indexPattern), dslName, param, queryString);
    }

    /**
     * The name is used without formatting, so on Match_Rule_Pattern the literal "{0}" stays in the
     * index name.
     */
    public JSONObject retrieve(JSONObject param) {
        return SpringContextUtil.getBean(EsQueryExecutor.class).queryByDslTemplate(resetIndex(), dslName, param, queryString);
    }

    /**
     * The id function is applied to the same data being merged, so the document id is derived from
     * its own content before mergeById is called.
     */
    public JSONObject index(Function<JSONObject, String> id, JSONObject data) {
        return SpringContextUtil.getBean(EsIndexFacade.class).mergeById(resetIndex(), id.apply(data), data);
    }

    public JSONObject indexDoc(JSONObject data) {
        return SpringContextUtil.getBean(EsIndexFacade.class).insert(resetIndex(), data);
    }

    /**
     * Argument order is (data, id) here but (index, id, data, flag) on the facade; swapping them
     * at call sites is easy to miss.
     */
    public JSONObject insertByIdDoc(JSONObject data, String id) {
        return SpringContextUtil.getBean(EsIndexFacade.class).insertById(resetIndex(), id, data, true);
    }

    public JSONObject bulkInsert(List<BulkDto> param) {
        return SpringContextUtil.getBean(EsIndexFacade.class).bulkInsert(resetIndex(), param);
    }

    public JSONObject update(String id, JSONObject data) {
        return SpringContextUtil.getBean(EsIndexFacade.class).updateById(resetIndex(), id, data);
    }

    /**
     * Unlike the String overload, the id is computed from the data itself.
     */
    public JSONObject update(Function<JSONObject, String> id, JSONObject data) {
        return SpringContextUtil.getBean(EsIndexFacade.class).updateById(resetIndex(), id.apply(data), data);
    }

    /**
     * param is passed through unchanged as the update-by-query request.
     */
    public JSONObject updateByQuery(JSONObject param) {
        return SpringContextUtil.getBean(EsIndexFacade.class).updateByQuery(resetIndex(), param);
    }

    /**
     * Makes recent writes on the resolved index visible to subsequent searches.
     */
    public void refresh() {
        SpringContextUtil.getBean(EsIndexFacade.class).refresh(resetIndex());
    }

    /**
     * 删除所有数据
     * 生产环境勿要调用
     */
    public JSONObject deleteAll() {
        // Builds {"query":{"match_all":{}}}, so every document in the resolved index is deleted.
        JSONObject matchJsonObject = new JSONObject();
        JSONObject queryJsonObject = new JSONObject();
        matchJsonObject.put("match_all", new JSONObject());
        queryJsonObject.put("query", matchJsonObject);
        return SpringContextUtil.getBean(EsIndexFacade.class).deleteByQuery(resetIndex(), queryJsonObject);
    }

    /**
     * 按条件删除
     */
    public JSONObject deleteByCondition(Map<String, Object> condition, Boolean ifConcatKeyword) {
        // A null map returns null without any request; an empty map yields {"bool":{"must":[]}},
        // which Elasticsearch treats as match-all, deleting everything.
        if (Objects.isNull(condition)) return null;
        JSONArray jsonArray = new JSONArray();
        condition.entrySet().forEach(e -> {
            JSONObject jsonObject = new JSONObject();
            JSONObject termJsonObject = new JSONObject();
            // A null Boolean throws NullPointerException on unboxing; when true, key "version"
            // becomes "version.keyword".
            if (ifConcatKeyword) {
                termJsonObject.put(e.getKey().concat(".keyword"), e.getValue());
            } else {
                termJsonObject.put(e.getKey(), e.getValue());
            }
            // List values become a terms clause that matches any listed value, e.g.
            // {"terms":{"version.keyword":["v1","v2"]}}; any other value is an exact term.
            if (e.getValue() instanceof List) {
                jsonObject.put("terms", termJsonObject);
            } else {
                jsonObject.put("term", termJsonObject);
            }
            jsonArray.add(jsonObject);
        });
        // All clauses sit under must, so a document is deleted only if it meets every entry of the
        // map.
        JSONObject queryJsonObject = new JSONObject();
        JSONObject boolJsonObject = new JSONObject();
        JSONObject mustJsonObject = new JSONObject();
        mustJsonObject.put("must", jsonArray);
        boolJsonObject.put("bool", mustJsonObject);
        queryJsonObject.put("query", boolJsonObject);
        return SpringContextUtil.getBean(EsIndexFacade.class).deleteByQuery(resetIndex(), queryJsonObject);
    }

    /**
     * 按条件删除并刷新
     */
    public JSONObject deleteByConditionAndRefresh(Map<String, Object> condition, Boolean ifConcatKeyword) {
        // The refresh runs even when the delete returned null for a null map.
        JSONObject result = deleteByCondition(condition, ifConcatKeyword);
        SpringContextUtil.getBean(EsIndexFacade.class).refresh(resetIndex());
        return result;
    }

    public JSONObject deleteAllExceptId(List<String> valuesIn, List<JSONObject> applicationCodesAndVersions) {
        // Keeps the documents whose ids are listed, within each application code and version pair.
        return deleteAllExcept("_id", valuesIn, applicationCodesAndVersions);

    }

    /**
     * Each pair becomes a bool requiring that applicationCode.keyword and version.keyword match
     * while fieldName is not in valuesIn; the pairs are ORed under should. E.g. pair
     * {applicationCode:"a", version:"1"} with valuesIn ["x"] deletes documents of a/1 except x. An
     * empty valuesIn deletes the whole scope; an empty pair list yields a bool with no clauses,
     * which matches all documents.
     */
    public JSONObject deleteAllExcept(String fieldName, List<String> valuesIn, List<JSONObject> applicationCodesAndVersions) {
        JSONObject param = new JSONObject();
        JSONObject query = new JSONObject();
        JSONObject bool = new JSONObject();

        JSONArray should = new JSONArray();
        // getString returns null for a missing key, which puts a null term value into the clause.
        for (JSONObject applicationCodesAndVersion : applicationCodesAndVersions) {
            JSONObject shouldParam = new JSONObject();
            JSONObject shouldBool = new JSONObject();
            JSONArray must = new JSONArray();
            //applicationCode
            JSONObject appCodeObject = new JSONObject();
            JSONObject mustTermObject = new JSONObject();
            appCodeObject.put("applicationCode.keyword", applicationCodesAndVersion.getString("applicationCode"));
            mustTermObject.put("term", appCodeObject);
            must.add(mustTermObject);
            //version
            JSONObject termObject = new JSONObject();
            JSONObject versionObject = new JSONObject();
            versionObject.put("version.keyword", applicationCodesAndVersion.getString("version"));
            termObject.put("term", versionObject);
            must.add(termObject);

            JSONObject mustNot = new JSONObject();
            JSONObject termsObject = new JSONObject();
            termsObject.put(fieldName, valuesIn);
            mustNot.put("terms", termsObject);
            shouldBool.put("must", must);
            shouldBool.put("must_not", mustNot);
            shouldParam.put("bool", shouldBool);
            should.add(shouldParam);
        }
        bool.put("should", should);
        query.put("bool", bool);
        param.put("query", query);
        return SpringContextUtil.getBean(EsIndexFacade.class).deleteByQuery(resetIndex(), param);
    }

    /**
     * 按条件列表删除，同一类条件去除
     */
    public JSONObject deleteByConditionList(List<Map<String, String>> list) {
        // Null or empty list returns null with no request. Terms within one map are ANDed on
        // "<key>.keyword", and maps are ORed; e.g. [{a:"1", b:"2"}, {a:"3"}] deletes where (a=1
        // and b=2) or a=3. An empty map inside the list becomes a clause-free bool that matches
        // everything.
        if (CollectionUtils.isEmpty(list)) return null;
        JSONArray jsonArray = new JSONArray();
        list.forEach(condition -> {
            JSONArray terms = new JSONArray();
            condition.entrySet().forEach(e -> {
                JSONObject termObject = new JSONObject();
                JSONObject keyWordObject = new JSONObject();
                keyWordObject.put(e.getKey().concat(".keyword"), e.getValue());
                termObject.put("term", keyWordObject);
                terms.add(termObject);
            });
            JSONObject jsonObject = new JSONObject();
            JSONObject mustObject = new JSONObject();
            mustObject.put("must", terms);
            jsonObject.put("bool", mustObject);
            jsonArray.add(jsonObject);
        });
        JSONObject queryObject = new JSONObject();
        JSONObject boolObject = new JSONObject();
        JSONObject shouldObject = new JSONObject();
        shouldObject.put("should", jsonArray);
        boolObject.put("bool", shouldObject);
        queryObject.put("query", boolObject);
        return SpringContextUtil.getBean(EsIndexFacade.class).deleteByQuery(resetIndex(), queryObject);
    }

    /**
     * 按条件列表删除，同一类条件去除，列表没有_keyword
     */
    public JSONObject deleteByConditionListWithOutKeyWord(List<Map<String, String>> list) {
        // Same structure as deleteByConditionList, but the map keys are used as field names with
        // no ".keyword" suffix.
        if (CollectionUtils.isEmpty(list)) return null;
        JSONArray jsonArray = new JSONArray();
        list.forEach(condition -> {
            JSONArray terms = new JSONArray();
            condition.entrySet().forEach(e -> {
                JSONObject termObject = new JSONObject();
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put(e.getKey(), e.getValue());
                termObject.put("term", jsonObject1);
                terms.add(termObject);
            });
            JSONObject mustJsonObject = new JSONObject();
            mustJsonObject.put("must", terms);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bool",mustJsonObject);
            jsonArray.add(jsonObject);
        });
        JSONObject queryObject = new JSONObject();
        JSONObject boolObject = new JSONObject();
        JSONObject shouldObject = new JSONObject();
        shouldObject.put("should", jsonArray);
        boolObject.put("bool", shouldObject);
        queryObject.put("query", boolObject);
        return SpringContextUtil.getBean(EsIndexFacade.class).deleteByQuery(resetIndex(), queryObject);
    }

    /**
     * 动态改变索引名称
     */
    private String resetIndex() {
        // Resolved on every call; only the first active profile is compared. One of the two
        // literal names checked adds "_paas", the other "_huzhou", and any other profile keeps the
        // base name; e.g. TARGET under the first becomes "scrumbi_target_paas".
        Environment environment = SpringContextUtil.getBean(Environment.class);
        String[] activeProfiles = environment.getActiveProfiles();
        // With no active profile the base name is used unchanged.
        if (Objects.isNull(activeProfiles) || activeProfiles.length == 0) {
            return this.indexName;
        }

        if ("aliyun-paas".equals(activeProfiles[0])) {
            return this.indexName + "_paas";
        } else if ("aliyun-test".equals(activeProfiles[0])) {
            return this.indexName + "_huzhou";
        } else {
            return this.indexName;
        }
    }

    /**
     * 按应用编码与版本检索，问题为空时不带问题
     */
    public JSONObject retrieveIndicatorByApplicationCodes(String question, List<String> applicationCodes, String version) {
        // version and applicationCodes are always set; an empty or null question is stored as an
        // explicit null under "use_question" instead of "".
        JSONObject paramsObject = new JSONObject();
        paramsObject.put("version", version);
        if (StringUtils.isEmpty(question)) {
            paramsObject.put("use_question", null);
        } else {
            paramsObject.put("use_question", question);
        }
        paramsObject.put("applicationCodes", applicationCodes);
        return retrieve(paramsObject);
    }

    /**
     * es索引名称
     */
    private String indexName;

    /**
     * queryByDslTemplate要用的名称
     */
    private final String dslName;

    /**
     * 查询es需要的参数无需多传入可以使用
     */
    private final String queryString;

    /**
     * A null queryString means no extra query string is passed to queryByDslTemplate.
     */
    Retrieve(String indexName, String dslName) {
        this.indexName = indexName;
        this.dslName = dslName;
        queryString = null;
    }

    /**
     * Used by constants such as ENTITY, whose "filter_path=..." string limits the search response
     * to the listed hit paths.
     */
    Retrieve(final String indexName, final String dslName, final String queryString) {
        this.indexName = indexName;
        this.dslName = dslName;
        this.queryString = queryString;
    }

    /**
     * Returns the base name without the profile suffix that resetIndex adds for the operations.
     */
    public String getIndexName() {
        return indexName;
    }

    public String getDslName() {
        return dslName;
    }

    public String getQueryString() {
        return queryString;
    }
}
