<#-- 直接表关系：所涉及的表全在 datasetIds 中的关系 -->
{"size":1000,
"query":{"bool":{"filter":[
{"terms_set":{"tables.keyword":{"terms":[<#list datasetIds![] as d>"${d!}"<#sep>,</#list>],"minimum_should_match_script":{"source":"doc['tables.keyword'].size()"}}}}
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
]}}}
