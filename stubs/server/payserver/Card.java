/*
 * Payment server stand-in (test code, not the real server): a bank card of a user.
 */
package payserver;

import java.util.HashMap;

/** A bank card as 800025 lists it; a user's first card is the settlement card. */
public class Card {
	public String id;
	public String cardNo;
	public String bankName;
	public String bankCode;
	public String holder;
	public String province = "";
	public String provinceId = "";
	public String city = "";
	public String cityId = "";
	public String branch = "";
	public String phone = "";
	public String status = "1";

	/** The card as a GRP row of 800025. */
	public HashMap<String, Object> row() {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("BAKOPENNUM", id);
		row.put("BANKCARDNO", cardNo);
		row.put("BANKNAME", bankName);
		row.put("BANKCODE", bankCode);
		row.put("ACCOUNT_NAME", holder);
		row.put("PROVINCE", province);
		row.put("PROVINCEID", provinceId);
		row.put("CITY", city);
		row.put("CITYID", cityId);
		row.put("BRANCHNAME", branch);
		row.put("RESERVED_PHONE", phone);
		row.put("CARD_STATUS", status);
		return row;
	}
}
