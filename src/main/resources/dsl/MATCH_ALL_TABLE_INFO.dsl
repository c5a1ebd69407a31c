<#-- 全量表信息：数据集中全部指标、实体、模组及其子系统 -->
{"size":0,
"query":{"bool":{"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
<#if dataSet_Ids_with_permission??>,{"terms":{"datasetId.keyword":[<#list dataSet_Ids_with_permission as d>"${d!}"<#sep>,</#list>]}}</#if>
]}},
"aggs":{
"all_metrics":{"terms":{"field":"metrics.keyword","size":1000}},
"all_entities":{"terms":{"field":"entities.keyword","size":1000}},
"all_modules":{"terms":{"field":"modules.name.keyword","size":1000},"aggs":{"all_subsystems":{"terms":{"field":"modules.subsystems.keyword","size":1000}}}}
}}
