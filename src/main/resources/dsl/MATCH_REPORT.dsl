<#-- 报表：租户+用户的报表 -->
{"size":1,
"query":{"bool":{"filter":[{"match_all":{}}
<#if tenantId?? && tenantId?has_content>,{"term":{"tenantId.keyword":"${tenantId}"}}</#if>
<#if userId?? && userId?has_content>,{"term":{"userId.keyword":"${userId}"}}</#if>
]}}}
