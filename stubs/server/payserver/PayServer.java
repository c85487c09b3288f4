/*
 * Payment server stand-in (test code, not the real server). The wallet's own server is not
 * available, so this small HTTP server on loopback answers the wallet's transaction codes from
 * state it keeps in memory. Wire format: the request map is POSTed as JSON to /<code>; the reply
 * is a JSON map with RSPCOD and RSPMSG, every scalar a String, a repeated group a JSON array of
 * rows. A GET of a path it keeps in State.files (uploaded pictures) returns that file.
 * Session rule: a code registered with register() answers RSPCOD 099990 (session over) unless
 * the USRMP it carries has logged in (800011) since the stand-in started.
 * Run alone: PayServer.main([port]), default port 8090; tests call start(0) and port().
 */
package payserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The stand-in: a registry of transaction codes over one State. */
public class PayServer {
	public static final String OK = "000000";
	public static final String FAILED = "000001";
	public static final String SESSION_OVER = "099990";
	public static final int DEFAULT_PORT = 8090;

	public final State state = new State();
	private final Map<String, Code> codes = new HashMap<String, Code>();
	private final Set<String> openCodes = new HashSet<String>();
	private HttpServer http;

	public PayServer() {
		// Each area registers its codes here.
		CardCodes.register(this);
		RecordCodes.register(this);
		QrGateway.register(this);
		UserCodes.register(this);
		AccountCodes.register(this);
		CardPayCodes.register(this);
		LoanCodes.register(this);
		ProfileCodes.register(this);
		PosCodes.register(this);
	}

	/** A code that needs the session of the USRMP it carries. */
	public void register(String code, Code handler) {
		codes.put(code, handler);
	}

	/** A code that any caller may send (before login, or about no user). */
	public void registerOpen(String code, Code handler) {
		codes.put(code, handler);
		openCodes.add(code);
	}

	public static HashMap<String, Object> reply(String rspcod, String rspmsg) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("RSPCOD", rspcod);
		map.put("RSPMSG", rspmsg);
		return map;
	}

	public static HashMap<String, Object> ok(String rspmsg) {
		return reply(OK, rspmsg);
	}

	public static HashMap<String, Object> fail(String rspmsg) {
		return reply(FAILED, rspmsg);
	}

	/** The reply to one transaction. */
	public synchronized Map<String, Object> answer(String code, Map<String, String> req) {
		Code handler = codes.get(code);
		if (handler == null) {
			return fail("不支持的交易码 " + code);
		}
		if (!openCodes.contains(code) && !state.sessions.contains(req.get("USRMP"))) {
			return reply(SESSION_OVER, "会话已超时，请重新登录");
		}
		return handler.handle(req, state);
	}

	/** Listens on loopback at port (0 = any free port). */
	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
		state.baseUrl = "http://127.0.0.1:" + port() + "/";
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body = new byte[0];
		try {
			InputStream in = exchange.getRequestBody();
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			JsonElement json = "POST".equals(exchange.getRequestMethod()) ? JsonParser.parseString(text) : null;
			byte[] file = state.files.get(exchange.getRequestURI().getPath());
			if (json == null && file != null) {
				body = file;
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			} else if (json == null || !json.isJsonObject()) {
				status = 400;
			} else {
				Map<String, String> req = new HashMap<String, String>();
				JsonObject obj = json.getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
					JsonElement v = e.getValue();
					req.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
				}
				String code = exchange.getRequestURI().getPath().substring(1);
				body = new Gson().toJson(answer(code, req)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = new byte[0];
		}
		if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		PayServer server = new PayServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Payment server stand-in on http://127.0.0.1:" + server.port() + "/ (SMS codes are printed here)");
	}
}
