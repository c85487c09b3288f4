/*
 * Drives the card-reader jobs through the app's real screens under Robolectric. Each test starts
 * from MenuActivity and checks both the result screen and the fake pay server's state. The @Before
 * step gives every test the same verified user with a bound 07 reader and a card the reader stub
 * will present. The helpers chain in the order a cardholder acts: collect or walletRecharge reach
 * an amount screen, plugIn lets the reader read the card, sign submits the signature, and pay
 * fills and sends the confirm screen. Assertions then read back orders and balances from
 * server.state and the User object that loggedIn returned, which the flows change.
 */
package com.galriren.mz.pay.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.galriren.mz.pay.AppRun;
import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.BoundMobilePos;
import com.galriren.mz.pay.LoginActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.MobilePosType;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.activitys.UploadPhotoActivity;
import com.galriren.mz.pay.bank.AccountRechargeActivity;
import com.galriren.mz.pay.bank.BalanceQueryActivity;
import com.galriren.mz.pay.bank.CashRechargeActivity;
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.galriren.mz.pay.loader.Files;
import com.galriren.mz.pay.mobilepos.Pos07Activity;
import com.galriren.mz.pay.mobilepos.PosL02Activity;
import com.galriren.mz.pay.mobilepos.PosL09Activity;
import com.galriren.mz.pay.service.BalanceQueryResult;
import com.galriren.mz.pay.service.PayByCardConfirmActivity;
import com.galriren.mz.pay.utils.AppManager;
import com.galriren.mz.pay.widget.VirtualKeyboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

import payserver.Order;
import payserver.User;
import readerstub.ReaderStub;

