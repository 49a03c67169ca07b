// Stands for the montage service (a transformation file's service-url): a plain stand-in on 127.0.0.1 that answers the uploaded picture.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes PicJokeNetService's multipart/form-data POSTs (field clipart-id, one file part "source"
 * per picture), keeps each one and answers its first picture as the montage; 400 without one.
 */
public class MontageService {
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** One request as it came: the clip-art id and the pictures' bytes. */
	public static final class Montage {
		public String clipartId;
		public final List<byte[]> sources = new ArrayList<>();
	}

	private final HttpServer server;
	private final List<Montage> received = new ArrayList<>();

	public MontageService() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/montage", exchange -> {
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
			// ISO-8859-1 keeps one char per byte, so the pictures come back unchanged
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Montage montage = new Montage();
			for (String part : body.split(Pattern.quote("--" + boundary))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				Matcher name = NAME.matcher(part);
				if (headersEnd < 0 || !name.find() || name.start() > headersEnd)
					continue;
				String content = part.substring(headersEnd + 4, part.length() - 2);
				if (name.group(1).equals("clipart-id"))
					montage.clipartId = content;
				else if (name.group(1).equals("source"))
					montage.sources.add(content.getBytes(StandardCharsets.ISO_8859_1));
			}
			synchronized (this) {
				received.add(montage);
			}
			byte[] answer = montage.sources.isEmpty() ? new byte[0] : montage.sources.get(0);
			exchange.sendResponseHeaders(answer.length == 0 ? 400 : 200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	/** The service-url to give the app. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/montage";
	}

	/** The requests kept so far, in the order they came. */
	public synchronized List<Montage> received() {
		return new ArrayList<>(received);
	}

	public void stop() {
		server.stop(0);
	}
}
