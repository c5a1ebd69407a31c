/*
 * Rewrites a report string and its array of numbered entries so that inline citations of the form
 * [ref_N] stay consistent with entries that begin with "[N]". The process pipeline first drops
 * entries nobody cites, then merges entries with the same title, and then renumbers everything by
 * array position. Each stage builds a fresh object and ends with reindexUrls. shiftRefs and
 * mergeJsonList instead add an offset to every number, so several reports can share one combined
 * entry array.
 */
package com.drarenor.chatbi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum JsonRefProcessor {
    InternalData("report", "datasets"),
    ExternalInsights("report", "urls"),
    FusionReport("report", "refs");

    /**
     * reportKey is "report" for every constant; urlsKey names the array of entries such as "[1]:
     * ...".
     */
    private String reportKey;
    private String urlsKey;

    private static final Pattern REF_PATTERN = Pattern.compile("\\[ref_(\\d+)]");
    private static final Pattern URL_INDEX_PATTERN = Pattern.compile("^\\[(\\d+)]");

    JsonRefProcessor(String reportKey, String urlsKey) {
        this.reportKey = reportKey;
        this.urlsKey = urlsKey;
    }

    public String getReportKey() {
        return reportKey;
    }

    public String getUrlsKey() {
        return urlsKey;
    }

    /**
     * Any failure falls back to returning the untouched input, such as a missing key, an entry not
     * starting with "[digits]", or a citation number too large for an int.
     */
    public JSONObject process(JSONObject input) {
        try {
            return reindexUrls(removeDuplicateUrls(removeNoneRef(input)));
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Keeps only entries whose 1-based array position is cited, numbering citations by first
     * appearance. Example: report "[ref_3] x [ref_1]" with entries a, b, c maps 3->1 and 1->2,
     * giving entries "[2]: a" and "[1]: c" with b dropped and array order kept. The final
     * reindexUrls then yields report "[ref_2] x [ref_1]" with entries "[1]: a" and "[2]: c".
     */
    public JSONObject removeNoneRef(JSONObject input) {
        String report = input.getString(reportKey);
        JSONArray urls = input.getJSONArray(urlsKey);

        // Step 1: 找出在 report 中被引用的所有 ref
        Pattern pattern = Pattern.compile("\\[ref_(\\d+)]");
        Matcher matcher = pattern.matcher(report);

        // LinkedHashSet keeps first-appearance order and ignores repeats, so a ref cited twice
        // gets one new number.
        Set<Integer> usedIndexes = new LinkedHashSet<>();
        while (matcher.find()) {
            usedIndexes.add(Integer.parseInt(matcher.group(1)));
        }

        // Step 2: 建立旧索引到新索引的映射
        Map<Integer, Integer> oldToNew = new HashMap<>();
        int newIndex = 1;
        for (Integer oldIndex : usedIndexes) {
            oldToNew.put(oldIndex, newIndex++);
        }

        // Step 3: 替换 report 中的 ref_i 为新的索引
        matcher = pattern.matcher(report);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int oldIndex = Integer.parseInt(matcher.group(1));
            int mappedIndex = oldToNew.get(oldIndex);
            matcher.appendReplacement(sb, "[ref_" + mappedIndex + "]");
        }
        matcher.appendTail(sb);
        String newReport = sb.toString();

        // Step 4: 根据新的索引过滤与重新排序 urls
        JSONArray newUrls = new JSONArray();
        // Citations are matched against array position, not the entry's own prefix; an entry not
        // starting with "[position]" keeps its prefix.
        for (int i = 0; i < urls.size(); i++) {
            String urlEntry = urls.getString(i);
            int urlIndex = i + 1;
            if (oldToNew.containsKey(urlIndex)) {
                int mappedIndex = oldToNew.get(urlIndex);
                // 替换开头的 [i] 为新的索引部分
                String updatedUrl = urlEntry.replaceFirst("^\\[" + urlIndex + "]", "[" + mappedIndex + "]");
                newUrls.add(updatedUrl);
            }
        }

        JSONObject output = new JSONObject();
        output.put(reportKey, newReport.replace("[ref_null]", ""));
        output.put(urlsKey, newUrls);
        // A citation with no entry at its position, such as [ref_5] with three entries, maps to a
        // number no rewritten entry carries, so reindexUrls turns it into [ref_null] and deletes
        // it.
        return reindexUrls(output);
    }

    /**
     * Entries with equal titles count as duplicates: the first is kept and citations of later
     * copies are redirected to it. Example: "[1]: [A](x)", "[2]: [B](y)", "[3]: [A](z)" with
     * report "[ref_1][ref_3] [ref_2]" gives redirect 3->1, then "[ref_1][ref_1] [ref_2]",
     * collapsed to "[ref_1] [ref_2]" with two entries.
     */
    public JSONObject removeDuplicateUrls(JSONObject input) {
        String report = input.getString(reportKey);
        JSONArray urls = input.getJSONArray(urlsKey);

        // The title is the link text of a "[n]: [title](" entry, otherwise all text after "[n]:".
        // Entries matching neither get the empty title, so they merge into the first such entry.
        Pattern linkPattern = Pattern.compile("^\\[\\d+]: \\[(.*?)]\\(");
        Pattern textPattern = Pattern.compile("^\\[\\d+]:\\s*(.*)$");
        Pattern refPattern = Pattern.compile("\\[ref_(\\d+)]");

        // 第一步：记录第一次出现的文本，及其它文本对应的保留索引；并建立 duplicateRedirect 映射
        Map<String, Integer> titleToKeptIndex = new HashMap<>();
        Map<Integer, Integer> duplicateRedirect = new HashMap<>(); // 重复文本ref => 被保留ref
        Map<Integer, String> indexToUrl = new LinkedHashMap<>();   // 去重后的 urls

        for (int i = 0; i < urls.size(); i++) {
            int idx = i + 1;
            String urlEntry = urls.getString(i);
            String title = "";

            Matcher m1 = linkPattern.matcher(urlEntry);
            Matcher m2 = textPattern.matcher(urlEntry);
            if (m1.find()) {
                title = m1.group(1).trim();
            } else if (m2.find()) {
                title = m2.group(1).trim();
            }

            if (titleToKeptIndex.containsKey(title)) {
                // 是重复对象，指向已有的 idx（保留 ref 的）
                duplicateRedirect.put(idx, titleToKeptIndex.get(title));
            } else {
                // 第一次出现
                titleToKeptIndex.put(title, idx);
                indexToUrl.put(idx, urlEntry); // 后续用于构建新的 urls
            }
        }

        // 第二步：替换 report 中的重复引用 ref -> 被保留的 ref
        Matcher matcher = refPattern.matcher(report);
        StringBuffer sbReport = new StringBuffer();
        while (matcher.find()) {
            int oldIndex = Integer.parseInt(matcher.group(1));
            int targetIndex = duplicateRedirect.getOrDefault(oldIndex, oldIndex);
            matcher.appendReplacement(sbReport, "[ref_" + targetIndex + "]");
        }
        matcher.appendTail(sbReport);
        report = sbReport.toString();

        // 第三步：重新排序所有 ref_x 到 1,2,3,...
        Map<Integer, Integer> oldToNew = new HashMap<>();
        int newIdx = 1;
        // The LinkedHashMap yields kept indexes in array order, so keeping 1 and 4 maps them to 1
        // and 2.
        for (Integer oldIndex : indexToUrl.keySet()) {
            oldToNew.put(oldIndex, newIdx++);
        }

        matcher = refPattern.matcher(report);
        StringBuffer finalReport = new StringBuffer();
        while (matcher.find()) {
            int oldIndex = Integer.parseInt(matcher.group(1));
            // A cited number with no kept entry becomes [ref_null] here, which is stripped when
            // the output is built.
            matcher.appendReplacement(finalReport, "[ref_" + oldToNew.get(oldIndex) + "]");
        }
        matcher.appendTail(finalReport);

        // 第四步：构建新的 urls，重排前缀 ref index
        JSONArray newUrls = new JSONArray();
        for (Map.Entry<Integer, String> entry : indexToUrl.entrySet()) {
            int oldIndex = entry.getKey();
            int mappedIndex = oldToNew.get(oldIndex);
            String updatedUrl = entry.getValue().replaceFirst("^\\[" + oldIndex + "]", "[" + mappedIndex + "]");
            newUrls.add(updatedUrl);
        }

        // 替换连续重复引用为一次
        String cleanedReport = finalReport.toString().replaceAll("(\\[ref_\\d+])\\1+", "$1");

        JSONObject output = new JSONObject();
        // Collapsing runs after renumbering, so a redirect that places two identical citations
        // side by side leaves one. The backreference matches only exact repeats like
        // "[ref_2][ref_2]".
        output.put(reportKey, cleanedReport.replace("[ref_null]", ""));
        output.put(urlsKey, newUrls);
        return reindexUrls(output);
    }

    /**
     * Uses each entry's leading number as its old index and its array position as the new one.
     * Citations of numbers no entry carries are removed. If two entries share a number, the later
     * position wins.
     */
    public JSONObject reindexUrls(JSONObject input) {
        String report = input.getString(reportKey);
        JSONArray urls = input.getJSONArray(urlsKey);

        // Step 1: 解析引用和 urls 行号
        Pattern refPattern = Pattern.compile("\\[ref_(\\d+)]");
        Map<Integer, Integer> oldToNew = new HashMap<>();

        // 记录 urls 中原有编号到新顺序的映射
        for (int i = 0; i < urls.size(); i++) {
            // An entry without a leading "[digits]" throws here.
            int oldIndex = Integer.parseInt(urls.getString(i).substring(1, urls.getString(i).indexOf("]")));
            oldToNew.put(oldIndex, i + 1);
        }

        // Step 2: 替换 report 中的 ref_x
        Matcher matcher = refPattern.matcher(report);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int oldIndex = Integer.parseInt(matcher.group(1));
            matcher.appendReplacement(sb, "[ref_" + oldToNew.get(oldIndex) + "]");
        }
        matcher.appendTail(sb);
        String newReport = sb.toString();

        // Step 3: 更新 urls 列表中的引用顺序
        JSONArray newUrls = new JSONArray();
        for (int i = 0; i < urls.size(); i++) {
            // 为每个 url 添加一个新的顺序引用
            int newIndex = i + 1;
            String updatedUrl = urls.getString(i).replaceFirst("^\\[\\d+]", "[" + newIndex + "]"); // 修改引用为新的顺序
            newUrls.add(updatedUrl);
        }

        // Step 4: 输出可读结果
        JSONObject output = new JSONObject();
        output.put(reportKey, newReport.replace("[ref_null]", ""));
        output.put(urlsKey, newUrls);

        return output;
    }

    /**
     * Adds offset to every [ref_N] and to each entry's leading [N]; entries without that prefix
     * are copied as is. With offset 2, [ref_1] and "[1]: a" become [ref_3] and "[3]: a".
     */
    public JSONObject shiftRefs(JSONObject input, int offset) {
        String report = input.getString(reportKey);
        JSONArray urls = input.getJSONArray(urlsKey);

        // --- Step 1: 修改 report 中的引用 ---
        Matcher matcher = REF_PATTERN.matcher(report);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int oldIndex = Integer.parseInt(matcher.group(1));
            int newIndex = oldIndex + offset;
            matcher.appendReplacement(sb, "[ref_" + newIndex + "]");
        }
        matcher.appendTail(sb);
        String newReport = sb.toString();

        // --- Step 2: 修改 urls 中的引用索引 ---
        JSONArray newUrls = new JSONArray();
        for (int i = 0; i < urls.size(); i++) {
            String urlEntry = urls.getString(i);
            Matcher um = URL_INDEX_PATTERN.matcher(urlEntry);
            if (um.find()) {
                int oldIndex = Integer.parseInt(um.group(1));
                int newIndex = oldIndex + offset;
                String updatedUrl = um.replaceFirst("[" + newIndex + "]");
                newUrls.add(updatedUrl);
            } else {
                // 如果没匹配到编号，直接保留
                newUrls.add(urlEntry);
            }
        }
        // --- Step 3: 返回结果 ---
        input.put(reportKey, newReport);
        // Writes into the given object and returns it, so the caller's input is changed.
        input.put(urlsKey, newUrls);
        return input;
    }

    public JSONObject mergeJsonList(List<JSONObject> inputs) {
        return mergeJsonList(inputs, 0);
    }

    /**
     * Shifts each input by initOffset plus the count of entries collected before it. With
     * initOffset 0, A with two entries stays as is, and B is shifted by 2, so its [ref_1] becomes
     * [ref_3]. The report key holds the list of shifted input objects, not a joined text.
     */
    public JSONObject mergeJsonList(List<JSONObject> inputs, int initOffset) {
        List<JSONObject> mergedReport = new ArrayList<>();
        JSONArray mergedUrls = new JSONArray();
        int offset = initOffset;
        for (int i = 0; i < inputs.size(); i++) {
            JSONObject current = inputs.get(i);
            if (offset > 0) {
                current = shiftRefs(current, offset);
            }
            mergedReport.add(current);
            mergedUrls.addAll(current.getJSONArray(urlsKey));
            offset = mergedUrls.size() + initOffset;
        }
        JSONObject result = new JSONObject();
        result.put(reportKey, mergedReport);
        result.put(urlsKey, mergedUrls);
        return result;
    }

    // 示例用法
    public static void main(String[] args) {
        // The sample cites [ref_1] and [ref_2] but lists one dataset entry, so process drops
        // [ref_2] and keeps [ref_1] with entry "[1]: ...".
        String jsonStr = "{\"report\": \"根据2025年各季度的利润数据分析，以下是关键发现：\n" +
                "1. 2025年第一季度的利润总额为34468.48万元 [ref_1][ref_2]。\n" +
                "2. 与2024年同期相比，2025年第一季度的利润总额同比增长了100%，主要原因是2024年同期利润为零 [ref_1]。\n" +
                "3. 数据中缺少2025年第二季度及之后的利润数据，因此无法全面分析季度间的波动情况或季节性趋势。\",\"datasets\": [\"[1]: 数据集[利润]\"]}";

        // 解析 JSON 字符串
        JSONObject input = JSON.parseObject(jsonStr);

        // 使用 JsonRefProcessor 进行处理
        JSONObject output = JsonRefProcessor.InternalData.process(input);

        // 输出处理后的结果
        System.out.println(JSON.toJSONString(output, true));
    }
}
