/*
 * Payment server stand-in (test code, not the real server): an order or record of a user.
 */
package payserver;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * One order: a card payment (800301/800222), a withdrawal, a transfer, a settlement, a quick pay.
 * busiType "1" lists it under the swipe records of 800017, "2" under the settlement records;
 * pageFlags tells the record lists which detail screen opens it ("2" consumption, "3"/"7"
 * withdrawal, "4" recharge).
 */
public class Order {
	public String id;
	public String mobile;
	public String busiType;
	public String pageFlags;
	public String kind;
	public String txnType = "";
	public String rateType = "";
	public BigDecimal amount = BigDecimal.ZERO;
	public BigDecimal fee = BigDecimal.ZERO;
	public String cardNo = "";
	public String traTyp = "";
	/** ORDSTATUS code and its name. */
	public String status = "00";
	public String statusName = "处理中";
	/** TAUDITSTATUSCODE. */
	public String auditStatus = "00";
	public String date;
	/** What else an area keeps about the order (payee, bank, photos, signature...). */
	public final HashMap<String, String> extra = new HashMap<String, String>();

	/** The order as a GRP row of the record lists. */
	public HashMap<String, Object> row() {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("PRDORDNO", id);
		row.put("PAGEFLAGS", pageFlags);
		row.put("TRANSORTNAME", kind);
		row.put("ORDSTATUSNAME", statusName);
		row.put("ORDSTATUS", status);
		row.put("ORDERDATE", date);
		row.put("ORDAMT", amount.setScale(2).toPlainString());
		row.put("TXNTYPE", txnType);
		return row;
	}
}
