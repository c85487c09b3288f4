/*
 * Inflates the activity_tab_my_three layout as this tab's view and keeps it in layoutView; no
 * listeners or other behaviour are added.
 */
package com.galriren.mz.pay.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.zxing.ViewfinderView;

public class TabThreeFragment extends BaseFragment {

	private static final String TAG = "TabOneFragment";
	private View layoutView;
	private ViewfinderView viewfinderView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment manager.
		layoutView = inflater.inflate(R.layout.activity_tab_my_three, container, false);

		return layoutView;
	}

}
