/*
 * Payment server stand-in (test code, not the real server): real-name authentication and bank
 * cards (800225, 800225B, 800023, 800123, 9100019, 9100018, the bank / province / city lists
 * 800244, 800242, 800243).
 */
package payserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The card area's codes. */
public class CardCodes {
	/** 800244: the banks a card may belong to, code and name. */
	static final String[][] BANKS = { { "102", "中国工商银行" }, { "103", "中国农业银行" }, { "104", "中国银行" },
			{ "105", "中国建设银行" }, { "301", "交通银行" }, { "308", "招商银行" } };
	/** 800242 / 800243: provinces, each followed by its cities (id, name, id, name...). */
	static final String[][] PROVINCES = { { "110000", "北京市", "110100", "北京市" },
			{ "310000", "上海市", "310100", "上海市" },
			{ "440000", "广东省", "440100", "广州市", "440300", "深圳市" },
			{ "330000", "浙江省", "330100", "杭州市", "330200", "宁波市" } };
	static final String[] PHOTOS = { "IDPIC_FRONT", "IDPIC_BACK", "BANKPIC_FRONT", "BANKPIC_BACK" };

	public static void register(PayServer server) {
		// 800225 实名认证: the settlement card (when sent) and the photos sent, then the review.
		server.register("800225", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				if (req.get("BANKCARDNO") != null) {
					String refused = checkCard(req);
					if (refused != null) {
						return PayServer.fail(refused);
					}
					setSettlementCard(user, card(req, state, req.get("ACCOUNT_NAME")));
				}
				for (String key : PHOTOS) {
					if (!UserCodes.isEmpty(req.get(key))) {
						user.photos.put(key, req.get(key));
					}
				}
				return PayServer.ok(review(user, "03"));
			}
		});
		// 800225B 修改用户资料: name, ID and email sent again after a review sent them back; reviewed again.
		server.register("800225B", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				if (UserCodes.isEmpty(req.get("USERNAME")) || UserCodes.isEmpty(req.get("USERNO"))) {
					return PayServer.fail("姓名和身份证号不能为空");
				}
				User user = state.users.get(req.get("USRMP"));
				user.name = req.get("USERNAME");
				user.idType = req.get("IDTYPECOD");
				user.idNo = req.get("USERNO");
				user.email = req.get("EMAIL");
				return PayServer.ok(review(user, "04"));
			}
		});
		// 800023 更换结算卡: the new card replaces the first one and is valid again (BANK_FLAG 1).
		server.register("800023", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				String refused = checkCard(req);
				if (refused != null) {
					return PayServer.fail(refused);
				}
				User user = state.users.get(req.get("USRMP"));
				setSettlementCard(user, card(req, state, req.get("ACCOUNT_NAME")));
				user.bankFlag = "1";
				return PayServer.ok("结算卡修改成功");
			}
		});
		// 800123 添加银行卡: one more card, after the settlement card; a card number only once.
		server.register("800123", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				String refused = checkCard(req);
				if (refused != null) {
					return PayServer.fail(refused);
				}
				User user = state.users.get(req.get("USRMP"));
				for (Card c : user.cards) {
					if (c.cardNo.equals(req.get("BANKCARDNO"))) {
						return PayServer.fail("该银行卡已添加");
					}
				}
				user.cards.add(card(req, state, req.get("ACCOUNT_NAME")));
				return PayServer.ok("银行卡添加成功");
			}
		});
		// 9100019 修改银行卡 / 9100018 删除银行卡: the user's card named by BAKOPENNUM.
		server.register("9100019", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				Card old = find(user, req.get("BAKOPENNUM"));
				String refused = old == null ? "银行卡不存在" : checkCard(req);
				if (refused != null) {
					return PayServer.fail(refused);
				}
				Card card = card(req, state, old.holder);
				card.id = old.id;
				card.phone = old.phone;
				user.cards.set(user.cards.indexOf(old), card);
				return PayServer.ok("银行卡修改成功");
			}
		});
		server.register("9100018", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				Card card = find(user, req.get("BAKOPENNUM"));
				if (card == null) {
					return PayServer.fail("银行卡不存在");
				}
				user.cards.remove(card);
				return PayServer.ok("银行卡删除成功");
			}
		});
		// 800244 开户行列表.
		server.register("800244", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				return list(BANKS, "BANKCODE", "BANKNAME");
			}
		});
		// 800242 省份列表, or the cities of PROVINCEID when sent; 800243 城市列表 (no user).
		server.register("800242", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				if (req.get("PROVINCEID") != null) {
					return cities(req.get("PROVINCEID"));
				}
				return list(PROVINCES, "PROVINCEID", "PROVINCE");
			}
		});
		server.registerOpen("800243", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				return cities(req.get("PROVINCEID"));
			}
		});
	}

	/**
	 * The back office's review, made at once on each submission. Rule: all four photos and a
	 * settlement card held in the user's registered name pass (USR_STATUS 2). Otherwise the user
	 * is rejected (3) with CUST_REG_STATUS 01 (ID photos missing), 02 (card photos missing), or,
	 * when the holder is not the registered name, the part just submitted: 03 (the card, 800225)
	 * or 04 (the user's details, 800225B). Returns the message the submission shows.
	 */
	static String review(User user, String mismatch) {
		String reg = null;
		String cause = "";
		if (!user.photos.containsKey("IDPIC_FRONT") || !user.photos.containsKey("IDPIC_BACK")) {
			reg = "01";
			cause = "身份证照片不全";
		} else if (!user.photos.containsKey("BANKPIC_FRONT") || !user.photos.containsKey("BANKPIC_BACK")) {
			reg = "02";
			cause = "银行卡照片不全";
		} else if (user.cards.isEmpty() || !user.cards.get(0).holder.equals(user.name)) {
			reg = mismatch;
			cause = "结算卡户名与实名不符";
		}
		user.status = reg == null ? "2" : "3";
		user.regStatus = reg;
		user.failCause = cause;
		return reg == null ? "实名认证已通过" : "实名认证未通过：" + cause;
	}

	/** Why the card number of a request is refused, or null. */
	static String checkCard(Map<String, String> req) {
		String no = req.get("BANKCARDNO");
		return no == null || !no.matches("\\d{12,19}") ? "银行卡号不正确" : null;
	}

	static Card card(Map<String, String> req, State state, String holder) {
		Card card = new Card();
		card.id = state.hex(12);
		card.cardNo = req.get("BANKCARDNO");
		card.bankCode = req.get("BANKCODE");
		card.bankName = req.get("BANKNAME");
		card.holder = holder;
		card.provinceId = req.get("PROVINCEID");
		card.province = req.get("PROVINCE");
		card.cityId = req.get("CITYID");
		card.city = req.get("CITY");
		card.branch = req.get("BRANCHNAME");
		card.phone = req.get("RESERVED_PHONE") == null ? "" : req.get("RESERVED_PHONE");
		return card;
	}

	static void setSettlementCard(User user, Card card) {
		if (user.cards.isEmpty()) {
			user.cards.add(card);
		} else {
			user.cards.set(0, card);
		}
	}

	static Card find(User user, String id) {
		for (Card card : user.cards) {
			if (card.id.equals(id)) {
				return card;
			}
		}
		return null;
	}

	static Map<String, Object> cities(String provinceId) {
		for (String[] p : PROVINCES) {
			if (p[0].equals(provinceId)) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (int i = 2; i < p.length; i += 2) {
					rows.add(row("CITYID", p[i], "CITY", p[i + 1]));
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", rows);
				return reply;
			}
		}
		return PayServer.fail("省份不存在");
	}

	/** 查询成功, a GRP row (idKey, nameKey) for each item's first two values. */
	static Map<String, Object> list(String[][] items, String idKey, String nameKey) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String[] item : items) {
			rows.add(row(idKey, item[0], nameKey, item[1]));
		}
		Map<String, Object> reply = PayServer.ok("查询成功");
		reply.put("GRP", rows);
		return reply;
	}

	static HashMap<String, Object> row(String... keysAndValues) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}
}
