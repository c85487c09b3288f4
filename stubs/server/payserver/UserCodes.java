/*
 * Payment server stand-in (test code, not the real server): the user codes (SMS code, register,
 * log in, passwords, version check).
 */
package payserver;

import java.util.Map;

/** The user area's codes. */
public class UserCodes {

	public static void register(PayServer server) {
		// 800000 获取手机验证码: makes a 6-digit code and "sends" it (prints it, as the phone shows it).
		server.registerOpen("800000", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				String mobile = req.get("USRMP");
				if (!isMobile(mobile)) {
					return PayServer.fail("手机号码不正确");
				}
				String sms = String.format("%06d", state.random.nextInt(1000000));
				state.smsCodes.put(mobile, sms);
				System.out.println("[SMS to " + mobile + "] 您的验证码是 " + sms);
				return PayServer.ok("验证码已发送");
			}
		});
		// 800001 校验手机验证码: USRMP, VERIFYNUM; a right code lets the number register.
		server.registerOpen("800001", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				String mobile = req.get("USRMP");
				String sms = state.smsCodes.get(mobile);
				if (sms == null || !sms.equals(req.get("VERIFYNUM"))) {
					return PayServer.fail("验证码错误");
				}
				state.smsCodes.remove(mobile);
				state.verified.add(mobile);
				return PayServer.ok("验证成功");
			}
		});
		// 800002 用户注册: a verified number that is not registered yet.
		server.registerOpen("800002", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				String mobile = req.get("USRMP");
				if (state.users.containsKey(mobile)) {
					return PayServer.fail("该手机号已注册");
				}
				if (!state.verified.contains(mobile)) {
					return PayServer.fail("请先验证手机号码");
				}
				if (isEmpty(req.get("USRPWD")) || isEmpty(req.get("USERNAME")) || isEmpty(req.get("USERNO"))) {
					return PayServer.fail("注册信息不完整");
				}
				User user = new User(mobile);
				user.loginPwd = req.get("USRPWD");
				user.payPwd = req.get("PAYPWD") == null ? "" : req.get("PAYPWD");
				user.name = req.get("USERNAME");
				user.idType = req.get("IDTYPECOD");
				user.idNo = req.get("USERNO");
				user.email = req.get("EMAIL");
				user.contactPhone = req.get("RECOMMENDUSRMP");
				user.pinKey = state.hex(32);
				state.users.put(mobile, user);
				state.verified.remove(mobile);
				return PayServer.ok("注册成功");
			}
		});
		// 800011 用户登陆: checks the password, opens the session, returns the name and the PIN key.
		server.registerOpen("800011", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				if (user == null) {
					return PayServer.fail("用户不存在");
				}
				if (!user.loginPwd.equals(req.get("USRPWD"))) {
					return PayServer.fail("密码错误");
				}
				state.sessions.add(user.mobile);
				Map<String, Object> reply = PayServer.ok("登录成功");
				reply.put("CUST_NAME", user.name);
				reply.put("PINKEY", user.pinKey);
				return reply;
			}
		});
		// 800005 修改登录密码 / 800007 修改支付密码: USRPWD is the current one, NUSRPWD the new one.
		server.register("800005", changePwd(false, "原登录密码错误", "登录密码修改成功"));
		server.register("800007", changePwd(true, "原支付密码错误", "支付密码修改成功"));
		// 800006 重置登录密码 (before login) / 800008 重置支付密码: proven by the registered ID number.
		server.registerOpen("800006", resetPwd(false, "登录密码重置成功"));
		server.register("800008", resetPwd(true, "支付密码设置成功"));
		// 800190 版本检测: the current version, and whether OLDVERCODE is it.
		server.registerOpen("800190", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Map<String, Object> reply = PayServer.ok(
						state.versionCode.equals(req.get("OLDVERCODE")) ? "已是最新版本" : "发现新版本");
				reply.put("VERCODE", state.versionCode);
				reply.put("OLDVERNAME", state.versionName);
				reply.put("APKURL", state.apkUrl);
				reply.put("APPEXPLAIN", state.versionExplain);
				reply.put("COMPULSORY_FLAG", state.compulsory);
				return reply;
			}
		});
	}

	/** 800005 / 800007: sets the login (pay) password, proven by the current one. */
	static Code changePwd(final boolean pay, final String wrong, final String done) {
		return new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				if (!(pay ? user.payPwd : user.loginPwd).equals(req.get("USRPWD"))) {
					return PayServer.fail(wrong);
				}
				if (isEmpty(req.get("NUSRPWD"))) {
					return PayServer.fail("新密码不能为空");
				}
				setPwd(user, pay, req.get("NUSRPWD"));
				return PayServer.ok(done);
			}
		};
	}

	/** 800006 / 800008: sets the login (pay) password, proven by the ID number (checkReset). */
	static Code resetPwd(final boolean pay, final String done) {
		return new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				String refused = checkReset(user, req);
				if (refused != null) {
					return PayServer.fail(refused);
				}
				setPwd(user, pay, req.get("NUSRPWD"));
				return PayServer.ok(done);
			}
		};
	}

	static void setPwd(User user, boolean pay, String pwd) {
		if (pay) {
			user.payPwd = pwd;
		} else {
			user.loginPwd = pwd;
		}
	}

	/** Why a password reset is refused, or null. */
	static String checkReset(User user, Map<String, String> req) {
		if (user == null) {
			return "用户不存在";
		}
		if (user.idNo == null || !user.idNo.equalsIgnoreCase(req.get("USERNO"))) {
			return "身份证号码与注册信息不符";
		}
		if (isEmpty(req.get("NUSRPWD"))) {
			return "新密码不能为空";
		}
		return null;
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
