/*
 * Stand-in for the toolkit's push server (an ad service, not rebuilt here). It answers a GET with the
 * file named by the last segment of the path from the folder it is given (/v1/reg -> reg, /app.apk ->
 * app.apk), 404 when there is none, and prints and keeps each request's path and query. The code names
 * its server http://push.example/..., so it listens on port 80 of this machine; stubs/hosts, passed as
 * -Djdk.net.hosts.file, points push.example there.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushServer {

	private final HttpServer server;

	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	public PushServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				URI uri = exchange.getRequestURI();
				String request = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
				System.out.println("push server <- GET " + request);
				String path = uri.getPath();
				File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} else {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
				}
				// kept once answered, so that a caller who has seen it may stop the server
				requests.add(request);
			}
		});
		server.start();
	}

	/** The next request's path and query, waiting at most the given time; null when none came. */
	public String next(long millis) throws InterruptedException {
		return requests.poll(millis, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		server.stop(0);
	}

}
