package com.galriren.mz.pay.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("server_url", "http://127.0.0.1:" + server.port() + "/").commit();
	}

	/** Registers a user as the app does: SMS code (800000/800001), then 800002. */
	public static HashMap<String, Object> register(Context context, PayServer server, String mobile, String pwd) {
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("USRMP", mobile);
		NetCommunicate.getMap(URLUtil.getURL(context, "800000"), req, null);
		req.put("VERIFYNUM", server.state.smsCodes.get(mobile));
		NetCommunicate.getMap(URLUtil.getURL(context, "800001"), req, null);
		req.clear();
		req.put("USRMP", mobile);
		req.put("USRPWD", pwd);
		req.put("PAYPWD", "");
		req.put("USERNAME", "张三");
		req.put("IDTYPECOD", "0");
		req.put("USERNO", "11010519491231002X");
		req.put("RECOMMENDUSRMP", null);
		return NetCommunicate.getMap(URLUtil.getURL(context, "800002"), req, null);
	}

	@Test
	public void registeredUserLogsInAndChangesPassword() {
		assertEquals("000000", register(context, server, "13800000001", "abc123").get("RSPCOD"));
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("USRMP", "13800000001");
		req.put("USRPWD", "abc123");
		Map<String, Object> login = NetCommunicate.getData(URLUtil.getURL(context, "800011"), req);
		assertEquals("000000", login.get("RSPCOD"));
		assertEquals("张三", login.get("CUST_NAME"));
		assertTrue(login.get("PINKEY").toString().matches("[0-9A-F]{32}"));

		req.put("NUSRPWD", "xyz789");
		HashMap<String, Object> changed = NetCommunicate.getMap(URLUtil.getURL(context, "800005"), req, null);
		assertEquals("000000", changed.get("RSPCOD"));
		assertEquals(2, changed.size());
	}

	@Test
	public void sessionOverReachesTheCaller() {
		register(context, server, "13800000002", "abc123");
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("USRMP", "13800000002");
		req.put("USRPWD", "abc123");
		req.put("NUSRPWD", "xyz789");
		HashMap<String, Object> reply = NetCommunicate.getMap(URLUtil.getURL(context, "800005"), req, null);
		assertEquals("099990", reply.get("RSPCOD"));
		assertTrue(reply.get("RSPMSG") instanceof String);
	}

	@Test
	public void repeatedGroupIsAMapForOneRowAndAListForMore() {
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
		Object one = NetCommunicate.getData(URLUtil.getURL(context, "T1"), req).get("GRP");
		assertEquals("0", ((HashMap<String, Object>) one).get("NO"));
		req.put("ROWS", "2");
		Object two = NetCommunicate.getData(URLUtil.getURL(context, "T1"), req).get("GRP");
		assertEquals("1", ((ArrayList<HashMap<String, Object>>) two).get(1).get("NO"));
	}

	@Test
	public void noServerGivesNull() throws Exception {
		server.stop();
		Map<String, Object> req = new HashMap<String, Object>();
		assertNull(NetCommunicate.getData(URLUtil.getURL(context, "800190"), req));
		assertNull(NetCommunicate.getMap(URLUtil.getURL(context, "800190"), req, null));
		server.start(0);
	}
}
