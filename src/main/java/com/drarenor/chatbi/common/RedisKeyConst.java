/*
 * Holds Redis key templates and the expiry for per-user tokens in two enums, TbbToken and
 * FormalTbbToken, whose constants are identical, so both build the same "tbbToken:" keys. getKey
 * fills a template with String.format, and getTimeout parses TIMEOUT's key, 86400, which its
 * remark reads as 24 hours.
 */
package com.drarenor.chatbi.common;

public class RedisKeyConst {

    public enum TbbToken {
        TIMEOUT(   String.valueOf(86400),"有效时间24小时"),
        /**
         * PREFIX is declared before VALUE and CLEAN_VALUE because their arguments read PREFIX.key,
         * which is set only once PREFIX has been constructed.
         */
        PREFIX("tbbToken:", "key前缀"),
        // 平台token
        VALUE(PREFIX.key+ "%s", "TBB用户名"),
        //清除平台token
        CLEAN_VALUE(PREFIX.key+ "%s:*", "清除Tbb用户token");
        private final String key;
        private final String remarks;

        /**
         * For example, VALUE.getKey("u1") gives "tbbToken:u1" and CLEAN_VALUE.getKey("u1") gives
         * the pattern "tbbToken:u1:*"; calling either with no argument throws
         * MissingFormatArgumentException.
         */
        public String getKey(Object... params) {
            return String.format(key, params);
        }

        /**
         * Whichever constant this is called on, it returns TIMEOUT's value, 86400.
         */
        public long getTimeout() {
            return Long.parseLong(TIMEOUT.getKey());
        }
        TbbToken(final String key, final String remarks) {
            this.key     = key;
            this.remarks = remarks;
        }

        public String getRemarks() {
            return remarks;
        }
    }

    /**
     * 平台token
     */
    public enum FormalTbbToken {
        TIMEOUT(   String.valueOf(86400),"有效时间24小时"),
        PREFIX("tbbToken:", "key前缀"),
        VALUE(PREFIX.key+ "%s", "TBB用户名"),
        CLEAN_VALUE(PREFIX.key+ "%s:*", "清除Tbb用户token");
        private final String key;
        private final String remarks;

        public String getKey(Object... params) {
            return String.format(key, params);
        }

        public long getTimeout() {
            return Long.parseLong(TIMEOUT.getKey());
        }
        FormalTbbToken(final String key, final String remarks) {
            this.key     = key;
            this.remarks = remarks;
        }

        public String getRemarks() {
            return remarks;
        }
    }

}
