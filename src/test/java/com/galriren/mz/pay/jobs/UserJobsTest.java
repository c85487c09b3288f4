/*
 * Runs each account job from a freshly built MenuActivity against the test server's state: login,
 * registration, recovering and changing passwords, the pay password, the gesture lock and its
 * time-outs, logging out, the update dialog, notices, feedback, sharing and the profile. The later
 * tests check the refusals these jobs rely on: bad input, wrong SMS codes, wrong proofs, a missing
 * pay password, a short gesture and a declined optional update. Helpers put the user into a state
 * (registered, loggedIn), type into screens (logInWith, revise, smsCode, draw) and handle dialogs
 * (waitForDialog, press). The tests read and change server.state directly, both to set up cases
 * and to check what the screens sent.
 */
package com.galriren.mz.pay.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galriren.mz.pay.AppRun;
import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.FindLoginPwdActivity;
import com.galriren.mz.pay.FindPayPwdActivity;
import com.galriren.mz.pay.LoginActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.MobileVerifyActivity;
import com.galriren.mz.pay.PwdManageActivity;
import com.galriren.mz.pay.PwdVerifyActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.RegisterActivity;
import com.galriren.mz.pay.ReviseLoginPwdActivity;
import com.galriren.mz.pay.RevisePayPwdActivity;
import com.galriren.mz.pay.ShowMsg2Activity;
import com.galriren.mz.pay.UserInfoActivity;
import com.galriren.mz.pay.VersionInfoActivity;
import com.galriren.mz.pay.AboutMessageActivity;
import com.galriren.mz.pay.activitys.AboutActivity;
import com.galriren.mz.pay.activitys.AccountManagementActivity;
import com.galriren.mz.pay.activitys.AgreementActivity;
import com.galriren.mz.pay.activitys.FeedBackActivity;
import com.galriren.mz.pay.fragment.MyAccountFragment;
import com.galriren.mz.pay.fragment.PersonalCenterFragment;
import com.galriren.mz.pay.lock.LockActivity;
import com.galriren.mz.pay.lock.LocusPassWordView;
import com.galriren.mz.pay.utils.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import payserver.Card;
import payserver.ProfileCodes;
import payserver.User;

