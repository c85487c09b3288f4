/*
 * Payment server stand-in (test code, not the real server): records and their details (800017,
 * 800026, 800029), an order's follow-up photos (800666), promotions (800809, 800802,
 * 900160, 900164), credit-card offers (800810), recharge channels (900017) and banners (900155).
 */
package payserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The records area's codes. */
public class RecordCodes {
	static final int PAGE_SIZE = 10;
	/** TAUDITSTATUSCODE and its name. */
	static final String[][] AUDITS = { { "00", "未审核" }, { "01", "审核通过" }, { "02", "审核拒绝" },
			{ "03", "审核中" }, { "04", "重新审核" }, { "12", "转至待付款" } };
	/** Risk rule of 800029: an order of this amount or more needs the payer's photo. */
	static final BigDecimal PHOTO_AMOUNT = new BigDecimal("5000");
	/** Promotions: ACTACCNO, ACTACCNAM, ACTACCPAR (the recharge amount of AC00001), TXT. */
	static final String[][] ACTIVES = {
			{ "AC00001", "充值有礼", "100.00", "1、活动期间通过本活动刷卡充值100.00元2、充值成功后奖励计入账户3、每位用户限参与一次" },
			{ "AC00002", "邀请好友", "", "1、把邀请内容分享给好友2、好友注册时联系电话填写您的手机号3、在我的受邀好友里查看已注册的好友" } };
	/** Credit-card offers (800810, also the banners of 900155): BANK_CODE, bank name, BANK_URL. */
	static final String[][] OFFERS = { { "301", "交通银行信用卡", "https://creditcardapp.bankcomm.com/" },
			{ "305", "民生银行信用卡", "https://creditcard.cmbc.com.cn/" } };
	/** Recharge channels (900017): CHANNELNAME, BANK_CODE, BANK_URL. */
	static final String[][] CHANNELS = { { "工商银行网银充值", "102", "https://www.icbc.com.cn/" },
			{ "建设银行网银充值", "105", "https://www.ccb.com/" } };

