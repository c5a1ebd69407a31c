<#-- 应用标准词：短问句(<=20字)。按 entity_type 折叠，inner_hits entity_collection 为各类型的标准词 -->
<#assign q = use_question!"">
<#if q?length lte 20>
{"size":10,"fields":["entity_type"],
"query":{"bool":{
"filter":[{"match_all":{}}
<#if applicationCodes??>,{"terms":{"application_code.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
],
"must_not":[{"term":{"del_flag":1}}],
"must":[{"multi_match":{"query":"${q}","fields":["standard_name^2","synonyms"]}}]
}},
"collapse":{"field":"entity_type.keyword","inner_hits":{"name":"entity_collection","size":20}}}
<#else>
{"size":0,"query":{"match_none":{}}}
</#if>
