/*
 * Serializes a fastjson object to a JSON string, returning "{}" for null.
 */
package com.drarenor.chatbi.reasoning.search.util;

import com.alibaba.fastjson.JSONObject;

public class DslUtil {

	public static String JsonToString(JSONObject dsl) {
		if (null != dsl) {
			return dsl.toJSONString();
		}
		return "{}";
	}
}
