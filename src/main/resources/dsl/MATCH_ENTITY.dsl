<#-- 标准词(excel推送)：按 field_name 折叠，inner_hits entity_collection 为该字段的标准词 -->
{"size":10,"fields":["field_name"],
"query":{"multi_match":{"query":"${use_question!""}","fields":["standard_name^2","synonyms"]}},
"collapse":{"field":"field_name.keyword","inner_hits":{"name":"entity_collection","size":20}}}
