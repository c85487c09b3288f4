package com.galriren.mz.pay.tools;

import java.util.Map;

/**
 * 回调接口: what an HttpRequest hands its reply to, on the main thread. netStatus is the HTTP
 * status of the answer (200), or -1 when no answer came.
 */
public interface ResponseCallback {

	void onSuccess(Map<String, Object> response, int netStatus);

	void onFailure(int netStatus);
}
