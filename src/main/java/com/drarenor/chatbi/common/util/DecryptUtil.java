/*
 * Converts between UTF-8 text and standard Base64; null or empty input gives an empty string in
 * either direction.
 */
package com.drarenor.chatbi.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;

/**
 * Base64 编解码工具类
 */
public class DecryptUtil {

    public static String base64ToUtf8(String str) {
        if (StringUtils.isNotEmpty(str)) {
            // The decoder throws IllegalArgumentException for characters outside the Base64
            // alphabet, and nothing catches it here.
            return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
        } else {
            return "";
        }
    }

    public static String utf8ToBase64(String str) {
        if (StringUtils.isNotEmpty(str)) {
            return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
        } else {
            return "";
        }
    }
}
