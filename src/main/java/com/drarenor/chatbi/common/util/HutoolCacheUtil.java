/*
 * Keeps one process-wide Hutool timed cache in which each entry expires five hours after it is
 * put, with a background prune every 100 seconds that starts when the class loads. Writes and
 * clears are synchronized on the class, while reads are not.
 */
package com.drarenor.chatbi.common.util;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

/**
 * hutool工具包里面的cache工具
 */
public class HutoolCacheUtil {
    private HutoolCacheUtil() {
    }
    // timeout数据
    private final static Long DEFAULT_TIMEOUT = 5 * 60 * 60 * 1000L;
    // 扫描过期cache周期
    private final static Long CLEAN_DURATION = 100 * 1000L;

    /**
     * 5 * 60 * 60 * 1000 = 18,000,000 ms; get returns null once an entry has expired.
     */
    private static TimedCache<String, Object> cache = CacheUtil.newTimedCache(DEFAULT_TIMEOUT);

    static {
        //定时清理过期cache
        cache.schedulePrune(CLEAN_DURATION);
    }

    public static Object get(String key) {
        return cache.get(key);
    }

    /**
     * put原值
     *
     * @param <T>   数据类型
     */
    public static synchronized <T> void put(String key, T value) {
        cache.put(key, value);
    }

    /**
     * 删除相对应的数据
     */
    public static synchronized void remove(String key) {
        cache.remove(key);
    }

    /**
     * 删除所有数据
     */
    public static synchronized void removeAllValues() {
        cache.clear();
    }

    /**
     * 判断缓存中是否存在key
     */
    public static boolean containKey(String key) {
        return cache.containsKey(key);
    }
}
