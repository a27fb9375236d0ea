/*
 * Stand-in for the list server that the app synchronizes with (AbstractAction's /item/, /register/
 * and /userC2DM/), which can't be had here. A small working server on the JDK's
 * com.sun.net.httpserver and org.json, data in memory, on 127.0.0.1. It speaks only what the
 * app's code sends and reads. Start: ListServer PORT; the app finds it through the Java system
 * property treba.server (http://127.0.0.1:PORT).
 */
package listserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListServer {

	static class User {
		String name;
		String password;
		boolean locked = true;
		final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
		/** name to [name, count, store, amount] */
		final Map<String, JSONArray> often = new LinkedHashMap<String, JSONArray>();
		final Map<String, String> devices = new HashMap<String, String>();
		long maxDate;
	}

	private final Map<String, User> users = new HashMap<String, User>();
	/** verification code to the user waiting for it */
	private final Map<String, User> pending = new HashMap<String, User>();
	/** user name to the verification link that the last mail to the user carried */
	private final Map<String, String> mails = new HashMap<String, String>();
	private final HttpServer http;
	private long lastDate;
	private int nextId = 1;

	public static void main(String[] args) throws IOException {
		ListServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("List server on http://127.0.0.1:" + server.port());
	}

	public static ListServer start(int port) throws IOException {
		return new ListServer(port);
	}

	private ListServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			try {
				respond(exchange, handle(exchange.getRequestURI().getPath(), params(exchange)));
			} catch (Exception e) {
				e.printStackTrace();
				respond(exchange, "{\"error\":\"" + e.getMessage() + "\"}");
			}
		});
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The verification link that the last registration mail to the user carried. */
	public synchronized String mailedLink(String user) {
		return mails.get(user);
	}

	/** The push registrations that the user's devices left here, device id to registration id. */
	public synchronized Map<String, String> devices(String user) {
		return new HashMap<String, String>(users.get(user).devices);
	}

	private synchronized String handle(String path, Map<String, String> p) throws JSONException {
		switch (path) {
		case "/register/registerJson":
			return register(p);
		case "/register/verify":
			User waiting = pending.remove(p.get("code"));
			if (waiting == null) {
				return "{\"status\":1}";
			}
			waiting.locked = false;
			return "{\"status\":0}";
		case "/item/validateJson":
			User known = users.get(p.get("u"));
			if (known != null && encoded(known.password).equals(p.get("p"))) {
				return info(known.locked ? "locked" : "ok");
			}
			return info("error");
		default:
			break;
		}
		User user = user(p);
		if (path.startsWith("/userC2DM/")) {
			if (user == null) {
				return info("error");
			}
			if (path.equals("/userC2DM/add")) {
				user.devices.put(p.get("deviceid"), p.get("registrationid"));
			} else {
				user.devices.remove(p.get("deviceid"));
			}
			return info("ok");
		}
		if (user == null) {
			return new JSONObject().put("error", "wrong user name or password").toString();
		}
		switch (path) {
		case "/item/saveJsonItems":
			save(user, new JSONArray(p.get("items")));
			return info("ok");
		case "/item/listJsonItems":
			return list(user).toString();
		case "/item/getMaxDate":
			return new JSONObject().put("maxDate", String.valueOf(user.maxDate)).toString();
		default:
			return new JSONObject().put("error", "unknown request " + path).toString();
		}
	}

	private String register(Map<String, String> p) throws JSONException {
		JSONArray errors = new JSONArray();
		for (String field : new String[] { "username", "email", "password", "password2" }) {
			String value = p.get(field);
			if (value == null || value.trim().isEmpty()) {
				errors.put(error(field, field + " is required"));
			}
		}
		String name = p.get("username");
		String email = p.get("email");
		if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.put(error("email", email + " is not an e-mail address"));
		}
		if (p.get("password") != null && !p.get("password").equals(p.get("password2"))) {
			errors.put(error("password2", "the passwords differ"));
		}
		if (name != null && users.containsKey(name)) {
			errors.put(error("username", "user name " + name + " is taken"));
		}
		if (errors.length() > 0) {
			return new JSONObject().put("errors", errors).toString();
		}
		User user = new User();
		user.name = name;
		user.password = p.get("password");
		user.maxDate = nextDate();
		users.put(name, user);
		String code = UUID.randomUUID().toString();
		pending.put(code, user);
		mails.put(name, "http://127.0.0.1:" + port() + "/register/verify?code=" + code);
		System.out.println("Mail to " + email + ": " + mails.get(name));
		return new JSONObject().put("emailSent", "true").toString();
	}

	private void save(User user, JSONArray items) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String id = item.optString("id", "");
			JSONObject old = id.isEmpty() ? null : user.items.get(id);
			if (id.isEmpty()) {
				id = String.valueOf(nextId++);
				item.put("id", id);
			}
			if (item.getBoolean("buied") && (old == null || !old.getBoolean("buied"))) {
				boughtOnce(user, item);
			}
			user.items.put(id, item);
		}
		user.maxDate = nextDate();
	}

	/** One more purchase in the often-bought list, with the latest store and amount. */
	private void boughtOnce(User user, JSONObject item) throws JSONException {
		String name = item.getString("name");
		JSONArray entry = user.often.get(name);
		int count = entry == null ? 0 : entry.getInt(1);
		user.often.put(name, new JSONArray().put(name).put(count + 1).put(item.getString("store")).put(item.getString("amount")));
	}

	private JSONObject list(User user) throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject item : user.items.values()) {
			if (!item.getBoolean("buied")) {
				items.put(item);
			}
		}
		List<JSONArray> often = new ArrayList<JSONArray>(user.often.values());
		often.sort((a, b) -> b.optInt(1) - a.optInt(1));
		return new JSONObject().put("items", items).put("itemsOften", new JSONArray(often))
				.put("maxDate", String.valueOf(user.maxDate));
	}

	private User user(Map<String, String> p) {
		User user = users.get(p.get("u"));
		if (user == null || user.locked || !encoded(user.password).equals(p.get("p"))) {
			return null;
		}
		return user;
	}

	private long nextDate() {
		lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
		return lastDate;
	}

	private static String encoded(String password) {
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	private static String info(String value) {
		return "{\"info\":\"" + value + "\"}";
	}

	private static JSONObject error(String field, String message) throws JSONException {
		return new JSONObject().put("field", field).put("message", message);
	}

	/** The query's and the form body's parameters together. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream in = exchange.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void parse(String encoded, Map<String, String> params) {
		if (encoded == null) {
			return;
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void respond(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
