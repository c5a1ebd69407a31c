<#-- 2.0数据集：字段标题/名称与用户问句相关的数据集 -->
{"size":100,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
<#if dataSet_Ids_with_permission??>,{"terms":{"datasetId.keyword":[<#list dataSet_Ids_with_permission as d>"${d!}"<#sep>,</#list>]}}</#if>
],
"must":[{"multi_match":{"query":"${userMessage!""}","fields":["fieldSchema.title","datasetName"]}}]
}}}
