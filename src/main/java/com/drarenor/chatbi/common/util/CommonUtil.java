/*
 * Stateless static helpers for text and JSON: cutting a JSON object out of a model reply,
 * flattening row maps to comma-joined text, checking final punctuation, converting JSON arrays to
 * string maps, pulling out bracketed terms and finding the longest matching prefix. Only the
 * thread-local Random holds state, one instance per thread.
 */
package com.drarenor.chatbi.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 通用工具类
 */
public class CommonUtil {

    /** 每个线程一个随机数生成器 */
    public static final ThreadLocal<Random> randomS = ThreadLocal.withInitial(Random::new);

    /**
     * Non-greedy so each 【】 pair matches on its own; a greedy pattern would turn "【A】还是【B】" into
     * the single match "A】还是【B".
     */
    private static final Pattern BRACKET_PATTERN = Pattern.compile("【(.*?)】");

    /**
     * Holds both full-width Chinese and ASCII marks, plus the ellipsis character.
     */
    private static final String PUNCTUATIONS = "，。！？；：、,.!?;:…";

    private CommonUtil() {
    }

    /**
     * 取第一个"{"到最后一个"}"之间的文本（含大括号），用于从大模型回复中截出JSON。没有成对的大括号时返回null。
     */
    public static String extractDataBetweenBraces(String text) {
        if (text == null) {
            return null;
        }
        // Uses the first '{' and the last '}', so "a {x} b {y}" returns "{x} b {y}" as one span.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        // end < start also covers a '}' that appears only before the first '{': for "} {" start is
        // 2 and end is 0, giving null.
        if (start < 0 || end < start) {
            return null;
        }
        return text.substring(start, end + 1);
    }

    /**
     * 行数据转文本：每行的值用","连接（null为空串），行之间换行。首行通常是字段标题。
     */
    public static String mapToString(List<LinkedHashMap<String, Object>> dataList) {
        // Values keep each LinkedHashMap's insertion order and are not quoted: rows {a=1, b=null}
        // and {a=2, b=x} give "1," then a newline then "2,x".
        return dataList.stream()
                .map(row -> row.values().stream().map(v -> v == null ? "" : String.valueOf(v)).collect(Collectors.joining(",")))
                .collect(Collectors.joining("\n"));
    }

    /**
     * 最后一个字符是否为中英文标点，空串返回false
     */
    public static boolean isLastCharPunctuation(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Only the very last char is checked and nothing is trimmed, so "ok!" gives true and "ok!
        // " gives false.
        return PUNCTUATIONS.indexOf(text.charAt(text.length() - 1)) >= 0;
    }

    /**
     * JSON数组中每个对象转为字符串值的Map
     */
    public static List<Map<String, String>> jsonArrayToListMap(JSONArray jsonArray) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Object item : jsonArray) {
            // Every element must be a JSONObject or the cast throws ClassCastException; getString
            // turns numbers and nested objects into their text.
            JSONObject jsonObject = (JSONObject) item;
            Map<String, String> map = new HashMap<>();
            jsonObject.keySet().forEach(key -> map.put(key, jsonObject.getString(key)));
            result.add(map);
        }
        return result;
    }

    /**
     * 按出现顺序取出所有【】中的内容，如"【A】还是【B】？"得到[A, B]
     */
    public static List<String> getBracketValList(String text) {
        List<String> result = new ArrayList<>();
        Matcher matcher = BRACKET_PATTERN.matcher(text);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * 返回列表中作为text前缀的最长元素，没有时返回null
     */
    public static String LongestPrefixMatch(List<String> candidates, String text) {
        String match = null;
        for (String candidate : candidates) {
            // Only a strictly longer candidate replaces the match, so ties keep the earlier one;
            // candidates ["销售", "销售额"] with text "销售额同比" give "销售额".
            if (text.startsWith(candidate) && (match == null || candidate.length() > match.length())) {
                match = candidate;
            }
        }
        return match;
    }
}
