/*
 * Payment server stand-in (test code, not the real server): a registered user.
 */
package payserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A wallet user as the stand-in keeps it. */
public class User {
	public final String mobile;
	public String loginPwd;
	public String payPwd;
	public String name;
	public String idType;
	public String idNo;
	public String email;
	public String contactPhone;
	public String pinKey;
	/** USR_STATUS: "0" unverified, "1" under review, "2" passed, "3" rejected. */
	public String status = "0";
	/** CUST_REG_STATUS (null: none) and CERT_FAILCAUSE of the last review. */
	public String regStatus;
	public String failCause = "";
	/** Real-name photos (800225) by key: IDPIC_FRONT, IDPIC_BACK, BANKPIC_FRONT, BANKPIC_BACK. */
	public final Map<String, String> photos = new HashMap<String, String>();
	/** BANK_FLAG: "0" when the settlement card is invalid. */
	public String bankFlag = "1";
	/** The bound card reader: TERMTYPE (model code), TER_ACTION (serial), TERMNAME; null: none. */
	public String termType;
	public String termSerial;
	public String termName;
	/** Bank cards; the first is the settlement card. */
	public final List<Card> cards = new ArrayList<Card>();
	/** Balances of the cash account (AVAILACASH), frozen part and clearing account. */
	public BigDecimal availCash = BigDecimal.ZERO;
	public BigDecimal frozCash = BigDecimal.ZERO;
	public BigDecimal clearCash = BigDecimal.ZERO;
	/** TIFLG: "0" when withdrawal is off. */
	public String withdrawFlag = "1";
	/** The locked savings account (盈利宝, 800801): principal and the interest credited to it. */
	public BigDecimal lockPrincipal = BigDecimal.ZERO;
	public BigDecimal lockInterest = BigDecimal.ZERO;

	public User(String mobile) {
		this.mobile = mobile;
	}
}
