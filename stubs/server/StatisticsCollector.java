// Stands for the statistics collector server (app-config's statistics-url): a small working replacement on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes the form POSTs of RequestSender at &lt;url&gt;launch, imageprocessing, post, purchase and
 * offer, keeps each form with its event name (key "event"), and answers launch and imageprocessing
 * with a new number on the first line. Other paths get 404.
 */
public class StatisticsCollector {
	private static final List<String> EVENTS = Arrays.asList("launch", "imageprocessing", "post", "purchase", "offer");

	private final HttpServer server;
	private final List<Map<String, String>> received = new ArrayList<>();
	// shared by every collector of the process, so no two hand out the same number
	private static final AtomicInteger numbers = new AtomicInteger();

	public StatisticsCollector() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/collector/", exchange -> {
			String event = exchange.getRequestURI().getPath().substring("/collector/".length());
			Map<String, String> form = new LinkedHashMap<>();
			form.put("event", event);
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].length() > 0)
					form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			byte[] answer = new byte[0];
			int status = 404;
			if (EVENTS.contains(event) && "POST".equals(exchange.getRequestMethod())) {
				status = 200;
				if (event.equals("launch") || event.equals("imageprocessing")) {
					form.put("answer", Integer.toString(numbers.incrementAndGet()));
					answer = (form.get("answer") + "\n").getBytes(StandardCharsets.UTF_8);
				}
			}
			exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
			if (status == 200)
				synchronized (this) {
					received.add(form);
				}
		});
		server.start();
	}

	/** The statistics-url to give the app. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/collector/";
	}

	/** The forms kept so far for event (all when null), in the order they came; the answered number under "answer". */
	public synchronized List<Map<String, String>> received(String event) {
		List<Map<String, String>> forms = new ArrayList<>();
		for (Map<String, String> form : received)
			if (event == null || form.get("event").equals(event))
				forms.add(form);
		return forms;
	}

	public void stop() {
		server.stop(0);
	}
}
