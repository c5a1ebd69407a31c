/*
 * Turns a sentence plus a set of matched tokens, each holding its text and start and end offsets
 * in the sentence, into one left-to-right segmentation. process sorts the tokens, preprocess adds
 * filler tokens for uncovered stretches, filterOverlappingTokens drops tokens already covered, and
 * generateWordSegmentationGraph trims the remaining partial overlaps before letting Token.merge
 * join adjacent pairs. The caller's list is sorted and extended in place, so it changes during the
 * call.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tokenizer {

    /**
     * Offsets must lie within originalSentence, and each token's text length must equal end -
     * start, because gap filling and trimming both cut strings by these offsets. An empty token
     * list yields one token covering the whole sentence, or no token for an empty sentence.
     */
    public static List<Token> process(String originalSentence, List<Token> tokens) {
        // 按开始位置进行排序
        tokens.sort((Token token1, Token token2) -> token1.getStart() - token2.getStart());

        // 预处理，将粗滤信息补全
        List<Token> reprocessedTokens = preprocess(originalSentence, tokens);

        // 过滤重叠的Token
        List<Token> filteredTokens = filterOverlappingTokens(reprocessedTokens);

        // 构建词图
        return generateWordSegmentationGraph(filteredTokens);
    }

    /**
     * Each gap between lastEnd and the next token's start becomes a filler token cut from the
     * sentence. lastEnd takes the maximum so that a short token nested in a longer one cannot
     * reopen a stretch that is already covered. With the demo tokens (0,2), (3,6), (4,6) and (4,7)
     * on a 9-character sentence, the fillers are (2,3) and (7,9).
     */
    private static List<Token> preprocess(String originalSentence, List<Token> tokens) {
        // 创建一个新的列表用于存储新增的Token
        List<Token> newTokens = new ArrayList<>();
        
        // 记录上一个已处理Token的结束位置
        int lastEnd = 0;

        // 遍历已排序的Token列表
        for (Token token : tokens) {
            // 如果当前Token的开始位置大于上一个Token的结束位置
            if (token.getStart() > lastEnd) {
                // 创建一个新Token填充未匹配的空白区域
                Token newToken = new Token(originalSentence.substring(lastEnd, token.getStart()), lastEnd, token.getStart());
                // 将新创建的Token添加到新Token列表中
                newTokens.add(newToken);
            }
            // 更新lastEnd为当前Token的结束位置，如果当前Token的结束位置大于lastEnd
            lastEnd = Math.max(lastEnd, token.getEnd());
        }

        // 如果最后一个Token的结束位置小于原句的长度，处理末尾的空白区域
        if (lastEnd < originalSentence.length()) {
            // 创建一个新Token填充从lastEnd到原句末尾的空白区域
            Token newToken = new Token(originalSentence.substring(lastEnd), lastEnd, originalSentence.length());
            // 将新创建的Token添加到新Token列表中
            newTokens.add(newToken);
        }

        // 将新增的Token添加到原始Token列表中
        tokens.addAll(newTokens);
        
        // 对原始Token列表进行排序，以确保Token按开始位置升序排列
        Collections.sort(tokens, (t1, t2) -> Integer.compare(t1.getStart(), t2.getStart()));
        
        // Returns the caller's own list, now holding the fillers as well and sorted by start
        // again.
        return tokens;
    }

    /**
     * Putting longer tokens first among equal starts lets the widest token at a position win. Any
     * later token whose end does not pass the furthest end kept so far is dropped. In the demo,
     * (3,6) and (4,7) both survive because they only partly overlap, while (4,6) is dropped after
     * (4,7).
     */
    private static List<Token> filterOverlappingTokens(List<Token> tokens) {
        // 创建一个新的列表用于存储处理后的Token
        List<Token> filteredTokens = new ArrayList<>();

        // 对Token列表进行排序
        tokens.sort((t1, t2) -> {
            // 首先按开始位置升序排序
            if (t1.getStart() != t2.getStart()) {
                return Integer.compare(t1.getStart(), t2.getStart());
            }
            // 如果开始位置相同，则按结束位置降序排序
            return Integer.compare(t2.getEnd(), t1.getEnd());
        });

        // 记录上一个Token的结束位置
        int lastEnd = -1;

        // 遍历已排序的Token列表
        for (Token token : tokens) {
            // 如果当前Token的结束位置大于上一个Token的结束位置，则保留当前Token
            if (token.getEnd() > lastEnd) {
                filteredTokens.add(token);
                // lastEnd only grows, so the ends of the kept tokens strictly increase.
                lastEnd = token.getEnd();
            }
        }

        return filteredTokens;
    }

    /**
     * A token that starts before the previous kept end is cut down to its part after that end,
     * which makes the kept spans contiguous and non-overlapping. In the demo, (4,7) following
     * (3,6) becomes (6,7), taking its own text from index 6 - 4 = 2 onward.
     */
    private static List<Token> generateWordSegmentationGraph(List<Token> tokens) {
        // 创建一个新的列表用于存储处理后的Token
        List<Token> nonOverlappingTokens = new ArrayList<>();
        
        // 记录上一个已处理Token的结束位置
        int lastEnd = -1;

        // 遍历已排序的Token列表
        for (Token token : tokens) {
            // 如果当前Token的开始位置大于等于上一个已处理Token的结束位置，则保留当前Token
            if (token.getStart() >= lastEnd) {
                nonOverlappingTokens.add(token);
                lastEnd = token.getEnd();
            } else {
                // 如果当前Token与上一个已处理Token的结束位置重叠，更新当前Token的开始位置为lastEnd
                // 并将当前Token添加到新Token列表中，以构建词图
                if (token.getEnd() > lastEnd) {
                    // 构建新的Token，截取未重叠部分
                    Token newToken = new Token(token.getToken().substring(lastEnd - token.getStart()), lastEnd, token.getEnd());
                    // The trimmed piece is a new Token built from the remaining text and the
                    // offsets passed here, not the original object.
                    nonOverlappingTokens.add(newToken);
                    lastEnd = token.getEnd();
                }
            }
        }

        // 创建一个新的列表用于存储合并后的Token
        List<Token> mergedTokens = new ArrayList<>();

        // 遍历非重叠的Token列表
        for (int i = 0; i < nonOverlappingTokens.size(); i++) {
            // 如果当前Token有下一个Token，尝试合并
            if (i + 1 < nonOverlappingTokens.size()) {
                // A non-null merge result replaces both neighbours and i skips the second one. The
                // merged token is not offered to the following token, so each step joins at most
                // two tokens.
                Token merged = Token.merge(nonOverlappingTokens.get(i), nonOverlappingTokens.get(i + 1));
                if (merged != null) {
                    // 如果可以合并，添加合并后的Token
                    mergedTokens.add(merged);
                    // 跳过下一个Token
                    i++;
                } else {
                    // 如果不能合并，直接添加当前Token
                    mergedTokens.add(nonOverlappingTokens.get(i));
                }
            } else {
                // 如果是最后一个Token，直接添加
                mergedTokens.add(nonOverlappingTokens.get(i));
            }
        }

        return mergedTokens;
    }

    // 示例测试
    public static void main(String[] args) {
        // 原始句子和Token列表
        String sentence = "兔子吃草真香呀哈哈";
        // Demo input: before the merge pass the spans become (0,2), (2,3), (3,6), (6,7) and (7,9);
        // what is printed to stderr then depends on which adjacent pairs Token.merge combines.
        List<Token> tokens = new ArrayList<>();

        // 添加Token示例
        Token token1 = new Token("兔子", 0, 2);
        Token token2 = new Token("真香", 4, 6);
        Token token3 = new Token("真香呀", 4, 7);
        Token token4 = new Token("草真香", 3, 6);
        token1.setTokenType("A");
        token2.setTokenType("A");
        token3.setTokenType("A");
        token4.setTokenType("A");
        tokens.add(token1);
        tokens.add(token2);
        tokens.add(token3);
        tokens.add(token4);
        
        // 处理Token
        List<Token> allTokens = process(sentence, tokens);

        allTokens.forEach(System.err::println);
    }
}
