/*
 * Lists promotions as one picture each. For every row map, fill hands the ACTACCPHOTO address to
 * xUtils BitmapUtils, which loads the image into the row's ImageView.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

/**
 * 活动列表: one picture row per promotion of 800809 ACTACCIFN, loaded from ACTACCPHOTO.
 */
public class ActiveItem extends MapListAdapter {

	/**
	 * One loader per adapter, created with the adapter's context and reused for every row.
	 */
	private BitmapUtils bitmapUtils;

	public ActiveItem(List<Map<String, Object>> list, Context context) {
		super(context, list, R.layout.active_item);
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	protected void fill(View row, Map<String, Object> map) {
		bitmapUtils.display((ImageView) row.findViewById(R.id.iv), StringUtils.object2String(map.get("ACTACCPHOTO")));
	}
}
