<#-- 个人知识：用户在应用下与问句相关的个人知识 -->
{"size":20,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if applicationCode?? && applicationCode?has_content>,{"term":{"applicationCode.keyword":"${applicationCode}"}}</#if>
<#if userId?? && userId?has_content>,{"term":{"userId.keyword":"${userId}"}}</#if>
]
<#if message?? && message?has_content>,"must":[{"multi_match":{"query":"${message}","fields":["kgTitle^2","kgContent","kgKeywords^2"]}}]</#if>
}}}
