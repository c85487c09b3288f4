/*
 * Each test drives one account job through the app's real screens under Robolectric, starting from
 * MenuActivity and using follow() to open each screen that is started, while the PayServer from
 * AppRun answers the requests. The @Before method user() logs in a user with 500.00 available,
 * 80.00 in clearCash and one bank card, and presents a card with a known PIN and balance to
 * ReaderStub and the server. The tests then check both what the screens show and the server's
 * state: user balances, card balances and the orders list, whose last entry last() reads. Helpers
 * such as wallet(), transferHub(), repayment(), swipeAndSign() and swipeSignAndPay() are the
 * shared routes into and through the screens.
 */
package com.galriren.mz.pay.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.mz.pay.AppRun;
import com.galriren.mz.pay.LoginActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.WithdrawDetailsActivity;
import com.galriren.mz.pay.activitys.Account2BankTransferConfirm;
import com.galriren.mz.pay.activitys.AccountLockActivity;
import com.galriren.mz.pay.activitys.AccountTransferActivity;
import com.galriren.mz.pay.activitys.AgreementActivity;
import com.galriren.mz.pay.activitys.AlipayActivity;
import com.galriren.mz.pay.activitys.BankTransferRecordfActivity;
import com.galriren.mz.pay.activitys.ChooseActivity;
import com.galriren.mz.pay.activitys.ChoosePayActivity;
import com.galriren.mz.pay.activitys.ClearFormBankActivity;
import com.galriren.mz.pay.activitys.CreditAccountRechargeActivity;
import com.galriren.mz.pay.activitys.CreditAccountRechargeActivityThreeStep;
import com.galriren.mz.pay.activitys.CreditAccountRechargeActivityTwoStep;
import com.galriren.mz.pay.activitys.LoanActivity;
import com.galriren.mz.pay.activitys.LoanDetailActivity;
import com.galriren.mz.pay.activitys.MyLoanActivity;
import com.galriren.mz.pay.activitys.MyLoanPicDetail;
import com.galriren.mz.pay.activitys.QuickPaymentActivity;
import com.galriren.mz.pay.activitys.QuickPaymentDetailActivity;
import com.galriren.mz.pay.activitys.QuickPaymentRecord;
import com.galriren.mz.pay.activitys.RecordActivity;
import com.galriren.mz.pay.activitys.RecordDetailChoose;
import com.galriren.mz.pay.activitys.SelectBankCard;
import com.galriren.mz.pay.activitys.SetFuKuanTxamtActivity;
import com.galriren.mz.pay.activitys.UploadLoanPic;
import com.galriren.mz.pay.activitys.UserTransferActivity;
import com.galriren.mz.pay.activitys.UserTransferActivity2;
import com.galriren.mz.pay.bank.AccountRechargeActivity;
import com.galriren.mz.pay.bank.SignUploadActivity;
import com.galriren.mz.pay.fragment.TabThreeFragment;
import com.galriren.mz.pay.loader.Files;
import com.galriren.mz.pay.mobilepos.Pos07Activity;
import com.galriren.mz.pay.utils.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

import payserver.Card;
import payserver.Order;
import payserver.User;
import readerstub.ReaderStub;

