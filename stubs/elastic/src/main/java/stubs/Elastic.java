// Stands in for Elasticsearch: one OpenSearch node on 127.0.0.1, in-process or from the command line.
package stubs;

import com.telsalix.elastic.P4FilterPlugin;
import java.nio.file.Path;
import java.util.List;
import org.opensearch.common.settings.Settings;
import org.opensearch.env.Environment;
import org.opensearch.http.HttpServerTransport;
import org.opensearch.node.*;
import org.opensearch.transport.Netty4Plugin;

public final class Elastic {
	public static void main(String[] args) throws Exception {
		System.out.println("elastic listening on 127.0.0.1:" + port(start(Integer.parseInt(args[0]), Path.of(args[1]), List.of(args).contains("p4filter"))));
		Thread.currentThread().join();
	}

	public static synchronized Node start(int port, Path home, boolean p4filter) throws NodeValidationException {
		// path.data and path.logs default to home/data and home/logs
		Settings s = Settings.builder().put("path.home", home.toString()).put("node.name", "elastic").put("network.host", "127.0.0.1")
			.put("http.port", port).put("discovery.type", "single-node").put("cluster.routing.allocation.disk.threshold_enabled", false).build();
		Node node = new Node(new Environment(s, null), p4filter ? List.of(Netty4Plugin.class, P4FilterPlugin.class) : List.of(Netty4Plugin.class), true) {}.start();
		// New indexes default to zero replicas here, unlike Elasticsearch's default of one, so
		// this single node leaves no replica shard unassigned.
		node.client().admin().cluster().prepareUpdateSettings().setPersistentSettings(Settings.builder().put("cluster.default_number_of_replicas", 0)).get();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		return node;
	}

	public static int port(Node node) {
		return node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
	}
}
