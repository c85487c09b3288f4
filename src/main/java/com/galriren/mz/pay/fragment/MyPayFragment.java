/*
 * Shows the user's account page: two header text views display the customer name and mobile number
 * read from the AppContext application object, and seven clickable rows lead to other screens.
 * Each click first reads the mobile number from AppContext. With no number, the user is sent to
 * the gesture lock screen or the login screen, depending on what SharedPreferences holds. With a
 * number, the activity mapped to the clicked row opens. The last row asks for confirmation, clears
 * the session fields in AppContext, puts the fragment tagged "4" into R.id.content and opens the
 * login screen.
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
import com.galriren.mz.pay.UserInfoActivity;
import com.galriren.mz.pay.activitys.AboutActivity;
import com.galriren.mz.pay.activitys.MyBankCards;
import com.galriren.mz.pay.activitys.RecordDetailChoose;
import com.galriren.mz.pay.lock.LockActivity;
import com.galriren.mz.pay.lock.LocusPassWordView;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.sqlite.MessageToSqlite;
import com.galriren.mz.pay.utils.ConnectionUtil;

public class MyPayFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvAvail, tvLeftMp, tvLeftName, tvLogin;
    private String accountName, userName, cardNo;
    private View view, layoutView;
    private MessageToSqlite sqlUtils;
    private static final String TAG = "MyAccountFragment";

    private static final int HOME_MY_ACCOUNT = 4;

    /**
     * Builds the fragment through the default constructor and passes the index through
     * BaseFragment.setIndex, so callers never construct it directly.
     */
    public static BaseFragment newInstance(int index) {
        BaseFragment fragment = new MyPayFragment();
        fragment.setIndex(index);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container. layoutView must be set before initView
        // runs, because every view lookup there goes through it.
        layoutView = inflater.inflate(R.layout.myself_fragment, container, false);
        userName = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
        initView();
        return layoutView;
    }

    @Override
    public void onResume() {
        // Name and number are read again on every resume, so the header picks up a login or logout
        // done in another activity since the fragment was created.
        userName = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
        String custName = ((AppContext) getActivity().getApplicationContext()).getCustName();
        tvLeftName.setText(custName);
        tvLeftMp.setText(userName);
        super.onResume();
        // The connectivity check runs after super.onResume, on every resume, and calls
        // ConnectionUtil.setNetworkMethod only when ConnectionUtil.isConn returns false.
        if (!ConnectionUtil.isConn(getActivity())) {
            ConnectionUtil.setNetworkMethod(getActivity());
        }
    }

    /**
     * Sets the two header fields that onResume writes to; the lifecycle calls onCreateView before
     * onResume, so they are set by then. All seven rows share this fragment as their click
     * listener.
     */
    private void initView() {
        tvLeftName = (TextView) layoutView.findViewById(R.id.left_name);
        tvLeftMp = (TextView) layoutView.findViewById(R.id.left_mp);
        layoutView.findViewById(R.id.tv1).setOnClickListener(this);
        layoutView.findViewById(R.id.tv2).setOnClickListener(this);
        layoutView.findViewById(R.id.tv3).setOnClickListener(this);
        layoutView.findViewById(R.id.tv4).setOnClickListener(this);
        layoutView.findViewById(R.id.tv5).setOnClickListener(this);
        layoutView.findViewById(R.id.tv6).setOnClickListener(this);
        layoutView.findViewById(R.id.tv7).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Login state comes from AppContext at click time rather than from the userName field, so
        // clearing the session elsewhere takes effect at the next click.
        String usermp = ((AppContext) getActivity().getApplicationContext()).getUserMobileNumber();
        if (usermp == null || "".equals(usermp)) {
            // A saved gesture password for the stored user opens the lock screen instead of the login screen
            SharedPreferences settings = getActivity().getSharedPreferences(LocusPassWordView.class.getName(),
                    Activity.MODE_PRIVATE);
            String usermp1 = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE)
                    .getString("username", "");
            String result = settings.getString("password", "");
            // The lock screen opens only when the stored gesture password starts with the saved
            // username. For example, a password beginning with the stored number opens
            // LockActivity, while an empty password opens LoginActivity. If the saved username is
            // empty, any non-empty password passes the startsWith test.
            if (result == null || "".equals(result) || !result.startsWith(usermp1)) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            } else {
                startActivity(new Intent(getActivity(), LockActivity.class));
            }
            // The toast is shown after either activity has been started.
            Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            // Rows tv1 to tv6 each open one activity; tv7 opens the switch-account dialog instead
            // of navigating.
            if (id == R.id.tv1) {
                startActivity(new Intent(getActivity(), RecordDetailChoose.class));
            } else if (id == R.id.tv2) {
                Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
                startActivity(intent);

            } else if (id == R.id.tv3) {
                Intent it = new Intent(getActivity(), UserInfoActivity.class);
                startActivity(it);
            } else if (id == R.id.tv4) {
                startActivity(new Intent(getActivity(), MyBankCards.class));
            } else if (id == R.id.tv5) {
                Intent it = new Intent(getActivity(), PwdManageActivity.class);
                startActivity(it);
            } else if (id == R.id.tv6) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            } else if (id == R.id.tv7) {
                switchingAccount();
            }
        }

    }

    /**
     * The confirm button clears the customer name, pin key and mobile number in AppContext before
     * replacing the fragment and starting LoginActivity; the cancel button only closes the dialog.
     * Until that reset, every row here treats the user as logged in.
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
                // The content area is replaced before the login screen opens, so the tagged
                // account fragment is showing when the user comes back.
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
     * Reuses the fragment already registered under tag "4", or else creates a MyAccountFragment
     * with index 4. The same tag is passed to replace, so later lookups find it.
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state, at the cost of the change possibly being lost on restore.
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