/**
 * The card-reader jobs, each from the program's start (MenuActivity): binding a reader,
 * collecting a card payment, recharging by card, a card's bank balance; then their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderJobsTest extends AppRun {
	/**
	 * Serves as the login number and, in bindReader, as the USRMP key when the server is asked
	 * directly for the bound reader.
	 */
	static final String MOBILE = "13800138006";
	static final String CARD = "6222021234567890123";
	User user;

	/** A verified user with a settlement card, a bound 07 reader and a presented card of 1000.00. */
	@Before
	public void user() {
		AppManager.getAppManager().AppExit(null);
		user = loggedIn(MOBILE);
		// Status "2" is the state a passed review leaves; collectAfterARefusedQuery shows that "1"
		// is refused with a toast.
		user.status = "2";
		user.termType = "07";
		// Matching the stub's serial makes the plugged-in reader count as the bound one;
		// cardBalanceThroughAnotherReader breaks this match on purpose.
		user.termSerial = ReaderStub.serial;
		user.termName = "联迪音频刷卡器";
		present(CARD, "147258", "1000.00");
	}

	/** The card the reader reads, and what its bank holds for it. */
	void present(String card, String pin, String balance) {
		// The PIN is given both to the reader stub and to the server's cardPins, so the server can
		// check it and a wrong PIN such as 199999 is refused there.
		ReaderStub.present(card, null, "2812", pin);
		server.state.cardPins.put(card, pin);
		// Stored as a BigDecimal so debits can be checked exactly: a 200.00 collection leaves
		// 1000.00 as 800.00.
		server.state.cardBalances.put(card, new BigDecimal(balance));
	}

	MenuActivity home() {
		MenuActivity home = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Lets the menu's pending work run before any test taps it.
		idle();
		return home;
	}

	/** Types an amount on TabOne's keypad (keys 0-8 are 1-9, key 10 is 0). */
	static void key(MenuActivity home, String digits) {
		GridView keys = ((VirtualKeyboardView) home.findViewById(R.id.virtualKeyboardView)).getGridView();
		for (char c : digits.toCharArray()) {
			// Maps digits to grid positions: '1' to '9' become 0 to 8 and '0' becomes 10. For
			// example, "20000" clicks 1, 10, 10, 10, 10, which the screen shows as 200.00, so the
			// digits are an amount in fen.
			int position = c == '0' ? 10 : c - '1';
			// The position is also passed as the item id, and no view is needed for the click.
			keys.performItemClick(null, position, position);
		}
	}

	/** The 07 reader plugged in: it reads the presented card (or the reader's serial to bind). */
	<T extends Activity> T plugIn(Activity from, Class<T> next) {
		Pos07Activity reader = follow(from, Pos07Activity.class);
		// A headset-plug broadcast with state 1 is what makes Pos07Activity start reading, whether
		// it reads a card or the reader's serial.
		reader.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		return follow(reader, next);
	}

	/** The cardholder signs and the order is made; the confirm screen (or the photo screen). */
	<T extends Activity> T sign(UploadSignActivity sign, Class<T> next) {
		drawSignature(sign);
		// The signature must be drawn before OK, or the order is not made.
		sign.findViewById(R.id.btn_upload_sign_ok).performClick();
		return follow(sign, next);
	}

	/** Pays on the confirm screen with the PIN: the result screen. */
	ShowMsgActivity pay(PayByCardConfirmActivity confirm, String pin) {
		type(confirm, R.id.tv_pay_by_card_confirm_card_pwd, pin);
		type(confirm, R.id.tv_pay_order_show_order_phone, "13700137000");
		// All three fields are needed; collectCardPayment shows that leaving out the name only
		// brings up a toast.
		type(confirm, R.id.tv_pay_order_show_order_name, "王五");
		confirm.findViewById(R.id.btn_pay_by_card_confirm_pay).performClick();
		return follow(confirm, ShowMsgActivity.class);
	}

	static String msg(ShowMsgActivity result) {
		// Joins the code and message the result screen was started with, e.g. "000000 刷卡器绑定成功".
		return result.getIntent().getStringExtra("code") + " " + result.getIntent().getStringExtra("msg");
	}

	/** TabOne: the amount typed, 刷卡收款, the collection screen once its methods and rates are in. */
	AccountRechargeActivity collect(String digits) {
		MenuActivity home = home();
		key(home, digits);
		home.findViewById(R.id.tob_credit_card).performClick();
		final AccountRechargeActivity recharge = follow(home, AccountRechargeActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				// Rates load from the server, so the screen is usable only once rate_type shows a
				// percentage such as "优惠类 —— 0.49%".
				return text(recharge, R.id.rate_type).contains("%");
			}
		});
		return recharge;
	}

	/** The wallet tab (shown after 切换账号 and logging in again), its 充值 tapped. */
	CashRechargeActivity walletRecharge() {
		ActivityController<MenuActivity> control = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity home = control.get();
		home.findViewById(R.id.tv7).performClick();
		// Confirms the 切换账号 dialog, which logs out and starts LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		started(home, LoginActivity.class);
		// Rather than driving LoginActivity, the test sets the mobile number and the user's pinKey
		// on the app directly.
		app.setUserMobileNumber(MOBILE);
		app.setPinKey(user.pinKey);
		// Pausing and resuming the same menu stands in for returning from login, so the menu shows
		// the wallet tab for the logged-in user.
		control.pause().resume();
		idle();
		home.findViewById(R.id.recharge).performClick();
		return follow(home, CashRechargeActivity.class);
	}

	/** Types the amount on a card recharge screen and confirms the notice. */
	static void confirmRecharge(CashRechargeActivity recharge, String amount) {
		type(recharge, R.id.et_account_recharge_money, amount);
		recharge.findViewById(R.id.btn_account_recharge_confirm).performClick();
		// The amount is only taken once the notice dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	Order last(String busiType) {
		// Scans from the newest order back, so a test sees its own latest order of that busiType.
		// Type "1" is the card order itself and "2" the credit, which carries the net amount.
		// Returns null when there is none, as noCardPresented expects.
		for (int i = server.state.orders.size() - 1; i >= 0; i--) {
			if (busiType.equals(server.state.orders.get(i).busiType)) {
				return server.state.orders.get(i);
			}
		}
		return null;
	}

	static void assertMoney(String expected, BigDecimal actual) {
		// setScale(2) without a rounding mode throws if the value needs more than two decimals, so
		// an unexpected fraction fails loudly; 199.020 becomes "199.02".
		assertEquals(expected, actual.setScale(2).toPlainString());
	}

	@Test
	public void bindReader() {
		// Clearing all three fields makes the authentication screen show 刷卡器未绑定.
		user.termType = user.termSerial = user.termName = null;
		MenuActivity home = home();
		home.findViewById(R.id.tob_credit_card).performClick();
		final AuthenticationActivity auth = follow(home, AuthenticationActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				return "刷卡器未绑定".equals(text(auth, R.id.tv_bound_pos));
			}
		});
		auth.findViewById(R.id.btn_bound_pos).performClick();
		MobilePosType models = follow(auth, MobilePosType.class);
		final GridView grid = (GridView) models.findViewById(R.id.main_grid_view);
		waitFor(new Condition() {
			public boolean holds() {
				return grid.getAdapter() != null;
			}
		});
		grid.performItemClick(null, 3, 3); // 07 联迪音频刷卡器
		// Here the reader is read for its own serial, which BoundMobilePos shows before binding.
		BoundMobilePos bind = plugIn(models, BoundMobilePos.class);
		assertEquals(ReaderStub.serial, text(bind, R.id.tv_trmmodno));
		bind.findViewById(R.id.btn_bound).performClick();
		assertEquals("000000 刷卡器绑定成功", msg(follow(bind, ShowMsgActivity.class)));
		assertEquals("07", user.termType);
		assertEquals(ReaderStub.serial, user.termSerial);
		// Asks the server with request 800003 itself, so the binding is checked as the server
		// stores it (TER_ACTION) and not only as the screen reported it.
		assertEquals(ReaderStub.serial, server.answer("800003", java.util.Collections.singletonMap("USRMP", MOBILE)).get("TER_ACTION"));
	}

	@Test
	public void collectCardPayment() {
		AccountRechargeActivity collect = collect("20000");
		assertEquals("200.00", text(collect, R.id.tv_account_recharge_money));
		((android.widget.RadioButton) collect.findViewById(R.id.rb2)).setChecked(true); // T+0
		// Opens the rate drop-down and takes row 1, the 0.49% discount rate.
		collect.findViewById(R.id.rate_type).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.drop_down_lv)).performItemClick(null, 1, 1);
		assertEquals("优惠类 —— 0.49%", text(collect, R.id.rate_type));
		collect.findViewById(R.id.btn_account_recharge_confirm).performClick();
		UploadSignActivity sign = plugIn(collect, UploadSignActivity.class);
		PayByCardConfirmActivity confirm = sign(sign, PayByCardConfirmActivity.class);
		assertEquals("6222***********0123", text(confirm, R.id.tv_pay_by_card_confirm_card_no));
		// Without the holder's name nothing is sent, and paying again sends the same PIN.
		type(confirm, R.id.tv_pay_by_card_confirm_card_pwd, "147258");
		type(confirm, R.id.tv_pay_order_show_order_phone, "13700137000");
		confirm.findViewById(R.id.btn_pay_by_card_confirm_pay).performClick();
		waitForToast("请输入持卡人姓名");
		// Fee is 200.00 × 0.49% = 0.98, so 199.02 is credited.
		assertEquals("000000 支付成功，200.00元（手续费0.98元）", msg(pay(confirm, "147258")));
		Order paid = last("1");
		assertEquals("01", paid.status);
		// A collection is marked pageFlags "2" and txnType "02"; a wallet recharge uses "4" and
		// "04".
		assertEquals("2", paid.pageFlags);
		assertEquals("02", paid.txnType);
		assertMoney("199.02", user.clearCash);
		assertMoney("199.02", last("2").amount);
		// The card is charged the full 200.00, not the net amount.
		assertMoney("800.00", server.state.cardBalances.get(CARD));
	}

	@Test
	public void rechargeByCard() {
		CashRechargeActivity recharge = walletRecharge();
		confirmRecharge(recharge, "100");
		UploadSignActivity sign = plugIn(recharge, UploadSignActivity.class);
		// 100.00 at a fee of 0.38 is a 0.38% rate, leaving 99.62.
		assertEquals("000000 支付成功，100.00元（手续费0.38元）", msg(pay(sign(sign, PayByCardConfirmActivity.class), "147258")));
		Order paid = last("1");
		assertEquals("04", paid.txnType);
		assertEquals("4", paid.pageFlags);
		assertEquals("01", paid.status);
		// A recharge credits availCash rather than clearCash, unlike a collection.
		assertMoney("99.62", user.availCash);
	}

	@Test
	public void cardBalance() {
		MenuActivity home = home();
		home.findViewById(R.id.atmo_btn_tab_item_one_balance_query).performClick();
		final BalanceQueryActivity query = plugIn(home, BalanceQueryActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				// The query screen shows the read card's number only once the read has finished,
				// ending in the card's last four digits 0123.
				return text(query, R.id.bq_tv_bank_no).endsWith("0123");
			}
		});
		type(query, R.id.et_balance_query_card_pwd, "199999");
		query.findViewById(R.id.btn_balance_query_confirm).performClick();
		// A wrong PIN opens the result screen but leaves the query screen open, so the same screen
		// is used again below.
		assertEquals("199999 密码输入错误", msg(follow(query, ShowMsgActivity.class)));
		type(query, R.id.et_balance_query_card_pwd, "147258");
		query.findViewById(R.id.btn_balance_query_confirm).performClick();
		BalanceQueryResult result = follow(query, BalanceQueryResult.class);
		assertEquals("6222***********0123", text(result, R.id.tv_balance_result_bank_no));
		// A balance query charges nothing, so the full 1000.00 stays.
		assertEquals("可用余额：1000.00元", text(result, R.id.tv_balance_query_result));
	}

	@Test
	public void cardBalanceThroughAnotherReader() {
		// Any serial other than ReaderStub.serial makes the plugged-in reader a different one from
		// the bound reader.
		user.termSerial = "OTHER01";
		MenuActivity home = home();
		home.findViewById(R.id.atmo_btn_tab_item_one_balance_query).performClick();
		BalanceQueryActivity query = plugIn(home, BalanceQueryActivity.class);
		waitForToast("请使用已绑定的刷卡器");
		type(query, R.id.et_balance_query_card_pwd, "147258");
		query.findViewById(R.id.btn_balance_query_confirm).performClick();
		// The screen only warns with a toast; the server then refuses the query with code 000001.
		assertEquals("000001 卡片信息不符", msg(follow(query, ShowMsgActivity.class)));
	}

	@Test
	public void collectAfterARefusedQuery() {
		// Status "1" makes the balance query refuse with the under-review toast.
		user.status = "1";
		MenuActivity home = home();
		home.findViewById(R.id.atmo_btn_tab_item_one_balance_query).performClick();
		waitForToast("用户认证审核中");
		// The same MenuActivity is reused after the refusal, so this checks that a refusal does
		// not block a later collection on that screen.
		user.status = "2";
		key(home, "20000");
		home.findViewById(R.id.tob_credit_card).performClick();
		assertEquals("200.00", text(follow(home, AccountRechargeActivity.class), R.id.tv_account_recharge_money));
	}

	@Test
	public void overseasSpendCreditsNothing() {
		MenuActivity home = home();
		((android.widget.RadioButton) home.findViewById(R.id.rb2)).setChecked(true);
		idle();
		home.findViewById(R.id.asf_buy_abroad).performClick();
		CashRechargeActivity spend = follow(home, CashRechargeActivity.class);
		confirmRecharge(spend, "300");
		UploadSignActivity sign = plugIn(spend, UploadSignActivity.class);
		assertTrue(msg(pay(sign(sign, PayByCardConfirmActivity.class), "147258")).startsWith("000000"));
		assertEquals("07", last("1").txnType);
		// Overseas spending is order type "07" and credits neither cash balance.
		assertMoney("0.00", user.availCash);
		assertMoney("0.00", user.clearCash);
		// The card is still charged: 1000.00 − 300.00 = 700.00.
		assertMoney("700.00", server.state.cardBalances.get(CARD));
	}

	@Test
	public void largeOrderNeedsPhoto() throws Exception {
		// Raised so the card can cover the 5000.00 order.
		server.state.cardBalances.put(CARD, new BigDecimal("9000.00"));
		// "500000" is 5000.00, and an order this large goes from signing to UploadPhotoActivity
		// rather than straight to the confirm screen.
		AccountRechargeActivity collect = collect("500000");
		collect.findViewById(R.id.btn_account_recharge_confirm).performClick();
		UploadPhotoActivity photo = sign(plugIn(collect, UploadSignActivity.class), UploadPhotoActivity.class);
		photo.findViewById(R.id.up_btn_next).performClick();
		assertEquals("请拍照", ShadowToast.getTextOfLatestToast());
		photo.findViewById(R.id.up_btn).performClick();
		// The camera was started for a result, so its intent is kept to answer it later.
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		// Also takes the camera intent off the plain started-activity queue, so the next started
		// activity read is the confirm screen.
		shadowOf(photo).getNextStartedActivity();
		// The picture must exist in the folder Files.mkdir gives before the camera's RESULT_OK is
		// delivered.
		FileOutputStream out = new FileOutputStream(new File(Files.mkdir(photo), "pic.jpg"));
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		photo.findViewById(R.id.up_btn_next).performClick();
		assertTrue(msg(pay(follow(photo, PayByCardConfirmActivity.class), "147258")).startsWith("000000"));
		// The order carries the photo in its PIC_STR extra.
		assertTrue(last("1").extra.get("PIC_STR").length() > 0);
	}

	/** A Bluetooth reader whose PIN pad encrypts the PIN: the order names the bound reader. */
	@Test
	public void collectThroughPinPadReader() {
		// Type "L02" sends collection to the Bluetooth screen, which needs the shadow adapter to
		// be enabled.
		user.termType = "L02";
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AccountRechargeActivity collect = collect("20000");
		collect.findViewById(R.id.btn_account_recharge_confirm).performClick();
		final PosL02Activity reader = follow(collect, PosL02Activity.class);
		reader.findViewById(R.id.search_device).performClick();
		// Stands in for the Bluetooth search finding the stub device; idle lets the list show it
		// before row 0 is clicked.
		reader.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ReaderStub.device()));
		idle();
		((ListView) reader.findViewById(R.id.device_lv)).performItemClick(null, 0, 0);
		PayByCardConfirmActivity confirm = sign(follow(reader, UploadSignActivity.class), PayByCardConfirmActivity.class);
		// The PIN is empty because this reader's pad supplies it. The fee is 1.56 on 200.00
		// (0.78%), so 198.44 is credited.
		assertEquals("000000 支付成功，200.00元（手续费1.56元）", msg(pay(confirm, "")));
		assertMoney("198.44", user.clearCash);
	}

	/** L09: after the screen was left and shown again, a search still lists the reader. */
	@Test
	public void readerSearchAfterLeavingTheScreen() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(ReaderStub.device()).setName(ReaderStub.readerName);
		MobilePosType models = open(new Intent(app, MobilePosType.class));
		final GridView grid = (GridView) models.findViewById(R.id.main_grid_view);
		waitFor(new Condition() {
			public boolean holds() {
				return grid.getAdapter() != null;
			}
		});
		// Finds the grid position from ReaderBindingTest's model list instead of a fixed index.
		int position = java.util.Arrays.asList(ReaderBindingTest.MODELS).indexOf("L09");
		grid.performItemClick(null, position, position);
		// Builds PosL09Activity from the intent MobilePosType started, then pauses and resumes it
		// as if the screen were left and shown again.
		ActivityController<PosL09Activity> control = Robolectric.buildActivity(PosL09Activity.class,
				shadowOf(models).getNextStartedActivity()).setup();
		control.pause().resume();
		PosL09Activity reader = control.get();
		reader.findViewById(R.id.btnBT).performClick();
		// Searching twice and getting two found broadcasts must still list the reader only once.
		reader.findViewById(R.id.btnBT).performClick();
		ReaderBindingTest.found(reader);
		idle();
		ReaderBindingTest.found(reader);
		idle();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bbtd_lv2);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void noCardPresented() {
		// With no card presented, the reader's read fails.
		ReaderStub.remove();
		AccountRechargeActivity collect = collect("20000");
		collect.findViewById(R.id.btn_account_recharge_confirm).performClick();
		final Pos07Activity reader = follow(collect, Pos07Activity.class);
		reader.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor(new Condition() {
			public boolean holds() {
				return "onError".equals(text(reader, R.id.pa_tv_message));
			}
		});
		// After the error, no next screen opens and no card order reaches the server.
		assertNull(shadowOf(reader).getNextStartedActivity());
		assertNull(last("1"));
	}

	@Test
	public void wrongPin() {
		AccountRechargeActivity collect = collect("20000");
		collect.findViewById(R.id.btn_account_recharge_confirm).performClick();
		PayByCardConfirmActivity confirm = sign(plugIn(collect, UploadSignActivity.class), PayByCardConfirmActivity.class);
		assertEquals("199999 密码输入错误", msg(pay(confirm, "199999")));
		// The failed payment leaves its order at status "00" (a paid one is "01"), with no credit
		// and no charge to the card.
		assertEquals("00", last("1").status);
		assertMoney("0.00", user.clearCash);
		assertMoney("1000.00", server.state.cardBalances.get(CARD));
	}

	@Test
	public void amountRules() {
		// Under 1 yuan: refused on the keypad screen.
		MenuActivity home = home();
		// "50" is 0.50, below the 1-yuan minimum.
		key(home, "50");
		home.findViewById(R.id.tob_credit_card).performClick();
		waitForToast("金额格式不正确且至少1元");
		// Over the single limit: the check before the read (8005511) refuses it, no reader opens.
		AccountRechargeActivity collect = collect("6000000");
		collect.findViewById(R.id.btn_account_recharge_confirm).performClick();
		waitForToast("单笔金额须在1.00元至50000.00元之间");
		// No reader screen is started.
		assertNull(shadowOf(collect).getNextStartedActivity());
	}
}
