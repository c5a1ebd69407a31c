/*
 * Once a day, and only when the ground deployment is "local", this loads dataset documents from
 * the DATASET_V2 retrieval and groups them by application code. It then looks up each
 * application's tenant ids and builds, per tenant, a map from model code to the field names in
 * that model's datasets. Finally it logs in for each tenant and pushes that tenant's map as
 * dimension entities. Merging several applications' maps into one tenant entry is left to
 * buildTenantIdModelFieldCodesMap.
 */
package com.drarenor.chatbi.corn;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.AthenaDeployerServiceInvoker;
import com.drarenor.chatbi.common.IamServiceInvoker;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import com.drarenor.chatbi.service.OperateESService;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTasks {
    @Autowired
    private OperateESService operateESService;
    @Autowired
    private AthenaDeployerServiceInvoker athenaDeployerServiceInvoker;
    @Autowired
    private IamServiceInvoker iamServiceInvoker;
    @Autowired
    private GroundModelConfig groundModelConfig;
    @Scheduled(cron = "0 0 4 * * ?")
    public void performTask() {
        // 每天早上凌晨4点执行
        if (!"local".equals(groundModelConfig.getGroundDeployment())) {
            return;
        }
        JSONObject param = new JSONObject();
        param.put("version","1.0");
        // Each hit under hits.hits is reduced to its _source document, and a null retrieval result
        // becomes an empty list.
        List<JSONObject> datasets = Optional.ofNullable(Retrieve.DATASET_V2.retrieve(param))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                .map(hit -> (JSONObject) hit)
                .map(jsonObject -> jsonObject.getJSONObject("_source"))
                .collect(Collectors.toList()))
                .orElse(Lists.newArrayList());
        // With no datasets there are no tenants to resolve, so no login or push is attempted.
        if (CollectionUtils.isEmpty(datasets)) {
            return;
        }
        // Every dataset needs an applicationCode, because groupingBy rejects a null key with a
        // NullPointerException.
        Map<String, List<JSONObject>> appDatasets = datasets.stream()
                .collect(Collectors.groupingBy(dataset -> dataset.getString("applicationCode")));
        // The token and router key for the tenant lookup are passed as null here.
        Map<String, Map<String, Set<String>>> tenantIdModelFieldCodesMap = getTenantIdModelFieldCodesMap(appDatasets, null, null);
        for (Map.Entry<String, Map<String, Set<String>>> map : tenantIdModelFieldCodesMap.entrySet()){
            // 租户的token
            String internalToken = iamServiceInvoker.identityLoginInternal(map.getKey());
            operateESService.pushDimensionEntities(map.getKey(), map.getValue(), internalToken);
        }

    }


    /**
     * Applications with no datasets or no tenant ids are skipped, so the result may be empty. Its
     * keys are tenant ids.
     */
    private Map<String, Map<String, Set<String>>> getTenantIdModelFieldCodesMap(Map<String, List<JSONObject>> appDatasets,
                                                                                String token, String routerKey) {
        Map<String, Map<String, Set<String>>> tenantIdModelFieldCodesMap = new HashMap<>();
        for (Map.Entry<String, List<JSONObject>> appDatasetsEntry : appDatasets.entrySet()) {
            if (CollectionUtils.isEmpty(appDatasetsEntry.getValue())) {
                continue;
            }
            List<String> tenantIds = athenaDeployerServiceInvoker.getAppRelatenantVersion(token, routerKey, appDatasetsEntry.getKey());
            if (CollectionUtils.isEmpty(tenantIds)) {
                continue;
            }
            Map<String, Set<String>> modelFieldCodes = getModelFieldCodesMap(appDatasetsEntry.getValue());
            operateESService.buildTenantIdModelFieldCodesMap(tenantIdModelFieldCodesMap, tenantIds, modelFieldCodes);
        }
        return tenantIdModelFieldCodesMap;
    }



    /**
     * Each dataset needs a modelCode and a fieldSchema array. Names are gathered into one set per
     * model, so duplicates collapse. For example, two model A datasets with fields [x, y] and [y,
     * z] give A -> {x, y, z}.
     */
    public Map<String, Set<String>> getModelFieldCodesMap(List<JSONObject> dataSets){
        Map<String, List<JSONObject>> modelDatasetGroup = dataSets.stream()
                .collect(Collectors.groupingBy(dataset -> dataset.getString("modelCode")));
        // 每个模型下的字段编码(模型一 <支出费用、车量、name>、模型二 <电池、电量、电池厂商>)
        Map<String, Set<String>> modelFieldCodes = new HashMap<>();
        for (Map.Entry<String, List<JSONObject>> modelDataset : modelDatasetGroup.entrySet()){
            String modeCode = modelDataset.getKey();
            Set<String> fieldCodes = new HashSet<>();
            List<JSONObject> dataSetDtos = modelDataset.getValue();
            for (JSONObject dataSetDto : dataSetDtos){
                for (Object o : dataSetDto.getJSONArray("fieldSchema")) {
                    fieldCodes.add(((JSONObject) o).getString("name"));
                }
            }
            modelFieldCodes.put(modeCode, fieldCodes);
        }
        return modelFieldCodes;
    }

}
