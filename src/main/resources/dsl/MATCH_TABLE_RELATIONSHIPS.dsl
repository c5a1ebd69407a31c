<#-- 表关系：按关系id取 -->
{"size":1000,
"query":{"bool":{"filter":[
{"terms":{"id.keyword":[<#list relationIds![] as r>"${r!}"<#sep>,</#list>]}}
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
]}}}
