/*
 * Lists quick-pay transactions one map per row and shows the amount and creation time as the
 * server sends them. Two codes in each row become Chinese labels: a pay type and a payment status.
 * Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.galriren.mz.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class QuickPayAdapter extends BaseAdapter
{
	private Context context;
	private List<Map<String, Object>> list;
	// 支付方式
	private String mPayType;
	// 交易结果
	private String mPayStatus;

	public QuickPayAdapter(Context mContext, List<Map<String, Object>> mlist)
	{
		context = mContext;
		list = mlist;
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

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		} else
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.quick_pay_item, null);
			holder.tv_PayType = (TextView) convertView.findViewById(R.id.tv_pay_type);
			holder.tv_Amount = (TextView) convertView.findViewById(R.id.tv_amount);
			holder.tv_PayTime = (TextView) convertView.findViewById(R.id.tv_pay_time);
			holder.tv_DealType = (TextView) convertView.findViewById(R.id.tv_deal_type);
			convertView.setTag(holder);
		}
		String strPayType = StringUtils.object2String(list.get(position).get("PAY_TYPE"));
		String strPayStatus = StringUtils.object2String(list.get(position).get("ORD_PAY_STATUS"));
		String strTxamt = StringUtils.object2String(list.get(position).get("TXAMT"));
		// mPayType and mPayStatus are fields but are rewritten on every getView call, so they only
		// ever hold the labels of the row bound last. Pay type codes other than the two listed are
		// shown as the raw code.
		if ("0402".equals(strPayType))
		{
			mPayType = "微信扫码(直连)";
		} else if ("0502".equals(strPayType))
		{
			mPayType = "支付宝扫码(直连)";
		} else
		{
			mPayType = strPayType;
		}
		// Any status other than 01 or 02, empty included, is shown as not traded.
		if ("01".equals(strPayStatus))
		{
			mPayStatus = "成功";
		} else if ("02".equals(strPayStatus))
		{
			mPayStatus = "失败";
		}else
		{
			mPayStatus = "未交易";
		}
		holder.tv_PayType.setText(mPayType);
		// TXAMT is shown as sent, with no scaling or rounding, so its unit is whatever the server
		// returns.
		holder.tv_Amount.setText(strTxamt + " 元");
		holder.tv_PayTime.setText(StringUtils.object2String(list.get(position).get("ORD_CRT_TIME")));
		holder.tv_DealType.setText(mPayStatus);

		return convertView;
	}

	class ViewHolder
	{
		TextView tv_PayType;

		TextView tv_Amount;

		TextView tv_PayTime;

		TextView tv_DealType;

	}
}
