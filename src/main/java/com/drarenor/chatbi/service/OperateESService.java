/*
 * Loads pushed metadata into Elasticsearch indexes that are reached through Retrieve constants: KM
 * templates, targets, dimensions and scenes, standard words, dictionaries, reports, metrics,
 * datasets, noun and habit knowledge, and tenant dimension values. Most push methods first delete
 * the documents that match the incoming application code and version, or the tenant, or the tenant
 * and user. They then bulk insert the new set, so each push replaces that slice instead of merging
 * into it. Document ids are built from business keys such as version_applicationCode_key or
 * datasetId_version. When the scrumbi.matchtable.switch property is "true", dataset pushes are
 * also rebuilt into an AiDataSetPushDto and sent through DmlServiceInvoker. The last few methods
 * index, update, delete and read single personal knowledge documents by kgId.
 */
package com.drarenor.chatbi.service;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.async.OperateESAsync;
import com.drarenor.chatbi.beans.dtos.chart.AiDataSetPushDto;
import com.drarenor.chatbi.beans.dtos.chart.Data;
import com.drarenor.chatbi.beans.dtos.chart.DataInfo;
import com.drarenor.chatbi.beans.dtos.chart.DataSetDto;
import com.drarenor.chatbi.beans.dtos.chart.DataSetPushDto;
import com.drarenor.chatbi.beans.dtos.chart.Dataset;
import com.drarenor.chatbi.beans.dtos.chart.DatasetLang;
import com.drarenor.chatbi.beans.dtos.chart.DimensionInfoDto;
import com.drarenor.chatbi.beans.dtos.chart.ExtractDimensionReq;
import com.drarenor.chatbi.beans.dtos.chart.FieldSchema;
import com.drarenor.chatbi.beans.dtos.chart.FieldSchemaDto;
import com.drarenor.chatbi.beans.dtos.chart.FieldSchemaLang;
import com.drarenor.chatbi.beans.dtos.chart.HabitualKnowledgeDto;
import com.drarenor.chatbi.beans.dtos.chart.LangDto;
import com.drarenor.chatbi.beans.dtos.chart.NounKnowledgeDto;
import com.drarenor.chatbi.beans.pojos.AppStandardWordII;
import com.drarenor.chatbi.beans.pojos.KMData;
import com.drarenor.chatbi.beans.pojos.ReportDto;
import com.drarenor.chatbi.beans.pojos.StandardWordData;
import com.drarenor.chatbi.beans.pojos.StandardWordDataII;
import com.drarenor.chatbi.beans.pojos.vector.DictioneryWord;
import com.drarenor.chatbi.common.AthenaDeployerServiceInvoker;
import com.drarenor.chatbi.common.ChatdataLanggraphServiceInvoker;
import com.drarenor.chatbi.common.DmlServiceInvoker;
import com.drarenor.chatbi.common.DmpServiceInvoker;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.search.EsQueryExecutor;
import com.drarenor.chatbi.reasoning.search.dto.BulkDto;
import com.drarenor.chatbi.reasoning.search.util.DslUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-call state in fields. Every method works on its arguments and on the indexes behind
 * Retrieve constants, so the injected invokers and the switch property are the only instance
 * state.
 */
@Slf4j
@Service
public class OperateESService {

    /**
     * Receives the DataII standard-word pushes; pushStandardWordDataII only picks between its
     * synchronous and asynchronous entry points.
     */
    @Autowired
    private OperateESAsync operateESAsync;

    /**
     * Target of saveDatasetSchema, which both AI dataset builders call once, after the whole
     * AiDataSetPushDto is assembled.
     */
    @Autowired
    private DmlServiceInvoker dmlServiceInvoker;

    /**
     * Used directly only by fewShotFormatSearch; every other read and write goes through Retrieve
     * constants.
     */
    @Resource
    private EsQueryExecutor esQueryExecutor;

    /**
     * Supplies the tenant ids related to an application for getTenantIdModelFieldCodesMap.
     */
    @Autowired
    private AthenaDeployerServiceInvoker athenaDeployerServiceInvoker;

    /**
     * Notified with applicationCode and version after noun knowledge has been rewritten.
     */
    @Autowired
    private ChatdataLanggraphServiceInvoker chatdataLanggraphServiceInvoker;

    /**
     * Answers the distinct-dimension-value query in pushDimensionEntities.
     */
    @Autowired
    private DmpServiceInvoker dmpServiceInvoker;

    /**
     * Read as a string that defaults to "false". Both dataset paths compare it with
     * equals("true"), which is case-sensitive, so only the exact lowercase "true" turns the
     * AI-side push on.
     */
    @Value("${scrumbi.matchtable.switch:false}")
    private String scrumbiMatchtableSwitch;

    /**
     * JSON keys whose values form the last part of a KM document id in commonBulkInsert: templates
     * by templateCode, targets by datasourceId, dimensions by name and scenes by sceneCode.
     */
    public static final String TEMPLATE_CODE = "templateCode";
    public static final String DATASOURCE_ID = "datasourceId";
    /**
     * applicationCode and version serve both as keys of the delete conditions and as the fields
     * stamped onto each KM document.
     */
    public static final String APPLICATIONCODE = "applicationCode";
    public static final String VERSION = "version";
    public static final String SCENECODE = "sceneCode";
    public static final String NAME = "name";
    public static final String SCHEMA = "schemas";
    public static final String CONNECTOR_SYMBOL = "    ";
    public static final String SENTENCES_CONNECTOR_SYMBOL = "|";
    /**
     * Per-field cap on distinct values requested in pushDimensionEntities.
     */
    public static final Integer MAX_COUNT = 5;

    /**
     * Rewrites the four KM indexes for every application and version in the batch, then returns an
     * empty object; a null or empty list returns before any delete.
     */
    public JSONObject pushKMDatas(List<KMData> kmDatas) {
        if (CollectionUtils.isEmpty(kmDatas)) {
            log.info("推送数据为空");
            return new JSONObject();
        }
        log.info("km开始推送数据:{}", JSON.toJSONString(kmDatas));

        List<Map<String,String>> list = new ArrayList<>();
        for (KMData kmData : kmDatas) {
            // Entries with an empty code or version are left out of the delete conditions,
            // although their data is still inserted below under empty-string id parts.
            if (StringUtils.isNotEmpty(kmData.getApplicationCode())&&StringUtils.isNotEmpty(kmData.getVersion())){
                Map<String, String> map = new HashMap<>();
                map.put(APPLICATIONCODE,kmData.getApplicationCode());
                map.put(VERSION,kmData.getVersion());
                list.add(map);
            }
        }
        // All deletes run before any insert. Because of that order, two KMData entries with the
        // same application and version both keep their fresh documents; deleting inside the insert
        // loop would wipe out the earlier entry's writes.
        Retrieve.TEMPLATE.deleteByConditionList(list);
        Retrieve.TARGET.deleteByConditionList(list);
        Retrieve.DIMENSION.deleteByConditionList(list);
        // Scenes are cleared through the WithOutKeyWord variant, while the other three indexes use
        // deleteByConditionList, all with the same condition list.
        Retrieve.SCENE.deleteByConditionListWithOutKeyWord(list);

        for (KMData kmData : kmDatas) {
            // A null or empty code or version becomes "". This keeps the text "null" out of the
            // ids and out of the stored fields.
            String applicationCode =
                org.apache.commons.lang3.StringUtils.isEmpty(kmData.getApplicationCode()) ? ""
                    : kmData.getApplicationCode();
            String version =
                org.apache.commons.lang3.StringUtils.isEmpty(kmData.getVersion()) ? "" : kmData.getVersion();

            // km 数据更新 打平存储
            commonBulkInsert(kmData.getTemplate(), applicationCode, version, TEMPLATE_CODE, Retrieve.TEMPLATE);
            commonBulkInsert(kmData.getDatasource(), applicationCode, version, DATASOURCE_ID, Retrieve.TARGET);
                commonBulkInsert(kmData.getDimensions(), applicationCode, version, NAME, Retrieve.DIMENSION);
            commonBulkInsert(kmData.getScenes(), applicationCode, version, SCENECODE, Retrieve.SCENE);
        }

        log.info("km结束推送数据");

        // Always an empty object; callers get no count or per-index result.
        return new JSONObject();
    }

