/*
 * Payment server stand-in (test code, not the real server): payments from a bank card read by
 * the bound card reader (转账汇款 to another card, 信用卡还款), their records (511015), and quick
 * pay by Alipay/WeChat QR code (900222, 90022202).
 */
package payserver;

import com.galriren.mz.pay.utils.PinDes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import readerstub.ReaderStub;

/**
 * The card-payment area's codes. Rules: the fee is a share of the amount (0.1% for a credit-card
 * repayment, 0.2% for a transfer), at least 2.00 yuan, paid on top by the card; the card must be
 * read by the reader bound to the user (its serial, as ReaderStub forms track and PIN ciphers);
 * the card's bank (State.cardPins / cardBalances) checks the PIN as for 800222 and debits the
 * amount and the fee; the payee's card, where the bank holds it, is credited the amount, so no
 * wallet balance changes. A quick-pay
 * order waits for its payer, whom the stand-in does not have, so it stays 未交易.
 */
public class CardPayCodes {
	static final BigDecimal MIN_FEE = new BigDecimal("2.00");
	static final BigDecimal CREDIT_RATE = new BigDecimal("0.001");
	static final BigDecimal TRANSFER_RATE = new BigDecimal("0.002");
	static final String CREDIT = "信用卡还款";
	static final String TRANSFER = "转账汇款";

