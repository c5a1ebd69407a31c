<#-- 目标检索：只按目标标准名(简/繁，空格分隔多个)匹配目标名称 -->
{"size":20,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
],
"should":[{"match_none":{}}
<#if simplified_target_standard_name?? && simplified_target_standard_name?has_content>,{"match":{"datasourceName":{"query":"${simplified_target_standard_name}","operator":"and"}}}</#if>
<#if traditional_target_standard_name?? && traditional_target_standard_name?has_content>,{"match":{"datasourceName":{"query":"${traditional_target_standard_name}","operator":"and"}}}</#if>
],"minimum_should_match":1
}}}
