package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the platform's HTTP services that the service calls (Knowledgemaps, IAM, ADT, UIBot, DML, DMP,
 * DMC, EOC, Translate, AthenaDeployer, AgileDataEcho, ChatdataLanggraph, the AI RequestHDL and the
 * knowledge-base vector service). Usage: PlatformStub [port] [dataDir]
 */
public class PlatformStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18002;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> LlmStub.send(exchange, 200, "application/json", "{\"status\":\"up\"}"));
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("platform stand-in on 127.0.0.1:" + port);
    }
}
