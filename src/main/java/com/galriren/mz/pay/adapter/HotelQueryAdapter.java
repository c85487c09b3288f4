/*
 * Binds hotel search results to rows with picture, name, star label, rating and comment count,
 * lowest price and address. The constructor creates one ImageLoader that callers can fetch, and
 * setFlagBusy stores a flag that getView reads before loading a picture. Views are cached in a
 * ViewHolder kept in each row's tag. Every field the row reads is converted with toString, so each
 * key must be present.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 酒店查询列表适配器
 * 
 */
public class HotelQueryAdapter extends BaseAdapter {
	private ArrayList<Map<String, Object>> list;
	private Context mContext;

	private ImageLoader mImageLoader;

	private boolean mBusy = false;

	public HotelQueryAdapter(Context mContext,
			ArrayList<Map<String, Object>> list) {
		this.mContext = mContext;
		this.list = list;
		mImageLoader = new ImageLoader(mContext, true);
	}

	/**
	 * Exposes the adapter's own loader so the owner can work with the same instance that getView
	 * uses.
	 */
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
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
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.hotel_query_list_item, null);
			holder.ivPic = (ImageView) convertView
					.findViewById(R.id.iv_hotel_query_list_item_pic);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_hotel_query_list_item_name);
			holder.tvStar = (TextView) convertView
					.findViewById(R.id.tv_hotel_query_list_item_star);
			holder.tvPrcie = (TextView) convertView
					.findViewById(R.id.tv_hotel_query_list_item_price);
			holder.tvAddr = (TextView) convertView
					.findViewById(R.id.tv_hotel_query_list_item_addr);
			convertView.setTag(holder);
		}
		String url = list.get(position).get("PICURL").toString();
		// STARCODE must be an integer string; anything else throws NumberFormatException.
		int starNo = Integer.parseInt(list.get(position).get("STARCODE")
				.toString());
		String star = null;
		// Codes 0 to 5 map to a label, with 0 meaning budget. Any other code leaves star null, so
		// the text begins with "null".
		switch (starNo) {
		case 0:
			star = "经济型";
			break;
		case 1:
			star = "一星级";
			break;
		case 2:
			star = "二星级";
			break;
		case 3:
			star = "三星级";
			break;
		case 4:
			star = "四星级";
			break;
		case 5:
			star = "五星级";
			break;

		}
		String rating = list.get(position).get("RATING").toString();
		String totalCommentCount = list.get(position).get("TOTALCOMMENTCOUNT")
				.toString();
		holder.tvName.setText(list.get(position).get("HOTELNAME").toString());
		holder.tvStar.setText(star + "　" + rating + "分" + "/" + totalCommentCount
				+ "条评论");
		holder.tvPrcie.setText(list.get(position).get("LOWESTPRICE").toString()
				+ "起");
		holder.tvAddr.setText(list.get(position).get("ADDRESS").toString());
		// The placeholder is set first so a recycled row does not keep the previous hotel's
		// picture while the new one loads.
		holder.ivPic.setImageResource(R.drawable.ic_launcher);
		if (!mBusy) {
			mImageLoader.DisplayImage(url, holder.ivPic, false);
		} else {
			mImageLoader.DisplayImage(url, holder.ivPic, false);
		}
		return convertView;
	}

	class ViewHolder {
		/** 图片 */
		ImageView ivPic;
		/** 酒店名字 */
		TextView tvName;
		/** 酒店星级 */
		TextView tvStar;
		/** 酒店价格 */
		TextView tvPrcie;
		/** 酒店地址 */
		TextView tvAddr;
	}
}
