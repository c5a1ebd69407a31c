<#-- cot示例：所给数据源(datasourceId 为已加引号的id列表)中与问句相近的示例 -->
{"size":10,
"query":{"bool":{
"filter":[{"terms":{"datasourceId.keyword":[${datasourceId}]}}],
"must":[{"match":{"question":"${use_question!""}"}}]
}}}
