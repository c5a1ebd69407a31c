package com.drarenor.chatbi.reasoning.boostEngine.chunk.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.Rule;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.regex.Matcher;

import lombok.Data;

/**
 * A span [start, end) of the query. Factor tokens carry the rule that matched them, its matcher
 * and their rule type as token type; entity tokens carry the entity type; gap tokens built by the
 * tokenizer have no type.
 */
@Data
public class Token {

    private String token;
    private String tokenType;
    private int start;
    private int end;
    /**
     * The parser result, or the retrieved entity source for entity tokens.
     */
    private JSON parseContent;
    private Rule rule;
    /**
     * Kept for the parsers, which read its groups; not serialized.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private Matcher matcher;

    public Token(String token, int start, int end) {
        this.token = token;
        this.start = start;
        this.end = end;
    }

    public Token(String token, String tokenType, int start, int end) {
        this(token, start, end);
        this.tokenType = tokenType;
    }

    public Token(String token, Matcher matcher, Rule rule, int start, int end) {
        this(token, rule.getRuleType().name(), start, end);
        this.matcher = matcher;
        this.rule = rule;
    }

    /**
     * Joins two adjacent untyped tokens, such as the gap pieces "呀"(6,7) and "哈哈"(7,9), into
     * "呀哈哈"(6,9). Returns null when either token has a type or they do not touch.
     */
    public static Token merge(Token first, Token second) {
        if (first.getTokenType() != null || second.getTokenType() != null || first.getEnd() != second.getStart()) {
            return null;
        }
        return new Token(first.getToken() + second.getToken(), first.getStart(), second.getEnd());
    }
}
