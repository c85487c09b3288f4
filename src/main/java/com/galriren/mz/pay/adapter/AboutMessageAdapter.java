/*
 * Binds a list of MessageBean to rows showing title, content, a marker and a date. getView reuses
 * the recycled row but looks up its child views on every call, because no holder is cached. The
 * date is rebuilt from the first eight characters of the bean's time string, parsed as yyyyMMdd
 * and shown as yyyy-MM-dd.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.beans.MessageBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AboutMessageAdapter extends BaseAdapter {
	private ArrayList<MessageBean> beanlist;
	private Context mContext;
	private LayoutInflater inflater;

	public AboutMessageAdapter(Context context, ArrayList<MessageBean> list) {
		super();
		this.mContext = context;
		this.beanlist = list;
		inflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return beanlist.size();
	}

	public Object getItem(int position) {
		return beanlist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View converView, ViewGroup parent) {
		if (converView == null) {
			converView = inflater.inflate(R.layout.about_message_item, null);
		}
		MessageBean message = beanlist.get(position);
		TextView tvTitle = (TextView) converView
				.findViewById(R.id.tv_about_message_title);
		// Prefixing with "" turns a null title into the text "null" instead of failing.
		tvTitle.setText("" + message.getTitle());
		TextView tvContent = (TextView) converView
				.findViewById(R.id.tv_about_message_content);
		String flag = message.getFlag();
		TextView tvShowMessage = (TextView) converView
				.findViewById(R.id.tv_show_message);
		// Flag "1" hides the marker. Any other value, including null, shows it. INVISIBLE keeps
		// the marker's space so row layout does not shift.
		if ("1".equals(flag)) {
			tvShowMessage.setVisibility(View.INVISIBLE);
		} else {
			tvShowMessage.setVisibility(View.VISIBLE);
		}
		tvContent.setText("" + message.getContent());

		TextView tvTime = (TextView) converView
				.findViewById(R.id.tv_about_message_time);
		Date date;
		try {
			// A time string shorter than eight characters throws StringIndexOutOfBoundsException,
			// which is not caught. A ParseException is only logged, and the time text is left
			// unchanged.
			date = new SimpleDateFormat("yyyyMMdd").parse(message.getTime()
					.subSequence(0, 8).toString());
			String now = new SimpleDateFormat("yyyy-MM-dd").format(date);
			tvTime.setText(now);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return converView;
	}

}
