package com.galriren.mz.pay.widget;

/**
 * Told which row of a DropdownDialog was tapped: its position and its text.
 */
public interface DropdownDialogListItemClickListener {

	void onListItemClickListener(int position, String menuItem);
}
