<#-- 表关联(BFS后)：源表在 datasetIds 中的关联 -->
{"size":1000,
"query":{"bool":{"filter":[
{"terms":{"source_table.keyword":[<#list datasetIds![] as d>"${d!}"<#sep>,</#list>]}}
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
]}}}
