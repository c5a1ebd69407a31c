<#-- 相似问句：数据集例句中与问句相近的，高亮(<mark>)例句用于排序 -->
{"size":10,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
<#if datasetIds??>,{"terms":{"datasetId.keyword":[<#list datasetIds as d>"${d!}"<#sep>,</#list>]}}</#if>
],
"must":[{"match":{"questions.question":"${question!""}"}}]
}},
"highlight":{"pre_tags":["<mark>"],"post_tags":["</mark>"],"fields":{"questions.question":{"number_of_fragments":0}}}}
