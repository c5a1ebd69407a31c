/*
 * Static helpers that turn lists, metric descriptions held as fastjson objects, and plain JSON
 * objects or arrays into prompt text, Markdown tables or pretty-printed JSON, and that slice
 * strings around prefixes, dots, paths and code fences. The only shared state is two precompiled
 * regex constants. The metric builders and translateName get display names through
 * getNameBylocale, which reads metric.lang[key][locale] and falls back to the given default name.
 * Every method is independent, so no call order is needed.
 */
package com.drarenor.chatbi.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.constant.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 **/
public class StringUtil {

    /**
     * Wraps each element in 【】, puts 、 between all but the last two, and puts 还是 before the last
     * one for locale zh_CN or 還是 for any other locale, null included, then appends ？. For example
     * ["A","B","C"] with zh_CN gives 【A】、【B】还是【C】？, and a single element gives 【A】？. A null or
     * empty list gives "" with no question mark.
     */
    public static String formatListToBrackets(List<String> elements, String locale) {
        if(elements == null || elements.isEmpty()){
            return "";
        }

        StringBuilder formattedString = new StringBuilder();

        for (int i = 0; i < elements.size(); i++) {
            formattedString.append("【").append(elements.get(i)).append("】");

            // Add "、" except for the last two elements
            if (i < elements.size() - 2) {
                formattedString.append("、");
            }
            // Add "还是" before the last element
            else if (i < elements.size() - 1) {
                formattedString.append("zh_CN".equals(locale) ? "还是" : "還是");
            }
        }

        // 添加问号
        formattedString.append("？");

        return formattedString.toString();
    }

    /*
    取前缀后面的字符串
     */
    public static String substringByPrefix(String fullString, String prefix) {
        // Cuts after the first occurrence of prefix anywhere in the string, not only at its start,
        // so ("x.a.b", "a.") gives "b". An empty or null string or prefix, or a prefix that does
        // not occur, returns fullString unchanged.
        if (StringUtils.isEmpty(fullString) || StringUtils.isEmpty(prefix)) {
            return fullString;
        }
        int startIndex = fullString.indexOf(prefix);
        if (startIndex != -1) {
            startIndex += prefix.length();
            return fullString.substring(startIndex);
        }
        return fullString;
    }

    /*
    表名纠正，将非法字符替换为下划线
     */
    public static String correctTableName(String tableName) {
        // Each entry of Constants.ERROR_CHAR_LIST is used as a regex and applied in array order,
        // with each match replaced by "_". Regex metacharacters in an entry therefore act as
        // patterns. A null tableName throws NullPointerException at replaceAll, and every step is
        // printed to standard output.
        System.out.println("Original Table Name: " + tableName);
        for(int i = 0; i < Constants.ERROR_CHAR_LIST.length; i++){
            String regex = Constants.ERROR_CHAR_LIST[i];
            System.out.println("Replacing regex: " + regex);
            tableName = tableName.replaceAll(regex, "_");
            System.out.println("After replacement: " + tableName);
        }
        return tableName;
    }

    /*
    使用正则表达式，把str头尾部的所有换行符去掉
     */
    public static String trimNewLines(String str) {
        // A blank input, meaning null, empty or whitespace only, yields null rather than "".
        if (StringUtils.isBlank(str)) {
            return null;
        }
        // Only \n runs at the very start and end are removed, while \r, spaces and inner newlines
        // stay, so "\n\nab\n" becomes "ab".
        return str.replaceAll("(^[\n]+)|([\n]+$)", "");
    }

    /**
     * Joins the same way as formatListToBrackets but always uses 和 before the last element and
     * adds no question mark, so ["A","B"] gives 【A】和【B】.
     */
    public static String formatListToBracketsV2(List<String> elements) {
        if(elements == null || elements.isEmpty()){
            return "";
        }

        StringBuilder formattedString = new StringBuilder();

        for (int i = 0; i < elements.size(); i++) {
            formattedString.append("【").append(elements.get(i)).append("】");

            // Add "、" except for the last two elements
            if (i < elements.size() - 2) {
                formattedString.append("、");
            }
            // Add "and" before the last element
            else if (i < elements.size() - 1) {
                formattedString.append("和");
            }
        }
        return formattedString.toString();
    }

