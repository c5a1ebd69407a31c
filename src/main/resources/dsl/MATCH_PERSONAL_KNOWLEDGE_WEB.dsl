<#-- 个人知识列表：按 kgId 取一条；或按应用/租户/用户(可带关键词)分页，按 sortField 排序 -->
{"from":${from!0},"size":${size!20},
<#if sortField?? && sortField?has_content>"sort":[{"${sortField}":{"order":"${sortOrder!"desc"}","unmapped_type":"long"}}],</#if>
"query":{"bool":{
"filter":[{"match_all":{}}
<#if kgId?? && kgId?has_content>,{"term":{"kgId.keyword":"${kgId}"}}</#if>
<#if applicationCode?? && applicationCode?has_content>,{"term":{"applicationCode.keyword":"${applicationCode}"}}</#if>
<#if tenantId?? && tenantId?has_content>,{"term":{"tenantId.keyword":"${tenantId}"}}</#if>
<#if userId?? && userId?has_content>,{"term":{"userId.keyword":"${userId}"}}</#if>
]
<#if message?? && message?has_content>,"must":[{"multi_match":{"query":"${message}","fields":["kgTitle^2","kgContent","kgKeywords^2"]}}]</#if>
}}}
