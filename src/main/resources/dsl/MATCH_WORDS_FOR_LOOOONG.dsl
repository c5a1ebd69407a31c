<#-- 租户标准词：超长问句(>50字)，其余同 MATCH_WORDS -->
<#assign q = use_question!"">
<#if q?length gt 50>
{"size":10,"fields":["entity_type"],
"query":{"bool":{
"filter":[
{"bool":{"should":[{"terms":{"tenant_id.keyword":[<#list tenant_ids![] as t>"${t!""}"<#sep>,</#list>]}},{"bool":{"must_not":{"exists":{"field":"tenant_id"}}}}]}}
],
"must_not":[{"term":{"del_flag":1}}],
"must":[{"multi_match":{"query":"${q}","fields":["standard_name^2","synonyms"]}}]
}},
"collapse":{"field":"entity_type.keyword","inner_hits":{"name":"entity_collection","size":20}}}
<#else>
{"size":0,"query":{"match_none":{}}}
</#if>