    /**
     * Builds a Markdown bullet list with one "- **name**：" entry per metric, followed by one
     * indented line per field. It returns null when the list or the locale is empty.
     */
    public static String buildSentencesParam4Metric(List<JSONObject> metricList, String locale) {
        if(CollectionUtils.isEmpty(metricList) || StringUtils.isEmpty(locale)){
            return null;
        }

        StringBuilder res = new StringBuilder();

        for(JSONObject metric : metricList){
            String metricTemplate = "- **%s**：\n%s";
            // The metric heading uses lang.sceneTitle[locale] when that value is present and falls
            // back to metricName otherwise.
            String metricName = getNameBylocale(metric.getString("metricName"), locale, metric, "sceneTitle");
            String metricDesc = StringUtils.isEmpty(metric.getString("description"))? "": metric.getString("description");
            // A missing fieldSchema becomes an empty array, so the metric is still printed with no
            // field lines. A value that is present but is not a JSONArray throws
            // ClassCastException.
            JSONArray fieldSchemas = (JSONArray) metric.getOrDefault("fieldSchema", new JSONArray());
            StringBuilder schemasRes = new StringBuilder();

            for(Object obj : fieldSchemas){
                String schemaTemplate = "  - **%s** %s %s";
                JSONObject fieldSchema = (JSONObject)obj;
                String schemaType = fieldSchema.getString("dataType");
                String schemaDesc = StringUtils.isEmpty(fieldSchema.getString("description"))? "": fieldSchema.getString("description");
                String schemaTitle = getNameBylocale(fieldSchema.getString("title"), locale, fieldSchema, "title");

                // 查看是否有 枚举参数， [{"description": "南方", "value": "S"}]，将枚举参数加到schemaDesc里
                if(CollectionUtils.isNotEmpty(fieldSchema.getJSONArray("enums"))){
                    JSONArray enums = fieldSchema.getJSONArray("enums");
                    JSONArray enumsArray = new JSONArray();
                    for (Object enum1 : enums){
                        if(!Objects.isNull(enum1)){
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("description", ((JSONObject)enum1).getString("description"));
                            jsonObject.put("value", ((JSONObject)enum1).getString("value"));
                            enumsArray.add(jsonObject);
                        }
                    }
                    String enumsString = enumsArray.toString();
                    schemaDesc = schemaDesc + enumsString;
                }

                // The defaultDate marker is added only when the field's defaultDate reads exactly
                // "true". Any other value leaves the third slot of the line empty.
                String defaultDate = "true".equals(fieldSchema.getString("defaultDate")) ? "defaultDate" : "";
                // Fills the template in title, dataType, marker order, for example "  - **Region**
                // string defaultDate".
                String schemasFormat = String.format(schemaTemplate, schemaTitle, schemaType, defaultDate);
                schemasRes.append(schemasFormat).append("\n");
            }

            String metricFormat = String.format(metricTemplate, metricName, schemasRes.toString());
            res.append(metricFormat).append("\n");
        }
        return res.toString();
    }

    /**
     * Builds a list shaped like [{metric, fields:[{name, type, enums?}]}] and returns it as
     * indented JSON text. It returns null when the list or the locale is empty.
     */
    public static String buildSentencesParamNoneMetric(List<JSONObject> metricList, String locale) {
        if(CollectionUtils.isEmpty(metricList) || StringUtils.isEmpty(locale)){
            return null;
        }

        List<JSONObject> resList = new ArrayList<>();

        // 指标设定
        for(JSONObject metric : metricList){

            String name = metric.getString("metricName");
            // Metrics without a metricName are labeled by datasetName before localization is
            // applied.
            if(StringUtils.isEmpty(name)){
                name = metric.getString("datasetName");
            }
            JSONObject metricRes = new JSONObject();
            String metricName = getNameBylocale(name, locale, metric, "sceneTitle");
            metricRes.put("metric", metricName);

            JSONArray fieldSchemas = (JSONArray) metric.getOrDefault("fieldSchema", new JSONArray());
            List<JSONObject> schemasRes = new ArrayList<>();

            for(Object obj : fieldSchemas){
                JSONObject fieldRes = new JSONObject();
                JSONObject fieldSchema = (JSONObject)obj;
                String schemaType = fieldSchema.getString("dataType");
                String schemaTitle = getNameBylocale(fieldSchema.getString("title"), locale, fieldSchema, "title");
                fieldRes.put("name", schemaTitle);
                fieldRes.put("type", schemaType);

                // 查看是否有 枚举参数， [{"description": "南方", "value": "S"}]
                if(CollectionUtils.isNotEmpty(fieldSchema.getJSONArray("enums"))){
                    JSONArray enums = fieldSchema.getJSONArray("enums");
                    JSONArray enumsArray = new JSONArray();
                    for (Object enum1 : enums){
                        if(!Objects.isNull(enum1)){
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("description", ((JSONObject)enum1).getString("description"));
                            jsonObject.put("value", ((JSONObject)enum1).getString("value"));
                            enumsArray.add(jsonObject);
                        }
                    }
                    fieldRes.put("enums", enumsArray);
                }
                schemasRes.add(fieldRes);
            }
            metricRes.put("fields", schemasRes);
            resList.add(metricRes);
        }
        // Gson serializes the fastjson JSONObject values as maps, so each object becomes a JSON
        // object in the pretty-printed output.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // 使用Gson将JSON对象转换为格式化的JSON字符串
        return gson.toJson(resList);
    }

