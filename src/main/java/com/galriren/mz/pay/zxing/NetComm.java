package com.galriren.mz.pay.zxing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * The QR-payment gateway's client: POSTs the parameters, in key order, as one JSON object and
 * returns the reply object as a map. Text and number values come back as Strings; an array or
 * object stays a JsonElement, whose toString() is its JSON text. Any failure gives null.
 */
public class NetComm {

	public static Map<String, Object> getData(String url, SortedMap<String, Object> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(new Gson().toJson(params).getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			JsonObject reply = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
			Map<String, Object> result = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> e : reply.entrySet()) {
				JsonElement value = e.getValue();
				if (value.isJsonPrimitive()) {
					result.put(e.getKey(), value.getAsString());
				} else if (!value.isJsonNull()) {
					result.put(e.getKey(), value);
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
