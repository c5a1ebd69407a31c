package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the LLM gateways the service calls: OpenAI-style chat completions (POST on any path, with
 * server-sent events when "stream" is true, the usage in a last chunk when stream_options.include_usage asks;
 * DeepSeek's /v1/chat/completions too) and DashScope's text-generation call. It is no model: it answers from
 * the request. A prompt that states its answer format in a ```json block gets that block back with each
 * {{placeholder}} filled from the request:
 * - {{key}}: key of the user message's JSON object or "key: value" lines ("question" = the whole text);
 *   else the dotted path {{a.b.0.c}} in the first JSON object or array written in the user message (then
 *   in the rest of the system message) that has it; a "*" part ({{list.*.id}}) gives JSON array items;
 *   an "@keys" part gives the keys of the object there ({{schema.0.@keys.0}} = its first key); an object
 *   or array standing as a JSON value (after ':', '[', ',' or alone on its line; not in quotes) is written as JSON;
 * - {{~regex}}: the first group (else the whole match) of the regex's first match in the user message, else in
 *   the rest of the system message (e.g. {{~CREATE TABLE `([^`]+)`}}); no braces in the regex;
 * - {{?word=value|word2=value2|=other}}: the value of the first word found in the user message (an empty
 *   word always matches); {{*word=value|...}}: the values of all words found, as JSON array items.
 * An array holding one flat object whose strings hold list placeholders ({{a.*.b}}, or {{~regex}} for all its
 * distinct matches) gets that object once per list item, each such placeholder taking its own n-th item:
 * [{"name": "{{demoDatas.0.*}}", "type": "VARCHAR(255)"}] gives one object per item of demoDatas.0.
 * Placeholders may be nested ({{?word={{key}}}}). A ```markdown block in the prompt is returned whole instead,
 * with its inner fenced blocks (e.g. ```json chart blocks), filled the same way. Any other prompt gets the
 * user message back.
 * Usage: LlmStub [port]
 */
