package memberapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the plan's member API, which can't be had here. A small HTTP server on this
 * machine, written from RemoteDataMgr, its only caller: it serves the members of a data file
 * (stubs/members.json unless another is given) and keeps their state while it runs.
 */
public class MemberApiStub {
	final HttpServer server;
	final String basePath;
	final File dataDir;
	final JSONObject data;
	/** session token to member */
	final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	MemberApiStub(URL apiUrl, File dataFile) throws Exception {
		dataFile = dataFile.getAbsoluteFile();
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		dataDir = dataFile.getParentFile();
		basePath = apiUrl.getPath();
		server = HttpServer.create(new InetSocketAddress(apiUrl.getHost(), apiUrl.getPort()), 0);
		server.createContext(basePath, this::handle);
	}

	/**
	 * Starts the stub at the app's ApiUrl. A null or empty dataFile takes the shipped one.
	 */
	public static MemberApiStub start(String apiUrl, String dataFile) throws Exception {
		if (dataFile == null || dataFile.isEmpty())
			dataFile = System.getProperty("stub.dir", "stubs") + "/members.json";
		MemberApiStub stub = new MemberApiStub(new URL(apiUrl), new File(dataFile));
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		JSONObject reply = new JSONObject();
		try {
			JSONObject status = new JSONObject().put("code", "200").put("message", "ok");
			reply.put("status", status);
			try {
				reply.put("data", serve(exchange));
			} catch (Refusal r) {
				code = r.code;
				status.put("code", String.valueOf(code)).put("message", r.getMessage());
				reply.remove("data");
			}
		} catch (Exception e) {
			code = 500;
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	JSONObject serve(HttpExchange exchange) throws Exception {
		String doc = exchange.getRequestURI().getPath().substring(basePath.length());
		boolean post = exchange.getRequestMethod().equals("POST");
		JSONObject body = readBody(exchange.getRequestBody());
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";

		if (doc.equals("signin") && post)
			return signIn(bearer, body);

		JSONObject member = sessions.get(bearer);
		if (member == null)
			throw new Refusal(401, "Your session has ended. Please sign in again.");

		String request = (post ? "POST " : "GET ") + doc;
		switch (request) {
			case "GET agreement":
				String type = agreementType(exchange.getRequestURI().getQuery());
				return new JSONObject().put("htmlText", data.getJSONObject("agreements").getString(type));
			case "POST agreement":
				member.put("accepted" + agreementType("type=" + body.optString("type")), true);
				return new JSONObject();
			case "GET dashboard":
				JSONObject dashboard = new JSONObject(member.getJSONObject("dashboard").toString());
				dashboard.put("notificationSummary", notificationSummary(member));
				return dashboard;
			case "GET benefitStatus":
				return member.getJSONObject("benefitStatus");
			case "GET idCard":
				return idCard(member);
			case "GET notification":
				return new JSONObject().put("notifications", member.getJSONArray("notifications"))
						.put("text", member.optString("notificationText"));
			case "POST notification":
				JSONArray ids = body.getJSONArray("readNotificationIds");
				for (int i = 0; i < ids.length(); i++) {
					JSONObject notification = findNotification(member, ids.getString(i));
					notification.put("isUnread", false);
				}
				return new JSONObject();
			case "GET notification/notificationSummary":
				return notificationSummary(member);
			default:
				throw new Refusal(404, "Unknown request: " + request);
		}
	}

	JSONObject signIn(String apiKey, JSONObject body) throws Exception {
		if (!data.getString("apiKey").equals(apiKey))
			throw new Refusal(401, "This app is not allowed to sign in.");

		JSONArray members = data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			if (member.getString("username").equals(body.optString("Username"))
					&& member.getString("password").equals(body.optString("Password"))) {
				String token = UUID.randomUUID().toString();
				sessions.put(token, member);
				return new JSONObject().put("bearerToken", token)
						.put("toDisplayAgreementTerms", !member.optBoolean("acceptedTERMS"))
						.put("toDisplayAgreementRHI", !member.optBoolean("acceptedRHI"));
			}
		}
		throw new Refusal(401, "The user name or password is incorrect.");
	}

	static String agreementType(String query) throws Refusal {
		if (query != null && (query.equals("type=TERMS") || query.equals("type=RHI")))
			return query.substring(5);
		throw new Refusal(400, "The agreement type must be TERMS or RHI.");
	}

	static JSONObject notificationSummary(JSONObject member) throws Exception {
		JSONArray notifications = member.getJSONArray("notifications");
		int unread = 0;
		for (int i = 0; i < notifications.length(); i++) {
			if (notifications.getJSONObject(i).getBoolean("isUnread"))
				unread++;
		}
		return new JSONObject().put("unreadNotificationCount", unread);
	}

	static JSONObject findNotification(JSONObject member, String id) throws Exception {
		JSONArray notifications = member.getJSONArray("notifications");
		for (int i = 0; i < notifications.length(); i++) {
			if (notifications.getJSONObject(i).getString("id").equals(id))
				return notifications.getJSONObject(i);
		}
		throw new Refusal(404, "No notification " + id);
	}

	/** The member's card image files, as Base64. */
	JSONObject idCard(JSONObject member) throws Exception {
		JSONObject card = new JSONObject(member.getJSONObject("idCard").toString());
		for (String cardKey : new String[] { "insuranceCard", "pharmacyCard" }) {
			JSONArray sides = card.getJSONArray(cardKey);
			for (int i = 0; i < sides.length(); i++) {
				JSONObject side = sides.getJSONObject(i);
				for (String key : new String[] { "imageFront", "imageBack" }) {
					byte[] image = Files.readAllBytes(new File(dataDir, side.getString(key)).toPath());
					side.put(key, Base64.getEncoder().encodeToString(image));
				}
			}
		}
		return card;
	}

	static JSONObject readBody(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		String text = bytes.toString(StandardCharsets.UTF_8).trim();
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}
}
