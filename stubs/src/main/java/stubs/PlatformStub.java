package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's HTTP services that the service calls: ADT, UIBot and DMP over a sample table
 * (AdtStub); IAM sign-in and conversation history, Knowledgemaps, EOC, AthenaDeployer and the AI synonym search
 * over a sample tenant/app file (IamStub); the knowledge-base vector service, DML schemas, AgileDataEcho and
 * ChatdataLanggraph, which keep what they are sent (KnowledgeBaseStub); Translate (opencc4j), DMC files and
 * quickchart (ToolsStub). Only the paths the service calls are served. Sample data is read from the data
 * directory (stubs/data); what the services are sent is kept in memory.
 * Usage: PlatformStub [port] [dataDir]
 */
public class PlatformStub {

    /** A request as the handlers see it. */
    static final class Req {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final List<String> groups = new ArrayList<>();

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            this.body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() {
            JSONObject json = body.length == 0 ? null : JSON.parseObject(text());
            return json == null ? new JSONObject() : json;
        }

        /** Address of this stand-in as the caller reached it, e.g. "http://127.0.0.1:18002". */
        String base() {
            return "http://" + header("Host");
        }
    }

    /** A reply other than a 200 JSON body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    interface Handler {
        /** Returns a JSON object or array (sent with status 200) or a Reply. */
        Object handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new ArrayList<>();
    static Path dataDir = Paths.get("stubs/data");

    static void route(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, path, handler));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18002;
        if (args.length > 1) {
            dataDir = Paths.get(args[1]);
        }
        AdtStub.register();
        IamStub.register();
        KnowledgeBaseStub.register();
        ToolsStub.register();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PlatformStub::dispatch);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("platform stand-in on 127.0.0.1:" + port + ", data from " + dataDir.toAbsolutePath());
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            Req req = new Req(exchange);
            for (Route route : ROUTES) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(method) && matcher.matches()) {
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        req.groups.add(decode(matcher.group(i)));
                    }
                    Object result = route.handler.handle(req);
                    System.out.println(method + " " + path + " -> " + (result instanceof Reply ? ((Reply) result).status : 200));
                    if (result instanceof Reply) {
                        Reply reply = (Reply) result;
                        send(exchange, reply.status, reply.type, reply.bytes);
                    } else {
                        send(exchange, 200, "application/json;charset=UTF-8", JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
            }
            if ("GET".equals(method) && "/".equals(path)) {
                send(exchange, 200, "application/json", "{\"status\":\"up\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            System.out.println(method + " " + path + " -> 404");
            send(exchange, 404, "application/json", error("no such path: " + method + " " + path).bytes);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", error(String.valueOf(e)).bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- helpers shared by the service groups ----

    /** A JSON error reply: {"errorMessage": message} with the given status. */
    static Reply error(int status, String message) {
        return new Reply(status, "application/json;charset=UTF-8",
                new JSONObject().fluentPut("errorMessage", message).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(String message) {
        return error(404, message);
    }

    /** {"response": value}, the envelope of ADT, UIBot, Knowledgemaps, DML and Translate replies. */
    static JSONObject response(Object value) {
        JSONObject json = new JSONObject();
        json.put("status", 200);
        json.put("response", value);
        return json;
    }

    /** Reads a JSON file of the data directory. */
    static Object load(String file) {
        try {
            return JSON.parse(new String(Files.readAllBytes(dataDir.resolve(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataDir.resolve(file), e);
        }
    }

    static JSONObject loadObject(String file) {
        return (JSONObject) load(file);
    }

    static JSONArray loadArray(String file) {
        return (JSONArray) load(file);
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
