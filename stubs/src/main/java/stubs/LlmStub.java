package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the LLM gateways the service calls: OpenAI-style chat completions (POST on any path, with
 * server-sent events when "stream" is true; DeepSeek's /v1/chat/completions too) and DashScope's
 * text-generation call. It is no model: it answers from the request. A prompt that states its answer
 * format in a ```json block gets that block back, with each {{placeholder}} filled from the JSON object
 * or "key: value" lines of the user message; any other prompt gets the user message back.
 * Usage: LlmStub [port]
 */
public class LlmStub {
    private static final Pattern JSON_BLOCK = Pattern.compile("```json\\s*(.*?)```", Pattern.DOTALL);
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)}}");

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
        Matcher block = JSON_BLOCK.matcher(system.length() > 0 ? system : user);
        if (!block.find()) {
            return user;
        }
        JSONObject values = values(user);
        Matcher placeholder = PLACEHOLDER.matcher(block.group(1).trim());
        StringBuilder filled = new StringBuilder();
        while (placeholder.find()) {
            Object value = values.get(placeholder.group(1));
            placeholder.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" :
                    JSONObject.toJSONString(value.toString()).replaceAll("^\"|\"$", "")));
        }
        placeholder.appendTail(filled);
        return filled.toString();
    }

    private static JSONObject values(String user) {
        try {
            return JSONObject.parseObject(user);
        } catch (Exception notJson) {
            JSONObject values = new JSONObject();
            values.put("question", user);
            for (String line : user.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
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
