<#-- 名词知识：问句含逗号时按逗号拆成多个问题，任一匹配业务定义或同义词 -->
<#assign q = use_question!"">
<#if q?contains(",") || q?contains("，")>
{"size":20,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
],
"should":[{"match_none":{}}<#list q?split("[,，]","r") as part><#if part?trim?has_content>,{"multi_match":{"query":"${part?trim}","fields":["businessDefine^2","synonyms"]}}</#if></#list>],
"minimum_should_match":1
}}}
<#else>
{"size":0,"query":{"match_none":{}}}
</#if>
