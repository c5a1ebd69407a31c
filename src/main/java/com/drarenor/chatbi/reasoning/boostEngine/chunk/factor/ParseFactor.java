/*
 * Finds date, calculation, range and rank expressions in text with regex rules and attaches parsed
 * content to each match. parse runs each rule group in turn; tokenizer applies every rule of a
 * group; matchTextWithRule finds all matches of one rule by taking the first match, masking it
 * with spaces and recursing on the masked copy. Masking keeps the length, so every start and end
 * stays an index into the original text. Each token is then offered to every registered parser,
 * and each one that supports the rule's rule type and parser type sets the token's parse content.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor;

import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse.CalculateParser;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse.DateParser;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse.Parser;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse.RangeParser;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse.RankParser;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.Rule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.Rules;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ParseFactor {

    /**
     * Filled once by the static block in the order date, calculate, range, rank; when more than
     * one parser supports a rule, the last one to call setParseContent wins.
     */
    private static List<Parser<?>> parsers = new ArrayList<>();

    static {
        parsers.addAll(Arrays.asList(DateParser.values()));
        parsers.addAll(Arrays.asList(CalculateParser.values()));
        parsers.addAll(Arrays.asList(RangeParser.values()));
        parsers.addAll(Arrays.asList(RankParser.values()));
    }

    public static List<Token> parse(String text) {
        return parse(text, Rules.dateRules, Rules.calculateRule, Rules.rangeRules, Rules.rankRules);
    }

    @SafeVarargs
    public static List<Token> parse(String text, List<? extends Rule>... rulesGroup) {
        // Tokens come out ordered by group, then by rule within a group, then by match position;
        // overlapping matches from different rules are all kept.
        List<Token> tokens = Arrays.stream(rulesGroup)
                .flatMap(rules -> tokenizer(text, rules).stream())
                .collect(Collectors.toList());


        tokens.forEach(token -> {
            Rule rule = token.getRule();
            for (Parser parser : parsers) {
                if(parser.isSupport(rule.getRuleType(), rule.getParserType()))
                    token.setParseContent(parser.parse(token.getMatcher(), rule));
            }
        });

        return tokens;
    }

    private static List<Token> tokenizer(String text, List<? extends Rule> rules) {
        List<Token> tokens = new ArrayList<>();
        for (Rule rule : rules) {
            List<Token> matchedTokens = matchTextWithRule(text, rule);
            if(CollectionUtils.isNotEmpty(matchedTokens))
                tokens.addAll(matchedTokens);
        }
        return tokens;
    }

    private static List<Token> matchTextWithRule(String text, Rule rule) {
        List<Token> tokens = new ArrayList<>();
        // The pattern is compiled again on every call, including each recursive call.
        Pattern pattern = Pattern.compile(rule.getPattern());
        Matcher matcher = pattern.matcher(text);
        int start, end;
        if (!matcher.find()) {
            return tokens;
        }

        start = matcher.start();
        end = matcher.end();
        // The token keeps the matcher, which the parser step later reads for groups; its text
        // comes from the current, partly masked string at the matched span.
        tokens.add(new Token(text.substring(start, end), matcher, rule, start, end));

        // Example with rule 前\d名 on "前3名和前5名": the first match spans 0 to 3, masking gives "
        // 和前5名", and the next call matches 4 to 7; since 7 equals the length, recursion stops.
        if (end < text.length()) {
            tokens.addAll(matchTextWithRule(maskString(text, MASK_CHAR, start, end), rule));
        }
        return tokens;
    }

    /**
     * A space replaces each matched character one for one, which is what keeps positions unchanged
     * between recursive calls.
     */
    private static final char MASK_CHAR = ' ';

    private static String maskString(String input, char mask, int start, int end) {
        // Rejects a null input or a range outside the string or reversed; start equal to end is
        // allowed and masks nothing.
        if (input == null || start < 0 || end > input.length() || start > end) {
            throw new IllegalArgumentException("参数不合法哦~");
        }

        StringBuilder sb = new StringBuilder(input);
        for (int i = start; i < end; i++) {
            sb.setCharAt(i, mask);
        }
        return sb.toString();
    }


    /**
     * Runs the default rule groups on a sample phrase and prints each token to standard error.
     */
    public static void main(String[] args) {
        String text = "未来10日内";
        List<Token> tokens = parse(text, Rules.dateRules, Rules.calculateRule, Rules.rangeRules, Rules.rankRules);
        tokens.forEach(System.err::println);

    }

}
