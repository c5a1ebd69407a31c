<#-- 知识库数据源：问句匹配数据源名称、意图与字段标题 -->
{"size":10,
"query":{"multi_match":{"query":"${use_question!""}","fields":["datasourceName^3","intentions","schemas.title"]}}}
