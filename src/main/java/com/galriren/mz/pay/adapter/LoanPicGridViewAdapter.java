/*
 * Binds a list of picture entries to grid cells, each showing PICNAME as a title and the picture
 * from PICURL. One xUtils BitmapUtils built in the constructor loads every picture, with loan_pic
 * as both the loading and the failure image. Cells are cached through a HolderView stored in the
 * view's tag.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

public class LoanPicGridViewAdapter extends BaseAdapter{
	private Context context;
	private List<Map<String,Object>> list;
	private BitmapUtils bitmapUtils;
	
	public LoanPicGridViewAdapter(Context context,List<Map<String,Object>> list) {
		this.context=context;
		this.list=list;
		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.loan_pic);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.loan_pic);
		// RGB_565 decodes at two bytes per pixel with no alpha, half the memory of ARGB_8888.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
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

	class HolderView {
		ImageView iv;
		TextView tv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holderView;
		if (convertView != null) {
			holderView = (HolderView) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.grid__view_item2, null);
			holderView = new HolderView();
			holderView.iv = (ImageView) convertView
					.findViewById(R.id.gvi_iv_item_pic);
			holderView.tv = (TextView) convertView
					.findViewById(R.id.gvi_tv_item_title);
			convertView.setTag(holderView);
		}
		Map<String,Object> map=list.get(position);
		holderView.tv.setText(StringUtils.object2String(map.get("PICNAME")));
		String path=StringUtils.object2String(map.get("PICURL"));
		// Only a non-empty path is handed to BitmapUtils for loading.
		if(!"".equals(path)){
			bitmapUtils.display(holderView.iv,path);
		}else{
			// Clearing the drawable removes a picture left from a recycled cell, so loan_pic set
			// as the background shows through. That background stays on the view if it is reused
			// later.
			holderView.iv.setImageDrawable(null);
			holderView.iv.setBackgroundResource(R.drawable.loan_pic);
		}
		return convertView;
	}
	
}
