/*
 * Shows each map of a list as a single line of text, the value under "ARG0", in the
 * deal_record_condition row layout. A missing ARG0 shows as an empty line.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.View;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 查询条件列表: one line per row, the text of the row's "ARG0".
 */
public class AdapterOneLine extends MapListAdapter {

	public AdapterOneLine(Context context, List<Map<String, Object>> list) {
		super(context, list, R.layout.deal_record_condition);
	}

	@Override
	protected void fill(View row, Map<String, Object> map) {
		setText(row, R.id.text1, StringUtils.object2String(map.get("ARG0")));
	}
}
