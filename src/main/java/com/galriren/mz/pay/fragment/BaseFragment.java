package com.galriren.mz.pay.fragment;

import android.support.v4.app.Fragment;

/**
 * The base of the menu's tab fragments: each knows its tab index, for the host to use.
 */
public class BaseFragment extends Fragment {
	private int index;

	public void setIndex(int index) {
		this.index = index;
	}
}
