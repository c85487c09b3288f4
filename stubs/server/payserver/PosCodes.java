/*
 * Payment server stand-in (test code, not the real server): the card-reader codes (reader models
 * 800806, binding 800226, QPOS key download 822226), collecting and recharging by card (clearing
 * methods 800250, rates 800245 / 900157, the amount check 8005511, explain texts 800807, the order
 * with its signature 800301, the card payment 800222; its photo comes with RecordCodes' 800666) and a card's bank balance
 * (800701, 800702).
 */
package payserver;

import com.galriren.mz.pay.utils.PinDes;
import com.galriren.mz.pay.utils.PinUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import readerstub.ReaderStub;

/**
 * The card-reader area's codes. Rules:
 * - the card is read by the reader bound to the user (TERMID / TRMMODNO starts with its serial);
 *   the card number is recovered from the track cipher and its random (as ReaderStub forms them);
 * - card authorisation (the bank's part): the PIN in the PIN block must be the PIN that the card's
 *   bank holds for it (State.cardPins) and the card's bank balance (State.cardBalances) must cover
 *   the amount; a wrong PIN answers 199999; the bank then debits the card;
 * - a single amount is from MIN_AMOUNT to MAX_AMOUNT yuan (8005511);
 * - an order of PHOTO_AMOUNT or more asks for a photo (800301 PHOTO_NUM "1") and is paid only once
 *   it is uploaded (800666);
 * - a paid order credits the wallet with its amount less the fee at its rate (RATE_TYPE, see RATES):
 *   a recharge (TXNTYPE 04, 06) to the available balance, a collection (01 T+1, 02 T+0, 03 D+1) to
 *   the clearing account with a settlement record (busiType "2"); an overseas spend (07) has no
 *   clearing and credits nothing;
 * - a card's bank balance (800702) is the balance its bank holds, after the PIN check.
 */
public class PosCodes {
	public static final String WRONG_PIN = "199999";
	static final BigDecimal MIN_AMOUNT = new BigDecimal("1.00");
	static final BigDecimal MAX_AMOUNT = new BigDecimal("50000.00");
	static final BigDecimal PHOTO_AMOUNT = new BigDecimal("5000");
	/** The reader models a user may bind (800806): code and name. */
	static final String[][] MODELS = { { "03", "BBPOS音频刷卡器" }, { "05", "艾创音频刷卡器" }, { "06", "新大陆音频刷卡器" },
			{ "07", "联迪音频刷卡器" }, { "08", "QPOS音频刷卡器" }, { "L01", "艾创蓝牙刷卡器" }, { "L02", "新大陆蓝牙刷卡器" },
			{ "L04", "BBPOS蓝牙刷卡器" }, { "L08", "QPOS蓝牙刷卡器" }, { "L09", "天喻蓝牙刷卡器" }, { "X02", "新大陆蓝牙刷卡器X02" },
			{ "X04", "BBPOS蓝牙刷卡器X04" }, { "X05", "艾创I21蓝牙刷卡器" }, { "X07", "联迪蓝牙刷卡器" },
			{ "X08", "QPOS蓝牙刷卡器X08" }, { "X09", "天喻蓝牙刷卡器X09" }, { "X0A", "掌芯宝蓝牙刷卡器" } };
	/** Clearing methods of a collection (800250, at most 3): TTYPE and TNAME. */
	static final String[][] CLEARINGS = { { "01", "T+1" }, { "02", "T+0" }, { "03", "D+1" } };
	/** Rate channels (800245; CHNEL05 is the recharge rate of 900157): code, name, rate in percent. */
	static final String[][] RATES = { { "CHNEL01", "标准类", "0.78" }, { "CHNEL02", "优惠类", "0.49" },
			{ "CHNEL05", "充值类", "0.38" } };
	/** Explain texts (800807) by APPFUNID. */
	static final String[][] EXPLAINS = {
			{ "FC00001", "1、绑定刷卡器后方可刷卡收款2、每个账户只能绑定一台刷卡器" },
			{ "FC00002", "1、刷卡金额单笔1元至50000元2、T+0实时到账，T+1、D+1次日到账3、手续费按所选费率收取" },
			{ "FC00003", "1、提现到结算银行卡2、单笔至少1元" },
			{ "FC00006", "1、转账到对方银行卡2、手续费按转账金额收取" },
			{ "FC00007", "1、信用卡还款实时到账2、手续费按还款金额收取" },
			{ "FC00011", "1、刷卡充值到账户余额2、单笔1元至50000元3、手续费按充值费率收取" },
			{ "FC00012", "1、外币消费用于提升信用卡临时额度2、无清算流程3、建议单次消费100-500元" },
			{ "FC00013", "1、生成二维码由付款人扫码支付2、支持支付宝和微信" } };

