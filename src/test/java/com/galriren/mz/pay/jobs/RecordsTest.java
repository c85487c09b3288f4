/*
 * Exercises the record lists and their detail screens, an order's signature and risk-photo
 * follow-ups, the QR record list, promotions, card offers and recharge channels, all against the
 * test server. Each test logs a user in, seeds orders straight into server.state through the order
 * helper, and then drives screens from MenuActivity or from a directly opened activity. Loads are
 * asynchronous, so every check first waits on a Condition such as rows, childAdded or shows. Only
 * then does it assert on row texts, toasts, WebView URLs or the order's extra map. The list
 * helpers read the adapter beneath any header or footer wrapper, so their counts are data rows
 * only.
 */
package com.galriren.mz.pay.jobs;

import static com.galriren.mz.pay.jobs.CardsTest.click;
import static com.galriren.mz.pay.jobs.CardsTest.filled;
import static com.galriren.mz.pay.jobs.CardsTest.takePhoto;
import static com.galriren.mz.pay.jobs.CardsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.mz.pay.AppRun;
import com.galriren.mz.pay.ConsumptionDetailActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.RechargeDetailActivity;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.WithdrawDetailsActivity;
import com.galriren.mz.pay.activitys.AboutActive;
import com.galriren.mz.pay.activitys.ActiveDetail;
import com.galriren.mz.pay.activitys.BankTransferRecordfActivity;
import com.galriren.mz.pay.activitys.ChongQianList;
import com.galriren.mz.pay.activitys.ClearQuery;
import com.galriren.mz.pay.activitys.QRActivity;
import com.galriren.mz.pay.activitys.RecordDetailChoose;
import com.galriren.mz.pay.activitys.ShareFriend;
import com.galriren.mz.pay.activitys.SwipCardRecord;
import com.galriren.mz.pay.activitys.UploadRiskPhoto;
import com.galriren.mz.pay.bank.BanKaActivity;
import com.galriren.mz.pay.bank.BanKaActivity2;
import com.galriren.mz.pay.bank.BanKaTwo;
import com.galriren.mz.pay.bank.BanKaView;
import com.galriren.mz.pay.bank.BanKaView2;
import com.galriren.mz.pay.bank.SignUploadTwoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import payserver.Order;
import payserver.User;

