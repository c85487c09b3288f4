/*
 * Shows the personal-center page: the customer name and mobile number from the AppContext
 * application object fill two text views on every resume, and nine tappable areas lead to other
 * screens. A click with no mobile number in AppContext goes to login(), which opens the gesture
 * lock screen or the login screen depending on SharedPreferences. Otherwise an if chain and a
 * switch map the view id to an activity. switchingAccount and replaceLoginFragment clear the
 * session after confirmation, place the fragment tagged "4" in R.id.content and open the login
 * screen.
 */
package com.galriren.mz.pay.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.LoginActivity;
import com.galriren.mz.pay.PwdManageActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.activitys.AboutActive;
import com.galriren.mz.pay.activitys.AboutActivity;
import com.galriren.mz.pay.activitys.AccountManagementActivity;
import com.galriren.mz.pay.activitys.ChongQianList;
import com.galriren.mz.pay.activitys.FeedBackActivity;
import com.galriren.mz.pay.activitys.MyBankCards;
import com.galriren.mz.pay.activitys.RecordDetailChoose;
import com.galriren.mz.pay.lock.LockActivity;
import com.galriren.mz.pay.lock.LocusPassWordView;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.utils.ConnectionUtil;

public class PersonalCenterFragment extends BaseFragment implements View.OnClickListener {

	private View layoutView;
	private TextView mUserName, mUserId,mUserPhone;
	private String mPhoneNum;
	private static final int HOME_MY_ACCOUNT = 4;

	/**
	 * Builds the fragment through the default constructor and stores the index with
	 * BaseFragment.setIndex.
	 */
	public static BaseFragment newInstance(int index) {
		BaseFragment fragment = new PersonalCenterFragment();
		fragment.setIndex(index);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching to the container. The two header views are looked up here so
		// that onResume, which the lifecycle calls later, can write to them.
		layoutView = inflater.inflate(R.layout.personal_center_fragment, container, false);
		mUserName = (TextView) layoutView.findViewById(R.id.user_name);
		mUserId = (TextView) layoutView.findViewById(R.id.user_id);
		initView();
		return layoutView;
	}

	@Override
	public void onResume() {
		// The name and number are re-read from AppContext on each resume, so changes made in other
		// activities show when this page returns to the front.
		String custName = ((AppContext) getActivity().getApplicationContext()).getCustName();
		mPhoneNum = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
		mUserName.setText(custName);
		mUserId.setText(mPhoneNum);
		super.onResume();
		// On every resume, ConnectionUtil.setNetworkMethod is called only when
		// ConnectionUtil.isConn reports no connection.
		if (!ConnectionUtil.isConn(getActivity())) {
			ConnectionUtil.setNetworkMethod(getActivity());
		}
	}

	/**
	 * All nine registered views share this fragment as their listener, and onClick tells them
	 * apart by id.
	 */
	private void initView() {
		layoutView.findViewById(R.id.account_management).setOnClickListener(this);
		layoutView.findViewById(R.id.my_indent).setOnClickListener(this);
		layoutView.findViewById(R.id.cqm).setOnClickListener(this);
		layoutView.findViewById(R.id.problem_feedback).setOnClickListener(this);
		layoutView.findViewById(R.id.pc_grid).setOnClickListener(this);
		layoutView.findViewById(R.id.pc_grid_1).setOnClickListener(this);
		layoutView.findViewById(R.id.pc_grid_4).setOnClickListener(this);
		layoutView.findViewById(R.id.pc_grid_5).setOnClickListener(this);
		layoutView.findViewById(R.id.pc_grid_6).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Login state is read from AppContext at the moment of the click, not from the mPhoneNum
		// field set in onResume.
		String usermp = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
		if (usermp == null || "".equals(usermp)) {
			login();
		} else {
			// For each click both the if chain and the switch below are evaluated. Each registered
			// id matches a branch in one of them, and an id matched by neither does nothing.
			if (id == R.id.account_management) {
				startActivity(new Intent(getActivity(), AccountManagementActivity.class));
			} else if (id == R.id.tv2) {
				Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
				startActivity(intent);
			} else if (id == R.id.my_indent) {
				Intent it = new Intent(getActivity(), RecordDetailChoose.class);
				startActivity(it);
			} else if (id == R.id.cqm) {
				Intent it = new Intent(getActivity(), ChongQianList.class);
				startActivity(it);
			} else if (id == R.id.problem_feedback) {
				startActivity(new Intent(getActivity(), FeedBackActivity.class));
			} else if (id == R.id.tv6) {
				startActivity(new Intent(getActivity(), AboutActivity.class));
			} else if (id == R.id.tv7) {
				switchingAccount();
			}

			switch (id) {
			case R.id.pc_grid:
				startActivity(new Intent(getActivity(), MyBankCards.class));
				break;
			case R.id.pc_grid_1:
				startActivity(new Intent(getActivity(), AboutActive.class));
				break;
			case R.id.pc_grid_4:
				Intent intent4 = new Intent(getActivity(), PwdManageActivity.class);
				startActivity(intent4);
				break;
			case R.id.pc_grid_5:
				Intent intent5 = new Intent(getActivity(), AuthenticationActivity.class);
				startActivity(intent5);
				break;
			}
		}
	}

	/**
	 * Checks AppContext for a mobile number again and acts only when it is null or empty.
	 */
	private void login() {
		String usermp1 = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
		if (usermp1 == null || "".equals(usermp1)) {
			// A saved gesture password for the stored user opens the lock screen instead of the login screen
			SharedPreferences settings = getActivity().getSharedPreferences(LocusPassWordView.class.getName(),
					Activity.MODE_PRIVATE);
			String usermp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE)
					.getString("username", "");
			String result = settings.getString("password", "");
			// The lock screen opens only when the stored gesture password starts with the username
			// saved in the "config" preferences. For example, a password that begins with the
			// stored number opens LockActivity, and an empty password opens LoginActivity. An
			// empty saved username makes startsWith true for any non-empty password.
			if (result == null || "".equals(result) || !result.startsWith(usermp)) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LockActivity.class));
			}
			// The toast follows whichever activity was started.
			Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The confirm button resets the three session fields in AppContext, then replaces the content
	 * fragment and opens LoginActivity; the cancel button only closes the dialog.
	 */
	private void switchingAccount() {
		String usermp1 = ((AppContext) getActivity().getApplication()).getUserMobileNumber();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("您确定要切换账号吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((AppContext) getActivity().getApplicationContext()).setCustName(null);
				((AppContext) getActivity().getApplicationContext()).setPinKey(null);
				((AppContext) getActivity().getApplicationContext()).setUserMobileNumber(null);
				// The fragment is swapped before LoginActivity starts, so the tagged account
				// fragment is in place when the user returns.
				replaceLoginFragment();
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Looks up the fragment tagged "4" and creates a MyAccountFragment with index 4 only when none
	 * exists. The same tag is passed to replace so the next lookup finds it.
	 * commitAllowingStateLoss permits committing after the activity has saved its state, and the
	 * change may be dropped on restore.
	 */
	public void replaceLoginFragment() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		BaseFragment fragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
				HOME_MY_ACCOUNT + "");
		if (fragment == null) {
			fragment = MyAccountFragment.newInstance(HOME_MY_ACCOUNT);
		}
		ft.replace(R.id.content, fragment, HOME_MY_ACCOUNT + "");
		ft.commitAllowingStateLoss();
	}
}
