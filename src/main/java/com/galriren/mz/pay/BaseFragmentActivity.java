package com.galriren.mz.pay;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galriren.mz.pay.utils.AppManager;

/**
 * The base of the fragment screens: like BaseActivity, it keeps AppManager's list of open
 * activities.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}
}
