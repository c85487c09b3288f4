package com.galriren.mz.pay.tools;

import android.os.Handler;
import android.os.Looper;

import com.galriren.mz.pay.net.NetCommunicate;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests in the background, at most maxConcurrent at a time, through NetCommunicate, and
 * calls each request's callback later on the main thread.
 */
public class HttpChannel {
	private final ExecutorService pool;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public HttpChannel(int maxConcurrent) {
		pool = Executors.newFixedThreadPool(maxConcurrent);
	}

	public void request(final HttpRequest request) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Map<String, Object> response = NetCommunicate.getData(request.url, request.params);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (response == null) {
							request.callback.onFailure(-1);
						} else {
							request.callback.onSuccess(response, HttpURLConnection.HTTP_OK);
						}
					}
				});
			}
		});
	}
}