	public static void register(PayServer server) {
		// 800017 交易记录: the user's orders of BUSITYPE, newest first, by the filters sent
		// (TAUDITSTATUSCODE, ORDSTATUS, TXNTYPE; empty = any), PAGE_SIZE a page.
		server.register("800017", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (int i = state.orders.size() - 1; i >= 0; i--) {
					Order o = state.orders.get(i);
					if (o.mobile.equals(req.get("USRMP")) && o.busiType != null && o.busiType.equals(req.get("BUSITYPE"))
							&& matches(req.get("TAUDITSTATUSCODE"), o.auditStatus)
							&& matches(req.get("ORDSTATUS"), o.status) && matches(req.get("TXNTYPE"), o.txnType)) {
						rows.add(o.row());
					}
				}
				return page(rows, req.get("PAGENUM"));
			}
		});
		// 800026 消费详情 / 800029 充值详情 (with the audit and what the order still needs).
		server.register("800026", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Order o = state.order(req.get("USRMP"), req.get("prdOrdNo"));
				return o == null ? PayServer.fail("订单不存在") : detail(o);
			}
		});
		server.register("800029", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Order o = state.order(req.get("USRMP"), req.get("prdOrdNo"));
				if (o == null) {
					return PayServer.fail("订单不存在");
				}
				Map<String, Object> reply = detail(o);
				String audit = o.auditStatus;
				for (String[] a : AUDITS) {
					if (a[0].equals(o.auditStatus)) {
						audit = a[1];
					}
				}
				reply.put("TAUDITSTATUS", audit);
				reply.put("REFUSESMR", text(o.extra.get("REFUSESMR")));
				// Rule: QMSTATUS 2 (sign again) while the order keeps no signature; FKSTATUS 2
				// (risk photo) while an order of PHOTO_AMOUNT or more keeps no photo; else 1.
				boolean sign = UserCodes.isEmpty(o.extra.get("SIGN_PIC"));
				boolean photo = o.amount.compareTo(PHOTO_AMOUNT) >= 0 && UserCodes.isEmpty(o.extra.get("PIC_STR"));
				reply.put("QMSTATUS", sign ? "2" : "1");
				reply.put("FKSTATUS", photo ? "2" : "1");
				reply.put("MESSAGE", (sign ? "请重新签名。" : "") + (photo ? "请上传手持银行卡的照片。" : ""));
				return reply;
			}
		});
		// 800666 上传照片: the signature (SIGN_PIC) and/or photo (PIC_STR) sent, kept with the order.
		server.register("800666", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Order o = state.order(req.get("USRMP"), req.get("PRDORDNO"));
				if (o == null) {
					return PayServer.fail("订单不存在");
				}
				if (UserCodes.isEmpty(req.get("SIGN_PIC")) && UserCodes.isEmpty(req.get("PIC_STR"))) {
					return PayServer.fail("请上传照片");
				}
				for (String key : new String[] { "SIGN_PIC", "PIC_STR" }) {
					if (!UserCodes.isEmpty(req.get(key))) {
						o.extra.put(key, req.get(key));
					}
				}
				return PayServer.ok("上传成功");
			}
		});
		// 800809 活动列表 / 800802 活动详情 (PARTICIPATION 0 while the user has no 活动充值 order, txntype 06).
		server.register("800809", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (String[] a : ACTIVES) {
					rows.add(CardCodes.row("ACTACCNO", a[0], "ACTACCNAM", a[1], "ACTACCPHOTO", ""));
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("ACTACCIFN", rows);
				return reply;
			}
		});
		server.register("800802", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				for (String[] a : ACTIVES) {
					if (a[0].equals(req.get("ACTACCNO"))) {
						String joined = "0";
						for (Order o : state.orders) {
							if (o.mobile.equals(req.get("USRMP")) && "06".equals(o.txnType)) {
								joined = "1";
							}
						}
						Map<String, Object> reply = PayServer.ok("查询成功");
						reply.put("ACTACCNAM", a[1]);
						reply.put("ACTACCPAR", a[2]);
						reply.put("TXT", a[3]);
						reply.put("PARTICIPATION", joined);
						return reply;
					}
				}
				return PayServer.fail("活动不存在");
			}
		});
		// 900160 分享内容: the invitation, naming the user's number as the referrer.
		server.register("900160", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("TITLE", "邀请好友");
				reply.put("LOGOURL", "");
				reply.put("DETAILS", "注册时联系电话填写 " + req.get("USRMP") + " 即成为我的受邀好友");
				reply.put("ADDRESSACCESS", "");
				return reply;
			}
		});
		// 900164 我的受邀好友: the users who registered with this number as RECOMMENDUSRMP.
		server.register("900164", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (User u : state.users.values()) {
					if (req.get("USRMP").equals(u.contactPhone)) {
						rows.add(CardCodes.row("USERNAME", u.name, "USRMP", u.mobile));
					}
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("INVITEDFRI", rows);
				return reply;
			}
		});
		// 800810 办信用卡 / 900017 充值方式 / 900155 轮播图 (the card offers, before login).
		server.register("800810", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (String[] o : OFFERS) {
					rows.add(CardCodes.row("BANK_CODE", o[0], "BANKNAME", o[1], "BANK_URL", o[2], "APPCRDPHOTO", ""));
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("CRDCARDINFO", rows);
				return reply;
			}
		});
		server.register("900017", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (String[] c : CHANNELS) {
					rows.add(CardCodes.row("CHANNELNAME", c[0], "BANK_CODE", c[1], "BANK_URL", c[2]));
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", rows);
				return reply;
			}
		});
		server.registerOpen("900155", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (String[] o : OFFERS) {
					rows.add(CardCodes.row("APPIMG_PATH", "", "APPIMG_URL", o[2], "APPIMG_CLICK", "1"));
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("IMGIFN", rows);
				return reply;
			}
		});
	}

	/** Whether a filter value sent (empty or absent: any) admits the order's value. */
	static boolean matches(String filter, String value) {
		return UserCodes.isEmpty(filter) || filter.equals(value);
	}

	/** Page PAGENUM (from 1) of the rows, with ALLPAGENUM; no rows there is an error. */
	static Map<String, Object> page(List<Map<String, Object>> rows, String pageNum) {
		int page = pageNum == null || !pageNum.matches("\\d+") ? 1 : Integer.parseInt(pageNum);
		int from = (page - 1) * PAGE_SIZE;
		if (page < 1 || from >= rows.size()) {
			return PayServer.fail(rows.isEmpty() ? "暂无交易记录" : "没有更多记录了");
		}
		Map<String, Object> reply = PayServer.ok("查询成功");
		reply.put("ALLPAGENUM", String.valueOf((rows.size() + PAGE_SIZE - 1) / PAGE_SIZE));
		reply.put("GRP", new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE))));
		return reply;
	}

	/** The reply of a detail code: the order's row and its card, date and failure reason. */
	static Map<String, Object> detail(Order o) {
		Map<String, Object> reply = PayServer.ok("查询成功");
		reply.putAll(o.row());
		reply.put("BANKPAYACNO", o.cardNo);
		reply.put("FAILSMR", text(o.extra.get("FAILSMR")));
		return reply;
	}

	static String text(String s) {
		return s == null ? "" : s;
	}
}
