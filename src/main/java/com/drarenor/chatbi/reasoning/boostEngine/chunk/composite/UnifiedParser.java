/*
 * Collects tokens for one query from two sources, entity matches first and then rule-based factor
 * matches, and hands the query with the combined list to Tokenizer.process. The nested Parser
 * holds the query and a single growing token list that each use call appends to.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.composite;

import com.drarenor.chatbi.reasoning.boostEngine.chunk.entity.ParseEntity;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.ParseFactor;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Token;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class UnifiedParser {

    public static List<Token> parse(String query) {
        return Tokenizer.process(query, new Parser(query)
                .use(ParseEntity::parse)
                .use(ParseFactor::parse)
                .tokens());
    }

    static class Parser {
        private List<Token> allTokens = new ArrayList<>();
        private String query;
        public Parser(String query){
            this.query = query;
        }
        /**
         * Applies the given parser to the stored query and appends its tokens, so the order of use
         * calls sets the order of tokens in the list; tokens then returns that same live list.
         */
        public Parser use(Function<String, List<Token>> parser) {
            allTokens.addAll(parser.apply(query));
            return this;
        }

        public List<Token> tokens(){
            return allTokens;
        }
    }
}
