/*
 * Stand-in of the outside QR-payment gateway that QRActivity queries through zxing.NetComm (test
 * code, not the gateway). It answers service trade.query.page at path /trade/query/page of the
 * payment server stand-in, from the quick-pay orders the server holds: the orders of the user
 * (mobile) that carry a PAY_TYPE (900222: 0502 Alipay, 0402 WeChat). Runs point the app's
 * "qr_url" setting (config preferences) at it.
 */
package payserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The gateway's trade page query: res_code "0000" and data_list, newest first. */
public class QrGateway {

	public static void register(PayServer server) {
		server.registerOpen("trade/query/page", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				int page = Integer.parseInt(req.get("page_index"));
				int size = Integer.parseInt(req.get("page_size"));
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (int i = state.orders.size() - 1; i >= 0; i--) {
					Order o = state.orders.get(i);
					String tradeState = tradeState(o.status);
					if (o.mobile.equals(req.get("mobile")) && o.extra.get("PAY_TYPE") != null
							&& RecordCodes.matches(req.get("trade_state"), tradeState)) {
						rows.add(CardCodes.row("out_trade_no", o.id, "total_fee",
								o.amount.movePointRight(2).setScale(0).toPlainString(), "trade_state", tradeState,
								"create_time", o.date));
					}
				}
				Map<String, Object> reply = new HashMap<String, Object>();
				int from = (page - 1) * size;
				if (from < 0 || from >= rows.size()) {
					reply.put("res_code", "1001");
					reply.put("res_msg", "无交易记录");
					return reply;
				}
				reply.put("res_code", "0000");
				reply.put("res_msg", "查询成功");
				reply.put("total", String.valueOf(rows.size()));
				reply.put("data_list", new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + size))));
				return reply;
			}
		});
	}

	/** The gateway's name of an order status: 01 paid, 02 failed, 99 timed out, else unpaid. */
	static String tradeState(String status) {
		return "01".equals(status) ? "SUCCESS" : "02".equals(status) || "99".equals(status) ? "FAIL" : "UNPAY";
	}
}
