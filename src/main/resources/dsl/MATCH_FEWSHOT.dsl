<#-- 少样本：问句最相近的示例 -->
{"size":5,
"query":{"match":{"question":"${use_question!""}"}}}
