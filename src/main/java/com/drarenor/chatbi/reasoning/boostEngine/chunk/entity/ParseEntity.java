/*
 * Turns a search-style JSON result into tokens placed in the query. parse gets a result from
 * retrieve and passes it to tokenizer. Because retrieve returns an empty object, tokenizer finds
 * no "hits" and parse yields an empty list. With data, tokenizer walks hits.hits, strips <em> tags
 * from each highlighted fragment and locates the fragment in the query to build a token.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Token;

import java.util.ArrayList;
import java.util.List;

public class ParseEntity {


    public static List<Token> parse(String query) {
        JSONObject esResult = retrieve(query);
        return tokenizer(query, esResult);
    }

    /**
     * An empty object has no "hits" key, so tokenizer returns an empty list for every query.
     */
    public static JSONObject retrieve(String query){
        // 尚未对接 es，返回空结果
        return new JSONObject();
    }

    public static List<Token> tokenizer(String query, JSONObject esResult) {
        List<Token> tokens = new ArrayList<>();
        // Either the outer "hits" object or its inner "hits" array being absent yields an empty
        // list instead of an exception.
        JSONObject hitsWrapper = esResult.getJSONObject("hits");
        JSONArray hits = hitsWrapper == null ? null : hitsWrapper.getJSONArray("hits");
        if (hits == null) {
            return tokens;
        }
        for (int i = 0; i < hits.size(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            JSONObject source = hit.getJSONObject("_source");
            JSONObject highlight = hit.getJSONObject("highlight");
            if (highlight != null) {
                for (String field : highlight.keySet()) {
                    JSONArray highlightTexts = highlight.getJSONArray(field);
                    for (int j = 0; j < highlightTexts.size(); j++) {
                        // After tag removal, indexOf gives only the first occurrence: with query
                        // "上海上海" and fragment "<em>上海</em>", the token covers 0 to 2. A fragment
                        // not found in the query is dropped.
                        String hlText = highlightTexts.getString(j).replace("<em>", "").replace("</em>", "");
                        int start = query.indexOf(hlText);
                        if (start != -1) {
                            int end = start + hlText.length();
                            Token token = new Token(hlText, source.getString("entity_type"), start, end);
                            // The hit's whole _source becomes the token's parse content, and its
                            // entity_type becomes the token type.
                            token.setParseContent(source);
                            tokens.add(token);
                        }
                    }
                }
            }
        }
        return tokens;
    }
}
