/*
 * Rebuilds chart URLs in the format the chart service reads from its 'c' query parameter.
 * reGenerate strips the configured prefix and hands the rest to urlReGenerate, which calls
 * parseQuickChartParam and then generateQuickChartUrlParamFromJson. parseQuickChartParam
 * URL-decodes the text, normalises quotes and parses it into a JSONObject.
 * generateQuickChartUrlParamFromJson pulls type, labels, datasets, title and options out of that
 * object and passes them to generateQuickChartUrlParam, which builds a fresh config and
 * URL-encodes it. Every failure ends as an empty string or null, not an exception, except for the
 * argument checks in the two generate methods.
 */
package com.drarenor.chatbi.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class QuickChartGenerator {

    /**
     * Resolved once, when the class loads, from the "quickchart.url" property. If no application
     * context is available at that moment, the public default is used for the life of the class.
     */
    final static String targetPrefix = Optional.ofNullable(SpringContextUtil.getApplicationContext()).map(c -> c.getEnvironment().getProperty("quickchart.url", "https://quickchart.io/chart?c=")).orElse("https://quickchart.io/chart?c=");


    /**
     * Returns targetPrefix plus the re-encoded parameter, or "" when the input is null, cannot be
     * parsed or cannot be rebuilt. For example, a URL made of the prefix plus an encoded config
     * comes back with the same prefix and a freshly built, re-encoded config.
     */
    public static String reGenerate(String url){
        try {
            // Every occurrence of the prefix is removed, not just a leading one. Text with no
            // prefix is passed through whole.
            String param = urlReGenerate(url.replace(targetPrefix,""));
            // urlReGenerate returns null on any failure, and isEmpty treats null as empty, so
            // failures become "".
            if (StringUtils.isEmpty(param)) {return "";}
            return targetPrefix + param;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * If parsing yields null, generateQuickChartUrlParamFromJson throws IllegalArgumentException.
     * That exception is caught here and turned into null.
     */
    public static String urlReGenerate(String param){
        try {
            JSONObject paramObject = parseQuickChartParam(param);
            return generateQuickChartUrlParamFromJson(paramObject);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * 生成QuickChart的URL参数（编码后的JSON字符串）。
     *
     * @param type 图表类型，例如 "line", "bar", "pie"。
     * @param labels X轴标签列表。
     * @param datasets 数据集列表，每个数据集是一个JSONObject。
     * @param title 图表标题。如果不需要标题，可以传入null或空字符串。
     * @param options 其他自定义配置选项，作为一个JSONObject传入。如果不需要额外选项，可以传入null。
     * @return 编码后的JSON字符串，可用于QuickChart URL的'c'参数。
     */
    public static String generateQuickChartUrlParam(String type, List<String> labels, JSONArray datasets, String title, JSONObject options) {

        // 参数校验
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException("Chart type cannot be null or empty.");
        }
        if (labels == null || labels.isEmpty()) {
            throw new IllegalArgumentException("Labels list cannot be null or empty.");
        }
        if (datasets == null || datasets.isEmpty()) {
            throw new IllegalArgumentException("Datasets array cannot be null or empty.");
        }

        // 1. 构建 'data' 对象
        JSONObject data = new JSONObject();
        // Labels go into data first. The config is built from the inside out: data, then options,
        // then the outer object.
        data.put("labels", labels);
        data.put("datasets", datasets);
        // The version key is written inside the data object, not at the top level of the config.
        data.put("version", 4);

        // 2. 构建 'options' 对象

        JSONObject chartOptions = (options != null) ? options : new JSONObject();

        // 如果提供了标题，则添加到options中
        if (title != null && !title.trim().isEmpty()) {
            // The title object is written into the caller's own options object when one was passed
            // in. It replaces any existing "title" key, keeping only display and text.
            JSONObject titleObject = new JSONObject();
            titleObject.put("display", true);
            titleObject.put("text", title);
            chartOptions.put("title", titleObject);
        }

        // 3. 构建完整的配置 JSONObject
        JSONObject chartConfig = new JSONObject();
        chartConfig.put("type", type);
        chartConfig.put("data", data);

        // 仅当 options 对象非空时才加入配置
        if (!chartOptions.isEmpty()) {
            // With null options and a blank title, chartOptions stays empty, so the config carries
            // only "type" and "data".
            chartConfig.put("options", chartOptions);
        }

        String jsonString = chartConfig.toJSONString();

        try {
            // URLEncoder uses form encoding, so a space becomes '+' and "{" becomes "%7B". If
            // encoding throws, the method returns "" instead of propagating.
            return URLEncoder.encode(jsonString, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 从一个完整的 JSONObject 生成编码后的JSON字符串，用作QuickChart的URL参数。
     *
     * @param chartConfigJson 一个完整的JSONObject，包含图表的所有配置。
     * @return 编码后的JSON字符串。
     */
    public static String generateQuickChartUrlParamFromJson(JSONObject chartConfigJson) {
        if (chartConfigJson == null) {
            throw new IllegalArgumentException("Input JSON object cannot be null.");
        }

        // 从输入的JSONObject中提取参数
        String type = chartConfigJson.getString("type");
        // A config without "data" or without "data.labels" throws NullPointerException here.
        // Through urlReGenerate, that exception becomes null.
        JSONObject dataObject = chartConfigJson.getJSONObject("data");
        JSONArray datasetsArray = dataObject.getJSONArray("datasets");
        List<String> labels = dataObject.getJSONArray("labels").toJavaList(String.class);
        String title = null;
        JSONObject options = null;


        // Only the top-level options.title.text is read back. A title nested under options.plugins
        // is left inside options unchanged, and no separate title is extracted from it.
        if (chartConfigJson.containsKey("options")) {
            options = chartConfigJson.getJSONObject("options");
            if (options.containsKey("title")) {
                title = options.getJSONObject("title").getString("text");
            }
        }

        // 调用核心逻辑方法进行构建和编码
        return generateQuickChartUrlParam(type, labels, datasetsArray, title, options);
    }

    /**
     * 检查输入的字符串是否包含URL编码的指示符，即百分号 '%'。
     *
     * @param s 要检查的字符串。
     * @return 如果字符串看起来是URL编码的，则返回 true，否则返回 false。
     */
    private static boolean isUrlEncoded(String s) {
        // A single '%' anywhere marks the string as encoded, including raw JSON text such as
        // "50%".
        return s != null && s.contains("%");
    }

    /**
     * 解析 QuickChart.io API 的一个参数，该参数是一个URL编码的JSON字符串。
     * 此方法会自动识别字符串是否已编码，并进行相应的解码，然后
     * 将单引号替换为双引号以便于解析，最后将其转换为一个JSONObject。
     *
     * @param quickChartParam QuickChart URL中的'c'参数部分，可能是编码或未编码的。
     * @return 一个包含图表配置的JSONObject对象。如果解析失败，则返回 null。
     */
    public static JSONObject parseQuickChartParam(String quickChartParam) {
        // Null or blank input returns null, which makes the caller's rebuild step fail.
        if (quickChartParam == null || quickChartParam.trim().isEmpty()) {
            System.err.println("Input parameter string is null or empty.");
            return null;
        }

        String decodedString = quickChartParam;

        // 检查字符串是否为URL编码，如果为编码则进行解码
        if (isUrlEncoded(quickChartParam)) {
            // If decoding fails, for example on a '%' not followed by two hex digits, the method
            // returns null. Decoding also turns every '+' into a space.
            try {
                // 使用 Java 标准库进行 URL 解码
                decodedString = URLDecoder.decode(quickChartParam, StandardCharsets.UTF_8.toString());
                // 打印解码后的字符串
                System.err.println(decodedString);
            } catch (Exception e) {
                System.err.println("Failed to URL decode the string: " + e.getMessage());
                return null;
            }
        }

        // 1. 标准化JSON字符串，将单引号替换为双引号
        String validJsonString = decodedString.replace('\'', '"');

        // 2. 直接使用 FastJSON 将字符串解析为 JSONObject
        try {
            // The quote swap above lets input like {'type':'bar'} parse as {"type":"bar"}. It
            // replaces every single quote, including those inside text values. Parse errors return
            // null.
            return JSONObject.parseObject(validJsonString);
        } catch (Exception e) {
            // 如果解析失败，打印错误信息并返回null
            System.err.println("Failed to parse JSON string. Please check the format: " + e.getMessage());
            return null;
        }
    }

    // 定义一个常见的示例 JSON 字符串
    public static String test2 = "%7B%22type%22%3A%22line%22%2C%22data%22%3A%7B%22labels%22%3A%5B%222022%22%2C%222023%22%2C%222024%22%5D%2C%22datasets%22%3A%5B%7B%22label%22%3A%22华北地区%22%2C%22data%22%3A%5B8500%2C7225%2C9100%5D%2C%22borderColor%22%3A%22%234e79a7%22%2C%22backgroundColor%22%3A%22rgba(78%2C121%2C167%2C0.1)%22%7D%2C%7B%22label%22%3A%22华东地区%22%2C%22data%22%3A%5B10200%2C10650%2C11800%5D%2C%22borderColor%22%3A%22%2359a14f%22%2C%22backgroundColor%22%3A%22rgba(89%2C161%2C79%2C0.1)%22%7D%2C%7B%22label%22%3A%22华南地区%22%2C%22data%22%3A%5B7800%2C8650%2C9750%5D%2C%22borderColor%22%3A%22%239c755f%22%2C%22backgroundColor%22%3A%22rgba(156%2C117%2C95%2C0.1)%22%7D%5D%7D%2C%22options%22%3A%7B%22responsive%22%3Atrue%2C%22plugins%22%3A%7B%22legend%22%3A%7B%22position%22%3A%22top%22%7D%2C%22title%22%3A%7B%22display%22%3Atrue%2C%22text%22%3A%22AthenaNjTest%202022-2024%E5%B9%B4%E4%B8%BB%E8%A6%81%E5%8C%BA%E5%9F%9F%E8%90%A5%E6%94%B6%E8%B6%8B%E5%8A%BF%22%7D%7D%2C%22scales%22%3A%7B%22y%22%3A%7B%22beginAtZero%22%3Atrue%2C%22title%22%3A%7B%22display%22%3Atrue%2C%22text%22%3A%22%E8%90%A9%E6%8E%A5%20(%E4%B8%87%E5%85%83)%22%7D%7D%7D%7D%7D";

    /**
     * This text block mirrors the sample that test2 carries in URL-encoded form.
     */
    public static String test = """
            {
              "type": "line",
              "data": {
                "labels": ["2022", "2023", "2024"],
                "datasets": [
                  {
                    "label": "华北地区",
                    "data": [8500, 7225, 9100],
                    "borderColor": "#4e79a7",
                    "backgroundColor": "rgba(78,121,167,0.1)"
                  },
                  {
                    "label": "华东地区",
                    "data": [10200, 10650, 11800],
                    "borderColor": "#59a14f",
                    "backgroundColor": "rgba(89,161,79,0.1)"
                  },
                  {
                    "label": "华南地区",
                    "data": [7800, 8650, 9750],
                    "borderColor": "#9c755f",
                    "backgroundColor": "rgba(156,117,95,0.1)"
                  }
                ]
              },
              "options": {
                "responsive": true,
                "plugins": {
                  "legend": {
                    "position": "top"
                  },
                  "title": {
                    "display": true,
                    "text": "AthenaNjTest 2022-2024年主要区域营收趋势"
                  }
                },
                "scales": {
                  "y": {
                    "beginAtZero": true,
                    "title": {
                      "display": true,
                      "text": "营收（千万元）"
                    }
                  }
                }
              }
            }""";
    /**
     * Parsed in the static initialiser, so malformed text in test would make the class fail to
     * load.
     */
    public static JSONObject testJson = JSONObject.parseObject(test);

    /**
     * 主函数，用于演示和测试 parseQuickChartParam 方法。
     *
     * @param args 命令行参数
     */
    public static void main(String[] args) {

        // 演示使用通用方法解析一个JSON字符串
        JSONObject params = parseQuickChartParam(test2);


        // 示例1: 使用传入的 JSONObject 生成 URL
        String encodedParamFromJson = generateQuickChartUrlParamFromJson(params);
        System.out.println("\n---");
        // Prints with a hard-coded prefix rather than targetPrefix, so the configured
        // quickchart.url is not used in this output.
        System.out.println("示例 (使用 JSON 对象) URL: \nhttps://quickchart.io/chart?c=" + encodedParamFromJson);
    }
}
