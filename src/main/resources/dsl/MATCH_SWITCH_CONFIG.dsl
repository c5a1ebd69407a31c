<#-- 开关配置：按开关名取 -->
{"size":1,
"query":{"term":{"switchName.keyword":"${switchName!""}"}}}
