/*
 * Runs NetComm.getData against a JDK HttpServer on a loopback port. The server records the request
 * body and answers a fixed JSON reply with a status the test can change. One test checks that the
 * sorted parameter map is posted as JSON in key order and that top-level reply values come back as
 * strings. The other checks that an error status or an unreachable server gives null.
 */
package com.galriren.mz.pay.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** QRActivity's reading of the gateway reply: res_code as text, data_list re-parsed from toString(). */
public class NetCommTest {

	private HttpServer server;
	private String requestBody;
	/**
	 * JUnit builds a new instance for each test, so every test starts at 200 unless it sets the
	 * field before calling getData.
	 */
	private int status = 200;

	@Before
	public void start() throws Exception {
		// Port 0 lets the OS pick a free port, and url() reads the chosen port back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				// The handler stores the body so the test can compare the exact JSON that was
				// posted.
				requestBody = body.toString("UTF-8");
				byte[] reply = "{\"res_code\":\"0000\",\"total\":3,\"data_list\":[{\"out_trade_no\":\"Q1\",\"total_fee\":\"12.50\"}]}"
						.getBytes("UTF-8");
				// The reply body is sent even on a 500, so a null result there depends on the
				// status alone.
				exchange.sendResponseHeaders(status, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/trade/query/page";
	}

	@Test
	public void postsSortedParamsAndReturnsListAsJsonText() {
		SortedMap<String, Object> params = new TreeMap<String, Object>();
		params.put("service", "trade.query.page");
		params.put("page_index", "1");
		params.put("app_id", "A");
		Map<String, Object> result = NetComm.getData(url(), params);

		// TreeMap orders its keys, so the posted JSON lists app_id, page_index and service
		// alphabetically, whatever order they were put in.
		assertEquals("{\"app_id\":\"A\",\"page_index\":\"1\",\"service\":\"trade.query.page\"}", requestBody);
		assertEquals("0000", result.get("res_code"));
		// The reply's number 3 is read back as the text "3".
		assertEquals("3", result.get("total"));
		// data_list is re-parsed from its toString() form, so that form must be valid JSON.
		ArrayList<Map<String, Object>> rows = new Gson().fromJson(result.get("data_list").toString(),
				new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());
		assertEquals("Q1", rows.get(0).get("out_trade_no"));
	}

	@Test
	public void failureGivesNull() {
		status = 500;
		assertNull(NetComm.getData(url(), new TreeMap<String, Object>()));
		// With the server stopped, the second call meets a closed port, which must also give null.
		server.stop(0);
		assertNull(NetComm.getData(url(), new TreeMap<String, Object>()));
	}
}