	public static void register(PayServer server) {
		// 800711 信用卡还款手续费 / 800721 转账手续费: the fee in RSPMSG.
		server.register("800711", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				if (!isCardNo(req.get("TGETACCNO"))) {
					return PayServer.fail("信用卡卡号不正确");
				}
				return feeReply(req.get("TXAMT"), CREDIT_RATE);
			}
		});
		server.register("800721", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				return feeReply(req.get("TXAMT"), TRANSFER_RATE);
			}
		});
		// 800722 转账下单 / 800712 还款下单: the card number from the track, the order, and the
		// reader's key under the ZMK (PINKEY) for a PIN the reader encrypted.
		server.register("800722", new BuildOrder(TRANSFER));
		server.register("800712", new BuildOrder(CREDIT));
		// 800241 上传签名: the cardholder's signature of a card-paid order.
		server.register("800241", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Order order = state.order(req.get("USRMP"), String.valueOf(req.get("ORD_ID")));
				if (order == null || !"00".equals(order.status)) {
					return PayServer.fail("订单不存在或已处理");
				}
				if (UserCodes.isEmpty(req.get("SIGN_PIC"))) {
					return PayServer.fail("签名不能为空");
				}
				order.extra.put("SIGNED", "1");
				return PayServer.ok("签名上传成功");
			}
		});
		// 800723 转账支付 / 800713 还款支付: the card read again and its PIN; paid or refused, the
		// order is closed.
		server.register("800723", new Pay(TRANSFER));
		server.register("800713", new Pay(CREDIT));
		// 511015 转账汇款 (BUSITYPE "0") / 信用卡还款 ("1") records, newest first, by pages.
		server.register("511015", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Order order : state.orders) {
					if (order.mobile.equals(req.get("USRMP")) && order.extra.containsKey("RECORD")
							&& order.extra.get("RECORD").equals(req.get("BUSITYPE"))) {
						Map<String, Object> row = order.row();
						row.put("TXAMT", AccountCodes.money(order.amount));
						row.put("FEE", AccountCodes.money(order.fee));
						row.put("CRDNO", order.extra.get("PAYFROM"));
						row.put("BANKPAYACNO", order.extra.get("TGETACCNO"));
						row.put("BANKPAYUSERNM", order.extra.get("TGETACCNM"));
						rows.add(0, row);
					}
				}
				return AccountCodes.page(rows, req.get("PAGENUM"));
			}
		});
		// 900222 快捷收款: a quick-pay order and the QR payload (BUSCONTENT) its payer scans.
		server.register("900222", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				BigDecimal amount = AccountCodes.amount(req.get("AMOUNT"));
				if (amount == null) {
					return PayServer.fail("金额格式不正确");
				}
				String payType = req.get("PAY_TYPE");
				if (!"0502".equals(payType) && !"0402".equals(payType)) {
					return PayServer.fail("不支持的支付方式");
				}
				Order order = state.newOrder(req.get("USRMP"));
				order.kind = "0502".equals(payType) ? "支付宝收款" : "微信收款";
				order.amount = amount;
				order.rateType = String.valueOf(req.get("RATE_TYPE"));
				order.statusName = "未交易";
				order.extra.put("RECORD", "quick");
				order.extra.put("PAY_TYPE", payType);
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("BUSCONTENT", state.baseUrl + "qrpay/" + order.id + "?amount=" + AccountCodes.money(amount));
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				rows.add(row);
				Map<String, Object> reply = PayServer.ok("下单成功");
				reply.put("ONLINEPAYLST", rows);
				return reply;
			}
		});
		// 90022202 快捷收款记录: oldest first (the detail screen indexes the list).
		server.register("90022202", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Order order : state.orders) {
					if (order.mobile.equals(req.get("USRMP")) && "quick".equals(order.extra.get("RECORD"))) {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put("PAY_TYPE", order.extra.get("PAY_TYPE"));
						row.put("ORD_PAY_STATUS", order.status);
						row.put("TXAMT", AccountCodes.money(order.amount));
						row.put("PAYORDNO", order.id);
						row.put("ORD_CRT_TIME", order.date);
						rows.add(row);
					}
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", rows);
				return reply;
			}
		});
	}

	static Map<String, Object> feeReply(String txamt, BigDecimal rate) {
		BigDecimal amount = AccountCodes.amount(txamt);
		if (amount == null) {
			return PayServer.fail("金额格式不正确");
		}
		return PayServer.ok(AccountCodes.money(fee(amount, rate)));
	}

	static BigDecimal fee(BigDecimal amount, BigDecimal rate) {
		return amount.multiply(rate).setScale(2, RoundingMode.HALF_UP).max(MIN_FEE);
	}

	static boolean isCardNo(String s) {
		return s != null && s.matches("\\d{12,19}");
	}

	/** 800722 / 800712. */
	static class BuildOrder implements Code {
		private final String kind;

		BuildOrder(String kind) {
			this.kind = kind;
		}

		@Override
		public Map<String, Object> handle(Map<String, String> req, State state) {
			User user = state.users.get(req.get("USRMP"));
			BigDecimal amount = AccountCodes.amount(req.get("TXAMT"));
			if (amount == null) {
				return PayServer.fail("金额格式不正确");
			}
			if (!isCardNo(req.get("TGETACCNO")) || UserCodes.isEmpty(req.get("TGETACCNM"))) {
				return PayServer.fail("收款卡信息不完整");
			}
			if (!PosCodes.boundReader(user, req.get("TERMID"))) {
				return PayServer.fail("请使用已绑定的刷卡器");
			}
			String pan = PosCodes.panOf(req.get("TracKInf"), req.get("RANDOM"));
			if (pan == null) {
				return PayServer.fail("读卡信息有误，请重新刷卡");
			}
			Order order = state.newOrder(user.mobile);
			order.kind = kind;
			order.amount = amount;
			order.fee = fee(amount, CREDIT.equals(kind) ? CREDIT_RATE : TRANSFER_RATE);
			order.cardNo = pan;
			order.traTyp = user.termType;
			order.statusName = "待支付";
			order.extra.put("RECORD", CREDIT.equals(kind) ? "1" : "0");
			order.extra.put("PAYFROM", pan);
			order.extra.put("TGETACCNO", req.get("TGETACCNO"));
			order.extra.put("TGETACCNM", req.get("TGETACCNM"));
			Map<String, Object> reply = PayServer.ok("下单成功");
			reply.put("ORD_ID", order.id);
			reply.put("ACCOUNT", pan);
			reply.put("PINKEY", ReaderStub.encrypt(PinDes.ZMK, ReaderStub.READER_KEY));
			return reply;
		}
	}

	/** 800723 / 800713. */
	static class Pay implements Code {
		private final String kind;

		Pay(String kind) {
			this.kind = kind;
		}

		@Override
		public Map<String, Object> handle(Map<String, String> req, State state) {
			User user = state.users.get(req.get("USRMP"));
			Order order = state.order(user.mobile, String.valueOf(req.get("ORD_ID")));
			if (order == null || !kind.equals(order.kind) || !"00".equals(order.status)) {
				return PayServer.fail("订单不存在或已处理");
			}
			if (!"1".equals(order.extra.get("SIGNED"))) {
				return PayServer.fail("请先签名");
			}
			String refused = null;
			BigDecimal total = order.amount.add(order.fee);
			BigDecimal balance = state.cardBalances.get(order.cardNo);
			if (!order.cardNo.equals(req.get("CRDNO"))
					|| !order.cardNo.equals(PosCodes.panOf(req.get("TRACK"), req.get("CARD_RANDOM")))) {
				refused = "卡片信息不符";
			} else if (!PosCodes.bankPin(state, req.get("PINBLK"), user.pinKey, order.cardNo)) {
				refused = "密码输入错误";
			} else if (!UserCodes.isMobile(req.get("MOBILE"))) {
				refused = "持卡人手机号不正确";
			} else if (balance == null || balance.compareTo(total) < 0) {
				refused = "余额不足";
			}
			order.status = refused == null ? "01" : "02";
			order.statusName = refused == null ? "交易成功" : "交易失败";
			if (refused != null) {
				return "密码输入错误".equals(refused) ? PayServer.reply(PosCodes.WRONG_PIN, refused) : PayServer.fail(refused);
			}
			state.cardBalances.put(order.cardNo, balance.subtract(total));
			String payee = order.extra.get("TGETACCNO");
			if (state.cardBalances.containsKey(payee)) {
				state.cardBalances.put(payee, state.cardBalances.get(payee).add(order.amount));
			}
			return PayServer.ok(kind + "成功，" + AccountCodes.money(order.amount) + "元（手续费"
					+ AccountCodes.money(order.fee) + "元）已付至尾号"
					+ payee.substring(payee.length() - 4));
		}
	}
}
