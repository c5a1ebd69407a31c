<#-- 名词知识：问句(不含逗号)匹配业务定义与同义词；问句为空时为应用版本下的全部名词知识 -->
<#assign q = use_question!"">
<#if !(q?contains(",") || q?contains("，"))>
{"size":20,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
]
<#if q?has_content>,"must":[{"multi_match":{"query":"${q}","fields":["businessDefine^2","synonyms"]}}]</#if>
}}}
<#else>
{"size":0,"query":{"match_none":{}}}
</#if>
