/*
 * Wraps date values held as rows of String arrays into a JSON object that carries the constant's
 * name under "type" and the rows, reshaped per constant, under "content". toContent is the entry
 * point and delegates to each constant's parseContent; is compares a name to the constant,
 * ignoring case.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

public enum DateType {
    Point {
        @Override
        JSONArray parseContent(String[]... content) {
            // The assert expects exactly one row and is checked only when assertions are enabled;
            // the row becomes a list nested inside the array.
            assert content.length == 1;
            JSONArray jsonArray = new JSONArray();
            for (String[] strings : content) {
                jsonArray.add(Arrays.asList(strings));
            }
            return jsonArray;
        }
    }, Duration {
        @Override
        JSONArray parseContent(String[]... content) {
            assert content.length == 1;
            // Expects one [start, end] row and flattens it into a two-element array instead of
            // nesting it.
            assert content[0].length == 2;
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(content[0][0]);
            jsonArray.add(content[0][1]);
            return jsonArray;

        }
    }, Multi {
        @Override
        JSONArray parseContent(String[]... content) {
            JSONArray jsonArray = new JSONArray();
            for (String[] strings : content) {
                // Each row array is added as one element, so several ranges keep their separate
                // grouping.
                jsonArray.add(strings);
            }
            return jsonArray;
        }
    }, Fuzzy {
        @Override
        JSONArray parseContent(String[]... content) {
            JSONArray jsonArray = new JSONArray();
            for (String[] strings : content) {
                jsonArray.add(strings);
            }
            return jsonArray;
        }
    };

    public boolean is(String dateType) {
        return this.name().equalsIgnoreCase(dateType);
    }

    abstract JSONArray parseContent(String[]... content);

    public JSONObject toContent(String[]... content) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", this.name());
        jsonObject.put("content", this.parseContent(content));
        return jsonObject;
    }
}
