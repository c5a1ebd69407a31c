/*
 * Starts one local Elasticsearch node, waits for yellow health, then blocks forever; a shutdown
 * hook closes the node.
 */
package stubs;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;

/**
 * Starts a real single-node Elasticsearch 7 (OSS modules) on 127.0.0.1 for the service to use.
 * Usage: EsNode [dataDir] [httpPort]
 */
public class EsNode {
    public static void main(String[] args) throws InterruptedException {
        String dir = args.length > 0 ? args[0] : "target/es";
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9200;
        ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        runner.onBuild((number, settings) -> settings
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("discovery.type", "single-node"))
                .build(newConfigs().numOfNode(1).basePath(dir).clusterName("chatbi"));
        runner.ensureYellow();
        System.out.println("Elasticsearch is up on 127.0.0.1:" + httpPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                runner.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
