/*
 * Binds flight search results, each a map, to list rows. The departure and arrival airport names
 * are the same for every row and come from the constructor. Each row shows the carrier name, the
 * flight number, aircraft type, times, the price of the first seat entry, and the
 * airport-construction and fuel fees. Views are cached in a ViewHolder stored in the row's tag.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirTicketAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, Object>> list;
	private String startAirline;//始发机场
	/**
	 * Arrival airport name, shown on every row like startAirline.
	 */
	private String endAirline;
	class ViewHolder {
		TextView tvAirCo;//航空公司名称
		TextView tvAirFlight;//航班号
		TextView tvAirPtype;//机型
		TextView tvAirGoTime;//起飞时间
		TextView tvAirToTime;//降落时间
		TextView tvAirDep;//始发机场
		TextView tvAirArr;//目的机场
		TextView tvAirPrice;//价格
		TextView tvJjAndRy;//机建+燃油
	}
	
	public AirTicketAdapter(Context mContext,
			ArrayList<HashMap<String, Object>> list,String startAirline,String endAirline) {
		this.mContext = mContext;
		this.list = list;
		this.startAirline=startAirline;
		this.endAirline=endAirline;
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
		// A recycled row already carries its ViewHolder in its tag, so lookups happen only when a
		// row is first inflated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.air_ticket_query_item, null);
			holder.tvAirCo = (TextView) convertView.findViewById(R.id.tv_air_ticket_query_air_co);
			holder.tvAirFlight = (TextView) convertView.findViewById(R.id.tv_air_ticket_query_flight);
			holder.tvAirPtype = (TextView) convertView.findViewById(R.id.tv_air_ticket_query_ptype);
			holder.tvAirGoTime=(TextView)convertView.findViewById(R.id.tv_air_ticket_query_go_time);
			holder.tvAirToTime=(TextView)convertView.findViewById(R.id.tv_air_ticket_query_to_time);
			holder.tvAirDep=(TextView)convertView.findViewById(R.id.tv_air_ticket_query_dep);
			holder.tvAirArr=(TextView)convertView.findViewById(R.id.tv_air_ticket_query_arr);
			holder.tvAirPrice=(TextView)convertView.findViewById(R.id.tv_air_ticket_query_price);
			holder.tvJjAndRy=(TextView)convertView.findViewById(R.id.tv_air_ticket_query_jj_and_ry);
			convertView.setTag(holder);
		}
		Map<String,Object> map=list.get(position);
		// The first two characters of FLIGHT are taken as the airline code, e.g. "XY1234" gives
		// "XY". FLIGHT must have at least two characters.
		String airCo=airlineId2name(map.get("FLIGHT").toString().substring(0, 2));
		holder.tvAirCo.setText(airCo);
		holder.tvAirFlight.setText(map.get("FLIGHT").toString());
		holder.tvAirPtype.setText("机型："+map.get("PTYPE").toString());
		holder.tvAirGoTime.setText(map.get("GO_TIME").toString());
		holder.tvAirToTime.setText(map.get("TO_TIME").toString());
		holder.tvAirDep.setText(startAirline);
		holder.tvAirArr.setText(endAirline);
		// DATA may be a list of seat maps or a single map; a single map is wrapped in a
		// one-element list. Any other type leaves seatList null, and the next access throws.
		Object obj=map.get("DATA");
		List<Map<String,Object>> seatList=null;
		if(obj instanceof List){
			seatList=(List<Map<String,Object>>)obj;
		}else if(obj instanceof Map){
			seatList=new ArrayList<Map<String,Object>>();
			seatList.add((HashMap<String,Object>)obj);
		}
		// Only the first seat entry's PRICE_SALE is shown, with the suffix meaning "from".
		holder.tvAirPrice.setText(seatList.get(0).get("PRICE_SALE").toString()+"元起");
		// JJ goes through toString, so it must be non-null. RY is concatenated directly, so a
		// missing value prints "null".
		holder.tvJjAndRy.setText("￥"+map.get("JJ").toString()+"(机建)+￥"+map.get("RY")+"(燃油)/人");
		
		return convertView;
	}
	
	/**
	 * 航空公司id转名称
	 * @param airlineId  航空公司id
	 * @return  航空公司名称
	 */
	public String airlineId2name(String airlineId) {
		// The array is reloaded on every call. Each entry is comma-separated, with the name at
		// index 1. The first entry containing the id anywhere as a substring wins, and null is
		// returned when none matches.
		String[] airlines = mContext.getResources().getStringArray(
				R.array.airlines);
		for (int i = 0; i < airlines.length; i++) {
			if (airlines[i].indexOf(airlineId) != -1) {
				return airlines[i].split(",")[1];
			}
		}
		return null;
	}
	
}
