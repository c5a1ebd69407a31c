<#-- 1.0数据集：应用版本下的数据集，可按 datasetIds/metrics(指标名)/moduleNames 限定 -->
{"size":1000,
"query":{"bool":{"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
<#if datasetIds??>,{"terms":{"datasetId.keyword":[<#list datasetIds as d>"${d!}"<#sep>,</#list>]}}</#if>
<#if metrics??>,{"terms":{"metrics.keyword":[<#list metrics as d>"${d!}"<#sep>,</#list>]}}</#if>
<#if moduleNames??>,{"terms":{"modules.name.keyword":[<#list moduleNames as m>"${m!}"<#sep>,</#list>]}}</#if>
]}}}