    /**
     * Finds the first metric whose metricName equals the given name exactly and returns its
     * localized sceneTitle. When no metric matches, the name is returned unchanged. A null name
     * throws NullPointerException as soon as the list has an element.
     */
    public static String translateName(String mixTargetMetricName, List<JSONObject> metricList, String locale) {
        String name = mixTargetMetricName;
        Optional<JSONObject> first = metricList.stream().filter(m -> mixTargetMetricName.equals(m.getString("metricName"))).findFirst();
        if(!first.isPresent()){
            return name;
        }
        JSONObject metric = first.get();
        return getNameBylocale(mixTargetMetricName, locale, metric, "sceneTitle");
    }

    /**
     * Walks metric.lang, then [key], then [locale], and returns defaultName if any level is
     * missing or the final value is empty. For example, lang {"title":{"en_US":"Region"}} with key
     * "title" gives "Region" for en_US and defaultName for zh_CN.
     */
    public static String getNameBylocale(String defaultName, String locale, JSONObject metric, String key){
        JSONObject lang = metric.getJSONObject("lang");
        if(Objects.isNull(lang)){
            return defaultName;
        }
        JSONObject sceneTitle = lang.getJSONObject(key);
        if(Objects.isNull(sceneTitle)){
            return defaultName;
        }
        return StringUtils.isEmpty(sceneTitle.getString(locale))?defaultName:sceneTitle.getString(locale);
    }

    /**
     * Returns 1-based indexes spaced by the integer quotient totalSize/sampleSize. For example,
     * total 10 and sample 3 give an interval of 3 and the indexes 1, 4 and 7. When totalSize is at
     * most sampleSize, it returns 1..totalSize. A sampleSize of 0 with a positive total throws
     * ArithmeticException.
     */
    public static List<Integer> fetchBalancedSampleIndexs(int totalSize, int sampleSize) {
        List<Integer> sampleIndexs = new ArrayList<>();

        // 如果总数小于采样大小，返回全部
        if (totalSize <= sampleSize) {
            for (int i = 0; i < totalSize; i++) {
                sampleIndexs.add(i + 1);
            }
            return sampleIndexs;
        }

        // 计算采样间隔
        int interval = totalSize / sampleSize;

        // 均匀采样
        for (int i = 0; i < sampleSize; i++) {
            int index = i * interval;
            sampleIndexs.add(index+1);
        }

        return sampleIndexs;
    }

    /**
     * Produces a two-column Key | Value table with one row per key. Values are written with their
     * toString form, and pipe characters inside values are not escaped.
     */
    public  static String JsonToMarkdownJSONJava(JSONObject jsonObject) {
        StringBuilder markdown = new StringBuilder();

        // 添加表头
        markdown.append("| Key | Value |\n");
        markdown.append("|-----|-------|\n");

        // 遍历JSON对象的键值对
        jsonObject.keySet().forEach(key -> {
            markdown.append("| ").append(key).append(" | ").append(jsonObject.get(key)).append(" |\n");
        });

        return markdown.toString();
    }

