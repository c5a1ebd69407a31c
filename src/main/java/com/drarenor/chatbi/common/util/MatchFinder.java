/*
 * Finds where a standard name and its synonyms occur in a question, ignoring case. It returns the
 * words as written in the question plus the configured terms to highlight. Every lowercased term
 * is scanned at all start positions, the hits are sorted by start, and they are walked in groups
 * of hits that begin before the group's first hit ends. Among hits nested in another, only the
 * longest becomes a matched word, while hits that overlap only partly are all kept.
 */
package com.drarenor.chatbi.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MatchFinder {

    /**
     * One occurrence in the question; end is exclusive, so end - start equals length.
     */
    public static class Match {
        String term;          // 原始匹配的字符串
        String highlightTerm; // 用于高亮的字符串（配置中的原始词）
        String termLower;     // 小写匹配字符串
        int start;            // 匹配开始位置
        int end;              // 匹配结束位置
        int length;           // 匹配的长度
        public Match(String term, String highlightTerm, String termLower, int start, int end) {
            this.term = term;
            this.highlightTerm = highlightTerm;
            this.termLower = termLower;
            this.start = start;
            this.end = end;
            this.length = termLower.length();
        }

    }

    /**
     * True when either span lies wholly inside the other, equal spans included.
     */
    public static boolean isCompletelyOverlapping(Match match1, Match match2) {
        return (match1.start >= match2.start && match1.end <= match2.end) ||
                (match2.start >= match1.start && match2.end <= match1.end);
    }

    public static List<String>[] findMatchesWithOverlap(String question, String standardName, List<String> synonyms) {
        // 将问题字符串转换为小写
        String questionLower = question.toLowerCase();

        // 将标准名称和近义词列表存入列表
        List<String> allTerms = new ArrayList<>();
        // Being first means standard-name hits sort ahead of synonym hits at the same start,
        // because List.sort is stable.
        allTerms.add(standardName); // 标准名称作为第一个元素
        allTerms.addAll(synonyms);

        List<String> allTermsLower = new ArrayList<>();
        for (String term : allTerms) {
            allTermsLower.add(term.toLowerCase());
        }

        // 存储所有匹配的字符串
        List<Match> matches = new ArrayList<>();

        // 遍历所有需要匹配的字符串列表
        for (int i = 0; i < allTermsLower.size(); i++) {
            String termLower = allTermsLower.get(i);
            int start = 0;
            // Restarting one character after the last hit also finds overlapping occurrences of
            // one term, e.g. "aa" in "aaa" at 0 and 1.
            while (true) {
                int x = questionLower.indexOf(termLower, start);
                if (x == -1) {
                    break;
                }
                int y = x + termLower.length();
                // Cut from the question rather than the lowercased copy, so the reported word
                // keeps the user's casing.
                String originalCase = question.substring(x, y); // 保留原始大小写
                String originalTerm = allTerms.get(i); // 获取原始字符串

                matches.add(new Match(originalCase, originalTerm, termLower, x, y));

                start = x + 1;
            }
        }

        // 排序匹配的结果，按照字符串的起始位置升序排列
        matches.sort(Comparator.comparingInt(m -> m.start));

        List<String> matchedWords = new ArrayList<>();
        List<String> highlightMatches = new ArrayList<>();

        int i = 0;
        while (i < matches.size()) {
            List<Match> currentGroup = new ArrayList<>();
            Match currentMatch = matches.get(i);
            currentGroup.add(currentMatch);
            // Only the first hit's end is compared, so a hit that overlaps a later group member
            // but starts at or after currentMatch.end opens a new group.
            int j = i + 1;

            // 找出重叠的匹配
            while (j < matches.size() && matches.get(j).start < currentMatch.end) {
                currentGroup.add(matches.get(j));
                j++;
            }
            // Example: standard name "test question" with synonyms "test" and "question" in "a
            // test question" gives hits 2-15, 2-6 and 7-15. All start before 15, so they form one
            // group and each is nested. Only "test question" becomes a matched word, while all
            // three configured terms go to highlightMatches.
            if (currentGroup.size() > 1) {
                // 处理完全重叠的匹配项
                List<Match> completeOverlapGroup = new ArrayList<>();
                List<Match> partialOverlapGroup = new ArrayList<>();

                for (int idx1 = 0; idx1 < currentGroup.size(); idx1++) {
                    boolean isComplete = false;
                    for (int idx2 = 0; idx2 < currentGroup.size(); idx2++) {
                        if (idx1 != idx2 && isCompletelyOverlapping(currentGroup.get(idx1), currentGroup.get(idx2))) {
                            isComplete = true;
                            break;
                        }
                    }
                    if (isComplete) {
                        completeOverlapGroup.add(currentGroup.get(idx1));
                    } else {
                        partialOverlapGroup.add(currentGroup.get(idx1));
                    }
                }
                if (!completeOverlapGroup.isEmpty()) {
                    // 完全重叠的项中保留最长的匹配项
                    Match longestMatch = Collections.max(completeOverlapGroup, Comparator.comparingInt(m -> m.length));
                    // The case-insensitive check against words already kept means a term found
                    // again later, in any casing, is added once with its first casing.
                    if (!matchedWords.stream().anyMatch(w -> w.toLowerCase().equals(longestMatch.termLower))) {
                        matchedWords.add(longestMatch.term);  // 使用原始字符串
                    }
                }
                // 对于部分重叠的项，直接添加未加入结果的
                for (Match match : partialOverlapGroup) {
                    if (!matchedWords.stream().anyMatch(w -> w.toLowerCase().equals(match.termLower))) {
                        matchedWords.add(match.term);  // 使用原始字符串
                    }
                }
                // 把所有重叠的项都加入 highlightMatches 中
                for (Match match : currentGroup) {
                    if (!highlightMatches.stream().anyMatch(w -> w.toLowerCase().equals(match.termLower))) {
                        highlightMatches.add(match.highlightTerm);  // 使用配置中的原始词
                    }
                }
            } else {
                // 如果no重叠，直接加入结果
                Match match = currentGroup.get(0);
                if (!matchedWords.stream().anyMatch(w -> w.toLowerCase().equals(match.termLower))) {
                    matchedWords.add(match.term);  // 使用原始字符串
                }
                if (!highlightMatches.stream().anyMatch(w -> w.toLowerCase().equals(match.termLower))) {
                    highlightMatches.add(match.highlightTerm);  // 使用配置中的原始词
                }

            }

            // 更新 i 跳过已处理的匹配
            i = (j > i + 1) ? j : i + 1;
        }

        // Index 0 holds the matched words in question casing, index 1 the configured terms to
        // highlight.
        return new List[]{matchedWords, highlightMatches};
    }

    public static void main(String[] args) {
        String question = "This is a test question";
        String standardName = "test";
        List<String> synonyms = Arrays.asList("exam", "quiz");

        // Only "test" occurs, at index 10, so both printed lists are [test].
        List<String>[] result = findMatchesWithOverlap(question, standardName, synonyms);

        System.out.println("Matched Words: " + result[0]);
        System.out.println("Highlight Matches: " + result[1]);
    }
}
