/*
 * Payment server stand-in (test code, not the real server): the profile codes (user info and its
 * edit, log out, notices, feedback, pay password status).
 */
package payserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The profile area's codes. */
public class ProfileCodes {

	public static void register(PayServer server) {
		// 800003 用户信息查询: the user's data, real-name state, settlement-card flag and bound reader.
		// TERMTYPE is always sent ("" when no reader is bound); TER_ACTION only when one is bound.
		server.register("800003", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				if (user == null) {
					return PayServer.fail("用户不存在");
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("USRID", user.mobile);
				reply.put("USERNAME", text(user.name));
				reply.put("IDTYPECOD", text(user.idType));
				reply.put("USERNO", text(user.idNo));
				reply.put("EMAIL", text(user.email));
				reply.put("EMAIL_STATUS", "0");
				reply.put("USR_STATUS", user.status);
				if (user.regStatus != null) {
					reply.put("CUST_REG_STATUS", user.regStatus);
				}
				reply.put("CERT_FAILCAUSE", text(user.failCause));
				reply.put("BANK_FLAG", user.bankFlag);
				reply.put("TERMTYPE", text(user.termType));
				reply.put("TERMNAME", text(user.termName));
				if (user.termType != null) {
					reply.put("TER_ACTION", text(user.termSerial));
				}
				return reply;
			}
		});
		// 800004 用户信息修改: name and ID number, only while the identity is unverified (USR_STATUS 0).
		server.register("800004", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				if (!"0".equals(user.status)) {
					return PayServer.fail("身份资料已提交认证，不能修改");
				}
				if (UserCodes.isEmpty(req.get("USERNAME")) || UserCodes.isEmpty(req.get("USERNO"))) {
					return PayServer.fail("姓名和身份证号不能为空");
				}
				user.name = req.get("USERNAME");
				user.idType = req.get("IDTYPECOD");
				user.idNo = req.get("USERNO");
				user.email = req.get("EMAIL");
				return PayServer.ok("用户信息修改成功");
			}
		});
		// 800012 安全退出: closes the session.
		server.register("800012", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				state.sessions.remove(req.get("USRMP"));
				return PayServer.ok("已退出");
			}
		});
		// 800246 通知公告: every notice the back office has posted (State.notices), newest last.
		server.registerOpen("800246", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", new ArrayList<HashMap<String, Object>>(state.notices));
				return reply;
			}
		});
		// 800157 意见反馈: kept in State.feedback.
		server.register("800157", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				String content = req.get("CONTENT");
				if (UserCodes.isEmpty(content)) {
					return PayServer.fail("反馈内容不能为空");
				}
				state.feedback.add(new String[] { req.get("USRMP"), content, now() });
				return PayServer.ok("反馈成功");
			}
		});
		// 800270 支付密码状态: USRLIQFLG "02" when a pay password is set, "00" when none is.
		server.register("800270", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("USRLIQFLG", UserCodes.isEmpty(user.payPwd) ? "00" : "02");
				return reply;
			}
		});
	}

	/** Posts a notice as the back office does: numbered in order, dated now. */
	public static void postNotice(State state, String title, String content) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("ID", String.valueOf(state.notices.size() + 1));
		row.put("TITLE", title);
		row.put("CONTENT", content);
		row.put("TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		state.notices.add(row);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String text(String s) {
		return s == null ? "" : s;
	}
}
