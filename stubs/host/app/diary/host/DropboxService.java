/*
 * Stands in for Dropbox's file service (API v2 on api.dropboxapi.com and content.dropboxapi.com), which can't be
 * had on this machine. It is a small HTTP service on 127.0.0.1 that keeps uploaded files in memory and serves the
 * calls the app makes through the real dropbox-core-sdk: POST /2/files/upload (Dropbox-API-Arg header, octet-stream
 * body; the app overwrites), POST /2/files/get_metadata (JSON body) and POST /2/files/download (Dropbox-API-Arg
 * header, answer in the Dropbox-API-Result header and the body).
 * The answers are the JSON the SDK reads: file metadata with name, id, rev, size, dates and paths;
 * a missing file is 409 path/not_found, a missing or empty Bearer token is 401 invalid_access_token.
 * routeDropboxHostsTo() lets the SDK reach it without changing what the app sends: the JVM's https handler
 * sends the two Dropbox API hosts here and every other https address to the JDK's own handler.
 */
package app.diary.host;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DropboxService {

	/** JVM-wide: where the routed Dropbox hosts go (set by routeDropboxHostsTo, read by the installed handler). */
	private static final String ROUTE = "diary.dropbox.url";
	private static boolean routed;

	private final HttpServer server;
	/** Files by lower-case path. */
	private final Map<String, Entry> files = new LinkedHashMap<String, Entry>();
	private long serial;

	private static class Entry {
		String path;
		String id;
		String rev;
		String clientModified;
		String serverModified;
		byte[] data;
	}

	private DropboxService(HttpServer server) {
		this.server = server;
	}

	/** Starts the service on 127.0.0.1; port 0 takes a free port. */
	public static DropboxService start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		DropboxService service = new DropboxService(server);
		server.createContext("/", service::handle);
		server.start();
		return service;
	}

	/** The base address the Dropbox hosts are routed to. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored content of the file at path (case-insensitive, as Dropbox), or null. */
	public synchronized byte[] file(String path) {
		Entry entry = files.get(path.toLowerCase());
		return entry == null ? null : entry.data.clone();
	}

	/**
	 * Sends the SDK's requests to api.dropboxapi.com and content.dropboxapi.com to s from now on, in this whole JVM.
	 * A URLStreamHandlerFactory can be set only once per JVM, and Robolectric loads this class anew in each sandbox;
	 * so the handler reads the target from the "diary.dropbox.url" system property on every connection, and a later
	 * call (from any class loader) only changes that property.
	 */
	public static synchronized void routeDropboxHostsTo(DropboxService s) throws IOException {
		System.setProperty(ROUTE, s.url());
		if (!routed) {
			// A URL made before the factory is set keeps the JDK's https handler; other hosts are opened through it.
			final URL jdkHttps = new URL("https://localhost/");
			try {
				URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Router(jdkHttps) : null);
			} catch (Error alreadySet) {
				// Set before, by this class in another class loader; checked below.
			}
			routed = true;
		}
		if (new URL("https://api.dropboxapi.com/2/files/get_metadata").openConnection() instanceof HttpsURLConnection) {
			throw new IllegalStateException("another URLStreamHandlerFactory is installed in this JVM");
		}
	}

	/** The https handler: the Dropbox API hosts go to the service, the rest to the JDK's https handler. */
	private static class Router extends URLStreamHandler {

		private final URL jdkHttps;

		Router(URL jdkHttps) {
			this.jdkHttps = jdkHttps;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return openConnection(u, null);
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			String target = System.getProperty(ROUTE);
			String host = u.getHost().toLowerCase();
			if (target != null && (host.equals("api.dropboxapi.com") || host.equals("content.dropboxapi.com"))) {
				return new URL(target + u.getFile()).openConnection(Proxy.NO_PROXY);
			}
			URL real = new URL(jdkHttps, u.toExternalForm());
			return p == null ? real.openConnection() : real.openConnection(p);
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
				send(exchange, 401, null, json("{\"error_summary\":\"invalid_access_token/..\",\"error\":{\".tag\":\"invalid_access_token\"}}"));
				return;
			}
			String function = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, Object> arg;
			try {
				String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
				arg = parse(header != null ? header.getBytes(StandardCharsets.UTF_8) : body);
			} catch (IOException e) {
				send(exchange, 400, "text/plain; charset=utf-8", ("Error in call to API function \"" + function.substring(3) + "\": " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if ("/2/files/upload".equals(function)) {
				upload(exchange, arg, body);
			} else if ("/2/files/get_metadata".equals(function)) {
				getMetadata(exchange, (String) arg.get("path"));
			} else if ("/2/files/download".equals(function)) {
				download(exchange, (String) arg.get("path"));
			} else {
				send(exchange, 404, "text/plain; charset=utf-8", ("Unknown API function: \"" + function + "\"").getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized void upload(HttpExchange exchange, Map<String, Object> arg, byte[] data) throws IOException {
		String path = (String) arg.get("path");
		Entry old = files.get(path.toLowerCase());
		Entry entry = new Entry();
		entry.path = path;
		entry.id = old != null ? old.id : "id:" + hex(++serial, 16);
		entry.rev = hex(++serial, 15);
		entry.serverModified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		entry.clientModified = arg.get("client_modified") != null ? (String) arg.get("client_modified") : entry.serverModified;
		entry.data = data;
		files.put(path.toLowerCase(), entry);
		send(exchange, 200, null, json(metadata(entry, false)));
	}

	private synchronized void getMetadata(HttpExchange exchange, String path) throws IOException {
		Entry entry = files.get(path.toLowerCase());
		if (entry != null) {
			send(exchange, 200, null, json(metadata(entry, true)));
		} else {
			notFound(exchange);
		}
	}

	private synchronized void download(HttpExchange exchange, String path) throws IOException {
		Entry entry = files.get(path.toLowerCase());
		if (entry == null) {
			notFound(exchange);
			return;
		}
		exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(entry, false));
		send(exchange, 200, "application/octet-stream", entry.data);
	}

	/** File metadata JSON; non-ASCII characters are escaped, so it fits an HTTP header too. */
	private static String metadata(Entry entry, boolean tagged) {
		return "{" + (tagged ? "\".tag\":\"file\"," : "") + "\"name\":" + quote(entry.path.substring(entry.path.lastIndexOf('/') + 1))
				+ ",\"id\":" + quote(entry.id) + ",\"client_modified\":" + quote(entry.clientModified)
				+ ",\"server_modified\":" + quote(entry.serverModified) + ",\"rev\":" + quote(entry.rev)
				+ ",\"size\":" + entry.data.length + ",\"path_lower\":" + quote(entry.path.toLowerCase())
				+ ",\"path_display\":" + quote(entry.path) + "}";
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 409, null, json("{\"error_summary\":\"path/not_found/..\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}"));
	}

	private static String hex(long value, int digits) {
		return String.format("%0" + digits + "x", value);
	}

	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private static byte[] json(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The call's argument: a JSON object as maps, strings, booleans and numbers. */
	private static Map<String, Object> parse(byte[] json) throws IOException {
		JsonParser parser = new JsonFactory().createParser(json);
		if (parser.nextToken() != JsonToken.START_OBJECT) {
			throw new IOException("request body: could not decode input as JSON");
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> arg = (Map<String, Object>) value(parser);
		if (!(arg.get("path") instanceof String)) {
			throw new IOException("request body: missing required field 'path'");
		}
		return arg;
	}

	private static Object value(JsonParser parser) throws IOException {
		switch (parser.getCurrentToken()) {
			case START_OBJECT:
				Map<String, Object> object = new HashMap<String, Object>();
				while (parser.nextToken() == JsonToken.FIELD_NAME) {
					String name = parser.getCurrentName();
					parser.nextToken();
					object.put(name, value(parser));
				}
				return object;
			case START_ARRAY:
				parser.skipChildren();
				return null;
			case VALUE_STRING:
				return parser.getText();
			case VALUE_TRUE:
				return Boolean.TRUE;
			case VALUE_FALSE:
				return Boolean.FALSE;
			case VALUE_NUMBER_INT:
			case VALUE_NUMBER_FLOAT:
				return parser.getNumberValue();
			default:
				return null;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
