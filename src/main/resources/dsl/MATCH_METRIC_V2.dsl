<#-- 指标检索：按去重后的指标标准词(standard_name)精确匹配指标名称 -->
<#assign words = distinctMetricStandardWords!(metric_standard_synonyms_after_filter![])>
{"size":100,
"query":{"bool":{"filter":[
{"terms":{"metricName.keyword":[<#list words as w>"${w.standard_name!""}"<#sep>,</#list>]}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
]}}}
