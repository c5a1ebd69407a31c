<#-- 规则：索引 scrumbi_{类型}_pattern 中的全部规则 -->
{"size":1000,"query":{"match_all":{}}}
