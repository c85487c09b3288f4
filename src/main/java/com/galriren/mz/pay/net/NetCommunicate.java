package com.galriren.mz.pay.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The transport to the payment server, blocking (call it off the main thread). A request is the
 * map as JSON, POSTed to the transaction's URL; the reply is a JSON map. Every scalar comes back as
 * a String; a repeated group comes back as one HashMap when it has one row and as an
 * ArrayList<HashMap<String, Object>> when it has more. Any network or parse failure gives null.
 */
public class NetCommunicate {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	public static Map<String, Object> getData(String url, Map<String, Object> params) {
		HttpURLConnection conn = null;
		try {
			byte[] body = new Gson().toJson(params).getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			JsonElement reply = JsonParser.parseString(new String(buf.toByteArray(), StandardCharsets.UTF_8));
			return reply.isJsonObject() ? (HashMap<String, Object>) toValue(reply) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The reply's RSPCOD and RSPMSG, and those of the given keys that it holds (keys may be null).
	 */
	public static HashMap<String, Object> getMap(String url, Map<String, Object> params, String[] keys) {
		Map<String, Object> reply = getData(url, params);
		if (reply == null) {
			return null;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("RSPCOD", reply.get("RSPCOD"));
		map.put("RSPMSG", reply.get("RSPMSG"));
		if (keys != null) {
			for (String key : keys) {
				if (reply.containsKey(key)) {
					map.put(key, reply.get(key));
				}
			}
		}
		return map;
	}

	/** A JSON object becomes a HashMap, an array a list of rows (its row when it has one), a scalar a String. */
	private static Object toValue(JsonElement e) {
		if (e.isJsonNull()) {
			return null;
		}
		if (e.isJsonObject()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				map.put(entry.getKey(), toValue(entry.getValue()));
			}
			return map;
		}
		if (e.isJsonArray()) {
			ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			for (JsonElement row : e.getAsJsonArray()) {
				rows.add((HashMap<String, Object>) toValue(row));
			}
			return rows.size() == 1 ? rows.get(0) : rows;
		}
		return e.getAsString();
	}
}
