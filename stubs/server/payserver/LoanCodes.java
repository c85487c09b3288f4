/*
 * Payment server stand-in (test code, not the real server): the loan codes (products, their
 * conditions and pictures, applications with their pictures, which it serves back over HTTP).
 */
package payserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loan area's codes. Rules: a user may apply for a product once real-name verification has
 * passed (USR_STATUS "2") and while no application of it is under review; an application carries
 * a picture for each picture the product asks for; the back office's review is not rebuilt, so an
 * application stays 审核中.
 */
public class LoanCodes {
	static final String REVIEWING = "审核中";

	/** The products on offer: CRED_ID, TITLE, CRED_COND and the pictures they ask for (PICS). */
	static void seedProducts(State state) {
		state.loanProducts.add(product("CR0001", "信用贷", "1、年满18周岁2、已通过实名认证3、提供身份证正反面照片",
				"P01", "身份证正面", "P02", "身份证反面"));
		state.loanProducts.add(product("CR0002", "经营贷", "1、已通过实名认证2、提供营业执照照片", "P03", "营业执照"));
	}

	private static Map<String, Object> product(String id, String title, String cond, String... pics) {
		Map<String, Object> product = new HashMap<String, Object>();
		product.put("CRED_ID", id);
		product.put("TITLE", title);
		product.put("CRED_COND", cond);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i + 1 < pics.length; i += 2) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("PICID", pics[i]);
			row.put("PICNAME", pics[i + 1]);
			rows.add(row);
		}
		product.put("PICS", rows);
		return product;
	}

	public static void register(PayServer server) {
		// 800261 贷款产品.
		server.register("800261", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> product : state.loanProducts) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("CRED_ID", product.get("CRED_ID"));
					row.put("TITLE", product.get("TITLE"));
					rows.add(row);
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", rows);
				return reply;
			}
		});
		// 800262 贷款条件: the conditions, and STATUS "0" when the user may apply.
		server.register("800262", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Map<String, Object> product = product(state, req.get("CRED_ID"));
				if (product == null) {
					return PayServer.fail("贷款产品不存在");
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("CRED_COND", product.get("CRED_COND"));
				reply.put("STATUS", refusal(state, req.get("USRMP"), req.get("CRED_ID")) == null ? "0" : "1");
				return reply;
			}
		});
		// 800265 上传条件: the pictures the product asks for.
		server.register("800265", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				Map<String, Object> product = product(state, req.get("CRED_ID"));
				if (product == null) {
					return PayServer.fail("贷款产品不存在");
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", product.get("PICS"));
				return reply;
			}
		});
		// 800260 申请贷款: PICURLn holds the picture (Base64 JPEG) for PICIDn; each is kept and
		// served at /files/loan/<application>/<PICID>.jpg.
		server.register("800260", new Code() {
			@SuppressWarnings("unchecked")
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				String mobile = req.get("USRMP");
				Map<String, Object> product = product(state, req.get("CRED_ID"));
				if (product == null) {
					return PayServer.fail("贷款产品不存在");
				}
				String refused = refusal(state, mobile, req.get("CRED_ID"));
				if (refused != null) {
					return PayServer.fail(refused);
				}
				Map<String, byte[]> given = new HashMap<String, byte[]>();
				for (int i = 1; req.containsKey("PICID" + i); i++) {
					try {
						given.put(req.get("PICID" + i), Base64.getDecoder().decode(String.valueOf(req.get("PICURL" + i))));
					} catch (IllegalArgumentException e) {
						return PayServer.fail("照片数据有误");
					}
				}
				String id = "L" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", state.loans.size() + 1);
				List<Map<String, Object>> pics = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> pic : (List<Map<String, Object>>) product.get("PICS")) {
					byte[] data = given.get(pic.get("PICID"));
					if (data == null || data.length == 0) {
						return PayServer.fail("请上传" + pic.get("PICNAME"));
					}
					String path = "/files/loan/" + id + "/" + pic.get("PICID") + ".jpg";
					state.files.put(path, data);
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("PICNAME", pic.get("PICNAME"));
					row.put("PICURL", state.baseUrl + path.substring(1));
					pics.add(row);
				}
				Map<String, Object> loan = new HashMap<String, Object>();
				loan.put("CREDCHK_ID", id);
				loan.put("USRMP", mobile);
				loan.put("CRED_ID", req.get("CRED_ID"));
				loan.put("CREA_DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				loan.put("CHK_DATE", "");
				loan.put("STATUS", REVIEWING);
				loan.put("PICS", pics);
				state.loans.add(loan);
				return PayServer.ok("贷款申请已提交，请等待审核");
			}
		});
		// 800263 我的贷款: the user's applications, the first picture as FJPATH.
		server.register("800263", new Code() {
			@SuppressWarnings("unchecked")
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> loan : state.loans) {
					if (loan.get("USRMP").equals(req.get("USRMP"))) {
						Map<String, Object> row = new HashMap<String, Object>();
						for (String key : new String[] { "CREDCHK_ID", "CREA_DATE", "CHK_DATE", "STATUS" }) {
							row.put(key, loan.get(key));
						}
						row.put("FJPATH", ((List<Map<String, Object>>) loan.get("PICS")).get(0).get("PICURL"));
						rows.add(row);
					}
				}
				Map<String, Object> reply = PayServer.ok("查询成功");
				reply.put("GRP", rows);
				return reply;
			}
		});
		// 800264 贷款照片: the pictures of one application, by URL.
		server.register("800264", new Code() {
			@Override
			public Map<String, Object> handle(Map<String, String> req, State state) {
				for (Map<String, Object> loan : state.loans) {
					if (loan.get("USRMP").equals(req.get("USRMP")) && loan.get("CREDCHK_ID").equals(req.get("CREDCHK_ID"))) {
						Map<String, Object> reply = PayServer.ok("查询成功");
						reply.put("GRP", loan.get("PICS"));
						return reply;
					}
				}
				return PayServer.fail("贷款申请不存在");
			}
		});
	}

	static Map<String, Object> product(State state, String credId) {
		for (Map<String, Object> product : state.loanProducts) {
			if (product.get("CRED_ID").equals(credId)) {
				return product;
			}
		}
		return null;
	}

	/** Why the user may not apply for the product, or null. */
	static String refusal(State state, String mobile, String credId) {
		if (!"2".equals(state.users.get(mobile).status)) {
			return "请先通过实名认证";
		}
		for (Map<String, Object> loan : state.loans) {
			if (loan.get("USRMP").equals(mobile) && loan.get("CRED_ID").equals(credId) && REVIEWING.equals(loan.get("STATUS"))) {
				return "该贷款申请正在审核中";
			}
		}
		return null;
	}
}
