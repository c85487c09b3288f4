/*
 * Runs a local PayServer, stores its address as the app's server URL, and checks how
 * NetCommunicate turns replies and connection failures into results. startServer and stopServer
 * wrap every test, and the static pointAt is also used by other tests that need the same server
 * wiring.
 */
package com.galriren.mz.pay.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.galriren.mz.pay.utils.URLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import payserver.Code;
import payserver.PayServer;
import payserver.State;

@RunWith(RobolectricTestRunner.class)
public class NetCommunicateTest {
	private PayServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		server = new PayServer();
		// The URL is built from port() afterwards, so it matches whatever port the server reports.
		server.start(0);
		context = RuntimeEnvironment.getApplication();
		pointAt(context, server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Points the app's base URL at the stand-in's port. */
	public static void pointAt(Context context, PayServer server) {
		// commit writes synchronously, so URLUtil.getURL reads the new address in the same test.
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("server_url", "http://127.0.0.1:" + server.port() + "/").commit();
	}

	@Test
	public void repeatedGroupIsAMapForOneRowAndAListForMore() {
		// The handler builds ROWS rows, each holding its own index as NO, and returns them under
		// GRP.
		server.registerOpen("T1", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < Integer.parseInt(req.get("ROWS")); i++) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("NO", String.valueOf(i));
					rows.add(row);
				}
				Map<String, Object> reply = PayServer.ok("ok");
				reply.put("GRP", rows);
				return reply;
			}
		});
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("ROWS", "1");
		// With ROWS 1, GRP comes back as a single map whose NO is "0".
		Object one = NetCommunicate.getData(URLUtil.getURL(context, "T1"), req).get("GRP");
		assertEquals("0", ((HashMap<String, Object>) one).get("NO"));
		req.put("ROWS", "2");
		// With ROWS 2, GRP comes back as a list and row 1 holds NO "1".
		Object two = NetCommunicate.getData(URLUtil.getURL(context, "T1"), req).get("GRP");
		assertEquals("1", ((ArrayList<HashMap<String, Object>>) two).get(1).get("NO"));
	}

	@Test
	public void noServerGivesNull() throws Exception {
		// With nothing listening, both getData and getMap return null rather than throwing.
		server.stop();
		Map<String, Object> req = new HashMap<String, Object>();
		assertNull(NetCommunicate.getData(URLUtil.getURL(context, "800190"), req));
		assertNull(NetCommunicate.getMap(URLUtil.getURL(context, "800190"), req, null));
		// Started again so that stopServer has a running server to stop.
		server.start(0);
	}
}
