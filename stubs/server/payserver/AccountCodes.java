/*
 * Payment server stand-in (test code, not the real server): the account codes (balances, the
 * bank-card list, withdrawal and payout to a card, transfer to another user, 盈利宝 locked
 * savings, feature switches).
 */
package payserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account area's codes. Every movement debits and credits the users' balances at once and is
 * kept as an Order. Rules: a payout needs the pay password, an amount of at least 0.01 with two
 * decimals at most and no more than the balance it is paid from; the stand-in's bank pays a payout
 * at once, without a fee.
 */
public class AccountCodes {
	/** The one 盈利宝 product 800803 locks into. */
	static final String LOCK_PRODUCT = "AC00001";
	/** A user may keep this many bank cards; 800025's ADDFLG "1" hides "add card" at the limit. */
	static final int MAX_CARDS = 5;
	static final int PAGE_SIZE = 10;

	public static void register(PayServer server) {
		// 800013 余额查询: CASH = available + frozen + clearing.
		server.register("800013", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("CASH", money(user.availCash.add(user.frozCash).add(user.clearCash)));
				reply.put("AVAILACASH", money(user.availCash));
				reply.put("FROZCASH", money(user.frozCash));
				reply.put("CLEARCASH", money(user.clearCash));
				reply.put("TIFLG", user.withdrawFlag);
				return reply;
			}
		});
		// 900158 盈利宝: the rate, yesterday's profit of the principal at that rate, the interest.
		server.register("900158", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("ANNUALIYEAR", state.lockRate);
				reply.put("YESTERPROFIT", money(user.lockPrincipal.multiply(new BigDecimal(state.lockRate))
						.divide(new BigDecimal("36500"), 2, RoundingMode.DOWN)));
				reply.put("INTEREST", money(user.lockInterest));
				reply.put("USRBAL", money(user.lockPrincipal));
				reply.put("DFEERAT", state.lockRate);
				return reply;
			}
		});
		// 900156 说明文字: the wallet tab's captions (asked before login).
		server.registerOpen("900156", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Map<String, Object> reply = PayServer.ok("查询成功");
				for (int i = 0; i < state.captions.length; i++) {
					reply.put("FN0000" + (i + 1), state.captions[i]);
				}
				return reply;
			}
		});
		// 800025 银行卡列表: the settlement card first.
		server.register("800025", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Card card : user.cards) {
					rows.add(card.row());
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", rows);
				reply.put("ADDFLG", user.cards.size() >= MAX_CARDS ? "1" : "0");
				reply.put("AUTHSTAT", statusName(user.status));
				reply.put("CARMSG", "0".equals(user.bankFlag) ? "结算卡信息有误，请修改结算卡" : "");
				return reply;
			}
		});
		// 800015 提现 / 转出到银行卡: from the cash account (ACCTYPE "1") or the clearing account ("0")
		// to the card BANKPAYACNO; to one of the user's cards it is a withdrawal, to another card a
		// transfer (转账汇款, also listed by 511015).
		server.register("800015", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				String refused = checkPayPwd(user, req.get("PAYPWD"));
				if (refused != null) {
					return PayServer.fail(refused);
				}
				if ("0".equals(user.withdrawFlag)) {
					return PayServer.fail("实时提现功能未开启");
				}
				BigDecimal amount = amount(req.get("TXAMT"));
				if (amount == null) {
					return PayServer.fail("金额格式不正确");
				}
				String cardNo = req.get("BANKPAYACNO");
				if (UserCodes.isEmpty(cardNo) || UserCodes.isEmpty(req.get("BANKPAYUSERNM"))) {
					return PayServer.fail("收款银行卡信息不完整");
				}
				boolean clearing = "0".equals(req.get("ACCTYPE"));
				BigDecimal balance = clearing ? user.clearCash : user.availCash;
				if (amount.compareTo(balance) > 0) {
					return PayServer.fail("余额不足");
				}
				if (clearing) {
					user.clearCash = user.clearCash.subtract(amount);
				} else {
					user.availCash = user.availCash.subtract(amount);
				}
				Card own = null;
				for (Card card : user.cards) {
					if (card.cardNo.equals(cardNo)) {
						own = card;
					}
				}
				Order order = state.newOrder(user.mobile);
				order.busiType = "2";
				order.pageFlags = "3";
				order.kind = own != null ? "提现" : "转账汇款";
				order.amount = amount;
				order.cardNo = cardNo;
				order.status = "02";
				order.statusName = "付款成功";
				order.extra.put("BANKNAME", own != null ? own.bankName : "");
				order.extra.put("TGETACCNO", cardNo);
				order.extra.put("TGETACCNM", req.get("BANKPAYUSERNM"));
				order.extra.put("PAYFROM", clearing ? "清算账户" : "现金账户");
				if (own == null) {
					order.extra.put("RECORD", "0");
				}
				return PayServer.ok(order.kind + "成功，" + money(amount) + "元已付至尾号"
						+ cardNo.substring(Math.max(0, cardNo.length() - 4)) + "的银行卡");
			}
		});
		// 800027 提现详情.
		server.register("800027", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Order order = state.order(req.get("USRMP"), String.valueOf(req.get("prdOrdNo")));
				if (order == null || !("3".equals(order.pageFlags) || "7".equals(order.pageFlags))) {
					return PayServer.fail("订单不存在");
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("TRANSORTNAME", order.kind);
				reply.put("ORDSTATUSNAME", order.statusName);
				reply.put("CASHAMT", money(order.amount));
				reply.put("PRDORDNO", order.id);
				reply.put("BANKNAME", order.extra.get("BANKNAME"));
				reply.put("BANKNO", order.cardNo);
				reply.put("ORDERDATE", order.date);
				reply.put("FAILSMR", "");
				return reply;
			}
		});
		// 800800 按手机号查用户: the payee's real name.
		server.register("800800", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				String refused = checkPayee(state, req.get("USRMP"), req.get("USRMPT"));
				if (refused != null) {
					return PayServer.fail(refused);
				}
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("USERNAMET", state.users.get(req.get("USRMPT")).name);
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", Collections.singletonList(row));
				return reply;
			}
		});
		// 9100008 转账给用户: from the payer's available balance to the payee's.
		server.register("9100008", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				String refused = checkPayee(state, user.mobile, req.get("USRMPT"));
				if (refused == null) {
					refused = checkPayment(user, req, user.availCash, "余额不足");
				}
				if (refused != null) {
					return PayServer.fail(refused);
				}
				BigDecimal amount = amount(req.get("TXAMT"));
				User payee = state.users.get(req.get("USRMPT"));
				user.availCash = user.availCash.subtract(amount);
				payee.availCash = payee.availCash.add(amount);
				transfer(state, user.mobile, payee.mobile, "转出", amount);
				transfer(state, payee.mobile, user.mobile, "转入", amount);
				return PayServer.ok("转账成功，" + money(amount) + "元已转给" + payee.mobile);
			}
		});
		// 9100009 转账记录: the user's transfers out and in, newest first, by pages.
		server.register("9100009", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Order order : state.orders) {
					if (order.mobile.equals(req.get("USRMP")) && "transfer".equals(order.extra.get("RECORD"))) {
						Map<String, Object> row = order.row();
						row.put("USRMPT", order.extra.get("USRMPT"));
						row.put("TXAMT", ("转出".equals(order.kind) ? "-" : "+") + money(order.amount));
						rows.add(0, row);
					}
				}
				return page(rows, req.get("PAGENUM"));
			}
		});
		// 800090 功能开关: BUTNAME's switch in State.switches.
		server.register("800090", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				if (!Boolean.TRUE.equals(state.switches.get(req.get("BUTNAME")))) {
					return PayServer.fail("该功能暂未开放");
				}
				return PayServer.ok("功能已开放");
			}
		});
		// 800801 盈利宝账户: principal, interest and what the account does.
		server.register("800801", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				DecimalFormat f = new DecimalFormat("#,##0.00");
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("PRINCIPAL", f.format(user.lockPrincipal));
				reply.put("INTEREST", f.format(user.lockInterest));
				reply.put("TXT", "盈利宝年化收益率" + state.lockRate + "%。转入金额从可用余额扣除，转出金额回到可用余额。");
				return reply;
			}
		});
		// 800803 转入盈利宝: from the available balance into the principal.
		server.register("800803", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				if (!LOCK_PRODUCT.equals(req.get("ACTACCNO"))) {
					return PayServer.fail("理财产品不存在");
				}
				String refused = checkPayment(user, req, user.availCash, "可用余额不足");
				if (refused != null) {
					return PayServer.fail(refused);
				}
				BigDecimal amount = amount(req.get("TXAMT"));
				user.availCash = user.availCash.subtract(amount);
				user.lockPrincipal = user.lockPrincipal.add(amount);
				lockOrder(state, user.mobile, "盈利宝转入", amount);
				return PayServer.ok("转入成功");
			}
		});
		// 800804 转出盈利宝: the interest first, then the principal, into the available balance.
		server.register("800804", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				User user = state.users.get(req.get("USRMP"));
				String refused = checkPayment(user, req, user.lockPrincipal.add(user.lockInterest), "账户总额不足");
				if (refused != null) {
					return PayServer.fail(refused);
				}
				BigDecimal amount = amount(req.get("TXAMT"));
				BigDecimal fromInterest = amount.min(user.lockInterest);
				user.lockInterest = user.lockInterest.subtract(fromInterest);
				user.lockPrincipal = user.lockPrincipal.subtract(amount.subtract(fromInterest));
				user.availCash = user.availCash.add(amount);
				lockOrder(state, user.mobile, "盈利宝转出", amount);
				return PayServer.ok("转出成功，" + money(amount) + "元已转入可用余额");
			}
		});
	}

	private static void transfer(State state, String mobile, String other, String kind, BigDecimal amount) {
		Order order = state.newOrder(mobile);
		order.kind = kind;
		order.amount = amount;
		order.status = "02";
		order.statusName = "转账成功";
		order.extra.put("USRMPT", other);
		order.extra.put("RECORD", "transfer");
	}

	private static void lockOrder(State state, String mobile, String kind, BigDecimal amount) {
		Order order = state.newOrder(mobile);
		order.kind = kind;
		order.amount = amount;
		order.status = "02";
		order.statusName = "交易成功";
	}

	/** Why the payee cannot be paid, or null. */
	static String checkPayee(State state, String mobile, String payee) {
		if (!UserCodes.isMobile(payee)) {
			return "请输入正确的手机号码";
		}
		if (payee.equals(mobile)) {
			return "不能转账给自己";
		}
		if (!state.users.containsKey(payee)) {
			return "该用户不存在";
		}
		return null;
	}

	/** Why the pay password is refused, or null. */
	static String checkPayPwd(User user, String pwd) {
		if (UserCodes.isEmpty(user.payPwd)) {
			return "请先设置交易密码";
		}
		if (!user.payPwd.equals(pwd)) {
			return "交易密码错误";
		}
		return null;
	}

	/** Why a payment of TXAMT with PAYPWD is refused when it may not exceed limit, or null. */
	static String checkPayment(User user, Map<String, String> req, BigDecimal limit, String overLimit) {
		String refused = checkPayPwd(user, req.get("PAYPWD"));
		if (refused != null) {
			return refused;
		}
		BigDecimal amount = amount(req.get("TXAMT"));
		if (amount == null) {
			return "金额格式不正确";
		}
		return amount.compareTo(limit) > 0 ? overLimit : null;
	}

	/** A positive amount with at most two decimals, or null. */
	static BigDecimal amount(String s) {
		if (s == null || !s.matches("\\d+(\\.\\d{1,2})?")) {
			return null;
		}
		BigDecimal amount = new BigDecimal(s);
		return amount.signum() > 0 ? amount : null;
	}

	static String money(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String statusName(String status) {
		if ("2".equals(status)) {
			return "已认证";
		} else if ("1".equals(status)) {
			return "审核中";
		} else if ("3".equals(status)) {
			return "认证未通过";
		}
		return "未认证";
	}

	/** Page PAGENUM (from 1) of the rows as GRP, with ALLPAGENUM. */
	static Map<String, Object> page(List<Map<String, Object>> rows, String pageNum) {
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(pageNum));
		} catch (NumberFormatException e) {
			// page 1
		}
		int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
		Map<String, Object> reply = PayServer.ok("查询成功");
		reply.put("GRP", new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE))));
		reply.put("ALLPAGENUM", String.valueOf((rows.size() + PAGE_SIZE - 1) / PAGE_SIZE));
		return reply;
	}
}
