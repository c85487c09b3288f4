/*
 * Shows one QR payment order per map. For each row it converts the fee from hundredths to yuan
 * with two decimals, turns a trade state code into a Chinese label, and rewrites a compact
 * timestamp into a readable one. Rows are recycled through a ViewHolder kept in the view tag, so
 * each field is set again on every getView call.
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

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QRAdapter extends BaseAdapter
{
	private Context context;
	private List<Map<String, Object>> list;

	public QRAdapter(Context context, List<Map<String, Object>> list)
	{
		super();
		this.context = context;
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.qr_adapter, null);
			holder.orderAmt = (TextView) convertView.findViewById(R.id.txamt);
			holder.orderDate = (TextView) convertView.findViewById(R.id.time);
			holder.orderStatus = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		}

		String txamt = StringUtils.object2String(list.get(position).get("total_fee"));
		// total_fee must be numeric text in hundredths; for example "1234" becomes 12.34.
		// parseDouble throws on empty or non-numeric text, and that exception is not caught here.
		Double dtxamt = (Double.parseDouble(txamt)) / 100;
		// The format uses the default locale, so separators follow the device. With a minimum of
		// two fraction digits, 500 shows as 5.00 and 1234567 as 12,345.67 in an English locale.
		NumberFormat number = NumberFormat.getNumberInstance();
		number.setMinimumFractionDigits(2);
		String ftxamt = number.format(dtxamt);
		holder.orderAmt.setText("￥" + ftxamt + "元");

		String tradestate = StringUtils.object2String(list.get(position).get("trade_state"));
		// Any state not in the chain below leaves the status text empty.
		String statetxt = "";
		if ("UNPAY".equals(tradestate))
		{
			statetxt = "未支付";
		} else if ("SUCCESS".equals(tradestate))
		{
			statetxt = "支付完成";
		} else if ("PAYING".equals(tradestate))
		{
			statetxt = "支付中";
		} else if ("FAIL".equals(tradestate))
		{
			statetxt = "支付失败";
		} else if ("SETTLE".equals(tradestate))
		{
			statetxt = "已清算";
		} else if ("UNKNOWN".equals(tradestate))
		{
			statetxt = "未知错误";
		} else if ("REFUND_FAI".equals(tradestate))
		{
			statetxt = "退款失败";
		} else if ("PART_REFUND".equals(tradestate))
		{
			statetxt = "部分退款";
		} else if ("REFUND".equals(tradestate))
		{
			statetxt = "已退款";
		}
		holder.orderStatus.setText(statetxt);

		try
		{
			// create_time must be 14 digits in yyyyMMddHHmmss order to parse. If parsing fails,
			// the trace is printed and the date view keeps whatever text a recycled row last had.
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Date date = sdf1.parse(StringUtils.object2String(list.get(position).get("create_time")));
			holder.orderDate.setText(sdf2.format(date));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// setMinimumHeight takes pixels, not density-independent units.
		convertView.setMinimumHeight(50);
		return convertView;
	}

	class ViewHolder
	{
		TextView orderAmt;
		TextView orderDate;
		TextView orderStatus;
	}
}
