// Stands in for the resources server (resources-url in app-config.xml): plain HTTP GET of the files under a folder, 404 otherwise.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ResourcesServer {
	private final HttpServer http;

	/** Serves root on 127.0.0.1, a free port: GET /resources/a.xml answers root/resources/a.xml. */
	public ResourcesServer(File root) throws IOException {
		Path base = root.toPath().toAbsolutePath().normalize();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(base) && Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}

	/** The base URL to put in resources-url. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}
}
