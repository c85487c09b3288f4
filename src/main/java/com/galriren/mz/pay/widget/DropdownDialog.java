/*
 * A Dialog that keeps its title, rows and listener from the constructor and builds its content
 * only in onCreate. Each row is a plain one-line ArrayAdapter item over the caller's own list.
 */
package com.galriren.mz.pay.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.mz.pay.R;

import java.util.List;

/**
 * A titled pick list: tapping a row tells the listener and closes the dialog.
 */
public class DropdownDialog extends Dialog {

	private String title;
	private List<String> items;
	private DropdownDialogListItemClickListener listener;

	public DropdownDialog(Context context, String title, List<String> items,
			DropdownDialogListItemClickListener listener) {
		super(context);
		this.title = title;
		this.items = items;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform title bar has to be turned off before setContentView; the layout brings its
		// own title view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drop_down_dialog);
		((TextView) findViewById(R.id.drop_down_title)).setText(title);
		ListView lv = (ListView) findViewById(R.id.drop_down_lv);
		lv.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog is dismissed before the listener runs, and position indexes the
				// caller's list directly, so the text passed is exactly that row's item.
				dismiss();
				listener.onListItemClickListener(position, items.get(position));
			}
		});
	}
}