    /**
     * Turns one KM list into BulkDtos for one index. A null or empty list skips the write
     * entirely.
     */
    private void commonBulkInsert(List<JSONObject> commonJsonObjects,String applicationCode,String version,String key,Retrieve retrieve) {
        if (CollectionUtil.isNotEmpty(commonJsonObjects)) {
            List<BulkDto> bulkDtos = commonJsonObjects.stream()
                    .map(json -> {
                        // Stamps the caller's JSONObject in place, so the objects in the KMData
                        // lists carry applicationCode and version after the call.
                        json.put(APPLICATIONCODE, applicationCode);
                        json.put(VERSION, version);

                        BulkDto bulkDto = new BulkDto();
                        // The id order is version, then application code, then the key value.
                        // Version v1, code APP and templateCode T1 give v1_APP_T1. If the key
                        // value is missing, it appears as "null" through string concatenation.
                        bulkDto.setId(version + "_" + applicationCode + "_" + json.getString(key));
                        bulkDto.setSource(json);
                        return bulkDto;
                    }).filter(Objects::nonNull)
                    .collect(Collectors.toList());

            bulkInsert(retrieve, bulkDtos);
        }
    }

    /**
     * Rebuilds each entry's target list from its scenes, attaches resolved dimensions to each
     * scene, then hands the batch to pushKMDatas.
     */
    public void pushKMDatasV2(List<KMData> kmDatasV2){
        if (CollectionUtils.isEmpty(kmDatasV2)) {
            log.info("推送数据V2为空");
            return;
        }
        log.info("km开始推送数据V2:{}", JSON.toJSONString(kmDatasV2));

        // Entries without scenes pass through unchanged and keep whatever datasource list they
        // arrived with.
        for(KMData kmDataV2 : kmDatasV2) {
            if(CollectionUtils.isNotEmpty(kmDataV2.getScenes())) {
                //target信息中数据表不存在标题，从数据表索引中获取数据表标题
                for(JSONObject scene : kmDataV2.getScenes()){
                    // Every scene is stamped with the application name before grouping, so the
                    // name travels with the scene documents written later.
                    scene.put("applicationName",kmDataV2.getApplicationName());
                }
                // The dictionary lookup is scoped to this entry's application code, passed as a
                // one-element list, and to its version.
                JSONObject param = new JSONObject();
                param.put("applicationCodes",Arrays.asList(kmDataV2.getApplicationCode()));
                param.put("version",kmDataV2.getVersion());
                // Builds a map from schema name to title out of the _source of each dictionary
                // hit. A null response gives an empty map. When two hits share a name, the later
                // one wins, because HashMap.put replaces the value.
                HashMap<String, String> allSchemasInApp = Optional.ofNullable(Retrieve.DICTIONARY.retrieve(param))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                                .map(hit -> ((JSONObject)hit).getJSONObject("_source"))
                                .collect(Collectors.toList()))
                        .orElse(new ArrayList<>())
                        .stream()
                        .collect(HashMap::new, (map, json) -> {
                            String s = map.put(json.getString("name"), json.getString("title"));
                        }, HashMap::putAll);

                // The rebuilt target list replaces the entry's datasource list at the end, so in
                // this path targets come only from scenes.
                List<JSONObject> datasources = new ArrayList<>();
                //根据targetId聚合scenes
                kmDataV2.getScenes().stream().collect(Collectors.groupingBy(scene -> (scene).getString("targetId")))
                        .entrySet().stream().forEach(entry -> {
                            // One group per targetId: scenes with targetId T1 and T2 produce two
                            // datasource objects, each built from the scenes of its own target.
                            List<JSONObject> scenes = entry.getValue();
                            JSONObject datasource = new JSONObject();
                            datasource.put("datasourceId",entry.getKey());
                            // The datasource name comes from the first scene in the group; the
                            // targetName values of the other scenes are ignored.
                            datasource.put("datasourceName",scenes.get(0).getString("targetName"));

                            //设置schema和schema title
                            Set<String> schemaNames = new HashSet<>();
                            // The schemas of every scene in the group are flattened into one
                            // array. A schema whose name has a non-empty dictionary title takes
                            // that title in place of its own. The filter keeps only the first
                            // schema of each name within this target, because Set.add returns
                            // false for a name already seen.
                            datasource.put(SCHEMA,scenes.stream().flatMap(scene -> scene.getJSONArray(SCHEMA).stream())
                                    .map(obj -> {
                                        JSONObject schemaJson = (JSONObject) JSON.toJSON(obj);
                                        String name = allSchemasInApp.get(schemaJson.getString("name"));
                                        if(org.apache.commons.lang3.StringUtils.isNotEmpty(name)){
                                            schemaJson.put("title",name);
                                        }
                                        return schemaJson;
                                    })
                                    .filter(schema -> schemaNames.add(schema.getString("name")))
                                    .collect(Collectors.toCollection(JSONArray::new)));

                            //设置intentions
                            List<String> intentions = new ArrayList<>();
                            // Intentions from all scenes are gathered, with a missing array
                            // counted as empty, and made distinct before they are stored.
                            scenes.forEach(s -> {
                                intentions.addAll(Optional.ofNullable(s.getJSONArray("intentions")).orElse(new JSONArray()).toJavaList(String.class));
                                //设置dimensions
                                JSONArray dimensionKeys = s.getJSONArray("dimensionKeys");
                                // dimensionKeys are matched by name against the entry's dimension
                                // list. A key that matches two dimension objects adds both, and a
                                // key that matches none adds nothing. When the entry has no
                                // dimensions at all, each key becomes a stub {name: key}.
                                if(CollectionUtils.isNotEmpty(dimensionKeys)){
                                    List<JSONObject> dimensions = new ArrayList<>();
                                    for(Object dimensionKey : dimensionKeys){
                                        if(CollectionUtils.isNotEmpty(kmDataV2.getDimensions())){
                                            for(JSONObject dimension: kmDataV2.getDimensions()){
                                                if(dimensionKey.toString().equals(dimension.getString("name"))){
                                                    dimensions.add(dimension);
                                                }
                                            }
                                        }else{
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("name",dimensionKey);
                                            dimensions.add(jsonObject);
                                        }
                                    }
                                    // The resolved list is set on the scene itself, not on the
                                    // datasource, so it is stored with the scene document.
                                    s.put("dimensions",dimensions);
                                }
                            });
                            // distinct keeps first-seen order: intentions [a, b] and [b, c] give
                            // [a, b, c].
                            datasource.put("intentions",intentions.stream().distinct().collect(Collectors.toList()));

                            datasource.put("appCode", kmDataV2.getApplicationCode());
                            datasource.put("version", kmDataV2.getVersion());

                            datasources.add(datasource);
                        });
                kmDataV2.setDatasource(datasources);
            }
        }

