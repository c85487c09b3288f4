package com.galriren.mz.pay.tools;

import java.util.Map;

/**
 * One request for an HttpChannel: the transaction's URL, the request map and the callback.
 */
public class HttpRequest {
	final String url;
	final Map<String, Object> params;
	final ResponseCallback callback;

	public HttpRequest(String url, Map<String, Object> params, ResponseCallback callback) {
		this.url = url;
		this.params = params;
		this.callback = callback;
	}
}