/** Records and details, order follow-up, QR records, promotions, card offers, recharge channels. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest extends AppRun {

	/**
	 * Seeds two swipe-list orders of busiType "1", one busiType "2" order for the settlement list,
	 * and a transfer with no busiType whose extras feed the transfer list; each list is then
	 * opened from RecordDetailChoose.
	 */
	@Test
	public void recordsListAndOpenTheirDetails() {
		User user = loggedIn("13800000021");
		Order paid = order(user, "1", "2", "刷卡收款", "88.00", "01", "充值成功");
		Order recharge = order(user, "1", "4", "账户充值", "20.00", "01", "充值成功");
		order(user, "2", "7", "T+1清算", "87.50", "02", "付款成功");
		Order transfer = order(user, null, null, "转账汇款", "300.00", "01", "成功");
		// The transfer list shows the payee name from TGETACCNM, which the last assertion looks
		// for.
		transfer.extra.put("RECORD", "0");
		transfer.extra.put("TGETACCNM", "王五");
		RecordDetailChoose choose = records();
		click(choose, R.id.swip_card);
		SwipCardRecord swip = follow(choose, SwipCardRecord.class);
		// Two rows, the busiType "1" orders; the assertions below show the later one, recharge, at
		// position 0 and paid at position 1.
		waitFor(rows(swip, R.id.content, 2));
		row(swip, R.id.content, 1);
		ConsumptionDetailActivity consumption = follow(swip, ConsumptionDetailActivity.class);
		// The consumption detail adds its fields as child views after loading, so the test waits
		// for a first child before reading them.
		waitFor(childAdded(consumption, R.id.ll_withdraw_detail));
		assertTrue(texts(consumption.findViewById(R.id.ll_withdraw_detail)).contains(paid.id));
		row(swip, R.id.content, 0);
		RechargeDetailActivity detail = follow(swip, RechargeDetailActivity.class);
		waitFor(filled(detail, R.id.tv2));
		assertEquals(recharge.id, text(detail, R.id.tv2));
		click(choose, R.id.clear_record);
		ClearQuery clear = follow(choose, ClearQuery.class);
		// Only the busiType "2" order is listed, so the wrapped adapter counts one row while the
		// ListView's position 1 is its footer.
		waitFor(rows(clear, R.id.content, 1));
		row(clear, R.id.content, 0);
		started(clear, WithdrawDetailsActivity.class);
		row(clear, R.id.content, 1); // the loading footer opens nothing
		assertNull(shadowOf(clear).getNextStartedActivity());
		click(choose, R.id.tv5);
		BankTransferRecordfActivity transfers = follow(choose, BankTransferRecordfActivity.class);
		waitFor(rows(transfers, R.id.btr_lv, 1));
		assertTrue(texts(transfers.findViewById(R.id.btr_lv)).contains("王五"));
	}

	@Test
	public void recordsPageFilterAndSayWhenThereAreNone() {
		User user = loggedIn("13800000022");
		for (int i = 0; i < 12; i++) {
			// Amounts run from 0.00 to 11.00, and only i == 3 gets status "02", so the filtered
			// list's single row must read 3.00.
			order(user, "1", "2", "刷卡收款", i + ".00", i == 3 ? "02" : "01", i == 3 ? "充值失败" : "充值成功");
		}
		SwipCardRecord swip = open(new Intent(app, SwipCardRecord.class));
		// The first page holds 10 of the 12 orders; the scroll to the footer at index 10 asks for
		// the remaining 2.
		waitFor(rows(swip, R.id.content, 10));
		scrollToEnd(swip, 10);
		waitFor(rows(swip, R.id.content, 12));
		// With all 12 shown, a second scroll to the footer finds nothing more, and the screen
		// answers with the no-more toast.
		scrollToEnd(swip, 12);
		assertEquals("没有更多记录了", ShadowToast.getTextOfLatestToast());
		click(swip, R.id.radio2);
		((ListView) swip.findViewById(R.id.condition_content_lv2)).performItemClick(null, 1, 1);
		waitFor(rows(swip, R.id.content, 1));
		assertEquals("3.00元", ((TextView) listRow(swip, R.id.content, 0).findViewById(R.id.tv_deal_record_amount))
				.getText().toString());
		// A second user with no orders gets the no-records toast rather than an empty list.
		loggedIn("13800000023");
		open(new Intent(app, ClearQuery.class));
		waitFor(toast("没有获取到您的交易记录"));
	}

	/**
	 * An unsigned 6000.00 recharge takes both follow-ups in turn, first the signature and then the
	 * risk photo, after which both pictures are in the order's extra map.
	 */
	@Test
	public void anOrderIsSignedAgainAndItsRiskPhotoSent() throws Exception {
		User user = loggedIn("13800000024");
		Order order = order(user, "1", "4", "账户充值", "6000.00", "01", "充值成功");
		RecordDetailChoose choose = records();
		click(choose, R.id.swip_card);
		SwipCardRecord swip = follow(choose, SwipCardRecord.class);
		waitFor(rows(swip, R.id.content, 1));
		row(swip, R.id.content, 0);
		RechargeDetailActivity detail = follow(swip, RechargeDetailActivity.class);
		waitFor(filled(detail, R.id.tv2));
		click(detail, R.id.next);
		SignUploadTwoActivity sign = follow(detail, SignUploadTwoActivity.class);
		drawSignature(sign);
		click(sign, R.id.btn_upload_sign_ok);
		UploadRiskPhoto photo = follow(sign, UploadRiskPhoto.class);
		takePhoto(photo, R.id.upload_photo);
		click(photo, R.id.next);
		follow(photo, ShowMsgActivity.class);
		assertFalse(order.extra.get("SIGN_PIC").isEmpty());
		assertFalse(order.extra.get("PIC_STR").isEmpty());
	}

	/**
	 * The detail screen picks the follow-up from the order: the unsigned 50.00 order goes to the
	 * signature alone, and the 8000.00 order that already has SIGN_PIC goes straight to the risk
	 * photo.
	 */
	@Test
	public void followUpsAskOnlyWhatTheRiskRuleNeeds() throws Exception {
		// A small order without a signature: sign only (NUMBER 1), sent at once.
		User user = loggedIn("13800000025");
		Order order = order(user, "1", "4", "账户充值", "50.00", "01", "充值成功");
		RechargeDetailActivity detail = open(new Intent(app, RechargeDetailActivity.class).putExtra("prdOrdNo", order.id));
		waitFor(filled(detail, R.id.tv2));
		click(detail, R.id.next);
		SignUploadTwoActivity sign = follow(detail, SignUploadTwoActivity.class);
		assertEquals("1", sign.getIntent().getStringExtra("NUMBER"));
		click(sign, R.id.btn_upload_sign_ok);
		// A submit before anything is drawn is refused with a toast, so the signature is drawn
		// before the second submit.
		assertEquals("未签名", ShadowToast.getTextOfLatestToast());
		drawSignature(sign);
		click(sign, R.id.btn_upload_sign_ok);
		follow(sign, ShowMsgActivity.class);
		assertFalse(order.extra.get("SIGN_PIC").isEmpty());
		// A large signed order: the risk photo only; without a photo nothing is sent.
		Order big = order(user, "1", "4", "账户充值", "8000.00", "01", "充值成功");
		// A SIGN_PIC value marks the order as signed, so next below opens UploadRiskPhoto
		// directly.
		big.extra.put("SIGN_PIC", "signed");
		detail = open(new Intent(app, RechargeDetailActivity.class).putExtra("prdOrdNo", big.id));
		waitFor(filled(detail, R.id.tv2));
		click(detail, R.id.next);
		UploadRiskPhoto photo = follow(detail, UploadRiskPhoto.class);
		click(photo, R.id.next);
		assertEquals("请拍照", ShadowToast.getTextOfLatestToast());
		// The key is null rather than empty, because the refused submit wrote nothing.
		assertNull(big.extra.get("PIC_STR"));
	}

	/**
	 * The QR list is read from the URL stored in the config preferences, which points here at the
	 * test server; only orders with PAY_TYPE "0502" appear in it.
	 */
	@Test
	public void qrRecordsComeFromTheGateway() {
		User user = loggedIn("13800000026");
		// commit writes synchronously, so the URL is in place before QRActivity reads it.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("qr_url", "http://127.0.0.1:" + server.port() + "/trade/query/page").commit();
		// A recharge with no PAY_TYPE must stay out of the QR list: 11 + 1 = 12 rows are expected,
		// not 13.
		order(user, "1", "4", "账户充值", "99.00", "01", "充值成功");
		for (int i = 0; i < 11; i++) {
			order(user, null, null, "支付宝收款", "1.00", "01", "成功").extra.put("PAY_TYPE", "0502");
		}
		order(user, null, null, "支付宝收款", "12.34", "01", "成功").extra.put("PAY_TYPE", "0502");
		RecordDetailChoose choose = records();
		click(choose, R.id.qr_record);
		QRActivity qr = follow(choose, QRActivity.class);
		waitFor(rows(qr, R.id.content, 10));
		scrollToEnd(qr, 10);
		waitFor(rows(qr, R.id.content, 12));
		View row = listRow(qr, R.id.content, 0);
		// Row 0 is the 12.34 order, the last one seeded, so the newest order comes first; the
		// amount carries a currency-sign prefix and a yuan suffix.
		assertEquals("￥12.34元", ((TextView) row.findViewById(R.id.txamt)).getText().toString());
		assertEquals("支付完成", ((TextView) row.findViewById(R.id.status)).getText().toString());
		loggedIn("13800000027");
		open(new Intent(app, QRActivity.class));
		waitFor(toast("没有获取到您的交易记录"));
	}

	/**
	 * A friend whose contactPhone is the user's number appears in the invited list, the share
	 * button carries the server's text, and joining AC00001 is disabled once the user has a
	 * txnType "06" order.
	 */
	@Test
	public void promotionsOpenTheirDetailsAndInvitedFriends() {
		final User user = loggedIn("13800000028");
		User friend = new User("13800000029");
		friend.name = "赵六";
		friend.contactPhone = user.mobile;
		server.state.users.put(friend.mobile, friend);
		MenuActivity menu = tab(R.id.rb3);
		click(menu, R.id.pc_grid_1);
		AboutActive about = follow(menu, AboutActive.class);
		waitFor(childAdded(about, R.id.ll));
		((ViewGroup) about.findViewById(R.id.ll)).getChildAt(1).performClick();
		ActiveDetail detail = follow(about, ActiveDetail.class);
		waitFor(shows(detail, R.id.title, "邀请好友"));
		click(detail, R.id.tv);
		ShareFriend friends = follow(detail, ShareFriend.class);
		waitFor(rows(friends, R.id.lv, 1));
		assertTrue(texts(listRow(friends, R.id.lv, 0)).contains("赵六"));
		// 立即分享: the chooser with the server's share text (900160).
		final ActiveDetail invite = detail;
		waitFor(new Condition() {
			// The click sits inside holds, so each poll presses again until the share text fetched
			// from the server has arrived in the chooser's EXTRA_INTENT.
			public boolean holds() {
				click(invite, R.id.next);
				Intent send = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
				return ("注册时联系电话填写 " + user.mobile + " 即成为我的受邀好友").equals(send.getStringExtra(Intent.EXTRA_TEXT));
			}
		});
		// AC00001 may be joined while the user has no 活动充值 (06) order.
		detail = open(new Intent(app, ActiveDetail.class).putExtra("ACTACCNO", "AC00001"));
		waitFor(shows(detail, R.id.tv, "100.00"));
		assertTrue(detail.findViewById(R.id.next).isEnabled());
		// txnType is set on the returned order after seeding, and the next detail screen sees it
		// and turns the join button off.
		order(user, "1", "4", "活动充值", "100.00", "01", "充值成功").txnType = "06";
		detail = open(new Intent(app, ActiveDetail.class).putExtra("ACTACCNO", "AC00001"));
		waitFor(shows(detail, R.id.tv, "100.00"));
		assertFalse(detail.findViewById(R.id.next).isEnabled());
	}

	@Test
	public void cardOffersOpenTheirPages() {
		loggedIn("13800000030");
		MenuActivity menu = tab(R.id.rb2);
		click(menu, R.id.credit_card);
		BanKaActivity2 offers = follow(menu, BanKaActivity2.class);
		waitFor(childAdded(offers, R.id.bkt));
		// The offer views appear under bkt only after loading, so the test waits for a child
		// before clicking the view with this id.
		offers.findViewById(3250).performClick();
		BanKaView2 page = follow(offers, BanKaView2.class);
		assertEquals("https://creditcardapp.bankcomm.com/", loaded(page));
		BanKaActivity one = open(new Intent(app, BanKaActivity.class));
		click(one, R.id.xy_bk);
		assertEquals("http://w.url.cn/s/A1hY4Sr", loaded(follow(one, BanKaView2.class)));
		BanKaTwo two = open(new Intent(app, BanKaTwo.class));
		click(two, R.id.click);
		assertTrue(loaded(follow(two, BanKaView.class)).startsWith("https://creditcardapp.bankcomm.com/applynew/"));
	}

	@Test
	public void rechargeChannelsOpenTheirPages() {
		loggedIn("13800000031");
		MenuActivity menu = tab(R.id.rb3);
		click(menu, R.id.cqm);
		ChongQianList channels = follow(menu, ChongQianList.class);
		waitFor(rows(channels, R.id.lv, 2));
		assertEquals("工商银行网银充值", texts(listRow(channels, R.id.lv, 0)));
		row(channels, R.id.lv, 0);
		assertEquals("https://www.icbc.com.cn/", loaded(follow(channels, BanKaView2.class)));
	}

	// ---- helpers

	private Order order(User user, String busiType, String pageFlags, String kind, String amount, String status,
			String statusName) {
		Order order = server.state.newOrder(user.mobile);
		order.busiType = busiType;
		order.pageFlags = pageFlags;
		order.kind = kind;
		order.amount = new BigDecimal(amount);
		order.cardNo = "6225880000000001";
		order.status = status;
		order.statusName = statusName;
		return order;
	}

	private RecordDetailChoose records() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		click(menu, R.id.tv1);
		return follow(menu, RecordDetailChoose.class);
	}

	/** The home screen with a bottom tab chosen. */
	private MenuActivity tab(int tab) {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		click(menu, tab);
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static ListAdapter data(Activity a, int list) {
		ListAdapter adapter = ((ListView) a.findViewById(list)).getAdapter();
		// The lists carry a footer, which wraps the adapter; unwrapping it makes rows and listRow
		// count data rows only.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private Condition rows(final Activity a, final int list, final int n) {
		return new Condition() {
			public boolean holds() {
				// data is null until the screen sets its adapter, and the count must equal n
				// exactly, so a list that grows past n never satisfies the wait.
				return data(a, list) != null && data(a, list).getCount() == n;
			}
		};
	}

	private Condition childAdded(final Activity a, final int group) {
		return new Condition() {
			public boolean holds() {
				return ((ViewGroup) a.findViewById(group)).getChildCount() > 0;
			}
		};
	}

	private Condition shows(final Activity a, final int id, final String text) {
		return new Condition() {
			public boolean holds() {
				return text.equals(text(a, id));
			}
		};
	}

	private static View listRow(Activity a, int list, int position) {
		// Builds a fresh row view from the wrapped adapter with no convertView, so positions here
		// skip the footer, unlike in row.
		return data(a, list).getView(position, null, (ViewGroup) a.findViewById(list));
	}

	private static void row(Activity a, int list, int position) {
		((ListView) a.findViewById(list)).performItemClick(null, position, position);
	}

	/** Scrolls a record list so its footer (at index shown) is the last visible row, and stops. */
	private static void scrollToEnd(AbsListView.OnScrollListener screen, int shown) {
		ListView lv = (ListView) ((Activity) screen).findViewById(R.id.content);
		// firstVisible is 0, and the visible and total counts are both shown + 1: with shown 10,
		// rows 0 to 10 are visible and row 10 is the footer.
		screen.onScroll(lv, 0, shown + 1, shown + 1);
		// onScroll comes first, so the screen already knows the last visible row when it is told
		// the scroll has stopped.
		screen.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** All texts in a view and its children, joined. */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Child texts are joined with no separator, so the checks use contains or match a
				// whole row.
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		if (v instanceof ListView) {
			// A ListView is also a ViewGroup, so both its laid-out children and its adapter rows
			// are appended; the Activity cast requires the list's context to be the activity.
			for (int i = 0; i < data((Activity) v.getContext(), v.getId()).getCount(); i++) {
				sb.append(texts(listRow((Activity) v.getContext(), v.getId(), i)));
			}
		}
		return sb.toString();
	}

	private static String loaded(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.bk_web_view)).getLastLoadedUrl();
	}
}
