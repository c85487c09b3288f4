/*
 * Binds one hotel's room types to rows showing name, average nightly price, breakfast and network
 * info. The breakfast and network lines come from fixed positions in each room's ADDITIONINFOLIST,
 * written as "DESP:CONTENT". Views are cached in a ViewHolder kept in each row's tag.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.mz.pay.R;

import java.util.ArrayList;
import java.util.Map;

public class HotelRoomAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Map<String, Object>> list;
	class ViewHolder {
		TextView tvRoomName;        // 房型
		TextView tvRoomPrice;       // 价格
		TextView tvNet;             // 网络
		TextView tvBreakfast;       // 早餐
	}
	public HotelRoomAdapter(Context mContext,ArrayList<Map<String,Object>> list) {
		this.mContext = mContext;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Recycled rows reuse the holder from their tag, so findViewById runs only for newly
		// inflated rows.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.hotel_query_detail_item, null);
			holder.tvRoomName = (TextView) convertView.findViewById(R.id.tv_hotel_query_detail_item_name);
			holder.tvRoomPrice = (TextView) convertView.findViewById(R.id.tv_hotel_query_detail_item_price);
			holder.tvNet=(TextView)convertView.findViewById(R.id.tv_hotel_query_detail_item_net);
			holder.tvBreakfast=(TextView)convertView.findViewById(R.id.tv_hotel_query_detail_item_breakfast);
			convertView.setTag(holder);
		}
		holder.tvRoomName.setText(list.get(position).get("ROOMTYPENAME").toString());
		// AVERAGEPRICE is concatenated, so for example 300 gives "￥300/每晚" and a missing value
		// prints "null".
		holder.tvRoomPrice.setText("￥"+list.get(position).get("AVERAGEPRICE")+"/每晚");
		// ADDITIONINFOLIST must be an ArrayList with at least three entries. Entry 0 is read as
		// breakfast and entry 2 as network, entry 1 is not shown, and fewer entries throw
		// IndexOutOfBoundsException.
		ArrayList<Map<String,Object>> additioninfolist=(ArrayList<Map<String,Object>>)list.get(position).get("ADDITIONINFOLIST");
		holder.tvBreakfast.setText(additioninfolist.get(0).get("DESP")+":"+additioninfolist.get(0).get("CONTENT"));
		holder.tvNet.setText(additioninfolist.get(2).get("DESP")+":"+additioninfolist.get(2).get("CONTENT"));
		return convertView;
	}

}