    /**
     * 将JSONObject转换为Markdown表格格式
     * @param jsonObject 输入的JSONObject对象
     * @return Markdown格式的表格字符串
     */
    public static String convertObjectToMarkdown(JSONObject jsonObject) {
        // Produces a one-row table whose columns follow the keySet iteration order. A null value
        // is written as the text "null" by StringBuilder.append.
        StringBuilder markdown = new StringBuilder();

        // 获取所有键名
        Set<String> keys = jsonObject.keySet();
        List<String> keyList = new ArrayList<>(keys);

        // 生成表头
        markdown.append("|");
        for (String key : keyList) {
            markdown.append(" ").append(key).append(" |");
        }
        markdown.append("\n");

        // 生成分隔线
        markdown.append("|");
        for (String key : keyList) {
            markdown.append("---|");
        }
        markdown.append("\n");

        // 生成表格内容
        markdown.append("|");
        for (String key : keyList) {
            Object value = jsonObject.get(key);

            // 处理嵌套对象或数组的情况
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).toString();
            } else if (value instanceof JSONArray) {
                value = ((JSONArray) value).toString();
            }

            markdown.append(" ").append(value).append(" |");
        }
        markdown.append("\n");

        return markdown.toString();
    }

    /**
     * 将JSONArray转换为Markdown表格格式
     * @param jsonArray 输入的JSONArray对象
     * @return Markdown格式的表格字符串
     */
    public static String convertArrayToMarkdown(JSONArray jsonArray) {
        // The header comes only from the first element's keys. Keys found only in later elements
        // are dropped, and keys missing from an element give an empty cell. Array values are
        // joined with 、, so ["a","b"] becomes a、b.
        if (jsonArray.isEmpty()) {
            return "";
        }

        StringBuilder markdown = new StringBuilder();

        // 获取第一个JSONObject用于生成表头
        JSONObject firstObject = jsonArray.getJSONObject(0);
        Set<String> keys = firstObject.keySet();
        List<String> keyList = new ArrayList<>(keys);

        // 生成表头
        markdown.append("|");
        for (String key : keyList) {
            markdown.append(" ").append(key).append(" |");
        }
        markdown.append("\n");

        // 生成分隔线
        markdown.append("|");
        for (String key : keyList) {
            markdown.append("---|");
        }
        markdown.append("\n");


        for(int i = 0 ; i < jsonArray.size(); i++){
            JSONObject obj = jsonArray.getJSONObject(i);
            markdown.append("|");
            for (String key : keyList) {
                Object value = obj.get(key);

                // 处理嵌套对象或数组的情况
                if (value == null) {
                    value = "";
                } else if (value instanceof JSONObject) {
                    value = ((JSONObject) value).toString();
                } else if (value instanceof JSONArray) {
                    JSONArray valueJSONArray = (JSONArray)value;
                    StringBuilder result = new StringBuilder();
                    for(int k = 0 ; k < valueJSONArray.size(); k++){
                        result.append(valueJSONArray.get(k));
                        if(k < valueJSONArray.size() - 1){
                            result.append("、");
                        }
                    }
                    value = result.toString();
                }

                markdown.append(" ").append(value).append(" |");
            }
            markdown.append("\n");
        }

        return markdown.toString();
    }

    /**
     * Matches an optional sign, digits with an optional fraction and an optional exponent. It
     * accepts "7", "-0.5", ".5" and "1e10", and rejects "5.", "1,000" and any surrounding spaces.
     */
    private static final String NUMBER_REGEX = "^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?$";

    /**
     * 检查字符串是否是数字（整数或小数）
     * @param str 待检查的字符串
     * @return 如果是数字返回true，否则返回false
     */
    public static boolean isNumber(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        return str.matches(NUMBER_REGEX);
    }

    /**
     * 去除最后一个指定字符及其之前的所有内容
     * @param orgString 需要处理的原始字符串
     * @return 处理后的字符串
     */
    public static String getStringAfterLastChar(String orgString, String lastChar) {
        // Skips exactly one character past the last occurrence. The rule fits a one-character
        // delimiter: ("a#b#c", "#") gives "c", while a longer delimiter such as "::" leaves its
        // remaining characters, so ("a::b", "::") gives ":b". When there is no occurrence, the
        // input is returned unchanged.
        int lastHashIndex = orgString.lastIndexOf(lastChar);
        return lastHashIndex != -1 ? orgString.substring(lastHashIndex + 1) : orgString;
    }

    /**
     * 将JSON数据集转换为Markdown格式文本
     * @param metrics JSON格式的数据集
     * @return Markdown格式的字符串
     */
    public static String convertJsonToMarkdown(JSONArray metrics) {
        // Writes an H2 heading, a description line and the metric id for each metric, then a
        // six-column field table, and ends the metric with a horizontal rule. Each metric must
        // carry a fieldSchema array, because a missing one makes fields null and fields.size()
        // then throws.
        StringBuilder markdown = new StringBuilder();

        for (int i = 0; i < metrics.size(); i++) {
            JSONObject metric = metrics.getJSONObject(i);
            String metricName = metric.getString("metricName");
            String metricId = metric.getString("metricId");
            String description = metric.getString("description");

            // 添加指标标题和基本信息
            markdown.append("## ").append(metricName).append("\n\n");
            markdown.append("**描述**：").append(description != null ? description : "-").append("  \n");
            markdown.append("**Metric ID**：`").append(metricId).append("`\n\n");

            // 构建表格列头
            markdown.append("| 字段名 (name) | 字段说明 (title) | 数据类型 | 描述 | 枚举值 | 示例数据 |\n");
            markdown.append("|---------------|------------------|----------|------|--------|----------|\n");

            // 遍历字段数据，生成表格内容
            JSONArray fields = metric.getJSONArray("fieldSchema");
            for (int j = 0; j < fields.size(); j++) {
                JSONObject field = fields.getJSONObject(j);
                String name = field.getString("name");
                String title = field.getString("title");
                String dataType = field.getString("dataType");
                String fieldDesc = field.getString("description");

                // 处理枚举字段
                StringBuilder enumBuilder = new StringBuilder();
                JSONArray enums = field.getJSONArray("enums");
                // Enum entries are written as value=description pairs separated by newlines inside
                // the single cell. A missing enums array leaves the cell as "-".
                if (enums != null) {
                    for (int k = 0; k < enums.size(); k++) {
                        JSONObject enumItem = enums.getJSONObject(k);
                        enumBuilder.append(enumItem.getString("value")).append("=")
                                .append(enumItem.getString("description"));
                        if (k < enums.size() - 1) {
                            enumBuilder.append("\n");
                        }
                    }
                }
                StringBuilder sampleBuilder = new StringBuilder();
                // 生成表格行
                markdown.append("| `").append(name).append("` ")
                        .append("| ").append(title != null ? title : "-").append(" | ")
                        .append(dataType != null ? dataType : "-").append(" | ")
                        .append(fieldDesc != null ? fieldDesc : "-").append(" | ")
                        .append(enumBuilder.length() > 0 ? enumBuilder : "-").append(" | ")
                        .append(sampleBuilder.length() > 0 ? sampleBuilder : "-").append(" |\n");  // 示例数据占位符
            }

            markdown.append("\n---\n\n");  // 添加分隔线
        }

        return markdown.toString();
    }

    /**
     * Returns the text after the last dot, so "report.tar.gz" gives "gz". It returns "" for null,
     * for input without a dot and for input ending in a dot.
     */
    public static String getLastContent(String input) {
        if (input == null) {
            return "";
        }
        int lastDotIndex = input.lastIndexOf('.');
        if (lastDotIndex == -1 || lastDotIndex == input.length() - 1) {
            return ""; // 没有点或点在最后一位，返回空字符串
        }
        return input.substring(lastDotIndex + 1);
    }

    /**
     * Works like getLastContent but keeps the dot, so "report.tar.gz" gives ".gz".
     */
    public static String getLastDotAndContent(String input) {
        if (input == null) {
            return "";
        }
        int lastDotIndex = input.lastIndexOf('.');
        if (lastDotIndex == -1 || lastDotIndex == input.length() - 1) {
            return ""; // 没有点或点在最后一位，返回空字符串
        }
        // 从最后一个点开始截取（包括点）
        return input.substring(lastDotIndex);
    }

    /**
     * Returns the text before the last dot, so "report.tar.gz" gives "report.tar". When the only
     * dot is at index 0, as in ".env", or there is no dot at all, the whole string comes back.
     */
    public static String getContentBeforeLastDot(String input) {
        if (input == null) {
            return "";
        }
        int lastDotIndex = input.lastIndexOf('.');
        if (lastDotIndex <= 0) {
            // 如果没有点，返回整个字符串；如果点在开头，返回整个字符串
            return input;
        }
        return input.substring(0, lastDotIndex);
    }

    /**
     * 取文件所在的目录名作为知识类型
     * docs/group/datainfo/ddd.txt knowledgeType ---> datainfo
     * @param filename 文件路径
     * @return 目录名，匹配不到时返回null
     */
    public static String getKnowledgeType(String filename){
        // 定义正则表达式
        Pattern pattern = Pattern.compile(".*/([^/]+)/[^/]+$");
        // The greedy .* makes group 1 the last directory before the file name. The pattern needs
        // at least two slashes, so "docs/group/datainfo/ddd.txt" gives "datainfo" while
        // "datainfo/ddd.txt" gives null. A null filename throws NullPointerException.
        Matcher matcher = pattern.matcher(filename);

        if (matcher.find()) {
            return matcher.group(1);
        }else{
            return null;
        }
    }

    /**
     * Each fenced block, with an optional word tag and whitespace before its newline, is replaced
     * by its trimmed body plus a newline. quoteReplacement keeps $ and \ in that body literal. An
     * unclosed fence is left as is, and the whole result is trimmed, so "```sql\nSELECT 1\n```"
     * gives "SELECT 1".
     */
    public static String removeCodeFences(String markdown) {
        if (markdown == null || markdown.isEmpty()) {
            return markdown;
        }
        // 增强正则表达式以匹配各种变体
        Pattern pattern = Pattern.compile("(?s)```\\s*\\w*\\s*\\n(.*?)```");
        Matcher matcher = pattern.matcher(markdown);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // 提取代码块内容
            matcher.appendReplacement(sb,
                    Matcher.quoteReplacement(matcher.group(1).trim() + "\n"));
        }
        matcher.appendTail(sb);

        // 去除首尾空白
        return sb.toString().trim();
    }

    // 预编译正则表达式以提高性能
    private static final Pattern CODE_BLOCK_PATTERN =
            Pattern.compile("(?s)```[a-zA-Z]*\\r?\\n(.*?)\\r?\\n```");

    /**
     * 去除Markdown代码块的围栏标记，保留其中内容
     * @param content 包含Markdown代码块的原始内容
     * @return 清理后的纯文本内容
     */
    public static String cleanMarkdownTags(String content) {
        // CODE_BLOCK_PATTERN needs a line break right after a letters-only tag and another right
        // before the closing fence. Fences tagged like "c++", or with a space after the backticks,
        // stay untouched, and the inner text keeps its own whitespace.
        if (content == null || content.isEmpty()) {
            return content;
        }

        // 使用正则表达式匹配并替换代码块标记
        Matcher matcher = CODE_BLOCK_PATTERN.matcher(content);
        return matcher.replaceAll("$1");
    }


    /**
     * Demonstrates splitStringByFirstOccurrence by printing "hello world, " and "va is fun", split
     * at the first "ja".
     */
    public static void main(String[] args) {
        // 示例1：正常拆分
        String originalStr = "hello world, java is fun";
        String targetStr = "ja";
        try {
            String[] result = splitStringByFirstOccurrence(originalStr, targetStr);
            System.out.println("截取的前面部分：" + result[0]);
            System.out.println("截取的后面部分：" + result[1]);
        } catch (IllegalArgumentException e) {
            System.out.println("错误：" + e.getMessage());
        }
    }

    /**
     * 从原始字符串中截取被拆分字符串首次出现前后的子字符串
     * @param originalStr 被截取的原始字符串
     * @param splitStr 用于分割的字符串
     * @return 包含两个元素的数组，第一个元素为前半部分，第二个元素为后半部分；无法拆分时两个元素均为原始字符串
     */
    public static String[] splitStringByFirstOccurrence(String originalStr, String splitStr) {
        // Always returns two elements. Null or empty inputs, or a splitStr that does not occur,
        // return the original string, even if it is null, in both slots. Only the first occurrence
        // is cut, so ("a-b-c", "-") gives ["a", "b-c"].
        if (originalStr == null || originalStr.isEmpty()) {
            return new String[]{originalStr, originalStr};
        }
        if (splitStr == null || splitStr.isEmpty()) {
            return new String[]{originalStr, originalStr};
        }

        int firstIndex = originalStr.indexOf(splitStr);
        if (firstIndex == -1) {
            return new String[]{originalStr, originalStr};
        }

        int endIndex = firstIndex + splitStr.length();
        String beforePart = originalStr.substring(0, firstIndex);
        String afterPart = originalStr.substring(endIndex);

        return new String[]{beforePart, afterPart};
    }

}
