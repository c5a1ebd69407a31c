<#-- 场景：按场景编码/目标/模板及应用版本取场景 -->
{"size":100,
"query":{"bool":{"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
<#if sceneCode?? && sceneCode?has_content>,{"term":{"sceneCode.keyword":"${sceneCode}"}}</#if>
<#if targetId?? && targetId?has_content>,{"term":{"targetId.keyword":"${targetId}"}}</#if>
<#if templateCode?? && templateCode?has_content>,{"term":{"templateCode.keyword":"${templateCode}"}}</#if>
]}}}
