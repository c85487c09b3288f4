/*
 * Tests real-name authentication, the settlement card and the user's bank cards through their
 * screens against the fake server, each test with its own freshly logged-in mobile number. Tests
 * either fill the forms from the start or use reviewed() to place the user straight into a review
 * outcome. The helpers reach screens from MenuActivity and wait for data the server sends before
 * using them. fillCard and pick fill the shared card form by choosing rows from server-sent lists,
 * and takePhoto answers the camera. Results are then read back from the User record.
 */
package com.galriren.mz.pay.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.galriren.mz.pay.AppRun;
import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.BankInfoSearchActivity;
import com.galriren.mz.pay.BankInforActivity;
import com.galriren.mz.pay.ChangeUserInfoActivity;
import com.galriren.mz.pay.FindPayPwdActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.RealNameAuthenticationActivity;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.activitys.AddBankCardActivity;
import com.galriren.mz.pay.activitys.BankEditActivity;
import com.galriren.mz.pay.activitys.MyBankCards;
import com.galriren.mz.pay.loader.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import payserver.Card;
import payserver.User;

/** Real-name authentication, the settlement card, bank cards. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest extends AppRun {

	@Test
	public void realNameAuthenticationIsSubmittedAndReviewed() throws Exception {
		User user = loggedIn("13800000001");
		AuthenticationActivity auth = authentication();
		assertEquals("用户身份资料未认证", text(auth, R.id.authentication_name));
		click(auth, R.id.btn_real_name_authentication);
		BankInforActivity form = follow(auth, BankInforActivity.class);
		// Both card-number fields must match; formErrorsStayOnThePhone covers a mismatch.
		fillCard(form, "张三", "6222020000000000001", "6222020000000000001");
		click(form, R.id.btn_bank_info_write_next_step);
		RealNameAuthenticationActivity photos = follow(form, RealNameAuthenticationActivity.class);
		for (int id : new int[] { R.id.btn_real_name_authentication_add_id_card_front,
				R.id.btn_real_name_authentication_add_id_card_side, R.id.btn_bank_front, R.id.btn_bank_side }) {
			// All four photos are needed; with three, upload only shows 请拍齐四张照片.
			takePhoto(photos, id);
		}
		click(photos, R.id.btn_real_name_authentication_upload);
		follow(photos, ShowMsgActivity.class);
		assertEquals("2", user.status);
		assertEquals("6222020000000000001", user.cards.get(0).cardNo);
		// 深圳市 comes from the rows fillCard picks (province 2, city 1), not from the Beijing card
		// that card() builds.
		assertEquals("深圳市", user.cards.get(0).city);
		// A fresh authentication screen is opened so the status is loaded again from the server.
		assertEquals("用户身份资料审核已通过", text(authentication(), R.id.authentication_name));
	}

	@Test
	public void aRejectionLeadsToRedoingThePartItNames() {
		// 03: the card is in another name; it comes back prefilled (800025), is sent again (800225)
		// still in another name, and the review rejects it again.
		User user = loggedIn("13800000002");
		// Review code "03" also sets the failCause shown below.
		reviewed(user, card("李四", "6222020000000000002"), "3", "03");
		AuthenticationActivity auth = authentication();
		assertEquals("失败原因：结算卡户名与实名不符", text(auth, R.id.authentication_message));
		click(auth, R.id.btn_real_name_authentication);
		BankInforActivity form = follow(auth, BankInforActivity.class);
		// The rejected card number comes back prefilled.
		assertEquals("6222020000000000002", text(form, R.id.et_bank_info_write_bank_num));
		type(form, R.id.et_holder_name, "李五");
		type(form, R.id.et_bank_info_write_bank_num_again, "6222020000000000002");
		click(form, R.id.btn_bank_info_write_next_step);
		follow(form, ShowMsgActivity.class);
		assertEquals("李五", user.cards.get(0).holder);
		assertEquals("3", user.status);
		// The holder was changed but still does not match the real name, so the review rejects it
		// again with status "3" and "03".
		assertEquals("03", user.regStatus);
		// 04: the user's details are sent again (800225B), now in the card's name, and pass.
		user = loggedIn("13800000012");
		// Code "04" leads to ChangeUserInfoActivity instead of the card form.
		reviewed(user, card("李四", "6222020000000000012"), "3", "04");
		auth = authentication();
		click(auth, R.id.btn_real_name_authentication);
		ChangeUserInfoActivity change = follow(auth, ChangeUserInfoActivity.class);
		// Waits for the user's details to arrive before editing them.
		waitFor(filled(change, R.id.cui_et_id_no));
		type(change, R.id.cui_et_user_name, "李四");
		click(change, R.id.cui_btn_commit);
		follow(change, ShowMsgActivity.class);
		assertEquals("李四", user.name);
		assertEquals("2", user.status);
		// A pass clears regStatus.
		assertNull(user.regStatus);
	}

	@Test
	public void formErrorsStayOnThePhone() throws Exception {
		User user = loggedIn("13800000003");
		// Opened directly with these extras instead of being reached through the menu.
		Intent it = new Intent(app, BankInforActivity.class).putExtra("parentName", "Authentication")
				.putExtra("message", "uploadAll");
		BankInforActivity form = open(it);
		// Numbers ending 0003 and 0004 do not match.
		fillCard(form, "张三", "6222020000000000003", "6222020000000000004");
		click(form, R.id.btn_bank_info_write_next_step);
		assertEquals("两次输入的卡号不一致", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
		RealNameAuthenticationActivity photos = open(new Intent(app, RealNameAuthenticationActivity.class)
				.putExtra("message", "uploadPic"));
		takePhoto(photos, R.id.btn_real_name_authentication_add_id_card_front);
		takePhoto(photos, R.id.btn_real_name_authentication_add_id_card_side);
		takePhoto(photos, R.id.btn_bank_front);
		click(photos, R.id.btn_real_name_authentication_upload);
		assertEquals("请拍齐四张照片", ShadowToast.getTextOfLatestToast());
		assertEquals("0", user.status);
		// Neither status nor photos changed, so nothing reached the server.
		assertTrue(user.photos.isEmpty());
	}

	@Test
	public void settlementCardIsShownAndChanged() {
		User user = loggedIn("13800000004");
		// A pay password is set so changing the card is allowed.
		user.payPwd = "123456";
		reviewed(user, card("张三", "6222020000000000005"), "2", null);
		MyBankCards cards = bankCards(1);
		clickRow(cards, 0);
		BankInfoSearchActivity search = follow(cards, BankInfoSearchActivity.class);
		waitFor(filled(search, R.id.tv_bank_num));
		// Shows the first four and last four of the 19 digits, with 11 masked.
		assertEquals("6222***********0005", text(search, R.id.tv_bank_num));
		assertEquals("13900000000", text(search, R.id.tv_phone2));
		click(search, R.id.btn_bank_info_save);
		BankInforActivity form = follow(search, BankInforActivity.class);
		assertEquals("张三", text(form, R.id.et_holder_name));
		assertEquals("13900000000", text(form, R.id.et_bank_info_phone));
		type(form, R.id.et_bank_info_write_bank_num, "6222020000000000006");
		type(form, R.id.et_bank_info_write_bank_num_again, "6222020000000000006");
		click(form, R.id.btn_bank_info_write_next_step);
		follow(form, ShowMsgActivity.class);
		// Changing the settlement card replaces it; the list still holds one card.
		assertEquals(1, user.cards.size());
		assertEquals("6222020000000000006", user.cards.get(0).cardNo);
		// Without a pay password (800270) the change goes to setting one first.
		user.payPwd = "";
		// Reopened with change=true, this time without a pay password.
		search = open(new Intent(app, BankInfoSearchActivity.class).putExtra("change", true));
		waitFor(filled(search, R.id.tv_bank_num));
		click(search, R.id.btn_bank_info_save);
		waitFor(toast("请先设置交易密码"));
		started(search, FindPayPwdActivity.class);
	}

	@Test
	public void bankCardsAreListedAddedEditedAndDeleted() {
		User user = loggedIn("13800000005");
		reviewed(user, card("张三", "6222020000000000007"), "2", null);
		MyBankCards cards = bankCards(1);
		click(cards, R.id.add_bank);
		AddBankCardActivity add = follow(cards, AddBankCardActivity.class);
		fillCard(add, "张三", "6222020000000000008", "6222020000000000008");
		click(add, R.id.btn_bank_info_write_next_step);
		waitFor(finished(add));
		// The new card is added after the settlement card, at index 1.
		assertEquals("6222020000000000008", user.cards.get(1).cardNo);
		assertEquals("深圳市", user.cards.get(1).city);
		// The list is reopened and must now hold two rows to show the new card.
		cards = bankCards(2);
		clickRow(cards, 1);
		BankEditActivity edit = follow(cards, BankEditActivity.class);
		type(edit, R.id.et_bank_branch, "科技园支行");
		click(edit, R.id.btn_commit);
		waitFor(finished(edit));
		assertEquals("科技园支行", user.cards.get(1).branch);
		cards = bankCards(2);
		clickRow(cards, 1);
		edit = follow(cards, BankEditActivity.class);
		assertEquals("科技园支行", text(edit, R.id.et_bank_branch));
		click(edit, R.id.delete);
		// Deletion takes effect only after the dialog is confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(finished(edit));
		assertEquals(1, user.cards.size());
	}

	@Test
	public void aCardIsAddedOnceAndAnEmptyListOffersToAdd() {
		User user = loggedIn("13800000006");
		MyBankCards cards = bankCards(0);
		// An empty list still offers add_bank.
		assertEquals(View.VISIBLE, cards.findViewById(R.id.add_bank).getVisibility());
		reviewed(user, card("张三", "6222020000000000009"), "2", null);
		AddBankCardActivity add = open(new Intent(app, AddBankCardActivity.class));
		fillCard(add, "张三", "6222020000000000009", "6222020000000000009");
		click(add, R.id.btn_bank_info_write_next_step);
		// The card added by reviewed() has the same number, so it is refused and the count stays
		// 1.
		waitFor(toast("该银行卡已添加"));
		assertEquals(1, user.cards.size());
	}

	// ---- helpers

	private AuthenticationActivity authentication() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		click(menu, R.id.tv2);
		AuthenticationActivity auth = follow(menu, AuthenticationActivity.class);
		// The screen counts as ready once the status text has come from the server.
		waitFor(filled(auth, R.id.authentication_name));
		return auth;
	}

	/** The user's cards screen, reached from the menu, once it lists rows cards. */
	private MyBankCards bankCards(final int rows) {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		click(menu, R.id.tv4);
		final MyBankCards cards = follow(menu, MyBankCards.class);
		waitFor(new Condition() {
			public boolean holds() {
				ListView lv = (ListView) cards.findViewById(R.id.my_banks_lv);
				// Waiting for exactly rows entries keeps a list loaded earlier, with a different
				// count, from passing.
				return lv.getAdapter() != null && lv.getAdapter().getCount() == rows;
			}
		});
		return cards;
	}

	private void clickRow(Activity a, int row) {
		ListView lv = (ListView) a.findViewById(R.id.my_banks_lv);
		lv.performItemClick(null, row, row);
	}

	/** Fills the card form that BankInforActivity and AddBankCardActivity share. */
	private void fillCard(Activity form, String holder, String no, String again) {
		type(form, R.id.et_holder_name, holder);
		pick(form, R.id.btn_bank_info_write_bank_name, 0);
		pick(form, R.id.btn_bank_info_write_bank_province, 2);
		pick(form, R.id.btn_bank_info_write_bank_city, 1);
		type(form, R.id.et_bank_info_write_bank_branch, "天河支行");
		type(form, R.id.et_bank_info_write_bank_num, no);
		type(form, R.id.et_bank_info_write_bank_num_again, again);
		type(form, R.id.et_bank_info_phone, "13900000000");
	}

	/** Taps a picker button and picks row item of the list the server sends. */
	private void pick(Activity a, int button, int item) {
		// Keeps the current dialog so the wait below only accepts a new one.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(a, button);
		waitFor(new Condition() {
			public boolean holds() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is also an AlertDialog, so it is skipped while the list is still
				// loading.
				return d != before && d != null && !(d instanceof ProgressDialog);
			}
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Taps a photo button and answers the camera with a picture in the file it names. */
	static void takePhoto(Activity a, int button) throws Exception {
		click(a, button);
		// The intent the photo button started is the request answered below.
		Intent camera = shadowOf(a).getNextStartedActivity();
		// The screen reads the picture from pic.jpg in that folder, so the file is written before
		// the result arrives.
		FileOutputStream out = new FileOutputStream(new File(Files.mkdir(a), "pic.jpg"));
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Puts the user where a review left them, with that settlement card and all photos. */
	private void reviewed(User user, Card card, String status, String regStatus) {
		user.cards.add(card);
		for (String key : new String[] { "IDPIC_FRONT", "IDPIC_BACK", "BANKPIC_FRONT", "BANKPIC_BACK" }) {
			user.photos.put(key, "photo");
		}
		user.status = status;
		user.regStatus = regStatus;
		// A review code brings the mismatch text that the authentication screen shows after 失败原因：;
		// with no code it stays empty.
		user.failCause = regStatus == null ? "" : "结算卡户名与实名不符";
	}

	private Card card(String holder, String no) {
		Card card = new Card();
		card.id = server.state.hex(12);
		card.cardNo = no;
		card.holder = holder;
		// Fixed Beijing details, so a 深圳市 city on a card shows that it came from the form.
		card.bankCode = "105";
		card.bankName = "中国建设银行";
		card.provinceId = "110000";
		card.province = "北京市";
		card.cityId = "110100";
		card.city = "北京市";
		card.branch = "西单支行";
		card.phone = "13900000000";
		return card;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static Condition filled(final Activity a, final int id) {
		return new Condition() {
			public boolean holds() {
				// Text that is not empty is used to wait for fields the server fills.
				return text(a, id).length() > 0;
			}
		};
	}

	static Condition finished(final Activity a) {
		return new Condition() {
			public boolean holds() {
				// Becomes true once the screen calls finish, as the add, edit and delete screens
				// do when the server accepts them.
				return a.isFinishing();
			}
		};
	}

	static Condition toast(final String text) {
		return new Condition() {
			public boolean holds() {
				// Compares only the latest toast, so a toast that a later one replaced no longer
				// matches.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}
}
