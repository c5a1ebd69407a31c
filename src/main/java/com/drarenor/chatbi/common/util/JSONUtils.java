/*
 * Thin static wrappers over fastjson for serializing, parsing and checking objects; toJsonString
 * does exactly what toJson does.
 */
package com.drarenor.chatbi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON工具类（fastjson）
 */
public class JSONUtils {

    private JSONUtils() {
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static String toJsonString(Object object) {
        return toJson(object);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * 缩进格式的JSON文本，用于拼入提示词
     */
    public static String buildFormattedString(JSONObject jsonObject) {
        // PrettyFormat adds line breaks and indentation, making the text longer than compact
        // output.
        return JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat);
    }

    public static boolean isEmptyObject(JSONObject jsonObject) {
        // Treats null and an object with no keys alike as empty.
        return jsonObject == null || jsonObject.isEmpty();
    }
}
