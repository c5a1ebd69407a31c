<#-- 目标检索：targetId 精确取；not_query_all 时按问句/标准名匹配；否则列出应用版本下全部目标 -->
{"size":<#if not_query_all??>20<#else>1000</#if>,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
<#if targetId?? && targetId?has_content>,{"term":{"datasourceId.keyword":"${targetId}"}}</#if>
]
<#if not_query_all?? && !(targetId?? && targetId?has_content)>
,"should":[{"match_none":{}}
<#list ["simplified_use_question","traditional_use_question","simplified_target_standard_name","traditional_target_standard_name","orginal_question"] as k>
<#if .vars[k]?? && .vars[k]?has_content>,{"multi_match":{"query":"${.vars[k]}","fields":["datasourceName^3","intentions"]}}</#if>
</#list>
],"minimum_should_match":1
</#if>
}}}
