// Stands for Facebook's Graph API server (the SDK stand-in's facebook.graph.url): a small working replacement on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the people, albums and photos kept in {@link #folder}:
 * <pre>
 * folder/PERSON/name          the person's name (text); PERSON is their id, and the signed-in user's folder is named by their access token ("me")
 * folder/PERSON/ALBUM/PHOTO   an album (id PERSON:ALBUM, type profile or wall when so named) and its photos (id PERSON:ALBUM:PHOTO)
 * </pre>
 * GET me, me/friends (every other person), ID/albums, ID/photos, ID/picture (the photo's bytes); POST ID/photos keeps the
 * multipart "source" in that album, or in the person's "wall" album, and answers its id. Anything else gets 404.
 */
public class FacebookGraph {
	/** Where people, albums and photos are read from and uploads are kept. */
	public volatile File folder;
	private final HttpServer server;

	public FacebookGraph(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/graph/", exchange -> {
			try {
				answer(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	/** The Graph address to give the SDK and FacebookAdapter. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/graph/";
	}

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		String query = exchange.getRequestURI().getQuery();
		String token = query != null && query.contains("access_token=") ? query.replaceAll(".*access_token=([^&]*).*", "$1") : null;
		String[] path = exchange.getRequestURI().getPath().substring("/graph/".length()).split("/");
		String id = path[0].equals("me") ? token : path[0];
		File node = id == null ? null : new File(folder, id.replace(':', '/'));
		String edge = path.length > 1 ? path[1] : "";
		boolean person = node != null && node.getParentFile().equals(folder);
		JSONObject json = new JSONObject();
		if (node == null || id.contains("..") || !node.exists()) {
			json = null;
		} else if (exchange.getRequestMethod().equals("POST") && edge.equals("photos") && node.isDirectory()) {
			File album = person ? new File(node, "wall") : node;
			album.mkdirs();
			File photo = File.createTempFile("upload", ".jpg", album);
			Files.write(photo.toPath(), source(exchange));
			json.put("id", id(photo));
		} else if (edge.equals("picture") && node.isFile()) {
			send(exchange, 200, "image/jpeg", Files.readAllBytes(node.toPath()));
			return;
		} else if (person && edge.isEmpty()) {
			json = person(node);
		} else if (person && (edge.equals("friends") || edge.equals("albums"))) {
			JSONArray data = new JSONArray();
			for (File each : sorted(edge.equals("friends") ? folder : node))
				if (each.isDirectory() && !each.equals(node))
					data.put(edge.equals("friends") ? person(each) : album(each));
			json.put("data", data);
		} else if (!person && edge.equals("photos") && node.isDirectory()) {
			JSONArray data = new JSONArray();
			for (File photo : sorted(node))
				data.put(new JSONObject().put("id", id(photo)));
			json.put("data", data);
		} else {
			json = null;
		}
		if (json == null)
			json = new JSONObject().put("error", new JSONObject().put("message", "Unknown path components: " + exchange.getRequestURI().getPath()));
		send(exchange, json.has("error") ? 404 : 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject person(File person) throws IOException, JSONException {
		File name = new File(person, "name");
		return new JSONObject().put("id", person.getName()).putOpt("name", name.exists() ? new String(Files.readAllBytes(name.toPath()), StandardCharsets.UTF_8).trim() : null);
	}

	private JSONObject album(File album) throws JSONException {
		List<File> photos = sorted(album);
		String type = album.getName().equals("profile") || album.getName().equals("wall") ? album.getName() : "normal";
		return new JSONObject().put("id", id(album)).put("name", album.getName()).put("count", photos.size()).put("type", type)
				.putOpt("cover_photo", photos.isEmpty() ? null : id(photos.get(0)));
	}

	private String id(File file) {
		return folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, ':');
	}

	private static List<File> sorted(File folder) {
		File[] files = folder.listFiles();
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		list.removeIf(f -> f.getName().equals("name"));
		list.sort(null);
		return list;
	}

	/** The "source" part of a multipart/form-data body. */
	private static byte[] source(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"source\"");
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
		if (part < 0 || end < 0)
			throw new IOException("no source part");
		return Arrays.copyOfRange(body, start, end);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
