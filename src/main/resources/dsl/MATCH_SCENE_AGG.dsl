<#-- 场景中出现的全部应用编码 -->
{"size":0,
"aggs":{"applicationCode_agg":{"terms":{"field":"applicationCode.keyword","size":1000}}}}
