<#-- 指标/数据集少样本：问句最相近的示例，按问句折叠去重，inner_hits fewshot_collection 为示例本身 -->
{"size":5,
"query":{"match":{"question":"${use_question!""}"}},
"collapse":{"field":"question.keyword","inner_hits":{"name":"fewshot_collection","size":1}}}