/** The account jobs, each from the program's start (MenuActivity) as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppRun {
	/**
	 * The logged-in user's mobile number. transferToAnotherUser also types it as the payee, to see
	 * a transfer to oneself refused.
	 */
	static final String MOBILE = "13800138000";
	/**
	 * A second user, put on the server only by transferToAnotherUser.
	 */
	static final String PAYEE = "13900139000";
	/**
	 * The card ReaderStub presents. user() gives it PIN 123456 and 10000.00 on the server, so
	 * every card payment in these tests draws from it.
	 */
	static final String CARD = "6222020200112233445";
	User user;

	/** A verified user with a bound 07 reader, a pay password, a settlement card and money. */
	@Before
	public void user() {
		AppManager.getAppManager().AppExit(null);
		user = loggedIn(MOBILE);
		// user is the same object that loggedIn put in server.state.users. Field changes made here
		// or later in a test therefore reach the server's answers without registering the user
		// again.
		user.status = "2";
		user.payPwd = "123456";
		user.termType = "07";
		// termSerial equals ReaderStub.serial, so the stub counts as the bound reader;
		// cardPaymentRules sets a different serial to see reads refused.
		user.termSerial = ReaderStub.serial;
		user.termName = "07刷卡器";
		// These starting figures are what the money assertions work from. For example, a 120.50
		// withdrawal leaves 500.00 - 120.50 = 379.50.
		user.availCash = new BigDecimal("500.00");
		user.clearCash = new BigDecimal("80.00");
		// Exactly one card here lets withdrawRules go straight to the confirmation screen; tests
		// that need a choice add a second card first.
		user.cards.add(card("1", "6217000011112222333", "建设银行"));
		// The 07 reader will read this card, and swipeSignAndPay types the PIN 123456 given here.
		// The server's cardPins entry must match that PIN for a payment to go through.
		ReaderStub.present(CARD, null, "2812", "123456");
		server.state.cardPins.put(CARD, "123456");
		server.state.cardBalances.put(CARD, new BigDecimal("10000.00"));
	}

	/**
	 * Needs user to be set already, because the holder is the current user's name; every card gets
	 * the same bank code.
	 */
	Card card(String id, String no, String bank) {
		Card card = new Card();
		card.id = id;
		card.cardNo = no;
		card.bankName = bank;
		card.bankCode = "0105";
		card.holder = user.name;
		return card;
	}

	/**
	 * Compares at two decimal places, so 80 and 80.00 both read "80.00". setScale(2) with no
	 * rounding mode throws ArithmeticException if the value has more than two nonzero decimals.
	 */
	static void assertMoney(String expected, BigDecimal actual) {
		assertEquals(expected, actual.setScale(2).toPlainString());
	}

	/**
	 * The null check means a view not yet in the hierarchy counts as not shown yet, instead of
	 * throwing while waitFor polls.
	 */
	void waitForText(final Activity a, final int id, final String text) {
		waitFor(new Condition() {
			public boolean holds() {
				return a.findViewById(id) != null && text.equals(text(a, id));
			}
		});
	}

	/** The message of the result screen the activity opens. */
	String result(Activity from) {
		// follow waits for ShowMsgActivity, checks its class and opens it. The message is the
		// "msg" extra of the intent that started it.
		return follow(from, ShowMsgActivity.class).getIntent().getStringExtra("msg");
	}

	Order last() {
		// Throws IndexOutOfBoundsException when the server holds no order, so callers use it only
		// after a step that created one.
		return server.state.orders.get(server.state.orders.size() - 1);
	}

	/** The wallet tab: shown after switching account (左侧菜单 切换账号) and logging in again. */
	MenuActivity wallet() {
		ActivityController<MenuActivity> control = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity home = control.get();
		// tv7 opens a confirmation dialog, and accepting it starts LoginActivity.
		home.findViewById(R.id.tv7).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the click's work finish, so the started intent is recorded
		// before started() checks it.
		idle();
		// Only the intent is checked; the login screen itself is never opened.
		started(home, LoginActivity.class);
		// The account page's captions (900156) come before the pause, which cancels that query.
		waitForText(home, R.id.fn00001, "实时到账");
		// As LoginActivity leaves it, back on the home screen.
		app.setUserMobileNumber(MOBILE);
		// The app is given the mobile and name directly in place of the login screen. Pausing and
		// resuming then runs the home screen's onPause and onResume with that session.
		app.setCustName(user.name);
		control.pause().resume();
		return home;
	}

	/** TabOne's 转账 entry: the transfer hub. */
	ChooseActivity transferHub() {
		MenuActivity home = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Lets the home screen's start-up work run before the entry is clicked.
		idle();
		home.findViewById(R.id.image_8).performClick();
		return follow(home, ChooseActivity.class);
	}

	/** TabOne's 信用卡还款 entry: the repayment's first step. */
	CreditAccountRechargeActivity repayment() {
		MenuActivity home = Robolectric.buildActivity(MenuActivity.class).setup().get();
		idle();
		home.findViewById(R.id.image_6).performClick();
		return follow(home, CreditAccountRechargeActivity.class);
	}

	/** The 07 reader plugged in reads the presented card and the cardholder signs. */
	SignUploadActivity swipeAndSign(Activity from) {
		Pos07Activity reader = follow(from, Pos07Activity.class);
		// The headset-plug broadcast with state 1 plugs in the 07 reader. The read then yields the
		// card ReaderStub presents, and the signing screen follows.
		reader.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		SignUploadActivity sign = follow(reader, SignUploadActivity.class);
		drawSignature(sign);
		sign.findViewById(R.id.btn_upload_sign_ok).performClick();
		return sign;
	}

	/** Read, signed, then paid with the card's PIN: the result screen's message. */
	String swipeSignAndPay(Activity from) {
		final SignUploadActivity sign = swipeAndSign(from);
		// The pay button is polled for because it only joins the hierarchy after the signature
		// step, and typing into its fields before then would fail.
		waitFor(new Condition() {
			public boolean holds() {
				return sign.findViewById(R.id.account_transfer_confirm_pay) != null;
			}
		});
		// This PIN matches the one user() stored for CARD on the server;
		// aPinOtherThanTheCardBanksPaysNothing changes the server's side to make it fail.
		type(sign, R.id.atca_et_repay_pwd, "123456");
		type(sign, R.id.atca_et_phone, "13700137000");
		sign.findViewById(R.id.account_transfer_confirm_pay).performClick();
		return result(sign);
	}

	@Test
	public void accountOverview() {
		// Set before wallet() so the account query run by the fresh home screen returns them.
		user.frozCash = new BigDecimal("20.00");
		user.lockInterest = new BigDecimal("1.50");
		final MenuActivity home = wallet();
		waitForText(home, R.id.availacash, "500.00");
		assertEquals("20.00", text(home, R.id.frozcash));
		waitForText(home, R.id.USRBAL, "1.50");
		assertEquals("3.60%", text(home, R.id.annualtseven));
		waitForText(home, R.id.fn00001, "实时到账");
		// idle() runs only what is already due. Advancing the main looper clock by 3 s lets
		// delayed updates run, after which the cash total is parsed and compared as a float within
		// 0.01 of 600.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(600f, Float.parseFloat(text(home, R.id.cash)), 0.01f);
	}

	@Test
	public void withdrawToOneOfSeveralCards() {
		// With a second card, the withdraw button opens SelectBankCard in place of the direct
		// confirmation that withdrawRules sees.
		user.cards.add(card("2", "6228480011112222", "农业银行"));
		MenuActivity home = wallet();
		waitForText(home, R.id.availacash, "500.00");
		home.findViewById(R.id.maf_tv_withdraw).performClick();
		SelectBankCard select = follow(home, SelectBankCard.class);
		final ListView cards = (ListView) select.findViewById(R.id.sbc_lv_bank_card);
		waitFor(new Condition() {
			public boolean holds() {
				return cards.getAdapter() != null && cards.getAdapter().getCount() == 2;
			}
		});
		// Position 1 picks the second listed card; the order's cardNo checked below confirms that
		// the card added in this test was the one used.
		cards.performItemClick(null, 1, 1);
		Account2BankTransferConfirm confirm = follow(select, Account2BankTransferConfirm.class);
		type(confirm, R.id.abt_et_pwd, "123456");
		type(confirm, R.id.abt_et_txamt, "120.50");
		confirm.findViewById(R.id.abt_btn_next).performClick();
		assertTrue(result(confirm).contains("2222"));
		// 500.00 - 120.50 = 379.50, so the withdrawn amount leaves availCash with nothing else
		// taken from it.
		assertMoney("379.50", user.availCash);
		Order order = last();
		assertEquals("6228480011112222", order.cardNo);
		// The withdrawal record's detail (800027), as the settlement records open it.
		WithdrawDetailsActivity detail = open(new Intent(app, WithdrawDetailsActivity.class).putExtra("prdOrdNo", order.id));
		// Both the amount and the status must appear, and they show up only after the screen's
		// query returns.
		waitFor(new Condition() {
			public boolean holds() {
				return textIn(detail, "120.50") && textIn(detail, "付款成功");
			}
		});
	}

	/** Whether a text view under the activity shows the text. */
	static boolean textIn(Activity a, String s) {
		// Searches the window's whole view tree depth first. Unlike Start.collect it does not
		// check visibility, so text in a hidden view also counts.
		return textIn(a.getWindow().getDecorView(), s);
	}

	static boolean textIn(View v, String s) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) {
			return true;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (textIn(g.getChildAt(i), s)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void withdrawRules() {
		MenuActivity home = wallet();
		waitForText(home, R.id.availacash, "500.00");
		home.findViewById(R.id.maf_tv_withdraw).performClick();
		// One card: straight to the confirmation.
		Account2BankTransferConfirm confirm = follow(home, Account2BankTransferConfirm.class);
		type(confirm, R.id.abt_et_txamt, "100");
		confirm.findViewById(R.id.abt_btn_next).performClick();
		// The empty-password check runs on the click itself, with no request, so the toast is read
		// straight away without waiting.
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(confirm, R.id.abt_et_pwd, "654321");
		confirm.findViewById(R.id.abt_btn_next).performClick();
		// A wrong password needs the server's answer, hence the wait for the toast.
		waitForToast("交易密码错误");
		type(confirm, R.id.abt_et_pwd, "123456");
		// One cent more than the 500.00 available.
		type(confirm, R.id.abt_et_txamt, "500.01");
		confirm.findViewById(R.id.abt_btn_next).performClick();
		waitForToast("余额不足");
		// None of the refused attempts changed the balance.
		assertMoney("500.00", user.availCash);
		// Withdrawal off: refused before any request.
		user.withdrawFlag = "0";
		// A fresh home screen and session are built after the flag changes on the server, so its
		// query sees withdrawal turned off.
		home = wallet();
		waitForText(home, R.id.availacash, "500.00");
		home.findViewById(R.id.maf_tv_withdraw).performClick();
		// Read at once with no wait: the refusal happens on the click, before any request.
		assertEquals("实时提现功能未开启，请联系代理商", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void transferToAnotherUser() {
		// The payee is registered on the server only, so the app knows it only through the
		// server's lookup.
		User payee = new User(PAYEE);
		payee.name = "李四";
		server.state.users.put(PAYEE, payee);
		ChooseActivity hub = transferHub();
		hub.findViewById(R.id.ca_view1).performClick();
		UserTransferActivity find = follow(hub, UserTransferActivity.class);
		type(find, R.id.uta_et_mp, PAYEE);
		find.findViewById(R.id.ut_btn_next_step).performClick();
		UserTransferActivity2 pay = follow(find, UserTransferActivity2.class);
		type(pay, R.id.ut2_et_txamt, "66.60");
		type(pay, R.id.uta2_et_pwd, "123456");
		pay.findViewById(R.id.uta_btn_next).performClick();
		assertTrue(result(pay).startsWith("转账成功"));
		// The payer loses exactly 66.60 (500.00 - 66.60 = 433.40) and the payee gains exactly
		// 66.60.
		assertMoney("433.40", user.availCash);
		assertMoney("66.60", payee.availCash);
		// The records link is on the first transfer screen, which is still open after the
		// transfer.
		find.findViewById(R.id.uta_tv_record).performClick();
		final RecordActivity records = follow(find, RecordActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				return textIn(records, PAYEE) && textIn(records, "-66.60");
			}
		});
		// The payee must be someone else, and known.
		type(find, R.id.uta_et_mp, "13111111111");
		find.findViewById(R.id.ut_btn_next_step).performClick();
		waitForToast("该用户不存在");
		// The logged-in user's own number, so the payee is known but is the payer.
		type(find, R.id.uta_et_mp, MOBILE);
		find.findViewById(R.id.ut_btn_next_step).performClick();
		waitForToast("不能转账给自己");
	}

	@Test
	public void transferToBankCardByAccountAndByCard() {
		ChooseActivity hub = transferHub();
		hub.findViewById(R.id.ca_view2).performClick();
		final AccountTransferActivity form = follow(hub, AccountTransferActivity.class);
		// The cash account is the pay method the form shows first, and waiting for it also means
		// the form has finished loading.
		waitForText(form, R.id.ata_tv_pay_method, "现金账户");
		form.findViewById(R.id.ata_tv_agreement).performClick();
		assertEquals("转账汇款协议", text(follow(form, AgreementActivity.class), R.id.title));
		type(form, R.id.ata_et_bank_no, "6225880012345678");
		type(form, R.id.ata_et_bank_no2, "6225880012345678");
		type(form, R.id.ata_et_holder_name, "王五");
		type(form, R.id.ata_et_account, "50");
		// By account: the cash account pays.
		form.findViewById(R.id.ata_btn_next_step).performClick();
		Account2BankTransferConfirm confirm = follow(form, Account2BankTransferConfirm.class);
		assertEquals("王五", text(confirm, R.id.abt_tv_holder_name));
		// The confirmation carries the amount as typed, "50", not reformatted to "50.00".
		assertEquals("50", text(confirm, R.id.abt_et_txamt));
		type(confirm, R.id.abt_et_pwd, "123456");
		confirm.findViewById(R.id.abt_btn_next).performClick();
		assertTrue(result(confirm).startsWith("转账汇款成功"));
		// 500.00 - 50 = 450.00, with nothing else taken from the account.
		assertMoney("450.00", user.availCash);
		// By card: chosen in ChoosePayActivity, read by the bound reader.
		form.findViewById(R.id.ata_view_choose).performClick();
		ChoosePayActivity choose = follow(form, ChoosePayActivity.class);
		choose.findViewById(R.id.cpa_view3).performClick();
		// The chooser's result is not delivered to the form by itself under Robolectric. Its
		// result code and intent are therefore fed back by hand against the request the form
		// started.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
				shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("银行卡", text(form, R.id.ata_tv_pay_method));
		form.findViewById(R.id.ata_btn_next_step).performClick();
		final CreditAccountRechargeActivityThreeStep step3 = follow(form, CreditAccountRechargeActivityThreeStep.class);
		// Waiting for the fee also ensures the fee query has come back before the next step is
		// clicked.
		waitForText(step3, R.id.carts_tv_poundage, "2.00");
		step3.findViewById(R.id.carts_btn_next_step).performClick();
		assertTrue(swipeSignAndPay(step3).startsWith("转账汇款成功"));
		Order order = last();
		assertEquals(CARD, order.cardNo);
		assertEquals("交易成功", order.statusName);
		// Paying by card leaves availCash at the 450.00 left by the account transfer.
		assertMoney("450.00", user.availCash);
	}

	@Test
	public void balanceToSettlementCard() {
		// A second card checks that the settlement card, not simply any card, is offered.
		user.cards.add(card("2", "6217000011114444555", "工商银行"));
		ChooseActivity hub = transferHub();
		hub.findViewById(R.id.ca_view3).performClick();
		final ClearFormBankActivity form = follow(hub, ClearFormBankActivity.class);
		// The amount shown is the 500.00 available cash before the pay method changes.
		waitForText(form, R.id.cfb_tv_txamt, "500.00");
		// Of two cards, the settlement card (listed first).
		waitForText(form, R.id.cfb_tv_bank, "建设银行");
		form.findViewById(R.id.cfb_view_choose).performClick();
		ChoosePayActivity choose = follow(form, ChoosePayActivity.class);
		// This option sets the pay method to the settlement account, as the assertion after the
		// hand-delivered result shows.
		choose.findViewById(R.id.cpa_view2).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
				shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("清算账户", text(form, R.id.cfb_tv_pay_method));
		type(form, R.id.cfb_et_account, "80");
		form.findViewById(R.id.cfb_btn_next).performClick();
		Account2BankTransferConfirm confirm = follow(form, Account2BankTransferConfirm.class);
		assertEquals("80", text(confirm, R.id.abt_et_txamt));
		type(confirm, R.id.abt_et_pwd, "123456");
		confirm.findViewById(R.id.abt_btn_next).performClick();
		assertTrue(result(confirm).startsWith("提现成功"));
		// The whole 80.00 of clearCash moves, leaving zero, while availCash stays at 500.00.
		assertEquals(0, user.clearCash.signum());
		assertMoney("500.00", user.availCash);
	}

	@Test
	public void repayCreditCard() {
		CreditAccountRechargeActivity step1 = repayment();
		type(step1, R.id.car_et_cardno, "4392250012345678");
		type(step1, R.id.car_et_cardno2, "4392250012345678");
		type(step1, R.id.car_et_holder_name, "张三");
		step1.findViewById(R.id.car_btn_next_step).performClick();
		// step2 is opened from the recorded intent right away instead of through follow(), so
		// step1 must start it on the click itself.
		CreditAccountRechargeActivityTwoStep step2 = open(started(step1, CreditAccountRechargeActivityTwoStep.class));
		step2.findViewById(R.id.carts_tv_about).performClick();
		assertEquals("信用卡还款协议", text(follow(step2, AgreementActivity.class), R.id.title));
		type(step2, R.id.carts_et_account, "3000");
		step2.findViewById(R.id.carts_btn_next_step).performClick();
		CreditAccountRechargeActivityThreeStep step3 = follow(step2, CreditAccountRechargeActivityThreeStep.class);
		waitForText(step3, R.id.carts_tv_poundage, "3.00");
		step3.findViewById(R.id.carts_btn_next_step).performClick();
		// The credit card starts at 0.00 on the server, so its balance afterwards is just the
		// repayment.
		server.state.cardBalances.put("4392250012345678", new BigDecimal("0.00"));
		assertTrue(swipeSignAndPay(step3).startsWith("信用卡还款成功"));
		// Card to card: the amount and the fee from the paying card, the amount to the credit card.
		assertMoney("6997.00", server.state.cardBalances.get(CARD));
		// Above, the paying card went 10000.00 - 3000.00 - 3.00 fee = 6997.00; here the credit
		// card, from 0.00, holds exactly 3000.00.
		assertMoney("3000.00", server.state.cardBalances.get("4392250012345678"));
		// Past repayments.
		step2.findViewById(R.id.carts_tv_record).performClick();
		// The records link is on step2, which is still open after the payment.
		final BankTransferRecordfActivity records = follow(step2, BankTransferRecordfActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				return textIn(records, "4392250012345678") && textIn(records, "3000.00") && textIn(records, "交易成功");
			}
		});
	}

	@Test
	public void cardPaymentRules() {
		CreditAccountRechargeActivity step1 = repayment();
		// A card number the fee query refuses blocks the next step with its message.
		CreditAccountRechargeActivityThreeStep step3 = repayStep3(step1, "43922500");
		// The fee field shows the server's error text in place of a fee. The next-step click then
		// raises the same text as a toast with no request, so it is read straight away.
		waitForText(step3, R.id.carts_tv_poundage, "信用卡卡号不正确");
		step3.findViewById(R.id.carts_btn_next_step).performClick();
		assertEquals("信用卡卡号不正确", ShadowToast.getTextOfLatestToast());
		// A card read by a reader other than the bound one is refused.
		user.termSerial = "5810000000000999";
		// The same step1 activity is filled in again, now with a valid number, after the bound
		// serial has changed.
		step3 = repayStep3(step1, "4392250012345678");
		waitForText(step3, R.id.carts_tv_poundage, "2.00");
		step3.findViewById(R.id.carts_btn_next_step).performClick();
		swipeAndSign(step3);
		waitForToast("请使用已绑定的刷卡器");
		// A refused reader leaves no order on the server.
		assertTrue(server.state.orders.isEmpty());
	}

	@Test
	public void aPinOtherThanTheCardBanksPaysNothing() {
		// The server's PIN for CARD no longer matches the 123456 that swipeSignAndPay types.
		server.state.cardPins.put(CARD, "654321");
		CreditAccountRechargeActivityThreeStep step3 = repayStep3(repayment(), "4392250012345678");
		waitForText(step3, R.id.carts_tv_poundage, "2.00");
		step3.findViewById(R.id.carts_btn_next_step).performClick();
		assertEquals("密码输入错误", swipeSignAndPay(step3));
		// The paying card keeps its full balance.
		assertMoney("10000.00", server.state.cardBalances.get(CARD));
	}

	/**
	 * Fills step1 with the card number twice and the holder, then step2 with the amount 100, and
	 * returns step3. Each screen is reached through follow, so it waits for each one to be
	 * started.
	 */
	CreditAccountRechargeActivityThreeStep repayStep3(CreditAccountRechargeActivity step1, String cardNo) {
		type(step1, R.id.car_et_cardno, cardNo);
		type(step1, R.id.car_et_cardno2, cardNo);
		type(step1, R.id.car_et_holder_name, "张三");
		step1.findViewById(R.id.car_btn_next_step).performClick();
		CreditAccountRechargeActivityTwoStep step2 = follow(step1, CreditAccountRechargeActivityTwoStep.class);
		type(step2, R.id.carts_et_account, "100");
		step2.findViewById(R.id.carts_btn_next_step).performClick();
		return follow(step2, CreditAccountRechargeActivityThreeStep.class);
	}

	@Test
	public void lockInAndOut() {
		MenuActivity home = wallet();
		home.findViewById(R.id.ying_li_bao).performClick();
		final AccountLockActivity lock = follow(home, AccountLockActivity.class);
		// No money is locked in at the start.
		waitForText(lock, R.id.tv_lock_txamt, "￥0.00");
		lock.findViewById(R.id.lock_in).performClick();
		// 1000 is more than the 500.00 available.
		lockDialog("1000", "123456");
		waitForToast("可用余额不足");
		lock.findViewById(R.id.lock_in).performClick();
		lockDialog("200", "123456");
		// A lock-in that succeeds moves on to AccountRechargeActivity.
		follow(lock, AccountRechargeActivity.class);
		assertMoney("200.00", user.lockPrincipal);
		// 500.00 - 200.00 = 300.00 left available.
		assertMoney("300.00", user.availCash);
		// Interest is set on the server's user directly, and a new AccountLockActivity is opened
		// so its query reads it.
		user.lockInterest = new BigDecimal("5.00");
		AccountLockActivity again = open(new Intent(app, AccountLockActivity.class));
		waitForText(again, R.id.al_tv_income, "￥5.00");
		again.findViewById(R.id.lock_out).performClick();
		// 205.01 is one cent more than the 200.00 principal plus the 5.00 interest. The refusal
		// toast is read at once, so it comes without a request.
		lockDialog("205.01", "123456");
		assertEquals("账户总额不足", ShadowToast.getTextOfLatestToast());
		// The dialog left open is filled again.
		lockDialog("105", "123456");
		assertTrue(result(again).startsWith("转出成功"));
		assertMoney("100.00", user.lockPrincipal);
		assertEquals(0, user.lockInterest.signum());
		// The 105 out took all 5.00 of interest and 100.00 of principal, and availCash grew from
		// 300.00 to 405.00.
		assertMoney("405.00", user.availCash);
	}

	void lockDialog(String txamt, String pwd) {
		// The latest dialog is the one the lock-in or lock-out click just opened; its fields are
		// found by id on the dialog, not on the activity.
		android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.la_et_txamt)).setText(txamt);
		((EditText) dialog.findViewById(R.id.la_et_pwd)).setText(pwd);
		dialog.findViewById(R.id.la_tv_confirm).performClick();
	}

	@Test
	public void quickPay() {
		MenuActivity home = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Lets the home screen's start-up work run before the first click.
		idle();
		home.findViewById(R.id.scan_pay).performClick();
		idle();
		// scan_pay's click should put TabThreeFragment in the container held by the child manager
		// of the home screen's first fragment.
		assertTrue(home.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
				.findFragmentById(R.id.container) instanceof TabThreeFragment);
		home.findViewById(R.id.quick_payment).performClick();
		idle();
		GridView keys = (GridView) home.findViewById(R.id.virtualKeyboardView).findViewById(R.id.gv_keybord);
		for (int key : new int[] { 4, 10, 10, 10 }) { // 5 0 0 0
			keys.performItemClick(null, key, key);
		}
		// The amount is read back from the screen instead of being assumed, then compared with the
		// new order's amount at two decimals.
		String amount = text(home, R.id.textAmount);
		home.findViewById(R.id.tab_credit_card_two).performClick();
		QuickPaymentActivity quick = follow(home, QuickPaymentActivity.class);
		quick.findViewById(R.id.rl_alipay).performClick();
		AlipayActivity alipay = follow(quick, AlipayActivity.class);
		// The extra named ATSRT must contain the id of the order just created.
		assertTrue(alipay.getIntent().getStringExtra("ATSRT").contains(last().id));
		// Index 1 of getCompoundDrawables is the top drawable, which must be set on alipay_tv_pic.
		assertNotNull(((TextView) alipay.findViewById(R.id.alipay_tv_pic)).getCompoundDrawables()[1]);
		assertMoney(new BigDecimal(amount).setScale(2).toPlainString(), last().amount);
		// A new amount from SetFuKuanTxamtActivity makes a new order and code.
		alipay.findViewById(R.id.alipay_tv_set_txamt).performClick();
		SetFuKuanTxamtActivity set = follow(alipay, SetFuKuanTxamtActivity.class);
		type(set, R.id.sfkt_et_txamt, "88.80");
		set.findViewById(R.id.sfkt_btn_next).performClick();
		// The amount screen's result is delivered by hand, as with ChoosePayActivity earlier.
		shadowOf(alipay).receiveResult(shadowOf(alipay).getNextStartedActivityForResult().intent,
				shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		waitFor(new Condition() {
			public boolean holds() {
				// The second order is created only after the result is handled, so the server is
				// polled for it.
				return server.state.orders.size() == 2;
			}
		});
		assertMoney("88.80", last().amount);
		// The records, and the detail of the second.
		RecordDetailChoose choose = open(new Intent(app, RecordDetailChoose.class));
		choose.findViewById(R.id.quick_payment_record).performClick();
		QuickPaymentRecord records = follow(choose, QuickPaymentRecord.class);
		final ListView lv = (ListView) records.findViewById(R.id.lv_quick_payment);
		waitFor(new Condition() {
			public boolean holds() {
				return lv.getAdapter() != null && lv.getAdapter().getCount() >= 2;
			}
		});
		// The detail checked below must show 88.80 and the last order's id, so position 1 has to
		// be the newest order.
		lv.performItemClick(null, 1, 1);
		final QuickPaymentDetailActivity detail = follow(records, QuickPaymentDetailActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				return textIn(detail, "88.80") && textIn(detail, last().id);
			}
		});
	}

	@Test
	public void applyForLoanAndSeeItsPictures() throws Exception {
		MenuActivity home = wallet();
		home.findViewById(R.id.loan).performClick();
		LoanActivity loans = follow(home, LoanActivity.class);
		final ListView products = (ListView) loans.findViewById(R.id.lv);
		waitFor(new Condition() {
			public boolean holds() {
				// The server offers two loan products.
				return products.getAdapter() != null && products.getAdapter().getCount() == 2;
			}
		});
		products.performItemClick(null, 0, 0);
		final LoanDetailActivity detail = follow(loans, LoanDetailActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				// The detail is polled until its text has loaded.
				return textIn(detail, "已通过实名认证");
			}
		});
		detail.findViewById(R.id.next).performClick();
		final UploadLoanPic upload = follow(detail, UploadLoanPic.class);
		waitFor(new Condition() {
			public boolean holds() {
				// View id 2 appears only once the screen has built its photo buttons, whose ids 1
				// and 2 takePhoto clicks below.
				return upload.findViewById(2) != null;
			}
		});
		upload.findViewById(R.id.next).performClick();
		// Submitting before any photo is refused at once, with no request.
		assertEquals("请先拍照", ShadowToast.getTextOfLatestToast());
		for (int id = 1; id <= 2; id++) {
			// Photo 1 is opaque red and photo 2 opaque blue, so the pictures can be told apart
			// later.
			takePhoto(upload, id, id == 1 ? 0xFFFF0000 : 0xFF0000FF);
		}
		upload.findViewById(R.id.next).performClick();
		assertEquals("贷款申请已提交，请等待审核", result(upload));
		// Once under review, the product cannot be applied for again.
		LoanDetailActivity again = open(detail.getIntent());
		waitFor(new Condition() {
			public boolean holds() {
				return textIn(again, "已通过实名认证");
			}
		});
		// The apply button is disabled for a product whose application is under review.
		assertFalse(again.findViewById(R.id.next).isEnabled());
		loans.findViewById(R.id.my_loan).performClick();
		MyLoanActivity mine = follow(loans, MyLoanActivity.class);
		final ListView lv = (ListView) mine.findViewById(R.id.lv);
		waitFor(new Condition() {
			public boolean holds() {
				// Exactly one application is listed.
				return lv.getAdapter() != null && lv.getAdapter().getCount() == 1;
			}
		});
		lv.performItemClick(null, 0, 0);
		final MyLoanPicDetail pics = follow(mine, MyLoanPicDetail.class);
		final GridView gv = (GridView) pics.findViewById(R.id.gv);
		waitFor(new Condition() {
			public boolean holds() {
				return gv.getAdapter() != null && gv.getAdapter().getCount() == 2;
			}
		});
		// The item view for position 1 is built straight from the adapter rather than taken from
		// the grid's laid-out children.
		final ImageView iv = (ImageView) gv.getAdapter().getView(1, null, gv).findViewById(R.id.gvi_iv_item_pic);
		waitFor(new Condition() {
			public boolean holds() {
				// The second picture is the blue one (JPEG keeps the colour near).
				return iv.getDrawable() instanceof BitmapDrawable
						&& android.graphics.Color.blue(((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1)) > 200
						&& android.graphics.Color.red(((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1)) < 60;
			}
		});
	}

	/** The camera writes a one-colour photo to the app's picture file and returns. */
	void takePhoto(Activity a, int buttonId, int colour) throws Exception {
		a.findViewById(buttonId).performClick();
		// The click must start an image-capture intent; the test plays the camera's part itself.
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivity().getAction());
		// A 40 by 40 bitmap filled with one colour, so any pixel, such as (1, 1), carries that
		// colour.
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(new File(Files.mkdir(a), "pic.jpg"));
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// RESULT_OK with an empty intent answers the capture request the screen started, and the
		// screen then reads the written file.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
	}
}
