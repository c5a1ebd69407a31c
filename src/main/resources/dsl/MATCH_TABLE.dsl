<#-- 找表：logicForm 生成的加权词(词^权重)检索数据集的字段、指标、实体、模组与子系统 -->
{"size":10,
"query":{"bool":{
"filter":[{"match_all":{}}
<#if appCodesCondition??>,{"terms":{"applicationCode.keyword":[<#list appCodesCondition as c>"${c!}"<#sep>,</#list>]}}<#elseif applicationCodes??>,{"terms":{"applicationCode.keyword":[<#list applicationCodes as c>"${c!}"<#sep>,</#list>]}}</#if>
<#if version?? && version?has_content>,{"term":{"version.keyword":"${version}"}}</#if>
<#if dataSet_Ids_with_permission??>,{"terms":{"datasetId.keyword":[<#list dataSet_Ids_with_permission as d>"${d!}"<#sep>,</#list>]}}</#if>
],
"should":[{"query_string":{"query":"${search_table_query_fields}","fields":["datasetName","description","fieldSchema.title","metrics","entities"]}}
<#if search_table_query_module?? && search_table_query_module?has_content>,{"query_string":{"query":"${search_table_query_module}","fields":["modules.name"]}}</#if>
<#if search_table_query_system?? && search_table_query_system?has_content>,{"query_string":{"query":"${search_table_query_system}","fields":["modules.subsystems"]}}</#if>
],"minimum_should_match":1
}}}
