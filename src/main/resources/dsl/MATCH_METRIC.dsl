<#-- 指标检索：metricIds 精确取；not_query_all 时按问句/指标标准名匹配；否则列出应用版本下全部指标 -->
{"size":<#if not_query_all?? && !metricIds??>20<#else>1000</#if>,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
<#if metricIds??>,{"terms":{"metricId.keyword":[<#list metricIds as m>"${m!}"<#sep>,</#list>]}}</#if>
]
<#if not_query_all?? && !metricIds??>
,"should":[{"match_none":{}}
<#list ["simplified_use_question","traditional_use_question","origin_finally_question","orginal_question","simplified_metric_standard_name","traditional_metric_standard_name"] as k>
<#if .vars[k]?? && .vars[k]?has_content>,{"multi_match":{"query":"${.vars[k]}","fields":["metricName^3","description"]}}</#if>
</#list>
],"minimum_should_match":1
</#if>
}}}
