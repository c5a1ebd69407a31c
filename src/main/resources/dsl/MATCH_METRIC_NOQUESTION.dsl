<#-- 指标检索：只按指标标准名(简/繁，空格分隔多个)匹配指标名称 -->
{"size":20,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
],
"should":[{"match_none":{}}
<#if simplified_metric_standard_name?? && simplified_metric_standard_name?has_content>,{"match":{"metricName":{"query":"${simplified_metric_standard_name}","operator":"and"}}}</#if>
<#if traditional_metric_standard_name?? && traditional_metric_standard_name?has_content>,{"match":{"metricName":{"query":"${traditional_metric_standard_name}","operator":"and"}}}</#if>
],"minimum_should_match":1
}}}