        // pushKMDatas deletes and rewrites all four indexes for each application and version, so
        // the rebuilt targets replace the ones stored before.
        this.pushKMDatas(kmDatasV2);
    }

    /**
     * es数据操作index到es -idSource唯一标识
     * @param indexEnum
     * @param idSource
     * @param tempJson
     */
    JSONObject operateESIndex(Retrieve indexEnum, String prefix, String idSource, JSONObject tempJson){
        // Returns null without writing when the id field is absent. Otherwise the id is the prefix
        // followed by that field's value: prefix t_ and value 42 give t_42.
        if(!tempJson.containsKey(idSource)){
            return null;
        }
        return indexEnum.index(tempObj -> prefix + tempObj.getString(idSource), tempJson);
    }

    /**
     * es标准词数据操作index到es
     * @param indexEnum
     * @param tempJson
     */
    JSONObject operateESDocIndex(Retrieve indexEnum, JSONObject tempJson){
        // No id is passed here, unlike upsertESDocIndex, so the id is left to indexDoc.
        return indexEnum.indexDoc(tempJson);
    }

    JSONObject upsertESDocIndex(Retrieve indexEnum, JSONObject tempJson, String id){
        // Writes the document under the caller's id through insertByIdDoc.
        return indexEnum.insertByIdDoc(tempJson, id);
    }


    public JSONObject pushStandardWordData(StandardWordData swData){
        // Each standard word is converted with JSON.toJSON and indexed one document at a time into
        // ENTITY, with no delete beforehand. A null or empty list writes nothing.
        if(CollectionUtil.isNotEmpty(swData.getStandardWordDatas())){
            swData.getStandardWordDatas().stream()
                    .map(JSON::toJSON)
                    .map(tempJSON -> this.operateESDocIndex(Retrieve.ENTITY,(JSONObject) tempJSON))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return new JSONObject();
    }

    /**
     * 数据智能中台标准词推送
     * @param standardWordDataII
     * @param isSync
     * @return
     */
    public JSONObject pushStandardWordDataII(StandardWordDataII standardWordDataII,String token,boolean isSync){
        // 按isSync选择同步或异步调用
        if(isSync){
            // Both branches pass the same arguments; only the entry point on OperateESAsync
            // differs, and the empty result is returned either way.
            operateESAsync.pushStandardWordDataIISync(standardWordDataII,token);
        } else{
            operateESAsync.pushStandardWordDataIIAsync(standardWordDataII,token);
        }
        return new JSONObject();
    }

    /**
     * 应用级标准词推送
     * @param appStandardWordIIS
     */
    public void pushAppStandardWord(List<AppStandardWordII> appStandardWordIIS) {
        // 按照application_code+version删除
        if(CollectionUtils.isEmpty(appStandardWordIIS)){
            log.info("应用级标准词推送为空");
            return;
        }
        // Only the first item's application_code and version form the delete condition. Items of
        // any other application or version are inserted without their old words being cleared.
        String application_code = appStandardWordIIS.get(0).getApplication_code();
        String version = appStandardWordIIS.get(0).getVersion();
        Map<String, Object> map = new HashMap<>();
        map.put("application_code",application_code);
        map.put("version", version);
        //按条件删除
        Retrieve.APP_WORDS.deleteByCondition(map, true);

        List<BulkDto> bulkDtos = appStandardWordIIS.stream().map(in -> {
            BulkDto bulkDto = new BulkDto();
            // Each item's own id becomes the document id, used as it is.
            bulkDto.setId(in.getId());
            bulkDto.setSource((JSONObject) JSONObject.toJSON(in));
            return bulkDto;
        }).collect(Collectors.toList());
        // 批量插入
        bulkInsert(Retrieve.APP_WORDS, bulkDtos);
    }

    /**
     * es数据操作bulkInsert到es
     * @param indexEnum
     * @param list
     */
    JSONObject bulkInsert(Retrieve indexEnum, List<BulkDto> list){
        return indexEnum.bulkInsert(list);
    }

    /**
     * 推送字典
     * @param dictioneryWords
     */
    public void pushDictionary(List<DictioneryWord> dictioneryWords){
        if(CollectionUtils.isEmpty(dictioneryWords)){
            log.info("字典推送为空");
            return;
        }
        List<Map<String,String>> list = new ArrayList<>();
        for (DictioneryWord dictioneryWord : dictioneryWords) {
            // Pairs with an empty code or version are left out of the delete conditions, but those
            // words are still inserted below.
            if (StringUtils.isNotEmpty(dictioneryWord.getApplicationCode())&&StringUtils.isNotEmpty(dictioneryWord.getVersion())){
                Map<String, String> map = new HashMap<>();
                map.put(APPLICATIONCODE,dictioneryWord.getApplicationCode());
                map.put(VERSION,dictioneryWord.getVersion());
                list.add(map);
            }
        }

        // Deletion completes before the bulk insert, so the condition that matches the new words
        // cannot remove them.
        Retrieve.DICTIONARY.deleteByConditionList(list);

        List<BulkDto> bulkDtos = dictioneryWords.stream().map(in -> {
            BulkDto bulkDto = new BulkDto();
            // The id is applicationCode_version_name: APP, v1 and region give APP_v1_region. A
            // null part shows up as "null".
            bulkDto.setId(in.getApplicationCode() + "_" + in.getVersion() + "_" + in.getName());
            bulkDto.setSource((JSONObject) JSONObject.toJSON(in));
            return bulkDto;
        }).collect(Collectors.toList());
        // 批量插入
        bulkInsert(Retrieve.DICTIONARY, bulkDtos);
    }


    public void pushReport(ReportDto reportDto){
        // A null report body counts as nothing to push, and the stored report stays as it is.
        if(Objects.isNull(reportDto) || Objects.isNull(reportDto.getReport())){
            log.info("报表推送为空");
            return;
        }
        Map<String, Object> map = new HashMap<>();
        //按照租户id + 用户id 构建删除条件
        map.put("tenantId",reportDto.getTenantId());
        map.put("userId", reportDto.getUserId());
        // Every report stored for this tenant and user is removed before the new one is written,
        // so only the new one remains for the pair.
        Retrieve.REPORT.deleteByCondition(map, false);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tenantId",reportDto.getTenantId());
        jsonObject.put("userId",reportDto.getUserId());
        jsonObject.put("report",reportDto.getReport());
        // The id joins tenantId and userId with no separator: t1 and u2 give t1u2.
        Retrieve.REPORT.insertByIdDoc(jsonObject,reportDto.getTenantId()+reportDto.getUserId());
    }

    /**
     * 推送指标数据和数据集
     * @param pushData
     */
    public void pushIndicatorDataAndDataSetV1(JSONObject pushData,String token,String locale) throws BussinessException {
        // Expects a "metric" array and a "table" array in pushData; each is read as a list of
        // JSONObjects.
        if(Objects.isNull(pushData)){
            log.info("数据为空");
            return;
        }
        JSONArray metricArray = pushData.getJSONArray("metric");
        JSONArray dataSetArray = pushData.getJSONArray("table");
        List<JSONObject> indicatorList = metricArray.toJavaList(JSONObject.class);
        List<JSONObject> dataSetV1List = dataSetArray.toJavaList(JSONObject.class);
        // Returns early only when both lists are empty; if just one is empty, the other is still
        // rewritten.
        if(CollectionUtils.isEmpty(indicatorList) && CollectionUtils.isEmpty(dataSetV1List)){
            log.info("数据为空");
            return;
        }
        if(CollectionUtils.isNotEmpty(dataSetV1List)){
            for (JSONObject jsonObject : dataSetV1List) {
                // A table entry without datasetId is treated as an older metric-shaped record, and
                // its metricId and metricName become datasetId and datasetName. For example,
                // {metricId: M1, metricName: Sales} becomes {datasetId: M1, datasetName: Sales}.
                if(StringUtils.isEmpty(jsonObject.getString("datasetId"))){
                    jsonObject.put("datasetId",jsonObject.getString("metricId"));
                    jsonObject.put("datasetName",jsonObject.getString("metricName"));
                }
                //移除旧指标结构中的字段
                jsonObject.remove("metricName");
                jsonObject.remove("metricId");
            }
        }

        // Metrics are keyed by metricId and table datasets by datasetId. Each list clears its own
        // index for the applications and versions it carries, and an empty list leaves its index
        // untouched.
        pushIndicatorDataOrDataSetV1(indicatorList,"metricId",Retrieve.METRIC);
        pushIndicatorDataOrDataSetV1(dataSetV1List,"datasetId",Retrieve.DATASET_V1);
        //数据集为空，无需同步ai中台
        if(CollectionUtils.isEmpty(dataSetV1List)){
            return;
        }
        // The AI-side push runs only after both indexes are written, only when datasets exist, and
        // only when the switch reads exactly "true".
        if ("true".equals(scrumbiMatchtableSwitch)) {
            pushAiDataSetV1(dataSetV1List,token,locale);
        }
    }

    public void pushIndicatorDataOrDataSetV1(List<JSONObject> list, String key, Retrieve retrieve) {
        if (CollectionUtils.isNotEmpty(list)) {
            // Builds one delete condition per item, duplicates included, from each item's
            // applicationCode and version. This also covers items with an empty key, even though
            // those items are not inserted again.
            List<Map<String, String>> delList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                String applicationCode = list.get(i).getString("applicationCode");
                String version = list.get(i).getString("version");
                Map<String, String> map = new HashMap<>();
                map.put("applicationCode", applicationCode);
                map.put("version", version);
                delList.add(map);
            }
            retrieve.deleteByConditionListWithOutKeyWord(delList);
            // 推送数据
            List<BulkDto> bulkDtos = list.stream().filter(indicator -> StringUtils.isNotEmpty(indicator.getString(key))).map(in -> {
                BulkDto bulkDto = new BulkDto();
                String id = in.getString(key) + "_" + in.getString("version");
                // A businessType object on a fieldSchema item is replaced in place by its code:
                // {businessType: {code: DIM}} becomes {businessType: DIM}. Items with no
                // businessType keep their shape.
                if (CollectionUtils.isNotEmpty(in.getJSONArray("fieldSchema"))) {
                    for (Object fieldSchemaItem : in.getJSONArray("fieldSchema")) {
                        if (Objects.nonNull(fieldSchemaItem) && Objects.nonNull(((HashMap) fieldSchemaItem).get("businessType"))) {
                            HashMap bussinessType = (HashMap) ((HashMap) fieldSchemaItem).get("businessType");
                            ((HashMap) fieldSchemaItem).put("businessType", bussinessType.get("code"));
                        }
                    }
                }
                bulkDto.setId(id);
                bulkDto.setSource((JSONObject) JSONObject.toJSON(in));
                return bulkDto;
            }).collect(Collectors.toList());
            // When every item lacked the key, the insert is skipped and the index stays cleared
            // for those applications and versions.
            if (CollectionUtils.isNotEmpty(bulkDtos)) {
                bulkInsert(retrieve, bulkDtos);
            }
        }
    }

    public void pushDataSet(List<DataSetPushDto> list,String token,String locale,String routerKey) throws BussinessException {
        // A null or empty list does nothing. The semantic index is written first. If that step
        // throws, the error is wrapped in BussinessException and the AI push is never attempted.
        if (CollectionUtils.isNotEmpty(list)) {
            //推数据集
            try {
                pushScrumbiDataSet(list);
            } catch (Exception e) {
                throw new BussinessException("同步语义数据集异常,{}",e);
            }
            //推送AI中台数据集
            if ("true".equals(scrumbiMatchtableSwitch)) {
                try {
                    pushAiDataSet(list,token,locale);
                } catch (Exception e) {
                    throw new BussinessException("同步AI中台数据集异常,{}",e);
                }
            }
        }
    }

    private Map<String, Map<String, Set<String>>> getTenantIdModelFieldCodesMap(List<DataSetPushDto> list, String token, String routerKey) {
        // The result maps tenantId to modelCode to field names, merged across every push entry
        // related to that tenant.
        Map<String, Map<String, Set<String>>> tenantIdModelFieldCodesMap = new HashMap<>();
        // 按租户 modelCode 分组schemaName
        for (DataSetPushDto dataSetPushDto : list) {
            // Entries with no datasets are skipped before the tenant lookup, so they cost no
            // remote call.
            if (CollectionUtils.isEmpty(dataSetPushDto.getDataSetDto())) {
                continue;
            }
            // 获取关联租户列表
            List<String> tenantIds = athenaDeployerServiceInvoker.getAppRelatenantVersion(token,routerKey,dataSetPushDto.getApplicationCode());
            if (CollectionUtils.isEmpty(tenantIds)) {
                continue;
            }
            Map<String, Set<String>> modelFieldCodes = getModelFieldCodesMap(dataSetPushDto);
            buildTenantIdModelFieldCodesMap(tenantIdModelFieldCodesMap, tenantIds, modelFieldCodes);
        }
        return tenantIdModelFieldCodesMap;
    }

    /**
     * Merges modelFieldCodes into the accumulator under each tenant in tenantIds. The accumulator
     * is changed in place and nothing is returned.
     */
    public void buildTenantIdModelFieldCodesMap(Map<String, Map<String, Set<String>>> tenantIdModelFieldCodesMap, List<String> tenantIds, Map<String, Set<String>> modelFieldCodes) {
        for (String tenantId : tenantIds) {
            if (Objects.isNull(tenantIdModelFieldCodesMap.get(tenantId))) {
                // Each tenant gets its own map and sets, so merges never reach another tenant's.
                tenantIdModelFieldCodesMap.put(tenantId, new HashMap<>());
            }
            for (Map.Entry<String, Set<String>> entry : modelFieldCodes.entrySet()) {
                String modelCode = entry.getKey();
                Set<String> fieldCodes = entry.getValue();
                // A model that is missing, or stored with an empty set, gets a fresh copy of the
                // incoming names; any other model has the names added to its stored set.
                if (CollectionUtils.isEmpty(tenantIdModelFieldCodesMap.get(tenantId).get(modelCode))) {
                    tenantIdModelFieldCodesMap.get(tenantId).put(modelCode,new HashSet<>(fieldCodes));
                    continue;
                }
                Set<String> addFieldCodes = tenantIdModelFieldCodesMap.get(tenantId).get(modelCode);
                // The stored set gains the incoming names. For example, {a} merged with stored {b}
                // leaves {a, b}.
                addFieldCodes.addAll(fieldCodes);
            }
        }
    }

    public Map<String, Set<String>> getModelFieldCodesMap(DataSetPushDto dataSetPushDto) {
        // Datasets are grouped by modelCode, and each group's field names are combined into one
        // set. Datasets of model m1 with fields a,b and b,c, plus one of m2 with d, give {m1: {a,
        // b, c}, m2: {d}}.
        Map<String, List<DataSetDto>> modelDatasetGroup = dataSetPushDto.getDataSetDto()
                .stream().collect(Collectors.groupingBy(dataset -> dataset.getModelCode()));
        Map<String, Set<String>> modelFieldCodes = new HashMap<>();
        for (Map.Entry<String, List<DataSetDto>> modelDataset : modelDatasetGroup.entrySet()) {
            String modeCode = modelDataset.getKey();
            Set<String> fieldCodes = new HashSet<>();
            List<DataSetDto> dataSetDtos = modelDataset.getValue();
            for (DataSetDto dataSetDto : dataSetDtos) {
                // Reads the name of each fieldSchema entry; entries built by dataSet2fieldSchema
                // carry the getData_name value under that key.
                for (Object o : dataSetDto.getFieldSchema()) {
                    fieldCodes.add(((JSONObject)o).getString("name"));
                }
            }
            modelFieldCodes.put(modeCode,fieldCodes);
        }
        return modelFieldCodes;
    }

    /**
     * 推送租户维度实体：按模型向DMP查询各字段的去重取值(每字段至多MAX_COUNT条)，
     * 每个字段一条文档 {tenant_id, modelCode, field, values} 写入租户维度实体索引，id为 租户_模型_字段。
     * 查到数据时先删除该租户原有的实体再写入；查询失败或为空时保留原数据。
     */
    public void pushDimensionEntities(String tenantId, Map<String, Set<String>> modelFieldCodes, String token) {
        ExtractDimensionReq req = new ExtractDimensionReq();
        List<DimensionInfoDto> dimensionInfoDtos = new ArrayList<>();
        // One DimensionInfoDto per model, listing its field names in the set's iteration order.
        for (Map.Entry<String, Set<String>> modelFieldCodesEntry : modelFieldCodes.entrySet()) {
            DimensionInfoDto dimensionInfoDto = new DimensionInfoDto();
            dimensionInfoDto.setModelCode(modelFieldCodesEntry.getKey());
            dimensionInfoDto.setFields(new ArrayList<>(modelFieldCodesEntry.getValue()));
            dimensionInfoDtos.add(dimensionInfoDto);
        }
        req.setTenantId(tenantId);
        req.setLimit(MAX_COUNT);
        req.setInfoDtos(dimensionInfoDtos);
        JSONArray models;
        try {
            // The request is turned into a JSON string and parsed back into a JSONObject before
            // the call, and get() then yields the reply array.
            models = dmpServiceInvoker.queryDistinctDimensionData(JSONObject.parseObject(JSONObject.toJSONString(req)),
                    token, tenantId, null, null).get();
        } catch (Exception e) {
            log.error("租户{}查询维度实体数据异常", tenantId, e);
            return;
        }
        List<BulkDto> bulkDtos = new ArrayList<>();
        // Reply shape: an array of models, each with a modelCode and dimensionDataVOs of {field,
        // values}. One document is built per field.
        for (Object model : models) {
            String modelCode = ((JSONObject) model).getString("modelCode");
            for (Object dimensionDataVO : ((JSONObject) model).getJSONArray("dimensionDataVOs")) {
                String field = ((JSONObject) dimensionDataVO).getString("field");
                JSONObject entity = new JSONObject();
                entity.put("tenant_id", tenantId);
                entity.put("modelCode", modelCode);
                entity.put("field", field);
                // When the values key is missing, an empty list is stored instead of leaving the
                // field out.
                entity.put("values", ((JSONObject) dimensionDataVO).getOrDefault("values", new ArrayList<>()));
                BulkDto bulkDto = new BulkDto();
                // Id example: tenant t1, model m1 and field region give t1_m1_region.
                bulkDto.setId(tenantId + "_" + modelCode + "_" + field);
                bulkDto.setSource(entity);
                bulkDtos.add(bulkDto);
            }
        }
        if (CollectionUtils.isEmpty(bulkDtos)) {
            log.info("租户{}维度实体数据为空", tenantId);
            return;
        }
        Map<String, Object> condition = new HashMap<>();
        condition.put("tenant_id", tenantId);
        // The delete uses tenant_id alone. It therefore clears the entities of every model for the
        // tenant, including models absent from this request, before the insert.
        Retrieve.MATCH_TENANT_ENTITY.deleteByCondition(condition, true);
        bulkInsert(Retrieve.MATCH_TENANT_ENTITY, bulkDtos);
    }

    private void pushAiDataSetV1(List<JSONObject> list,String token,String locale) throws BussinessException {
        // Builds a single DataInfo for the whole list; the application code, name and version come
        // from the first element only.
        AiDataSetPushDto aiDataSetPushDto = new AiDataSetPushDto();
        Data data = new Data();
        List<DataInfo> dataInfos = new ArrayList<>();
        DataInfo dataInfo = new DataInfo();
        dataInfo.setApplicationCode(list.get(0).getString("applicationCode"));
        dataInfo.setApplicationName(list.get(0).getString("applicationName"));
        dataInfo.setVersion(list.get(0).getString("version"));
        List<Dataset> datasets = new ArrayList<>();
        for (JSONObject dataSetDto : list) {
            Dataset dataset = new Dataset();
            // Each table entry becomes a Dataset. An empty description is sent as "", while
            // datasetId and datasetName are copied as they are, null included.
            dataset.setDatasetId(dataSetDto.getString("datasetId"));
            dataset.setDatasetDesc(StringUtils.isNotEmpty(dataSetDto.getString("description"))?dataSetDto.getString("description"):"");
            dataset.setDatasetName(dataSetDto.getString("datasetName"));
            List<FieldSchema> fieldSchemas = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(dataSetDto.getJSONArray("fieldSchema"))) {
                for(Object o:dataSetDto.getJSONArray("fieldSchema")) {
                    // Each field goes through a JSON string round trip, so a Map element and a
                    // bean element are both read as a JSONObject in the same way.
                    JSONObject field = JSON.parseObject(JSON.toJSONString(o));
                    FieldSchema fieldSchema = new FieldSchema();
                    // name, title, description and dataType map to fieldName, fieldTitle,
                    // fieldDesc and fieldType.
                    fieldSchema.setFieldName(field.getString("name"));
                    fieldSchema.setFieldTitle(field.getString("title"));
                    fieldSchema.setFieldDesc(StringUtils.isNotEmpty(field.getString("description"))?field.getString("description"):"");
                    fieldSchema.setFieldType(field.getString("dataType"));
                    // lang.title feeds the LangDto name and lang.description feeds desc, with
                    // every language value falling back to "". A missing lang, title or
                    // description yields an empty LangDto rather than null, so name and desc are
                    // always set.
                    if (Objects.nonNull(field.getJSONObject("lang"))) {
                        FieldSchemaLang lang = new FieldSchemaLang();
                        if (Objects.nonNull(field.getJSONObject("lang").getJSONObject("title"))) {
                            LangDto name = new LangDto();
                            name.setZh_CN(StringUtils.isNotEmpty(field.getJSONObject("lang").getJSONObject("title").getString("zh_CN"))?field.getJSONObject("lang").getJSONObject("title").getString("zh_CN"):"");
                            name.setZh_TW(StringUtils.isNotEmpty(field.getJSONObject("lang").getJSONObject("title").getString("zh_TW"))?field.getJSONObject("lang").getJSONObject("title").getString("zh_TW"):"");
                            name.setEn_US(StringUtils.isNotEmpty(field.getJSONObject("lang").getJSONObject("title").getString("en_US"))?field.getJSONObject("lang").getJSONObject("title").getString("en_US"):"");
                            lang.setName(name);
                        } else {
                            LangDto name = new LangDto();
                            lang.setName(name);
                        }
                        if (Objects.nonNull(field.getJSONObject("lang").getJSONObject("description"))) {
                            LangDto desc = new LangDto();
                            desc.setZh_CN(StringUtils.isNotEmpty(field.getJSONObject("lang").getJSONObject("description").getString("zh_CN"))?field.getJSONObject("lang").getJSONObject("description").getString("zh_CN"):"");
                            desc.setZh_TW(StringUtils.isNotEmpty(field.getJSONObject("lang").getJSONObject("description").getString("zh_TW"))?field.getJSONObject("lang").getJSONObject("description").getString("zh_TW"):"");
                            desc.setEn_US(StringUtils.isNotEmpty(field.getJSONObject("lang").getJSONObject("description").getString("en_US"))?field.getJSONObject("lang").getJSONObject("description").getString("en_US"):"");
                            lang.setDesc(desc);
                        } else {
                            LangDto desc = new LangDto();
                            lang.setDesc(desc);
                        }
                        fieldSchema.setLang(lang);
                    } else {
                        FieldSchemaLang lang = new FieldSchemaLang();
                        LangDto name = new LangDto();
                        LangDto desc = new LangDto();
                        lang.setDesc(desc);
                        lang.setName(name);
                        fieldSchema.setLang(lang);
                    }
                    fieldSchemas.add(fieldSchema);
                }
            }
            dataset.setFieldSchema(fieldSchemas);
            // At dataset level the name comes from lang.sentenceTitle, not from lang.title; the
            // description is handled the same way as for fields.
            if (Objects.nonNull(dataSetDto.getJSONObject("lang"))) {
                DatasetLang lang = new DatasetLang();
                if (Objects.nonNull(dataSetDto.getJSONObject("lang").getJSONObject("sentenceTitle"))) {
                    LangDto name = new LangDto();
                    name.setZh_CN(StringUtils.isNotEmpty(dataSetDto.getJSONObject("lang").getJSONObject("sentenceTitle").getString("zh_CN"))?dataSetDto.getJSONObject("lang").getJSONObject("sentenceTitle").getString("zh_CN"):"");
                    name.setZh_TW(StringUtils.isNotEmpty(dataSetDto.getJSONObject("lang").getJSONObject("sentenceTitle").getString("zh_TW"))?dataSetDto.getJSONObject("lang").getJSONObject("sentenceTitle").getString("zh_TW"):"");
                    name.setEn_US(StringUtils.isNotEmpty(dataSetDto.getJSONObject("lang").getJSONObject("sentenceTitle").getString("en_US"))?dataSetDto.getJSONObject("lang").getJSONObject("sentenceTitle").getString("en_US"):"");
                    lang.setName(name);
                } else {
                    LangDto name = new LangDto();
                    lang.setName(name);
                }
                if (Objects.nonNull(dataSetDto.getJSONObject("lang").getJSONObject("description"))) {
                    LangDto desc = new LangDto();
                    desc.setZh_CN(StringUtils.isNotEmpty(dataSetDto.getJSONObject("lang").getJSONObject("description").getString("zh_CN"))?dataSetDto.getJSONObject("lang").getJSONObject("description").getString("zh_CN"):"");
                    desc.setZh_TW(StringUtils.isNotEmpty(dataSetDto.getJSONObject("lang").getJSONObject("description").getString("zh_TW"))?dataSetDto.getJSONObject("lang").getJSONObject("description").getString("zh_TW"):"");
                    desc.setEn_US(StringUtils.isNotEmpty(dataSetDto.getJSONObject("lang").getJSONObject("description").getString("en_US"))?dataSetDto.getJSONObject("lang").getJSONObject("description").getString("en_US"):"");
                    lang.setDesc(desc);
                } else {
                    LangDto desc = new LangDto();
                    lang.setDesc(desc);
                }
                dataset.setLang(lang);
            } else {
                DatasetLang lang = new DatasetLang();
                LangDto name = new LangDto();
                LangDto desc = new LangDto();
                lang.setDesc(desc);
                lang.setName(name);
                dataset.setLang(lang);
            }
            datasets.add(dataset);
        }
        dataInfo.setDataset(datasets);
        dataInfos.add(dataInfo);
        data.setDataInfo(dataInfos);
        aiDataSetPushDto.setData(data);
        // Both AI builders tag the payload with the data source "scrumbi".
        aiDataSetPushDto.setDataSource("scrumbi");
        // A single saveDatasetSchema call carries every dataset of the push.
        dmlServiceInvoker.saveDatasetSchema(aiDataSetPushDto,token,locale);
    }

    private void pushAiDataSet(List<DataSetPushDto> list,String token,String locale) throws BussinessException {
        AiDataSetPushDto aiDataSetPushDto = new AiDataSetPushDto();
        Data data = new Data();
        List<DataInfo> dataInfos = new ArrayList<>();
        // One DataInfo per push entry, carrying that entry's application code, name and version.
        for (DataSetPushDto dataSetPushDto : list) {
            DataInfo dataInfo = new DataInfo();
            dataInfo.setApplicationCode(dataSetPushDto.getApplicationCode());
            dataInfo.setApplicationName(dataSetPushDto.getApplicationName());
            dataInfo.setVersion(dataSetPushDto.getVersion());
            List<Dataset> datasets = new ArrayList<>();
            // An entry without datasets still gets a DataInfo with an empty dataset list, so it is
            // sent with zero datasets.
            if(CollectionUtils.isEmpty(dataSetPushDto.getDataSetDto())){
                dataInfo.setDataset(datasets);
                dataInfos.add(dataInfo);
                // setDataInfo receives the same growing list on each pass, so the final payload
                // holds every entry whichever branch the loop takes.
                data.setDataInfo(dataInfos);
                continue;
            }
            for (DataSetDto dataSetDto : dataSetPushDto.getDataSetDto()) {
                Dataset dataset = new Dataset();
                dataset.setDatasetId(dataSetDto.getDatasetId());
                dataset.setDatasetDesc(StringUtils.isNotEmpty(dataSetDto.getDescription())?dataSetDto.getDescription():"");
                dataset.setDatasetName(dataSetDto.getDatasetName());
                List<FieldSchema> fieldSchemas = new ArrayList<>();
                // Measures are added before dimensions, and both go into the same fieldSchema
                // list.
                if (CollectionUtils.isNotEmpty(dataSetDto.getMeasures())) {
                    for(FieldSchemaDto measure:dataSetDto.getMeasures()) {
                        FieldSchema fieldSchema = new FieldSchema();
                        // fieldName takes getName, fieldTitle takes getData_name and fieldType
                        // takes getData_type; an empty description becomes "".
                        fieldSchema.setFieldName(measure.getName());
                        fieldSchema.setFieldTitle(measure.getData_name());
                        fieldSchema.setFieldDesc(StringUtils.isNotEmpty(measure.getDescription())?measure.getDescription():"");
                        fieldSchema.setFieldType(measure.getData_type());
                        // Language handling follows pushAiDataSetV1: every language in the name
                        // and description LangDtos defaults to "", and an empty LangDto stands in
                        // for any missing part.
                        if(Objects.nonNull(measure.getLang())){
                            FieldSchemaLang lang = new FieldSchemaLang();
                            if(Objects.nonNull(measure.getLang().getName())){
                                LangDto name = new LangDto();
                                name.setZh_CN(StringUtils.isNotEmpty(measure.getLang().getName().getZh_CN())?measure.getLang().getName().getZh_CN():"");
                                name.setZh_TW(StringUtils.isNotEmpty(measure.getLang().getName().getZh_TW())?measure.getLang().getName().getZh_TW():"");
                                name.setEn_US(StringUtils.isNotEmpty(measure.getLang().getName().getEn_US())?measure.getLang().getName().getEn_US():"");
                                lang.setName(name);
                            } else {
                                LangDto name = new LangDto();
                                lang.setName(name);
                            }
                            if(Objects.nonNull(measure.getLang().getDescription())){
                                LangDto desc = new LangDto();
                                desc.setZh_CN(StringUtils.isNotEmpty(measure.getLang().getDescription().getZh_CN())?measure.getLang().getDescription().getZh_CN():"");
                                desc.setZh_TW(StringUtils.isNotEmpty(measure.getLang().getDescription().getZh_TW())?measure.getLang().getDescription().getZh_TW():"");
                                desc.setEn_US(StringUtils.isNotEmpty(measure.getLang().getDescription().getEn_US())?measure.getLang().getDescription().getEn_US():"");
                                lang.setDesc(desc);
                            } else {
                                LangDto desc = new LangDto();
                                lang.setDesc(desc);
                            }
                            fieldSchema.setLang(lang);
                        } else {
                            FieldSchemaLang lang = new FieldSchemaLang();
                            LangDto name = new LangDto();
                            LangDto desc = new LangDto();
                            lang.setDesc(desc);
                            lang.setName(name);
                            fieldSchema.setLang(lang);
                        }
                        fieldSchemas.add(fieldSchema);
                    }
                }
                // Dimensions map exactly like measures and are appended after them.
                if (CollectionUtils.isNotEmpty(dataSetDto.getDimensions())) {
                    for (FieldSchemaDto dimension:dataSetDto.getDimensions()) {
                        FieldSchema fieldSchema = new FieldSchema();
                        fieldSchema.setFieldName(dimension.getName());
                        fieldSchema.setFieldTitle(dimension.getData_name());
                        fieldSchema.setFieldDesc(StringUtils.isNotEmpty(dimension.getDescription())?dimension.getDescription():"");
                        fieldSchema.setFieldType(dimension.getData_type());
                        if(Objects.nonNull(dimension.getLang())){
                            FieldSchemaLang lang = new FieldSchemaLang();
                            if(Objects.nonNull(dimension.getLang().getName())){
                                LangDto name = new LangDto();
                                name.setZh_CN(StringUtils.isNotEmpty(dimension.getLang().getName().getZh_CN())?dimension.getLang().getName().getZh_CN():"");
                                name.setZh_TW(StringUtils.isNotEmpty(dimension.getLang().getName().getZh_TW())?dimension.getLang().getName().getZh_TW():"");
                                name.setEn_US(StringUtils.isNotEmpty(dimension.getLang().getName().getEn_US())?dimension.getLang().getName().getEn_US():"");
                                lang.setName(name);
                            } else {
                                LangDto name = new LangDto();
                                lang.setName(name);
                            }
                            if(Objects.nonNull(dimension.getLang().getDescription())){
                                LangDto desc = new LangDto();
                                desc.setZh_CN(StringUtils.isNotEmpty(dimension.getLang().getDescription().getZh_CN())?dimension.getLang().getDescription().getZh_CN():"");
                                desc.setZh_TW(StringUtils.isNotEmpty(dimension.getLang().getDescription().getZh_TW())?dimension.getLang().getDescription().getZh_TW():"");
                                desc.setEn_US(StringUtils.isNotEmpty(dimension.getLang().getDescription().getEn_US())?dimension.getLang().getDescription().getEn_US():"");
                                lang.setDesc(desc);
                            } else {
                                LangDto desc = new LangDto();
                                lang.setDesc(desc);
                            }
                            fieldSchema.setLang(lang);
                        } else {
                            FieldSchemaLang lang = new FieldSchemaLang();
                            LangDto name = new LangDto();
                            LangDto desc = new LangDto();
                            lang.setDesc(desc);
                            lang.setName(name);
                            fieldSchema.setLang(lang);
                        }
                        fieldSchemas.add(fieldSchema);
                    }
                }
                dataset.setFieldSchema(fieldSchemas);
                // Dataset lang takes getName for the name and getDescription for desc.
                if(Objects.nonNull(dataSetDto.getLang())){
                    DatasetLang lang = new DatasetLang();
                    if(Objects.nonNull(dataSetDto.getLang().getName())){
                        LangDto name = new LangDto();
                        name.setZh_CN(StringUtils.isNotEmpty(dataSetDto.getLang().getName().getZh_CN())?dataSetDto.getLang().getName().getZh_CN():"");
                        name.setZh_TW(StringUtils.isNotEmpty(dataSetDto.getLang().getName().getZh_TW())?dataSetDto.getLang().getName().getZh_TW():"");
                        name.setEn_US(StringUtils.isNotEmpty(dataSetDto.getLang().getName().getEn_US())?dataSetDto.getLang().getName().getEn_US():"");
                        lang.setName(name);
                    } else {
                        LangDto name = new LangDto();
                        lang.setName(name);
                    }
                    if(Objects.nonNull(dataSetDto.getLang().getDescription())){
                        LangDto desc = new LangDto();
                        desc.setZh_CN(StringUtils.isNotEmpty(dataSetDto.getLang().getDescription().getZh_CN())?dataSetDto.getLang().getDescription().getZh_CN():"");
                        desc.setZh_TW(StringUtils.isNotEmpty(dataSetDto.getLang().getDescription().getZh_TW())?dataSetDto.getLang().getDescription().getZh_TW():"");
                        desc.setEn_US(StringUtils.isNotEmpty(dataSetDto.getLang().getDescription().getEn_US())?dataSetDto.getLang().getDescription().getEn_US():"");
                        lang.setDesc(desc);
                    } else {
                        LangDto desc = new LangDto();
                        lang.setDesc(desc);
                    }
                    dataset.setLang(lang);
                } else {
                    DatasetLang lang = new DatasetLang();
                    LangDto name = new LangDto();
                    LangDto desc = new LangDto();
                    lang.setDesc(desc);
                    lang.setName(name);
                    dataset.setLang(lang);
                }
                datasets.add(dataset);
            }
            dataInfo.setDataset(datasets);
            dataInfos.add(dataInfo);
            data.setDataInfo(dataInfos);
        }
        aiDataSetPushDto.setData(data);
        aiDataSetPushDto.setDataSource("scrumbi");
        dmlServiceInvoker.saveDatasetSchema(aiDataSetPushDto,token,locale);
    }

    private void pushScrumbiDataSet(List<DataSetPushDto> dataSetPushDtos) throws BussinessException {
        // 按照applicationCode+version删除
        List<Map<String,String>> delList = new ArrayList<>();
        // Delete conditions cover every entry, including entries with no datasets, so such an
        // entry clears its application and version and inserts nothing.
        for (int i = 0;i<dataSetPushDtos.size();i++) {
            String applicationCode = dataSetPushDtos.get(i).getApplicationCode();
            String version = dataSetPushDtos.get(i).getVersion();
            Map<String, String> map = new HashMap<>();
            map.put("applicationCode",applicationCode);
            map.put("version", version);
            delList.add(map);
        }
        // All deletions happen before any insert, so two entries that share an application and
        // version both keep their new datasets.
        Retrieve.DATASET_V2.deleteByConditionListWithOutKeyWord(delList);

        for (DataSetPushDto dataSetPushDto : dataSetPushDtos) {
            List<DataSetDto> list = dataSetPushDto.getDataSetDto();
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            for(DataSetDto dataSetDto:list){
                // Stamps each dataset in place with its entry's application code, name and
                // version; the version becomes part of the id built below.
                dataSetDto.setApplicationCode(dataSetPushDto.getApplicationCode());
                dataSetDto.setApplicationName(dataSetPushDto.getApplicationName());
                dataSetDto.setVersion(dataSetPushDto.getVersion());
            }
            // 推送数据集
            List<BulkDto> bulkDtos = new ArrayList<>();
            for(DataSetDto in : list) {
                // Datasets without an id are skipped; the rest get the id datasetId_version, so D1
                // and v3 give D1_v3.
                if(StringUtils.isEmpty(in.getDatasetId())) {
                    continue;
                }
                BulkDto bulkDto = new BulkDto();
                String id = in.getDatasetId() + "_" + in.getVersion();
                JSONArray fieldSchemas = new JSONArray();
                // fieldSchema is rebuilt from the dimensions first and then the measures, and it
                // replaces any fieldSchema the dataset arrived with.
                if(CollectionUtils.isNotEmpty(in.getDimensions())) {
                    //维度映射成 FieldSchema 格式
                    for (FieldSchemaDto dimension : in.getDimensions()) {
                        JSONObject fieldSchema = new JSONObject();
                        // dataSet2fieldSchema throws when a field lacks map_field. That stops the
                        // whole push after the deletion and after any earlier entries were
                        // inserted, and pushDataSet wraps the error.
                        dataSet2fieldSchema(dimension,fieldSchema);
                        fieldSchemas.add(fieldSchema);
                    }
                }

                if(CollectionUtils.isNotEmpty(in.getMeasures())) {
                    //度量映射成 FieldSchema 格式
                    for (FieldSchemaDto measure : in.getMeasures()) {
                        JSONObject fieldSchema = new JSONObject();
                        dataSet2fieldSchema(measure,fieldSchema);
                        fieldSchemas.add(fieldSchema);
                    }
                }
                in.setFieldSchema(fieldSchemas);

                bulkDto.setId(id);
                // The whole DataSetDto, including its new fieldSchema, is serialized as the
                // document source.
                bulkDto.setSource((JSONObject) JSONObject.toJSON(in));
                bulkDtos.add(bulkDto);
            }
            // 批量插入
            if (CollectionUtils.isNotEmpty(bulkDtos)) {
                bulkInsert(Retrieve.DATASET_V2, bulkDtos);
            }
        }
    }

    private void dataSet2fieldSchema(FieldSchemaDto dimension, JSONObject fieldSchema) throws BussinessException {
        // map_field must be non-empty. The field is then copied into the stored schema shape,
        // where name takes getData_name and title takes getName.
        if(StringUtils.isEmpty(dimension.getMap_field())){
            throw new BussinessException("表名__字段不能为空");
        }
        fieldSchema.put("name",dimension.getData_name());
        fieldSchema.put("title",dimension.getName());
        fieldSchema.put("description",dimension.getDescription());
        fieldSchema.put("businessType",dimension.getBusinessType());
        // lang gets title and description objects only for the parts present. The language values
        // are copied without defaults, so null values stay null.
        if(Objects.nonNull(dimension.getLang())){
            JSONObject lang = new JSONObject();
            if(Objects.nonNull(dimension.getLang().getName())){
                JSONObject title = new JSONObject();
                title.put("zh_CN",dimension.getLang().getName().getZh_CN());
                title.put("zh_TW",dimension.getLang().getName().getZh_TW());
                title.put("en_US",dimension.getLang().getName().getEn_US());
                lang.put("title",title);
            }
            if(Objects.nonNull(dimension.getLang().getDescription())){
                JSONObject description = new JSONObject();
                description.put("zh_CN",dimension.getLang().getDescription().getZh_CN());
                description.put("zh_TW",dimension.getLang().getDescription().getZh_TW());
                description.put("en_US",dimension.getLang().getDescription().getEn_US());
                lang.put("description",description);
            }
            fieldSchema.put("lang",lang);
        }
        // dataType, nullStyle, enums and needPullData are copied as they are.
        fieldSchema.put("dataType",dimension.getData_type());
        fieldSchema.put("nullStyle", dimension.getNullStyle());
        fieldSchema.put("enums", dimension.getEnums());
        fieldSchema.put("needPullData",dimension.isNeedPullData());
    }

    public void pushNounKnowledge(List<NounKnowledgeDto> knowledges){
        if(CollectionUtils.isEmpty(knowledges)){
            log.info("应用级名词知识推送为空");
            return;
        }
        // Only the first item's applicationCode and version form the delete condition and the
        // later knowledgeProcess request.
        String application_code = knowledges.get(0).getApplicationCode();
        String version = knowledges.get(0).getVersion();
        Map<String, Object> map = new HashMap<>();
        //按照应用编码 + 版本 构建删除条件
        map.put("applicationCode",application_code);
        map.put("version", version);
        Retrieve.NOUNKNOWLEDGE.deleteByCondition(map, true);

        // Knowledge without a businessDefine is dropped. Ids are id_version, so 7 and v1 give
        // 7_v1.
        List<BulkDto> bulkDtos = knowledges.stream().filter(k->StringUtils.isNotEmpty(k.getBusinessDefine())).map(in -> {
            BulkDto bulkDto = new BulkDto();
            String id = in.getId() + "_" + in.getVersion();
            bulkDto.setId(id);
            bulkDto.setSource((JSONObject) JSONObject.toJSON(in));
            return bulkDto;
        }).collect(Collectors.toList());
        // 批量插入
        if(CollectionUtils.isNotEmpty(bulkDtos)){
            bulkInsert(Retrieve.NOUNKNOWLEDGE, bulkDtos);
        }
        JSONObject req = new JSONObject();
        req.put("applicationCode", application_code);
        req.put("version", version);
        // refresh runs after the insert and before knowledgeProcess. Both calls run even when
        // every item was filtered out and only the delete took place.
        Retrieve.NOUNKNOWLEDGE.refresh();
        chatdataLanggraphServiceInvoker.knowledgeProcess(req);
    }

    public void pushHabitualKnowledge(List<HabitualKnowledgeDto> knowledges){
        if(CollectionUtils.isEmpty(knowledges)){
            log.info("应用级习惯知识推送为空");
            return;
        }
        // Only the first item's applicationCode and version form the delete condition.
        String application_code = knowledges.get(0).getApplicationCode();
        String version = knowledges.get(0).getVersion();
        Map<String, Object> map = new HashMap<>();
        //按照应用编码 + 版本 构建删除条件
        map.put("applicationCode",application_code);
        map.put("version", version);
        Retrieve.HABITUALKNOWLEDGE.deleteByCondition(map, true);

        // Entries with empty knowledge text are dropped. Unlike pushNounKnowledge, this method
        // makes no refresh or downstream call.
        List<BulkDto> bulkDtos = knowledges.stream().filter(k->StringUtils.isNotEmpty(k.getKnowledge())).map(in -> {
            BulkDto bulkDto = new BulkDto();
            String id = in.getId() + "_" + in.getVersion();
            bulkDto.setId(id);
            bulkDto.setSource((JSONObject) JSONObject.toJSON(in));
            return bulkDto;
        }).collect(Collectors.toList());
        // 批量插入
        if(CollectionUtils.isNotEmpty(bulkDtos)){
            bulkInsert(Retrieve.HABITUALKNOWLEDGE, bulkDtos);
        }
    }

    public List<JSONObject> fewShotFormatSearch(JSONObject param) {
        // param is serialized by DslUtil.JsonToString and run as the query on the
        // scrumbi_metric_fewshot index.
        JSONObject jsonObject = esQueryExecutor.queryByParam("scrumbi_metric_fewshot", DslUtil.JsonToString(param), null);
        List<JSONObject> result = new ArrayList<>();
        JSONArray jsonArray = jsonObject.getJSONObject("hits").getJSONArray("hits");
        // Each hit becomes {id, source} from _id and _source, in hit order; no hits give an empty
        // list.
        for(Object o : jsonArray){
            JSONObject hit = (JSONObject)o;
            JSONObject item = new JSONObject();
            item.put("id", hit.getString("_id"));
            item.put("source", hit.getJSONObject("_source"));
            result.add(item);
        }
        return result;
    }

    /**
     * 按条件删除数据
     * @param map
     */
    public void deletePersonalKnowledgeBaseWithRefresh(Map<String,Object> map) {
        // Deletes the personal knowledge documents that match map, through the variant that also
        // refreshes.
        Retrieve.MATCH_PERSONAL_KNOWLEDGE_WEB.deleteByConditionAndRefresh(map, false);
    }

    public void addEsData(String kgId, JSONObject jsonObject) {
        // Writes the document with kgId as its id.
        Retrieve.MATCH_PERSONAL_KNOWLEDGE_WEB.insertByIdDoc(jsonObject, kgId);
    }

    public void restoreEsData(String kgId, JSONObject jsonObject) {
        // Updates the document whose id is kgId using the fields in jsonObject.
        Retrieve.MATCH_PERSONAL_KNOWLEDGE_WEB.update(kgId, jsonObject);
    }

    /**
     * 根据kgId查询ES中的数据
     *
     * @param kgId kgId
     * @return 查询结果，如果不存在则返回null
     */
    public Map<String, Object> queryById(String kgId) {
        try {
            // A null or blank kgId returns null without a query.
            if (org.apache.commons.lang3.StringUtils.isBlank(kgId)) {
                return null;
            }

            // 构建查询参数JSONObject
            JSONObject params = new JSONObject();
            params.put("kgId", kgId);
            // size 1 asks for at most one hit.
            params.put("size", 1);
            
            // 执行查询
            JSONObject result = Retrieve.MATCH_PERSONAL_KNOWLEDGE_WEB.retrieve(params);

            // 解析查询结果
            if (result == null || !result.containsKey("hits")) {
                // A null response, a reply without hits or hits.hits, and an empty hit list all
                // return null, the same value as not found.
                return null;
            }

            JSONObject hits = result.getJSONObject("hits");
            if (!hits.containsKey("hits")) {
                return null;
            }

            JSONArray list = hits.getJSONArray("hits");
            
            if (list.isEmpty()) {
                return null;
            }

            // 获取第一条结果（按kgId查询理论上只会有一条）
            JSONObject hit = list.getJSONObject(0);
            // Returns the first hit's _source, a JSONObject used here as a Map.
            return hit.getJSONObject("_source");

        } catch (Exception e) {
            // Any exception, including a failed query, is logged with the kgId and turned into
            // null.
            log.error("查询ES数据失败: kgId={}", kgId, e);
            return null;
        }
    }

}
