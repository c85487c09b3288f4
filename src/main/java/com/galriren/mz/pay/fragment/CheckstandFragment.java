package com.galriren.mz.pay.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.galriren.mz.pay.R;

/**
 * The checkout tab: a strip of three tabs, swipe-card collection (TabOneFragment), quick pay
 * (TabTwoFragment) and the payment code (TabThreeFragment), each shown below it as a child.
 */
public class CheckstandFragment extends BaseFragment implements View.OnClickListener {

	private View layoutView;
	/** The tab shown; kept so that a rebuilt view shows the same one. */
	private int current = R.id.swiping_card;

	public static BaseFragment newInstance(int index) {
		BaseFragment fragment = new CheckstandFragment();
		fragment.setIndex(index);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutView = inflater.inflate(R.layout.checkstand_fragment, container, false);
		layoutView.findViewById(R.id.swiping_card).setOnClickListener(this);
		layoutView.findViewById(R.id.quick_payment).setOnClickListener(this);
		layoutView.findViewById(R.id.scan_pay).setOnClickListener(this);
		// The child is made anew with the view, so it reads the login state of this moment.
		showTab(current);
		return layoutView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != current) {
			showTab(v.getId());
		}
	}

	private void showTab(int id) {
		Fragment fragment;
		if (id == R.id.quick_payment) {
			fragment = TabTwoFragment.newInstance(1);
		} else if (id == R.id.scan_pay) {
			fragment = new TabThreeFragment();
		} else {
			fragment = new TabOneFragment();
		}
		current = id;
		((RadioButton) layoutView.findViewById(id)).setChecked(true);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).commitAllowingStateLoss();
	}
}
