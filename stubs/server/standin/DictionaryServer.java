/*
 * Stand-in for the servers the app talks to, which can't be reached here: the dictionary API
 * (translate, phrases, getLanguages, and the image and audio URLs its answers carry), the
 * offline-dictionary server (getDictInfo, get with HEAD and Range) and the error-report endpoint.
 * It listens on 127.0.0.1 and computes every answer from the request and its own data file,
 * dictionary-data.txt (DictionaryData, DictionaryFile).
 */
package standin;

import com.soltaria.encoding.Encoder;
import com.soltaria.encoding.algorithms.ShufflingAlgorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Every request handled by handle() is logged (path and raw query) before it is routed by path.
 * API calls under /mapi/ are answered only when the token after the final "&token=" matches the
 * URL before it. Downloads check their own token before the pair and version are looked up. Any
 * exception becomes a 500 carrying the exception text, and the exchange is closed in every case.
 * Dictionary files are built on first request and cached per pair and version under a lock on the
 * map. They all use the one password made in the constructor, so checksums stay fixed for the
 * server's lifetime. setDictionaryVersion changes only what later getDictInfo answers offer; get
 * serves whatever version its query names.
 */
public class DictionaryServer {
	// the image presets the translate answers offer: name -> {width, height}
	static final Map<String, int[]> IMAGE_PRESETS = new LinkedHashMap<String, int[]>();
	static {
		IMAGE_PRESETS.put("small", new int[] { 100, 100 });
		IMAGE_PRESETS.put("medium", new int[] { 300, 225 });
		IMAGE_PRESETS.put("large", new int[] { 640, 480 });
	}

	// 2014-01-01T00:00:00Z
	private static final long DEFAULT_VERSION = 1388534400000L;

	private final HttpServer server;
	private final ExecutorService executor;
	private final DictionaryData data;
	private final Encoder encoder;
	// the password the dictionaries would be encrypted with, new on every start
	private final String password;
	private final Map<String, DictionaryFile> files = new HashMap<String, DictionaryFile>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> reportedErrors = Collections.synchronizedList(new ArrayList<String>());
	private volatile long dictionaryVersion = DEFAULT_VERSION;