public class LlmStub {
    private static final Pattern JSON_BLOCK = Pattern.compile("```json\\s*(.*?)```", Pattern.DOTALL);
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");
    /** An array holding one object without nested objects or arrays (outside its strings). */
    private static final Pattern REPEATED = Pattern.compile("\\[\\s*(\\{(?:[^{}\\[\\]\"]|\"[^\"]*\")*})\\s*]");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18001;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LlmStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("LLM stand-in on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "application/json", "{\"status\":\"up\"}");
            return;
        }
        JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String model = request.getString("model");
        if (exchange.getRequestURI().getPath().contains("/aigc/text-generation/")) {
            JSONObject input = request.getJSONObject("input");
            String answer = answer(input == null ? new JSONArray() : input.getJSONArray("messages"));
            JSONObject output = new JSONObject();
            output.put("choices", new JSONArray().fluentAdd(new JSONObject().fluentPut("message",
                    new JSONObject().fluentPut("role", "assistant").fluentPut("content", answer))));
            output.put("search_info", new JSONObject().fluentPut("search_results", new JSONArray()));
            send(exchange, 200, "application/json", new JSONObject().fluentPut("output", output)
                    .fluentPut("usage", usage(answer)).toJSONString());
            return;
        }
        String answer = answer(request.getJSONArray("messages"));
        if (request.getBooleanValue("stream")) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < answer.length(); i += 16) {
                    JSONObject delta = new JSONObject().fluentPut("content", answer.substring(i, Math.min(answer.length(), i + 16)));
                    JSONObject chunk = new JSONObject().fluentPut("model", model).fluentPut("choices",
                            new JSONArray().fluentAdd(new JSONObject().fluentPut("index", 0).fluentPut("delta", delta)));
                    out.write(("data: " + chunk.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                JSONObject options = request.getJSONObject("stream_options");
                if (options != null && options.getBooleanValue("include_usage")) {
                    JSONObject last = new JSONObject().fluentPut("model", model).fluentPut("choices", new JSONArray())
                            .fluentPut("usage", usage(answer));
                    out.write(("data: " + last.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
                }
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        JSONObject message = new JSONObject().fluentPut("role", "assistant").fluentPut("content", answer);
        JSONObject response = new JSONObject().fluentPut("id", "chatcmpl-stub").fluentPut("object", "chat.completion")
                .fluentPut("model", model)
                .fluentPut("choices", new JSONArray().fluentAdd(new JSONObject().fluentPut("index", 0)
                        .fluentPut("message", message).fluentPut("finish_reason", "stop")))
                .fluentPut("usage", usage(answer));
        send(exchange, 200, "application/json", response.toJSONString());
    }

    /** The answer format stated by the prompt, filled from the user message; else the user message. */
    static String answer(JSONArray messages) {
        StringBuilder system = new StringBuilder();
        String user = "";
        for (int i = 0; messages != null && i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.getString("role"))) {
                user = message.getString("content");
            } else {
                system.append(message.getString("content")).append('\n');
            }
        }
        String source = system.length() > 0 ? system.toString() : user;
        String[] block = markdownBlock(source);
        if (block == null) {
            Matcher json = JSON_BLOCK.matcher(source);
            if (!json.find()) {
                return user;
            }
            block = new String[]{json.group(), json.group(1)};
        }
        JSONObject values = values(user);
        String rest = system.toString().replace(block[0], "");
        // Inner placeholders first: {{?word={{key}}}} is filled in two rounds.
        String answer = repeat(block[1].trim(), values, user, rest);
        for (int round = 0; round < 3 && PLACEHOLDER.matcher(answer).find(); round++) {
            answer = fill(answer, values, user, rest);
        }
        return answer;
    }

    /** The first ```markdown block of the text, up to the fence that closes it (inner ```lang blocks kept): {block, content}. */
    private static String[] markdownBlock(String text) {
        int start = text.indexOf("```markdown");
        int from = text.indexOf('\n', start) + 1;
        int depth = 0;
        for (int i = from; start >= 0 && i > 0 && i < text.length(); ) {
            int end = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
            String line = text.substring(i, end).trim();
            if (line.startsWith("```") && line.length() > 3) {
                depth++;
            } else if (line.equals("```") && depth-- == 0) {
                return new String[]{text.substring(start, end), text.substring(from, i)};
            }
            i = end + 1;
        }
        return null;
    }

    private static String fill(String text, JSONObject values, String user, String rest) {
        Matcher placeholder = PLACEHOLDER.matcher(text);
        StringBuilder filled = new StringBuilder();
        while (placeholder.find()) {
            String key = placeholder.group(1).trim();
            String value;
            if (key.startsWith("?") || key.startsWith("*")) {
                value = choose(key, user);
            } else {
                Object found = resolve(key, values, user, rest);
                if (key.contains("*") && found instanceof JSONArray) {
                    value = ((JSONArray) found).toJSONString().replaceAll("^\\[|]$", "");
                } else if ((found instanceof JSONObject || found instanceof JSONArray) && jsonValue(text, placeholder.start(), placeholder.end())) {
                    value = JSON.toJSONString(found);
                } else {
                    value = inString(found);
                }
            }
            placeholder.appendReplacement(filled, Matcher.quoteReplacement(value));
        }
        placeholder.appendTail(filled);
        return filled.toString();
    }

    /** The value of {{key}}: a user message value, a path (user message, then the rest of the system message) or a regex match. */
    private static Object resolve(String key, JSONObject values, String user, String rest) {
        if (key.startsWith("~")) {
            JSONArray all = matches(key.substring(1), user, rest);
            return all.isEmpty() ? null : all.get(0);
        }
        Object found = values.containsKey(key) ? values.get(key) : lookup(key, user);
        return found == null ? lookup(key, rest) : found;
    }

    /** The first group (else the whole match) of each distinct match of the regex in the user message, else in the rest. */
    private static JSONArray matches(String regex, String user, String rest) {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        for (String text : new String[]{user, rest}) {
            Matcher match = Pattern.compile(regex).matcher(text);
            while (match.find()) {
                all.add(match.group(match.groupCount() > 0 ? 1 : 0));
            }
            if (!all.isEmpty()) {
                break;
            }
        }
        return new JSONArray(new ArrayList<>(all));
    }

    /** [{"a": "{{list.*}}", ...}]: the object once per item of its list placeholders ({{~regex}}: all matches). */
    private static String repeat(String text, JSONObject values, String user, String rest) {
        Matcher array = REPEATED.matcher(text);
        StringBuilder out = new StringBuilder();
        while (array.find()) {
            String item = array.group(1);
            Map<String, JSONArray> lists = new LinkedHashMap<>();
            Matcher placeholder = PLACEHOLDER.matcher(item);
            while (placeholder.find()) {
                String key = placeholder.group(1).trim();
                if (key.startsWith("~") || !key.startsWith("*") && !key.startsWith("?") && key.matches("(.*\\.)?\\*(\\..*)?")) {
                    Object found = key.startsWith("~") ? matches(key.substring(1), user, rest) : resolve(key, values, user, rest);
                    lists.put(placeholder.group(), found instanceof JSONArray ? (JSONArray) found : new JSONArray());
                }
            }
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (int i = 0; !lists.isEmpty() && i < lists.values().iterator().next().size(); i++) {
                String copy = item;
                for (Map.Entry<String, JSONArray> list : lists.entrySet()) {
                    copy = copy.replace(list.getKey(), inString(i < list.getValue().size() ? list.getValue().get(i) : null));
                }
                items.add(copy);
            }
            array.appendReplacement(out, Matcher.quoteReplacement(lists.isEmpty() ? array.group() : items.toString()));
        }
        array.appendTail(out);
        return out.toString();
    }

    /** The value as the inside of a JSON string. */
    private static String inString(Object value) {
        return value == null ? "" : JSONObject.toJSONString(value.toString()).replaceAll("^\"|\"$", "");
    }

    /** Whether the text between start and end stands as a JSON value: after ':', '[', ',' or a line start, before ',', ']', '}' or a line end. */
    private static boolean jsonValue(String text, int start, int end) {
        String before = text.substring(0, start).replaceAll("[ \t]+$", "");
        String after = text.substring(end).replaceAll("^[ \t]+", "");
        return (before.isEmpty() || ":[,\n".indexOf(before.charAt(before.length() - 1)) >= 0)
                && (after.isEmpty() || ",]}\r\n".indexOf(after.charAt(0)) >= 0);
    }

    /** {{?w=v|...}}: the value of the first word found in the text; {{*w=v|...}}: all of them, as JSON array items. */
    private static String choose(String key, String text) {
        LinkedHashSet<String> chosen = new LinkedHashSet<>();
        for (String option : key.substring(1).split("\\|")) {
            int eq = option.indexOf('=');
            String word = eq < 0 ? option : option.substring(0, eq);
            if (text.contains(word.trim())) {
                chosen.add(eq < 0 ? word.trim() : option.substring(eq + 1).trim());
                if (key.startsWith("?")) {
                    break;
                }
            }
        }
        if (key.startsWith("?")) {
            return chosen.isEmpty() ? "" : chosen.iterator().next();
        }
        StringBuilder items = new StringBuilder();
        for (String value : chosen) {
            items.append(items.length() > 0 ? "," : "").append(JSONObject.toJSONString(value));
        }
        return items.toString();
    }

    /** The value at a dotted path (a.b.0.c) in the first JSON object or array of the text that has it. */
    private static Object lookup(String path, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '{' && c != '[') {
                continue;
            }
            int end = closing(text, i);
            if (end < 0) {
                continue;
            }
            Object json;
            try {
                json = JSON.parse(text.substring(i, end + 1));
            } catch (Exception notJson) {
                continue;
            }
            Object found = find(json, path.split("\\."));
            if (found != null) {
                return found;
            }
            i = end;
        }
        return null;
    }

    /** Depth-first: the first object whose key is the path's first part, then the rest of the path from there. */
    private static Object find(Object json, String[] path) {
        if (json instanceof JSONObject && ((JSONObject) json).containsKey(path[0])) {
            return walk(json, path, 0);
        }
        Collection<?> children = json instanceof JSONObject ? ((JSONObject) json).values()
                : json instanceof JSONArray ? (JSONArray) json : Collections.emptyList();
        for (Object child : children) {
            Object found = find(child, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Follows the path from at; a "*" part collects the rest of the path from every item of an array. */
    private static Object walk(Object at, String[] path, int from) {
        for (int i = from; i < path.length && at != null; i++) {
            String part = path[i];
            if ("*".equals(part) && at instanceof JSONArray) {
                JSONArray all = new JSONArray();
                for (Object item : (JSONArray) at) {
                    Object found = walk(item, path, i + 1);
                    if (found != null) {
                        all.add(found);
                    }
                }
                return all;
            } else if ("@keys".equals(part) && at instanceof JSONObject) {
                at = new JSONArray(new ArrayList<>(((JSONObject) at).keySet()));
            } else if (at instanceof JSONObject) {
                at = ((JSONObject) at).get(part);
            } else if (at instanceof JSONArray && part.matches("\\d+") && Integer.parseInt(part) < ((JSONArray) at).size()) {
                at = ((JSONArray) at).get(Integer.parseInt(part));
            } else {
                return null;
            }
        }
        return at;
    }

    /** Index of the bracket that closes the one at start, skipping strings; -1 if none. */
    private static int closing(String text, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject values(String user) {
        try {
            JSONObject json = JSONObject.parseObject(user);
            return json == null ? new JSONObject().fluentPut("question", "") : json;
        } catch (Exception notJson) {
            JSONObject values = new JSONObject();
            values.put("question", user);
            for (String line : user.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().replaceAll("^\"(.*)\"$", "$1"));
                }
            }
            return values;
        }
    }

    private static JSONObject usage(String answer) {
        return new JSONObject().fluentPut("prompt_tokens", 0).fluentPut("completion_tokens", answer.length())
                .fluentPut("total_tokens", answer.length());
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
