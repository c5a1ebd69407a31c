<#-- 取字段：返回应用版本下全部文档的指定字段(fileds) -->
{"size":1000,
"_source":[<#list fileds as f>"${f!}"<#sep>,</#list>],
"query":{"bool":{"filter":[{"match_all":{}}
<#if applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
]}}}
