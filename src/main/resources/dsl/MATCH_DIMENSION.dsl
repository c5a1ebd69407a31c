<#-- 维度检索：问句匹配维度的标题/名称 -->
{"size":20,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
],
"must":[{"multi_match":{"query":"${use_question!""}","fields":["title^2","name"]}}]
}}}
