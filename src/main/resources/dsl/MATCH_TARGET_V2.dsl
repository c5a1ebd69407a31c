<#-- 目标检索：按过滤后的目标标准词(standard_name)精确匹配目标名称 -->
{"size":100,
"query":{"bool":{"filter":[
{"terms":{"datasourceName.keyword":[<#list target_standard_synonyms_after_filter as w>"${w.standard_name!""}"<#sep>,</#list>]}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
]}}}