/** The user jobs, each from the program's start (MenuActivity) as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest extends AppRun {
	/**
	 * Most tests use this number.
	 */
	static final String MOBILE = "13800138000";

	@Before
	public void freshApp() {
		// Runs before every test, so AppExit on the app-wide AppManager has been called by the
		// time a test opens its first screen.
		AppManager.getAppManager().AppExit(null);
	}

	/** A user the server knows, logged out on the app. */
	User registered(String mobile) {
		// loggedIn creates the server user; the next three lines end its session and clear both
		// the app's mobile and the remembered username, so the account exists but neither side
		// sees it logged in.
		User user = loggedIn(mobile);
		server.state.sessions.remove(mobile);
		app.setUserMobileNumber(null);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("username").commit();
		return user;
	}

	MenuActivity home() {
		return Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	/** Presses the button of the dialog shown last. */
	void press(int which) {
		// Idling the main looper runs what the click posted before the caller checks the result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	void waitFinished(final Activity a) {
		waitFor(new Condition() {
			public boolean holds() {
				return a.isFinishing();
			}
		});
	}

	void waitForDialog() {
		waitForDialog(null);
	}

	/** Waits for a dialog other than {@code shown}. */
	void waitForDialog(final AlertDialog shown) {
		waitFor(new Condition() {
			public boolean holds() {
				// Compares by identity: with null any dialog passes, and with an earlier dialog
				// the wait holds only once a newer one is the latest.
				return ShadowAlertDialog.getLatestAlertDialog() != shown;
			}
		});
	}

	/** Types the current and the new login password (twice) and submits them. */
	static ReviseLoginPwdActivity revise(ReviseLoginPwdActivity revise, String current, String pwd) {
		// Both new-password fields get the same value, so only the current password and the server
		// decide; the screen is returned so gestureLock can submit on it again.
		type(revise, R.id.et_revise_pwd_current_pwd, current);
		type(revise, R.id.et_revise_pwd_new_pwd, pwd);
		type(revise, R.id.et_revise_pwd_new_pwd_again, pwd);
		revise.findViewById(R.id.btn_revise_login_pwd_submit).performClick();
		return revise;
	}

	/** Asks for the SMS code on a verify screen and types the one the phone received. */
	void smsCode(Activity a, int phoneId, int getId, int codeId, final String mobile) {
		type(a, phoneId, mobile);
		// Removing any earlier code makes the wait below hold only for the code this click
		// requests.
		server.state.smsCodes.remove(mobile);
		a.findViewById(getId).performClick();
		waitFor(new Condition() {
			public boolean holds() {
				return server.state.smsCodes.containsKey(mobile);
			}
		});
		waitForToast("验证码已发送");
		// The code is typed only after the confirmation toast, and it is the one the server stored
		// for this number.
		type(a, codeId, server.state.smsCodes.get(mobile));
	}

	LoginActivity logInWith(LoginActivity login, String mobile, String pwd) {
		type(login, R.id.et_login_user_name, mobile);
		type(login, R.id.et_login_user_pwd, pwd);
		login.findViewById(R.id.btn_login_login).performClick();
		return login;
	}

	/** Draws a gesture over the pad's points (0-8, by rows) on a 300x300 pad. */
	static void draw(Activity a, int... points) {
		LocusPassWordView pad = (LocusPassWordView) a.findViewById(R.id.mLocusPassWordView);
		// Laid out at 300 by 300, so each of the nine points sits at the centre of a 100-pixel
		// cell.
		pad.layout(0, 0, 300, 300);
		for (int i = 0; i < points.length; i++) {
			// The first point is ACTION_DOWN, the last ACTION_UP, and any in between ACTION_MOVE;
			// a single point sends only DOWN.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			long t = SystemClock.uptimeMillis();
			// Point p is column p % 3 and row p / 3, so point 5 is touched at (250, 150); the
			// gesture 0,1,2,5 runs along the top row and then down to the middle right.
			MotionEvent e = MotionEvent.obtain(t, t, action, 50 + 100 * (points[i] % 3), 50 + 100 * (points[i] / 3), 0);
			pad.onTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * Logs in from the drawer with the remember toggle on, then checks the drawer header, the
	 * gated checkstand entry, the stored identity, the server session and the prefilled login
	 * screen.
	 */
	@Test
	public void logIn() {
		registered(MOBILE);
		// The controller is kept so home can be paused and resumed after login, which is when the
		// header is checked.
		ActivityController<MenuActivity> control = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity home = control.get();
		home.findViewById(R.id.tv1).performClick();
		LoginActivity login = follow(home, LoginActivity.class);
		// Turning the toggle on before submitting is what makes the next LoginActivity come up
		// checked with the password filled in.
		login.findViewById(R.id.tb_login_remember_user_name).performClick();
		waitFinished(logInWith(login, MOBILE, "abc123"));
		// Back home, the drawer's header shows who is logged in; the checkstand lets them in
		// (to real-name first).
		control.pause().resume();
		assertEquals("张三", text(home, R.id.left_name));
		assertEquals(MOBILE, text(home, R.id.left_mp));
		home.findViewById(R.id.image_8).performClick();
		follow(home, AuthenticationActivity.class);
		assertEquals(MOBILE, app.getUserMobileNumber());
		assertEquals("张三", app.getCustName());
		assertEquals(MOBILE, app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("username", ""));
		assertTrue(server.state.sessions.contains(MOBILE));
		// The password is remembered for the next login.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(((ToggleButton) again.findViewById(R.id.tb_login_remember_user_name)).isChecked());
		assertEquals("abc123", text(again, R.id.et_login_user_pwd));
	}

	/**
	 * A number the server does not know registers through the SMS check, the agreement and the
	 * form, and then logs in with the new password.
	 */
	@Test
	public void register() {
		MenuActivity home = home();
		home.findViewById(R.id.rb3).performClick();
		LoginActivity login = follow(home, LoginActivity.class);
		login.findViewById(R.id.btn_login_register).performClick();
		MobileVerifyActivity verify = follow(login, MobileVerifyActivity.class);
		verify.findViewById(R.id.tv_my_bank_card_add_agree).performClick();
		AgreementActivity agreement = follow(verify, AgreementActivity.class);
		assertEquals("注册协议", text(agreement, R.id.title));
		smsCode(verify, R.id.et_mobile_verify_phone, R.id.btn_mobile_verify_getverify,
				R.id.et_mobile_verify_phoneverify, MOBILE);
		((CheckBox) verify.findViewById(R.id.cb_my_bank_card_add_agree)).setChecked(true);
		verify.findViewById(R.id.btn_mobile_verify_next_step).performClick();
		RegisterActivity register = follow(verify, RegisterActivity.class);
		type(register, R.id.et_register_real_name, "李四");
		type(register, R.id.et_register_identity_card_no, "11010519491231002X");
		type(register, R.id.et_register_user_pwd, "pass123");
		type(register, R.id.et_register_user_pwd_again, "pass123");
		register.findViewById(R.id.btn_register_confirm).performClick();
		waitFor(new Condition() {
			public boolean holds() {
				// Waits for both the stored user and the result dialog, since the dialog alone
				// does not prove the account was created.
				return server.state.users.containsKey(MOBILE) && ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button closes both the form and the login screen behind it.
		assertTrue(register.isFinishing() && login.isFinishing());
		// The new account logs in.
		home.findViewById(R.id.tv3).performClick();
		waitFinished(logInWith(follow(home, LoginActivity.class), MOBILE, "pass123"));
		assertEquals("李四", app.getCustName());
	}

	@Test
	public void findLostLoginPassword() {
		registered(MOBILE);
		MenuActivity home = home();
		home.findViewById(R.id.tv1).performClick();
		LoginActivity login = follow(home, LoginActivity.class);
		login.findViewById(R.id.tv_login_to_find_pwd).performClick();
		PwdVerifyActivity verify = follow(login, PwdVerifyActivity.class);
		smsCode(verify, R.id.tv_to_find_pwd_phone, R.id.btn_to_find_pwd_getverify,
				R.id.et_to_find_pwd_phoneverify, MOBILE);
		verify.findViewById(R.id.btn_to_find_pwd_next_step).performClick();
		FindLoginPwdActivity find = follow(verify, FindLoginPwdActivity.class);
		type(find, R.id.flp_et_user_id, "11010519491231002X");
		type(find, R.id.et_pwd_revise_new_pwd, "new123");
		type(find, R.id.et_pwd_revise_new_pwd_again, "new123");
		find.findViewById(R.id.btn_pwd_revise_submit).performClick();
		waitForDialog();
		// Checked before the button is pressed, because the dialog shows only after the server has
		// stored the new password.
		assertEquals("new123", server.state.users.get(MOBILE).loginPwd);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(find.isFinishing() && login.isFinishing());
	}

	/**
	 * Sets the pay password through the SMS and ID check, then changes it by giving the current
	 * one; both steps are checked on the server's User object.
	 */
	@Test
	public void setAndChangePayPassword() {
		final User user = loggedIn(MOBILE);
		MenuActivity home = home();
		home.findViewById(R.id.tv5).performClick();
		PwdManageActivity manage = follow(home, PwdManageActivity.class);
		manage.findViewById(R.id.btn_pwd_manage_find_pay_pwd).performClick();
		PwdVerifyActivity verify = follow(manage, PwdVerifyActivity.class);
		smsCode(verify, R.id.tv_to_find_pwd_phone, R.id.btn_to_find_pwd_getverify,
				R.id.et_to_find_pwd_phoneverify, MOBILE);
		verify.findViewById(R.id.btn_to_find_pwd_next_step).performClick();
		FindPayPwdActivity find = follow(verify, FindPayPwdActivity.class);
		type(find, R.id.et_pay_pwd_user_id, user.idNo);
		type(find, R.id.et_pay_pwd_find_new_pwd, "pay123");
		type(find, R.id.et_pay_pwd_find_new_pwd_again, "pay123");
		find.findViewById(R.id.btn_pay_pwd_find_submit).performClick();
		// user is the server's own record, so the wait polls it directly rather than a screen.
		waitFor(new Condition() {
			public boolean holds() {
				return "pay123".equals(user.payPwd);
			}
		});
		manage.findViewById(R.id.btn_pwd_manage_revise_pay_pwd).performClick();
		RevisePayPwdActivity revise = follow(manage, RevisePayPwdActivity.class);
		type(revise, R.id.et_revise_pay_pwd_current_pwd, "pay123");
		type(revise, R.id.et_revise_pay_pwd_new_pwd, "pay456");
		type(revise, R.id.et_revise_pay_pwd_new_pwd_again, "pay456");
		revise.findViewById(R.id.btn_revise_pay_pwd_submit).performClick();
		waitFor(new Condition() {
			public boolean holds() {
				return "pay456".equals(user.payPwd);
			}
		});
	}

	@Test
	public void changeLoginPassword() {
		loggedIn(MOBILE);
		MenuActivity home = home();
		home.findViewById(R.id.tv5).performClick();
		PwdManageActivity manage = follow(home, PwdManageActivity.class);
		manage.findViewById(R.id.btn_pwd_manage_revise_login_pwd).performClick();
		revise(follow(manage, ReviseLoginPwdActivity.class), "abc123", "xyz789");
		waitForDialog();
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the result dialog also finishes the password management screen.
		assertTrue(manage.isFinishing());
		// The old password stops working.
		logInWith(Robolectric.buildActivity(LoginActivity.class).setup().get(), MOBILE, "abc123");
		waitForToast("密码错误");
	}

	/**
	 * Saves a four-point gesture and logs back in with it while logged out, after the server drops
	 * the session mid-request, and after the checkstand reports the time-out; finally the lock's
	 * forgot link clears the gesture.
	 */
	@Test
	public void gestureLock() {
		loggedIn(MOBILE);
		MenuActivity home = home();
		home.findViewById(R.id.tv5).performClick();
		PwdManageActivity manage = follow(home, PwdManageActivity.class);
		manage.findViewById(R.id.hand_lock).performClick();
		LockActivity set = follow(manage, LockActivity.class);
		draw(set, 0, 1, 2, 5);
		set.findViewById(R.id.save).performClick();
		assertTrue(set.isFinishing());
		// Logged out (the app started again): a gated tap opens the lock.
		app.setUserMobileNumber(null);
		home.findViewById(R.id.tv3).performClick();
		final LockActivity lock = follow(home, LockActivity.class);
		// One point differs (4 instead of 5), so the toast appears and the user stays logged out.
		draw(lock, 0, 1, 2, 4);
		assertEquals("手势密码错误，请重新绘制", ShadowToast.getTextOfLatestToast());
		assertNull(app.getUserMobileNumber());
		draw(lock, 0, 1, 2, 5);
		assertTrue(lock.isFinishing());
		assertEquals(MOBILE, app.getUserMobileNumber());
		// The session ends on the server (logged in elsewhere): the next request's 099990 runs
		// checkLogin, which leads to the lock again.
		server.state.sessions.remove(MOBILE);
		manage.findViewById(R.id.btn_pwd_manage_revise_login_pwd).performClick();
		ReviseLoginPwdActivity revise = revise(follow(manage, ReviseLoginPwdActivity.class), "abc123", "xyz789");
		waitForDialog();
		press(DialogInterface.BUTTON_POSITIVE);
		// After the time-out dialog the mobile is the empty string, not null as after a logout.
		assertEquals("", app.getUserMobileNumber());
		LockActivity relock = open(started(revise, LockActivity.class));
		// A correct gesture, no password remembered: the password login, the number filled in.
		draw(relock, 0, 1, 2, 5);
		LoginActivity login = open(started(relock, LoginActivity.class));
		assertEquals(MOBILE, text(login, R.id.et_login_user_name));
		login.findViewById(R.id.tb_login_remember_user_name).performClick();
		waitFinished(logInWith(login, MOBILE, "abc123"));
		// Remembered: after the next time-out a correct gesture logs in again (800011).
		server.state.sessions.remove(MOBILE);
		// The earlier dialog is still the latest, so it is kept and the wait looks for a newer
		// one.
		AlertDialog timedOut = ShadowAlertDialog.getLatestAlertDialog();
		// The same revise screen is still open and submits again, so this request meets the
		// removed session.
		revise(revise, "abc123", "xyz789");
		waitForDialog(timedOut);
		press(DialogInterface.BUTTON_POSITIVE);
		relock = open(started(revise, LockActivity.class));
		draw(relock, 0, 1, 2, 5);
		waitFinished(relock);
		// This time the password was remembered, so the correct gesture alone restored the server
		// session.
		assertTrue(server.state.sessions.contains(MOBILE));
		assertEquals(MOBILE, app.getUserMobileNumber());
		// A time-out the checkstand reports leaves the account page; its 登录 and a correct
		// gesture log in again as well.
		server.state.sessions.remove(MOBILE);
		// The same pattern: the current dialog is kept so the wait finds the one raised by the
		// balance query.
		AlertDialog checkstand = ShadowAlertDialog.getLatestAlertDialog();
		home.findViewById(R.id.atmo_btn_tab_item_one_balance_query).performClick();
		waitForDialog(checkstand);
		press(DialogInterface.BUTTON_POSITIVE);
		// Lets the dialog's positive action finish, so the account page with its login button is
		// showing.
		idle();
		home.findViewById(R.id.maf_login).performClick();
		relock = open(started(home, LockActivity.class));
		draw(relock, 0, 1, 2, 5);
		waitFinished(relock);
		assertTrue(server.state.sessions.contains(MOBILE));
		// The lock offers the password login instead, clearing the gesture.
		relock.findViewById(R.id.forget_pwd).performClick();
		started(relock, LoginActivity.class);
		// With the gesture cleared, a logged-out tap on tv3 opens LoginActivity instead of the
		// lock.
		app.setUserMobileNumber(null);
		home.findViewById(R.id.tv3).performClick();
		started(home, LoginActivity.class);
	}

	/**
	 * Logs out from the drawer's tv7 and from account management, checks which fragment the third
	 * tab shows in each state, and checks that back on home asks before quitting.
	 */
	@Test
	public void switchAccountAndLogOut() {
		loggedIn(MOBILE);
		ActivityController<MenuActivity> control = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity home = control.get();
		home.findViewById(R.id.tv7).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(app.getUserMobileNumber());
		started(home, LoginActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Logged out, the fragment tagged "4" is MyAccountFragment.
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("4") instanceof MyAccountFragment);
		// Logged in again, the third tab shows the personal centre, not the account page.
		loggedIn(MOBILE);
		home.findViewById(R.id.rb3).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PersonalCenterFragment);
		// Log in again, then log out from the account management screen.
		loggedIn(MOBILE);
		// A new home screen is built, so this logout starts from a fresh instance.
		control = Robolectric.buildActivity(MenuActivity.class).setup();
		home = control.get();
		home.findViewById(R.id.rb3).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		home.findViewById(R.id.account_management).performClick();
		AccountManagementActivity account = follow(home, AccountManagementActivity.class);
		account.findViewById(R.id.logout).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(app.getUserMobileNumber());
		started(account, LoginActivity.class);
		// After the pause and resume, home's user_id field is empty.
		control.pause().resume();
		assertEquals("", text(home, R.id.user_id));
		// Back on the home screen asks before quitting.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("您确定退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
	}

	/**
	 * With version code "2" and compulsory "1" on the server, the update dialog cannot be
	 * cancelled, and its positive button opens the APK URL and finishes home.
	 */
	@Test
	public void version() {
		// External storage must report mounted before home starts, because the dialog is awaited
		// right after.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.state.versionCode = "2";
		server.state.versionName = "2.0";
		server.state.compulsory = "1";
		server.state.apkUrl = "http://127.0.0.1/pay-2.0.apk";
		server.state.versionExplain = "修复了已知问题。新增通知公告";
		MenuActivity home = home();
		waitForDialog();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog splits the explain text at each 。 and ends every part with 。 and a newline,
		// so two sentences become two lines and the second gains its full stop; the version info
		// screen below only inserts the newline.
		assertEquals("修复了已知问题。\n新增通知公告。\n", shadowOf(update).getMessage().toString());
		assertFalse(shadowOf(update).isCancelable());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(server.state.apkUrl, shadowOf(home).getNextStartedActivity().getDataString());
		assertTrue(home.isFinishing());
		// About shows the server's version, and its version row the explain text.
		loggedIn(MOBILE);
		home = home();
		home.findViewById(R.id.tv6).performClick();
		// The version name comes from the server, so the test waits until About shows 2.0.
		final AboutActivity about = follow(home, AboutActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				return "2.0".equals(text(about, R.id.version_code));
			}
		});
		about.findViewById(R.id.version).performClick();
		VersionInfoActivity info = follow(about, VersionInfoActivity.class);
		assertEquals("修复了已知问题。\n新增通知公告", text(info, R.id.about_text));
	}

	/**
	 * A posted notice is listed with today's date and shown once as a dialog at the next start;
	 * feedback reaches the server, and sharing opens the system chooser.
	 */
	@Test
	public void aboutNoticesFeedbackShare() {
		loggedIn(MOBILE);
		ProfileCodes.postNotice(server.state, "系统维护", "今晚系统维护");
		MenuActivity home = home();
		home.findViewById(R.id.tv6).performClick();
		AboutActivity about = follow(home, AboutActivity.class);
		about.findViewById(R.id.tongzhi).performClick();
		final AboutMessageActivity notices = follow(about, AboutMessageActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				// The list may not exist yet while the screen loads, hence the null check before
				// the count.
				return notices.findViewById(R.id.lv_about_message) != null
						&& ((android.widget.ListView) notices.findViewById(R.id.lv_about_message)).getCount() == 1;
			}
		});
		// Dated today.
		android.widget.ListView list = (android.widget.ListView) notices.findViewById(R.id.lv_about_message);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
				((TextView) row.findViewById(R.id.tv_about_message_time)).getText().toString());
		// The next start shows the unread notice once.
		home();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		TextView content = (TextView) shown.findViewById(R.id.content);
		assertEquals("今晚系统维护", content.getText().toString());
		shown.findViewById(R.id.cancle).performClick();
		assertFalse(shown.isShowing());
		home();
		// The third start raises no new dialog, since the latest is still the one closed above.
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
		// Feedback goes to the server.
		about.findViewById(R.id.fankui).performClick();
		FeedBackActivity feedback = follow(about, FeedBackActivity.class);
		type(feedback, R.id.et_content, "希望增加夜间模式");
		feedback.findViewById(R.id.commit).performClick();
		waitFinished(feedback);
		// Each feedback entry is an array, and index 1 holds the text that was sent.
		assertEquals("希望增加夜间模式", server.state.feedback.get(0)[1]);
		// Share opens the system chooser.
		about.findViewById(R.id.fenxiang).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	/**
	 * The profile shows the server's name, ID and POS binding, saves a changed name to the server,
	 * and account management's three entries each open their screen.
	 */
	@Test
	public void profile() {
		final User user = loggedIn(MOBILE);
		MenuActivity home = home();
		home.findViewById(R.id.tv3).performClick();
		final UserInfoActivity info = follow(home, UserInfoActivity.class);
		waitFor(new Condition() {
			public boolean holds() {
				return "张三".equals(text(info, R.id.et_user_info_real_name));
			}
		});
		assertEquals(user.idNo, text(info, R.id.et_user_info_identity_card_no));
		assertEquals("暂未绑定", text(info, R.id.tv_user_info_pos_no));
		// A first save with nothing changed; only the save after the name changes is followed to
		// ShowMsg2Activity.
		info.findViewById(R.id.btn_user_info_save).performClick();
		type(info, R.id.et_user_info_real_name, "张三丰");
		info.findViewById(R.id.btn_user_info_save).performClick();
		follow(info, ShowMsg2Activity.class);
		assertEquals("张三丰", user.name);
		// Account management's entries open their screens.
		home.findViewById(R.id.rb3).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		home.findViewById(R.id.account_management).performClick();
		AccountManagementActivity account = follow(home, AccountManagementActivity.class);
		account.findViewById(R.id.my_details).performClick();
		started(account, UserInfoActivity.class);
		account.findViewById(R.id.notice_ann).performClick();
		started(account, AboutMessageActivity.class);
		account.findViewById(R.id.version_info_new).performClick();
		started(account, AboutActivity.class);
	}

	// The rules and error paths the jobs rest on.

	@Test
	public void logInRefusesEmptyShortAndWrongInput() {
		// Empty number, empty password and a short password are refused on the phone and read at
		// once; the wrong password and the unknown number need the server, so their toasts are
		// waited for.
		registered(MOBILE);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logInWith(login, "", "abc123");
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		logInWith(login, MOBILE, "");
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
		logInWith(login, MOBILE, "abcd");
		// abcd has four characters, below the five that the length rule allows.
		assertEquals("密码长度应为5-15位", ShadowToast.getTextOfLatestToast());
		logInWith(login, MOBILE, "abc124");
		waitForToast("密码错误");
		logInWith(login, "13900139000", "abc123");
		waitForToast("用户不存在");
		// After all five attempts nothing is logged in, whether on the screen, in the app or on
		// the server.
		assertFalse(login.isFinishing());
		assertNull(app.getUserMobileNumber());
		assertFalse(server.state.sessions.contains(MOBILE));
	}

	@Test
	public void aWrongSmsCodeGoesNoFurther() {
		MobileVerifyActivity verify = Robolectric.buildActivity(MobileVerifyActivity.class).setup().get();
		// Ten digits are refused before any request is sent.
		type(verify, R.id.et_mobile_verify_phone, "1380013800");
		verify.findViewById(R.id.btn_mobile_verify_getverify).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		smsCode(verify, R.id.et_mobile_verify_phone, R.id.btn_mobile_verify_getverify,
				R.id.et_mobile_verify_phoneverify, MOBILE);
		verify.findViewById(R.id.btn_mobile_verify_next_step).performClick();
		// The code is right but the agreement box is unchecked, so the next step is refused.
		assertEquals("请阅读并同意注册协议", ShadowToast.getTextOfLatestToast());
		((CheckBox) verify.findViewById(R.id.cb_my_bank_card_add_agree)).setChecked(true);
		String right = server.state.smsCodes.get(MOBILE);
		// Picks a code sure to differ from the server's: 111111 when the right code is 000000, and
		// 000000 otherwise.
		type(verify, R.id.et_mobile_verify_phoneverify, right.equals("000000") ? "111111" : "000000");
		verify.findViewById(R.id.btn_mobile_verify_next_step).performClick();
		waitForToast("验证码错误");
		assertNull(shadowOf(verify).getNextStartedActivity());
		// Registering without the checked number is refused by the server too.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("userName", MOBILE)).setup().get();
		type(register, R.id.et_register_real_name, "Li Si");
		register.findViewById(R.id.btn_register_confirm).performClick();
		assertEquals("用户姓名必须全为中文", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_register_real_name, "李四");
		type(register, R.id.et_register_identity_card_no, "11010519491231002X");
		type(register, R.id.et_register_user_pwd, "pass123");
		type(register, R.id.et_register_user_pwd_again, "pass124");
		register.findViewById(R.id.btn_register_confirm).performClick();
		// The two passwords differ, which is refused locally before any request.
		assertEquals("登录密码二次输入不一致", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_register_user_pwd_again, "pass123");
		register.findViewById(R.id.btn_register_confirm).performClick();
		waitForToast("请先验证手机号码");
		// The server refused, so no user exists for the number.
		assertFalse(server.state.users.containsKey(MOBILE));
	}

	/**
	 * Three wrong proofs leave the login password unchanged: a five-character new password, an ID
	 * number that does not match, and a wrong current password.
	 */
	@Test
	public void passwordsNeedTheRightProof() {
		final User user = loggedIn(MOBILE);
		FindLoginPwdActivity find = Robolectric.buildActivity(FindLoginPwdActivity.class,
				new Intent().putExtra("userName", MOBILE)).setup().get();
		type(find, R.id.flp_et_user_id, "110105194912310038");
		// new12 has five characters, fewer than the six the toast asks for.
		type(find, R.id.et_pwd_revise_new_pwd, "new12");
		type(find, R.id.et_pwd_revise_new_pwd_again, "new12");
		find.findViewById(R.id.btn_pwd_revise_submit).performClick();
		assertEquals("登陆密码由数字、字母或其组合而成，至少6位。", ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_pwd_revise_new_pwd, "new123");
		type(find, R.id.et_pwd_revise_new_pwd_again, "new123");
		find.findViewById(R.id.btn_pwd_revise_submit).performClick();
		waitForToast("身份证号码与注册信息不符");
		revise(Robolectric.buildActivity(ReviseLoginPwdActivity.class,
				new Intent().putExtra("userName", MOBILE)).setup().get(), "abc124", "xyz789");
		waitForToast("原登录密码错误");
		assertEquals("abc123", user.loginPwd);
	}

	/**
	 * A user whose review has passed and who has a card must set a pay password before changing
	 * the settlement card; once it is set, the save opens the bank info screen.
	 */
	@Test
	public void payPasswordStatusGatesTheSettlementCardChange() {
		final User user = loggedIn(MOBILE);
		user.status = "2";
		Card card = new Card();
		card.id = "1";
		card.cardNo = "6222020200112233445";
		card.bankName = "工商银行";
		card.bankCode = "102";
		card.holder = user.name;
		user.cards.add(card);
		final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		waitFor(new Condition() {
			public boolean holds() {
				return "用户身份资料审核通过".equals(text(info, R.id.ui_tv_user_info_explain));
			}
		});
		// The ID number keeps its first four and last four characters, with the ten between shown
		// as stars.
		assertEquals("1101**********002X", text(info, R.id.et_user_info_identity_card_no));
		info.findViewById(R.id.tv_bankinfo).performClick();
		Activity search = follow(info, com.galriren.mz.pay.BankInfoSearchActivity.class);
		search.findViewById(R.id.btn_bank_info_save).performClick();
		waitForToast("请先设置交易密码");
		Intent set = started(search, FindPayPwdActivity.class);
		assertEquals(3, set.getIntExtra("verifyType", 0));
		// Setting payPwd on the server's user lets the next save pass without going through the
		// pay-password job.
		user.payPwd = "pay123";
		search.findViewById(R.id.btn_bank_info_save).performClick();
		follow(search, com.galriren.mz.pay.BankInforActivity.class);
	}

	@Test
	public void aGestureNeedsFourPoints() {
		loggedIn(MOBILE);
		LockActivity set = Robolectric.buildActivity(LockActivity.class,
				new Intent().putExtra("setLock", true)).setup().get();
		// Three points are refused as soon as they are drawn.
		draw(set, 0, 1, 2);
		assertEquals("至少连接4个点", ShadowToast.getTextOfLatestToast());
		set.findViewById(R.id.save).performClick();
		assertEquals("请先绘制手势密码", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		// The pad keeps its gesture in preferences named after LocusPassWordView under the key
		// password, which is still unset.
		assertEquals("", app.getSharedPreferences(LocusPassWordView.class.getName(), Context.MODE_PRIVATE)
				.getString("password", ""));
	}

	/**
	 * Without compulsory set, the update dialog offers a negative button; declining leaves home
	 * open and starts nothing.
	 */
	@Test
	public void anOptionalUpdateMayBeDeclined() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.state.versionCode = "2";
		MenuActivity home = home();
		waitForDialog();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
