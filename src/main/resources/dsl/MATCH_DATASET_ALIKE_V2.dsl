<#-- 相似数据集：按原问句取最相近的几个数据集，作推荐句子的参数 -->
{"size":5,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
],
"must":[{"multi_match":{"query":"${origin_finally_question!""}","fields":["datasetName^3","description","fieldSchema.title"]}}]
}}}
