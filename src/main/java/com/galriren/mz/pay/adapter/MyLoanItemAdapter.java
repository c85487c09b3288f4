/*
 * Shows one row per map in the list, filling four text views of the my_loan_item layout from fixed
 * keys and loading an image from the path under FJPATH. The constructor sets up one image loader
 * for all rows. getView inflates a row only when no recycled view is given. It stores the
 * looked-up child views in a HolderView kept as the row's tag, so a reused row skips the lookups.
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

public class MyLoanItemAdapter extends BaseAdapter
{
	private List<Map<String,Object>> list;
	private Context context;
	private BitmapUtils bitmapUtils;
	/**
	 * The list is held by reference, not copied. While an image loads the launcher icon is shown,
	 * and pic03 is shown on failure. Images are decoded as RGB_565, two bytes per pixel instead of
	 * four.
	 */
	public MyLoanItemAdapter(Context context,List<Map<String,Object>> list)
	{
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.ic_launcher);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.pic03);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}
	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		// The id is the position itself, so an id follows the row's place in the list rather than
		// its data.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		HolderView holderView;
		if (convertView != null)
		{
			// A recycled row always carries the holder set in the inflate branch below, so this
			// cast holds.
			holderView = (HolderView) convertView.getTag();
		}else
		{
			holderView = new HolderView();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_loan_item, null);
			holderView.tv1 = (TextView)convertView.findViewById(R.id.tv1);
			holderView.tv2 = (TextView)convertView.findViewById(R.id.tv2);
			holderView.tv3 = (TextView)convertView.findViewById(R.id.tv3);
			holderView.tv4 = (TextView)convertView.findViewById(R.id.tv4);
			holderView.icon = (ImageView)convertView.findViewById(R.id.icon_pic);
			convertView.setTag(holderView);
		}
		Map<String, Object> map = list.get(position);
		// The key names fix which map entries must be present. Each value goes through
		// object2String before display.
		holderView.tv1.setText(StringUtils.object2String(map.get("CREDCHK_ID")));
		holderView.tv2.setText(StringUtils.object2String(map.get("CREA_DATE")));
		holderView.tv3.setText(StringUtils.object2String(map.get("CHK_DATE")));
		holderView.tv4.setText(StringUtils.object2String(map.get("STATUS")));
		// The load runs asynchronously into the row's ImageView, which a recycled row hands over
		// to the new row's path.
		bitmapUtils.display(holderView.icon, StringUtils.object2String(map.get("FJPATH")));
		return convertView;
	}
	class HolderView
	{
		TextView tv1;
		TextView tv2;
		TextView tv3;
		TextView tv4;
		ImageView icon;
	}

}