	public static void register(PayServer server) {
		// 800806 刷卡器型号: the models the user may bind.
		server.register("800806", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				return CardCodes.list(MODELS, "ENM_DAT_OPT", "ENM_RMK");
			}
		});
		// 800226 绑定刷卡器: a known model and a serial that no other user has bound.
		server.register("800226", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				String serial = req.get("TRMMODNO");
				String name = modelName(req.get("TERMTYPE"));
				if (name == null) {
					return PayServer.fail("暂不支持的刷卡器型号");
				}
				if (UserCodes.isEmpty(serial)) {
					return PayServer.fail("未读取到刷卡器编号");
				}
				for (User other : state.users.values()) {
					if (other != user && serial.equals(other.termSerial)) {
						return PayServer.fail("该刷卡器已被其他用户绑定");
					}
				}
				user.termType = req.get("TERMTYPE");
				user.termSerial = serial;
				user.termName = name;
				return PayServer.ok("刷卡器绑定成功");
			}
		});
		// 822226 下载密钥 (QPOS 08, L08, X08): a new terminal master key under the ZMK, and the work keys under
		// it (the PIN and track keys are the reader's key), each with its check value.
		server.register("822226", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				if (req.get("TRATYP") == null || !req.get("TRATYP").matches("[LX]?08") || UserCodes.isEmpty(req.get("TERMID"))) {
					return PayServer.fail("终端信息有误");
				}
				String tmk = state.hex(32);
				Map<String, Object> reply = PayServer.ok("密钥下载成功");
				reply.put("TRANSKEYNEWCT", ReaderStub.encrypt(PinDes.ZMK, tmk));
				reply.put("TRANSKEYCKVALUE", checkValue(tmk));
				reply.put("ZMKDEKEYECT", ReaderStub.encrypt(tmk, ReaderStub.READER_KEY));
				reply.put("ZMKDEKEYCKVALUE", checkValue(ReaderStub.READER_KEY));
				reply.put("PINKEYCT", ReaderStub.encrypt(tmk, ReaderStub.READER_KEY));
				reply.put("PINKEYCKVALUE", checkValue(ReaderStub.READER_KEY));
				String mac = state.hex(32);
				reply.put("MACKEYCT", ReaderStub.encrypt(tmk, mac));
				reply.put("MACKEYCKVALUE", checkValue(mac));
				return reply;
			}
		});
		// 800250 清算方式 / 800245 费率 / 900157 充值费率.
		server.register("800250", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (String[] c : CLEARINGS) {
					rows.add(CardCodes.row("TTYPE", c[0], "TNAME", c[1]));
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("TTYPES", rows);
				return reply;
			}
		});
		server.register("800245", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (String[] r : RATES) {
					if (!"CHNEL05".equals(r[0])) {
						rows.add(CardCodes.row("CHANNELCODE", r[0], "CHANNELNAME", r[1], "CHANNELVALUE", r[2] + "%"));
					}
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("NODE", rows);
				return reply;
			}
		});
		server.register("900157", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("TDS_RATE_VALUE", rate("CHNEL05") + "%");
				return reply;
			}
		});
		// 8005511 刷卡前校验 (carries no USRMP): the amount, the rate and the clearing method.
		server.registerOpen("8005511", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				BigDecimal amount = amount(req.get("CTXAMT"));
				if (amount == null || amount.compareTo(MIN_AMOUNT) < 0 || amount.compareTo(MAX_AMOUNT) > 0) {
					return PayServer.fail("单笔金额须在" + AccountCodes.money(MIN_AMOUNT) + "元至"
							+ AccountCodes.money(MAX_AMOUNT) + "元之间");
				}
				if (rate(req.get("RATETYPE")) == null) {
					return PayServer.fail("费率类型有误");
				}
				if (!isClearing(req.get("TXNTYPE"))) {
					return PayServer.fail("清算方式有误");
				}
				return PayServer.ok("校验通过");
			}
		});
		// 800807 功能说明.
		server.register("800807", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				for (String[] e : EXPLAINS) {
					if (e[0].equals(req.get("APPFUNID"))) {
						Map<String, Object> reply = PayServer.ok("查询成功");
						reply.put("APPFUNDES", e[1]);
						return reply;
					}
				}
				return PayServer.fail("暂无说明");
			}
		});
		// 800301 上传签名并下单: the order of the card read, its number, and the reader key under the
		// ZMK (PINKEY) for a PIN the reader encrypted.
		server.register("800301", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				BigDecimal amount = amount(req.get("TXAMT"));
				if (amount == null) {
					return PayServer.fail("金额格式不正确");
				}
				if (!boundReader(user, req.get("TERMID"))) {
					return PayServer.fail("请使用已绑定的刷卡器");
				}
				String pan = panOf(req.get("TracKInf"), req.get("RANDOM"));
				if (pan == null) {
					return PayServer.fail("读卡信息有误，请重新刷卡");
				}
				if (UserCodes.isEmpty(req.get("SIGN_PIC"))) {
					return PayServer.fail("签名不能为空");
				}
				String txnType = req.get("TXNTYPE") == null ? "" : req.get("TXNTYPE");
				Order order = state.newOrder(user.mobile);
				order.busiType = "1";
				order.pageFlags = "04".equals(txnType) || "06".equals(txnType) ? "4" : "2";
				order.kind = "04".equals(txnType) ? "账户充值" : "06".equals(txnType) ? "活动充值"
						: "07".equals(txnType) ? "境外消费" : "刷卡收款";
				order.txnType = txnType;
				order.amount = amount;
				order.cardNo = pan;
				order.traTyp = user.termType;
				order.statusName = "待支付";
				order.extra.put("SIGN_PIC", req.get("SIGN_PIC"));
				Map<String, Object> reply = PayServer.ok("下单成功");
				reply.put("ORD_ID", order.id);
				reply.put("ACCOUNT", pan);
				reply.put("PINKEY", ReaderStub.encrypt(PinDes.ZMK, ReaderStub.READER_KEY));
				boolean photo = amount.compareTo(PHOTO_AMOUNT) >= 0;
				reply.put("PHOTO_NUM", photo ? "1" : "0");
				reply.put("PHOTO_NAME", photo ? "手持银行卡照片" : "");
				return reply;
			}
		});
		// 800222 刷卡支付: the card read again, its PIN, the bank's authorisation; then the order is
		// paid and the wallet credited, or it fails (a wrong PIN leaves it open for another try).
		server.register("800222", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				Order order = state.order(user.mobile, req.get("ORD_ID"));
				if (order == null || !"1".equals(order.busiType) || !"00".equals(order.status)) {
					return PayServer.fail("订单不存在或已处理");
				}
				if (order.amount.compareTo(PHOTO_AMOUNT) >= 0 && UserCodes.isEmpty(order.extra.get("PIC_STR"))) {
					return PayServer.fail("请先上传照片");
				}
				BigDecimal rate = rate(req.get("RATE_TYPE"));
				String refused = null;
				if (rate == null) {
					refused = "费率类型有误";
				} else if (!boundReader(user, req.get("TRMMODNO")) || !order.cardNo.equals(req.get("CRDNO"))
						|| !order.cardNo.equals(panOf(req.get("TRACK"), req.get("CARD_RANDOM")))) {
					refused = "卡片信息不符";
				} else if (!UserCodes.isMobile(req.get("MOBILE"))) {
					return PayServer.fail("持卡人手机号不正确");
				} else {
					if (!bankPin(state, req.get("PINBLK"), user.pinKey, order.cardNo)) {
						return PayServer.reply(WRONG_PIN, "密码输入错误");
					}
					BigDecimal balance = state.cardBalances.get(order.cardNo);
					if (balance == null || balance.compareTo(order.amount) < 0) {
						refused = "余额不足";
					}
				}
				if (refused != null) {
					order.status = "02";
					order.statusName = "交易失败";
					return PayServer.fail(refused);
				}
				state.cardBalances.put(order.cardNo, state.cardBalances.get(order.cardNo).subtract(order.amount));
				order.rateType = req.get("RATE_TYPE");
				order.fee = order.amount.multiply(rate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
				order.status = "01";
				order.statusName = "交易成功";
				BigDecimal net = order.amount.subtract(order.fee);
				if ("4".equals(order.pageFlags)) {
					user.availCash = user.availCash.add(net);
				} else if (isClearing(order.txnType)) {
					user.clearCash = user.clearCash.add(net);
					Order settle = state.newOrder(user.mobile);
					settle.busiType = "2";
					settle.pageFlags = "2";
					settle.kind = "清算";
					settle.txnType = order.txnType;
					settle.amount = net;
					settle.cardNo = order.cardNo;
					settle.statusName = "未处理";
					settle.extra.put("ORD_ID", order.id);
				}
				return PayServer.ok("支付成功，" + AccountCodes.money(order.amount) + "元（手续费"
						+ AccountCodes.money(order.fee) + "元）");
			}
		});
		// 800701 识别卡片: the card number of the track read, and the reader key under the ZMK.
		server.register("800701", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				if (!boundReader(user, req.get("TERMID"))) {
					return PayServer.fail("请使用已绑定的刷卡器");
				}
				String pan = panOf(req.get("TracKInf"), req.get("RANDOM"));
				if (pan == null) {
					return PayServer.fail("读卡信息有误，请重新刷卡");
				}
				Map<String, Object> reply = PayServer.ok("读卡成功");
				reply.put("ACCOUNT", pan);
				reply.put("PINKEY", ReaderStub.encrypt(PinDes.ZMK, ReaderStub.READER_KEY));
				return reply;
			}
		});
		// 800702 余额查询: the card's balance at its bank, after the PIN check.
		server.register("800702", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				String pan = req.get("CRDNO");
				if (!boundReader(user, req.get("TRMMODNO")) || pan == null
						|| !pan.equals(panOf(req.get("TRACK"), req.get("CARD_RANDOM")))) {
					return PayServer.fail("卡片信息不符");
				}
				if (!bankPin(state, req.get("PINBLK"), user.pinKey, pan)) {
					return PayServer.reply(WRONG_PIN, "密码输入错误");
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("BALINF", "可用余额：" + AccountCodes.money(state.cardBalances.get(pan)) + "元");
				return reply;
			}
		});
	}

	static String modelName(String code) {
		for (String[] m : MODELS) {
			if (m[0].equals(code)) {
				return m[1];
			}
		}
		return null;
	}

	/** The rate of a channel in percent, or null. */
	static BigDecimal rate(String code) {
		for (String[] r : RATES) {
			if (r[0].equals(code)) {
				return new BigDecimal(r[2]);
			}
		}
		return null;
	}

	/** Whether TXNTYPE is a collection's clearing method (not a recharge 04/06 or an overseas spend 07). */
	static boolean isClearing(String txnType) {
		for (String[] c : CLEARINGS) {
			if (c[0].equals(txnType)) {
				return true;
			}
		}
		return false;
	}

	static boolean boundReader(User user, String termId) {
		return user.termSerial != null && termId != null && termId.startsWith(user.termSerial);
	}

	/** The card number in a track cipher (its last "|" field) made with the random, or null. */
	static String panOf(String track, String random) {
		if (track == null || random == null || !random.matches("[0-9A-Fa-f]{8,}")) {
			return null;
		}
		String cipher = track.substring(track.lastIndexOf('|') + 1);
		if (cipher.length() == 0 || cipher.length() % 16 != 0 || !cipher.matches("[0-9A-Fa-f]+")) {
			return null;
		}
		String clear = PinUtils.UnionDecryptData(PinUtils.GenRandomKey(ReaderStub.READER_KEY, random), cipher);
		int d = clear.indexOf('D');
		return d >= 12 && clear.substring(0, d).matches("\\d{12,19}") ? clear.substring(0, d) : null;
	}

	/** The card's bank checks the PIN: the one in PINBLK must be the one it holds for the card. */
	static boolean bankPin(State state, String pinblk, String pinKey, String pan) {
		String pin = pinOf(pinblk, pinKey, pan);
		return pin != null && pin.equals(state.cardPins.get(pan));
	}

	/** The PIN in PINBLK (an ANSI X9.8 block under the user's PIN key) for the card, or null. */
	static String pinOf(String pinblk, String pinKey, String pan) {
		if (pinblk == null || !pinblk.matches("[0-9A-Fa-f]{16}")) {
			return null;
		}
		String block = PinUtils.UnionDecryptData(PinUtils.UnionDecryptData(PinDes.ZMK, pinKey), pinblk);
		String digits = "000000000000" + pan.substring(0, pan.length() - 1);
		String panField = "0000" + digits.substring(digits.length() - 12);
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			field.append(Character.toUpperCase(Character.forDigit(
					Character.digit(block.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16), 16)));
		}
		int n = Character.digit(field.charAt(1), 16);
		if (field.charAt(0) != '0' || n < 4 || n > 12 || !field.toString().matches("0.\\d{" + n + "}F{" + (14 - n) + "}")) {
			return null;
		}
		return field.substring(2, 2 + n);
	}

	/** KCV: the first 3 bytes of the key's encryption of zeros. */
	static String checkValue(String key) {
		return ReaderStub.encrypt(key, "0000000000000000").substring(0, 6);
	}

	static BigDecimal amount(String s) {
		return s != null && s.matches("\\d+(\\.\\d{1,2})?") ? new BigDecimal(s).setScale(2) : null;
	}
}
