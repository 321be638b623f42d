// Stand-in for the render service: logs each render request and renders nothing.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;

/** Usage: {@code java stubs.Renderer <port>}; every request answers 202. */
public class Renderer {
	public static HttpServer start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", x -> {
			try (x) {
				System.out.println("Render request: " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
				x.sendResponseHeaders(202, -1);
			}
		});
		s.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Renderer listening on 127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
	}
}
