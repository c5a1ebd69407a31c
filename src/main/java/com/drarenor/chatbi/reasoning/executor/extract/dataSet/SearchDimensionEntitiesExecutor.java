/*
 * Builds a markdown table of the fields of each dataset chosen earlier in the pipeline, and can
 * fill a sample column with distinct values from a dimension data service. doProcess picks the
 * dataset list from the shared context. getModelFieldCodesMap groups the fields flagged
 * needPullData by model code. The request built from that map is sent asynchronously and awaited,
 * and the reply is reshaped into ModelInfo and FieldInfo objects. generateMarkdownFromEsHits then
 * walks the search hits stored under matched_tables and looks each field up in that reply, leaving
 * the sample column blank when there is no reply.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.DimensionInfoDto;
import com.drarenor.chatbi.beans.dtos.chart.ExtractDimensionReq;
import com.drarenor.chatbi.beans.dtos.chart.ExtractDimensionRes;
import com.drarenor.chatbi.beans.dtos.chart.FieldInfo;
import com.drarenor.chatbi.beans.dtos.chart.ModelInfo;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.DmpServiceInvoker;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
*根据字段基础属性schema提取涉及的维度(字段)
*/
public class SearchDimensionEntitiesExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchDimensionEntitiesExecutor.class);

    /**
     * Sent as the limit of the distinct-value request in doProcess; it is public and not final, so
     * a change anywhere affects every later call.
     */
    public static Integer MAX_COUNT = 5;

    @Override
    public boolean onCondition(JSONObject context){
        // Only the presence of this key decides whether the step runs; its value is never read.
        return context.containsKey("scelect_dataSet");
    }
    
    @Override
    public Output doProcess(JSONObject context) {
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        // 标准版(1.0)不需要查询维度实体数据
        if (ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            log.info("1.0找表无需查询维度实体数据");
            JSONObject tables = context.getJSONObject("matched_tables");
            // A null reply means every sample cell stays blank; if matched_tables is absent the
            // output value is null.
            return Output.through("matched_tables_md", generateMarkdownFromEsHits(tables, null));
        }
        // 有最终数据集时使用最终数据集，否则使用有权限且被检索命中的数据集
        List<JSONObject> dataSets;
        // The presence of this key switches to final_dataSet, which is used unfiltered; when
        // final_dataSet is missing the empty default leads to the early return below.
        if(context.containsKey("final_search_dimension_entities")){
            dataSets = (List<JSONObject>)context.getOrDefault("final_dataSet", new ArrayList<>());
        }else{
            dataSets = (List<JSONObject>)context.getOrDefault("dataSets_with_permission", new ArrayList<>());
            // Keeps only permitted datasets whose datasetId was hit by search, e.g. permitted
            // [d1,d2,d3] and hits [d2] give [d2]; an empty hit list keeps all permitted datasets.
            List<String> allDatasetIds = (List<String>)context.getOrDefault("matched_table_ids_es", new ArrayList<>());
            if(CollectionUtils.isNotEmpty(allDatasetIds)){
                dataSets = dataSets.stream().filter(dataSet->allDatasetIds.contains(dataSet.getString("datasetId"))).collect(Collectors.toList());
            }
        }
        Map<String, Set<String>> modelFieldCodesMap = getModelFieldCodesMap(dataSets);
        // Empty when no dataset has a field flagged needPullData, so there is nothing to query.
        if(modelFieldCodesMap.size() <= 0){
            log.info("无需查询维度实体数据");
            JSONObject tables = context.getJSONObject("matched_tables");
            return Output.through("matched_tables_md", generateMarkdownFromEsHits(tables, null));
        }
        ExtractDimensionReq req = new ExtractDimensionReq();
        List<DimensionInfoDto> dimensionInfoDtos = new ArrayList<>();
        // One request entry per model code, carrying the deduplicated field names collected for
        // it.
        for(Map.Entry<String, Set<String>> modelFieldCodesEntry : modelFieldCodesMap.entrySet()){
            DimensionInfoDto dimensionInfoDto = new DimensionInfoDto();
            dimensionInfoDto.setModelCode(modelFieldCodesEntry.getKey());
            dimensionInfoDto.setFields(new ArrayList<>(modelFieldCodesEntry.getValue()));
            dimensionInfoDtos.add(dimensionInfoDto);
        }
        req.setLimit(MAX_COUNT);
        req.setInfoDtos(dimensionInfoDtos);
        ExtractDimensionRes extractDimensionRes = new ExtractDimensionRes();
        try{
            // Round-trips the request bean through JSON because the invoker takes a JSONObject.
            JSONObject param = JSONObject.parseObject(JSONObject.toJSONString(req));
            Question question = context.getObject("question", Question.class);
            CompletableFuture<JSONArray> jsonArrayFuture = SpringContextUtil.getBean(DmpServiceInvoker.class)
                .queryDistinctDimensionData(param,question.getToken(),question.getSid(), question.getRouterKey(), question.getPtxId());
            // Blocks until the service answers; a remote failure surfaces here as an exception and
            // is handled by the catch below.
            JSONArray jsonArray = jsonArrayFuture.get();
            List<ModelInfo> models = new ArrayList<>();
            // Each element is expected to hold modelCode and dimensionDataVOs; a field without
            // values gets an empty contents list.
            for (Object o : jsonArray) {
                String modelCode = ((JSONObject) o).getString("modelCode");
                JSONArray dimensionDataVOs = ((JSONObject) o).getJSONArray("dimensionDataVOs");
                ModelInfo modelInfo = new ModelInfo();
                modelInfo.setModelCode(modelCode);
                List<FieldInfo> fieldInfo = new ArrayList<>();
                for (Object dimensionDataVO : dimensionDataVOs) {
                    FieldInfo fieldInfo1 = new FieldInfo();
                    List<String> contents = (List<String>) ((JSONObject) dimensionDataVO).getOrDefault("values", new ArrayList<>());
                    fieldInfo1.setContents(contents);
                    fieldInfo1.setFieldCode(((JSONObject) dimensionDataVO).getString("field"));
                    fieldInfo.add(fieldInfo1);
                }
                modelInfo.setFieldInfo(fieldInfo);
                models.add(modelInfo);
            }
            extractDimensionRes.setModels(models);
        }catch (Exception e){
            // Restores the interrupt flag that get() cleared, so callers up the thread can still
            // see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("查询维度实体词异常", e);
        }
        if(CollectionUtils.isEmpty(extractDimensionRes.getModels())){
            log.info("查询维度实体数据为空");
            JSONObject tables = context.getJSONObject("matched_tables");
            if(Objects.nonNull(tables)){
                return Output.through("matched_tables_md", generateMarkdownFromEsHits(tables, null));
            }
            // Neither samples nor tables exist, so this step contributes nothing to the context.
            return Output.through();
        }
        JSONObject tables = context.getJSONObject("matched_tables");
        if(Objects.nonNull(tables)){
            // The reply is passed on for later steps, and the table markdown is rebuilt with the
            // sample column filled from it.
            return Output.through("extractDimensionRes", extractDimensionRes).keep("matched_tables_md", generateMarkdownFromEsHits(tables, extractDimensionRes));
        }
        return Output.through("extractDimensionRes", extractDimensionRes);
    }

    /**
     * Every dataset must carry a modelCode, because groupingBy rejects null keys, and a
     * fieldSchema array. Names of flagged fields are merged per model, e.g. model M with datasets
     * {a flagged, b not} and {a flagged, c flagged} gives M to {a, c}. Models with no flagged
     * fields are left out.
     */
    public static Map<String, Set<String>> getModelFieldCodesMap(List<JSONObject> dataSets){
        //按模型code分组
        Map<String, List<JSONObject>> modelDatasetGroup = dataSets.stream().collect(Collectors.groupingBy(dataset -> dataset.getString("modelCode")));
        Map<String, Set<String>> modelFieldCodes = new HashMap<>();
        for(Map.Entry<String, List<JSONObject>> modelDataset : modelDatasetGroup.entrySet()){
            //模型Code
            String modeCode = modelDataset.getKey();
            Set<String> fieldCodes = new HashSet<>();
            List<JSONObject> dataSetDtos = modelDataset.getValue();
            for(JSONObject dataSetDto : dataSetDtos){
                for(Object o : dataSetDto.getJSONArray("fieldSchema")){
                    // A missing needPullData reads as false, so such fields are skipped.
                    if(((JSONObject)o).getBooleanValue("needPullData")){
                        fieldCodes.add(((JSONObject)o).getString("name"));
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(fieldCodes)){
                modelFieldCodes.put(modeCode, fieldCodes);
            }
        }
        return modelFieldCodes;
    }

    /**
     * Returns null for null input. The input must hold hits.hits, each with a _source carrying
     * datasetId, datasetName, modelCode and fieldSchema.
     */
    public static String generateMarkdownFromEsHits(JSONObject esResult, ExtractDimensionRes extractDimensionRes) {
        if(Objects.isNull(esResult)) return null;
        StringBuilder markdown = new StringBuilder();

        // 获取 hits 数组
        JSONArray hits = esResult.getJSONObject("hits").getJSONArray("hits");

        for (int i = 0; i < hits.size(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            JSONObject source = hit.getJSONObject("_source");

            // 提取 Dataset 信息
            String datasetId = source.getString("datasetId");
            String datasetName = source.getString("datasetName");
            String modeCode = source.getString("modelCode");
            JSONArray fieldSchema = source.getJSONArray("fieldSchema");

            // 输出标题行
            markdown.append("### Dataset: ").append(datasetName).append(" (`datasetId`: ").append(datasetId).append(")\n\n");

            // 输出表格头
            markdown.append("| 字段标题 (fieldTitle) | 字段名 (fieldName) |    示例    |\n");
            markdown.append("|-----------------------|--------------------|--------------------|\n");

            // 遍历 fieldSchema 数组并输出表格数据
            if (fieldSchema != null) {
                for (int j = 0; j < fieldSchema.size(); j++) {
                    JSONObject field = fieldSchema.getJSONObject(j);
                    String fieldTitle = field.getString("title");
                    String fieldName = field.getString("name");
                    // 查找匹配的 ModelInfo
                    String contents = "";
                    // For each field the reply is scanned for the first model with this hit's
                    // modelCode, then for that model's first field with the same name.
                    if(Objects.nonNull(extractDimensionRes)){
                        ModelInfo modelInfo = extractDimensionRes.getModels().stream()
                            .filter(e -> e.getModelCode().equals(modeCode))
                            .findFirst().orElse(null);
                        if(Objects.nonNull(modelInfo)){
                            // 查找匹配的 FieldInfo
                            FieldInfo fieldInfo = modelInfo.getFieldInfo().stream()
                                .filter(f -> f.getFieldCode().equals(fieldName))
                                .findFirst().orElse(null);
                            if(Objects.nonNull(fieldInfo)){
                                // A list prints as "[a, b]"; stripping the first and last
                                // characters leaves "a, b", and an empty list becomes an empty
                                // cell.
                                contents = fieldInfo.getContents().toString();
                                contents = contents.substring(1, contents.length() - 1);
                            }
                        }
                    }
                    markdown.append("| ").append(fieldTitle).append(" | ")
                            .append(fieldName).append(" | ").append(contents).append(" |\n");
                }
            }

            // A blank line after each table keeps consecutive dataset sections apart in rendered
            // markdown.
            markdown.append("\n"); // 每个 Dataset 之间留空行
        }

        return markdown.toString();
    }
}
