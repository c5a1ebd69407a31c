<#-- 租户维度实体：租户下各模型字段的取值，可按问句匹配取值 -->
{"size":100,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if tenantId?? && tenantId?has_content>,{"term":{"tenant_id.keyword":"${tenantId}"}}</#if>
<#if modelCode?? && modelCode?has_content>,{"term":{"modelCode.keyword":"${modelCode}"}}</#if>
]
<#if use_question?? && use_question?has_content>,"must":[{"match":{"values":{"query":"${use_question}","lenient":true}}}]</#if>
}}}