	private DictionaryServer() throws IOException {
		data = DictionaryData.load();
		encoder = new Encoder();
		encoder.addAlgorithm(new ShufflingAlgorithm());
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
		}
		password = sb.toString();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "dictionary-server");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				DictionaryServer.this.handle(exchange);
			}
		});
	}

	/**
	 * Starts a server on a free port of 127.0.0.1 and points the app at it through the system
	 * properties dictionary.api.url, dictionary.offdict.url and dictionary.report.url.
	 */
	public static DictionaryServer start() {
		try {
			DictionaryServer dictionaryServer = new DictionaryServer();
			dictionaryServer.server.start();
			String base = "http://127.0.0.1:" + dictionaryServer.server.getAddress().getPort();
			System.setProperty("dictionary.api.url", base + "/mapi/");
			System.setProperty("dictionary.offdict.url", base);
			System.setProperty("dictionary.report.url", base + "/reportError");
			return dictionaryServer;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * The path and query of every request received, in order.
	 */
	public List<String> getRequests() {
		return requests;
	}

	/**
	 * The message of every error report received, in order.
	 */
	public List<String> getReportedErrors() {
		return reportedErrors;
	}

	/**
	 * The version (epoch ms) getDictInfo offers from now on.
	 */
	public void setDictionaryVersion(long version) {
		dictionaryVersion = version;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		requests.add(rawQuery == null ? path : path + "?" + rawQuery);
		try {
			Map<String, List<String>> params = parseForm(rawQuery, "UTF-8");
			String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");
			if (path.startsWith("/mapi/")) {
				// the token is the last parameter, appended without URL-encoding
				int tokenAt = rawQuery == null ? -1 : rawQuery.indexOf("&token=");
				if (tokenAt < 0 || !apiTokenMatches(baseUrl + path + "?" + rawQuery.substring(0, tokenAt), rawQuery.substring(tokenAt + "&token=".length()))) {
					send(exchange, 403, "text/plain", "Bad token".getBytes("UTF-8"));
				} else if (path.equals("/mapi/translate")) {
					sendJson(exchange, data.translate(param(params, "from"), param(params, "dest"), param(params, "phrase"), baseUrl));
				} else if (path.equals("/mapi/phrases")) {
					sendJson(exchange, data.phrases(param(params, "from"), param(params, "dest"), param(params, "query"), param(params, "type")));
				} else if (path.equals("/mapi/getLanguages")) {
					sendJson(exchange, data.languages(param(params, "query")));
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
				}
			} else if (path.equals("/mobileDictionary/getDictInfo")) {
				sendDictInfo(exchange, params);
			} else if (path.equals("/mobileDictionary/get")) {
				sendDictionary(exchange, params, baseUrl + path + "?" + (rawQuery == null ? "" : rawQuery.replaceFirst("&token=.*$", "")));
			} else if (path.startsWith("/img/")) {
				sendImage(exchange, path.substring("/img/".length()));
			} else if (path.startsWith("/audio/") && data.audioFiles.contains(path.substring("/audio/".length()))) {
				sendAudio(exchange);
			} else if (path.equals("/reportError") && exchange.getRequestMethod().equals("POST")) {
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				String charset = contentType != null && contentType.contains("charset=") ? contentType.substring(contentType.indexOf("charset=") + 8).trim() : "UTF-8";
				String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
				reportedErrors.add(param(parseForm(body, charset), "message"));
				send(exchange, 200, "text/plain", new byte[0]);
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	/**
	 * The API token is Base64 of the app's Encoder encoding of the MD5 hex of the URL without the
	 * token.
	 */
	private boolean apiTokenMatches(String urlWithoutToken, String token) {
		try {
			String encoded = new String(Base64.getDecoder().decode(token), "UTF-8");
			return DictionaryFile.md5Hex(urlWithoutToken.getBytes("UTF-8")).equals(encoder.decode(encoded));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The download token is URL-safe Base64 (with line breaks) of the app's Encoder encoding of
	 * "<prefix> <url> <time>"; it must decode and name the URL asked for.
	 */
	private boolean downloadTokenMatches(String urlWithoutToken, String token) {
		try {
			String encoded = new String(Base64.getUrlDecoder().decode(token.replaceAll("\\s", "")), "UTF-8");
			return encoder.decode(encoded).contains(" " + urlWithoutToken + " ");
		} catch (Exception e) {
			return false;
		}
	}

	private DictionaryFile dictionaryFile(DictionaryData.Pair pair, long version) throws Exception {
		synchronized (files) {
			String key = pair.a + "-" + pair.b + "-" + version;
			DictionaryFile file = files.get(key);
			if (file == null) {
				file = new DictionaryFile(data, pair, version, password, encoder);
				files.put(key, file);
			}
			return file;
		}
	}

	/**
	 * Descriptors of the pairs asked for (dict=a-b, either order) that the data has.
	 */
	private void sendDictInfo(HttpExchange exchange, Map<String, List<String>> params) throws Exception {
		List<Object> descriptors = new ArrayList<Object>();
		List<DictionaryData.Pair> done = new ArrayList<DictionaryData.Pair>();
		List<String> dicts = params.containsKey("dict") ? params.get("dict") : new ArrayList<String>();
		for (String dict : dicts) {
			String[] languages = dict.split("-");
			DictionaryData.Pair pair = languages.length == 2 ? data.findPair(languages[0], languages[1]) : null;
			if (pair != null && !done.contains(pair)) {
				done.add(pair);
				DictionaryFile file = dictionaryFile(pair, dictionaryVersion);
				Map<String, Object> json = new LinkedHashMap<String, Object>();
				json.put("checksum", file.checksum);
				json.put("hash", file.hash);
				json.put("version", file.version);
				json.put("size", file.bytes.length);
				json.put("wordCount", file.wordCount);
				json.put("from", pair.a);
				json.put("to", pair.b);
				descriptors.add(json);
			}
		}
		sendJson(exchange, descriptors);
	}

	/**
	 * The dictionary file of from-dest at the version asked for: HEAD gives its length, GET its
	 * bytes, from the start of "Range: bytes=N-" with 206.
	 */
	private void sendDictionary(HttpExchange exchange, Map<String, List<String>> params, String urlWithoutToken) throws Exception {
		DictionaryData.Pair pair = data.findPair(param(params, "from"), param(params, "dest"));
		String token = param(params, "token");
		if (token == null || !downloadTokenMatches(urlWithoutToken, token)) {
			send(exchange, 403, "text/plain", "Bad token".getBytes("UTF-8"));
			return;
		}
		if (pair == null || param(params, "version") == null) {
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		byte[] bytes = dictionaryFile(pair, Long.parseLong(param(params, "version"))).bytes;
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int start = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			if (start >= bytes.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
				send(exchange, 416, "text/plain", new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
			byte[] rest = new byte[bytes.length - start];
			System.arraycopy(bytes, start, rest, 0, rest.length);
			send(exchange, 206, "application/octet-stream", rest);
		} else {
			send(exchange, 200, "application/octet-stream", bytes);
		}
	}

	/**
	 * /img/<preset>/<file>: a plain PNG of the preset's size, its colour taken from the file name.
	 * The app asks for "<file>.png" when the file is an SVG.
	 */
	private void sendImage(HttpExchange exchange, String presetAndFile) throws IOException {
		int slash = presetAndFile.indexOf('/');
		int[] size = slash < 0 ? null : IMAGE_PRESETS.get(presetAndFile.substring(0, slash));
		String file = slash < 0 ? "" : presetAndFile.substring(slash + 1);
		if (size == null || !(data.imageFiles.contains(file) || (file.endsWith(".png") && data.imageFiles.contains(file.substring(0, file.length() - 4))))) {
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		int rgb = file.hashCode() & 0xffffff;
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size[1]; y++) {
			for (int x = 0; x < size[0]; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	/**
	 * A few silent-sized MPEG audio frames; their content does not matter.
	 */
	private void sendAudio(HttpExchange exchange) throws IOException {
		// MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes a frame
		byte[] audio = new byte[417 * 10];
		for (int i = 0; i < audio.length; i += 417) {
			audio[i] = (byte) 0xff;
			audio[i + 1] = (byte) 0xfb;
			audio[i + 2] = (byte) 0x90;
			audio[i + 3] = (byte) 0x64;
		}
		send(exchange, 200, "audio/mpeg", audio);
	}

	private static String param(Map<String, List<String>> params, String name) {
		return params.containsKey(name) ? params.get(name).get(0) : null;
	}

	private static Map<String, List<String>> parseForm(String form, String charset) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		if (form == null || form.length() == 0) {
			return params;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
			if (!params.containsKey(name)) {
				params.put(name, new ArrayList<String>());
			}
			params.get(name).add(value);
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, Object json) throws IOException {
		StringBuilder sb = new StringBuilder();
		appendJson(sb, json);
		send(exchange, 200, "application/json; charset=UTF-8", sb.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void appendJson(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				appendJson(sb, entry.getKey().toString());
				sb.append(':');
				appendJson(sb, entry.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object element : (List<?>) value) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				appendJson(sb, element);
			}
			sb.append(']');
		} else if (value instanceof String) {
			sb.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else {
			sb.append(value);
		}
	}
}
