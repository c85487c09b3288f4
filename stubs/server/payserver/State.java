/*
 * Payment server stand-in (test code, not the real server): everything it keeps, in memory.
 */
package payserver;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's state. Handlers run one at a time (the server has one dispatcher thread), so the
 * fields need no locking. Each area adds its own fields here.
 */
public class State {
	public final SecureRandom random = new SecureRandom();
	/** Users by mobile number. */
	public final Map<String, User> users = new HashMap<String, User>();
	/** The SMS code last sent to each mobile number (800000), until it is checked (800001). */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** Mobile numbers whose SMS code was checked and that may register (800002). */
	public final Set<String> verified = new HashSet<String>();
	/** The card-issuing bank's part (PosCodes): each card's PIN and balance, by card number. */
	public final Map<String, String> cardPins = new HashMap<String, String>();
	public final Map<String, BigDecimal> cardBalances = new HashMap<String, BigDecimal>();
	/** Mobile numbers with an open session: logged in (800011) since the stand-in started. */
	public final Set<String> sessions = new HashSet<String>();
	/** Every order and record, oldest first. */
	public final List<Order> orders = new ArrayList<Order>();
	/** Notices the back office posted (800246 GRP rows ID, TITLE, CONTENT, TIME), oldest first. */
	public final List<HashMap<String, Object>> notices = new ArrayList<HashMap<String, Object>>();
	/** Feedback received (800157): mobile, text, time. */
	public final List<String[]> feedback = new ArrayList<String[]>();
	/** The next order number. */
	private long nextOrder = 1;
	/** The current app version that 800190 reports. */
	public String versionCode = "1";
	public String versionName = "1.0";
	public String apkUrl = "";
	public String versionExplain = "";
	public String compulsory = "0";
	/** The stand-in's own address (http://127.0.0.1:port/), for the URLs it hands out. */
	public String baseUrl = "";
	/** Files the stand-in serves over HTTP GET by path (/files/...): the uploaded loan pictures. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Feature switches of 800090 by button (OP00015 盈利宝, OP00016 贷款): true = open. */
	public final Map<String, Boolean> switches = new HashMap<String, Boolean>();
	/** The wallet tab's four captions (900156 FN00001..FN00004). */
	public final String[] captions = { "实时到账", "安全保障", "随存随取", "收益稳定" };
	/** 盈利宝's annual rate in percent (900158, 800801). */
	public String lockRate = "3.60";
	/** Loan products (800261) and the loan applications (800260), oldest first. */
	public final List<Map<String, Object>> loanProducts = new ArrayList<Map<String, Object>>();
	public final List<Map<String, Object>> loans = new ArrayList<Map<String, Object>>();

	public State() {
		switches.put("OP00015", true);
		switches.put("OP00016", true);
		LoanCodes.seedProducts(this);
	}

	/** A new order of the user, numbered and dated now, kept in orders. */
	public Order newOrder(String mobile) {
		Order order = new Order();
		order.id = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%08d", nextOrder++);
		order.mobile = mobile;
		order.date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		orders.add(order);
		return order;
	}

	/** The user's order with that number, or null. */
	public Order order(String mobile, String id) {
		for (Order order : orders) {
			if (order.id.equals(id) && order.mobile.equals(mobile)) {
				return order;
			}
		}
		return null;
	}

	/** n random hex digits, upper case. */
	public String hex(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(Character.toUpperCase(Character.forDigit(random.nextInt(16), 16)));
		}
		return sb.toString();
	}
}
