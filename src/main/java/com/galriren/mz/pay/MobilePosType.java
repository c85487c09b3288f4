/*
 * Shows the card-reader models the logged-in user can bind and opens the binding screen for the
 * one tapped. onCreate starts QueryPosType with the user's mobile number; its background step
 * sends that number to the server, and on a success code its UI-thread step turns the returned GRP
 * value into posList and calls initView. initView has initData turn posList into icon-and-title
 * grid cells, and a tap on a cell passes that row's ENM_DAT_OPT code to boundPos, which picks the
 * target activity and its extras. posList must be filled before initView runs, because initData
 * and the click handler both read it.
 */
package com.galriren.mz.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.galriren.mz.pay.adapter.MainGridViewAdapter;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.mz.pay.mobilepos.BBPOSBlueTooth;
import com.galriren.mz.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.mz.pay.mobilepos.I21BluetoothActivity;
import com.galriren.mz.pay.mobilepos.LiandiActivity;
import com.galriren.mz.pay.mobilepos.POS08Activity;
import com.galriren.mz.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.mz.pay.mobilepos.PayByEmvCardActivity;
import com.galriren.mz.pay.mobilepos.Pos06Activity;
import com.galriren.mz.pay.mobilepos.Pos07Activity;
import com.galriren.mz.pay.mobilepos.PosL02Activity;
import com.galriren.mz.pay.mobilepos.PosL09Activity;
import com.galriren.mz.pay.mobilepos.PosX02ActivityNew;
import com.galriren.mz.pay.mobilepos.PosX07Activity;
import com.galriren.mz.pay.mobilepos.PosX09Activity;
import com.galriren.mz.pay.mobilepos.PosX0A;
import com.galriren.mz.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.Common;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobilePosType extends BaseActivity implements View.OnClickListener {

	private GridView gv;
	/**
	 * Server rows, one per reader type, each read for ENM_DAT_OPT (the type code) and ENM_RMK (the
	 * display title); null until the query succeeds.
	 */
	private List<Map<String, Object>> posList;
	private String[] posNames;
	private int[] posDrawables;
	/**
	 * Grid cells keyed "title" and "drawableid"; cell i is built from posList row i, and one blank
	 * cell may follow the last row.
	 */
	private List<Map<String, Object>> adapterList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		// The mobile number is the task's only parameter and arrives in doInBackground as
		// params[0].
		String usermp = ((AppContext) getApplication()).getUserMobileNumber();
		QueryPosType task = new QueryPosType();
		// The grid is filled only when this task completes with a success code, so on any failure
		// the screen keeps just its back button.
		task.execute(usermp);
		// In onCreate, only the back view gets this activity as its click listener.
		findViewById(R.id.back).setOnClickListener(this);
	}

	private void initView() {
		initData();
		// The cell height of 180dp is converted to pixels for the current screen density.
		MainGridViewAdapter adapter = new MainGridViewAdapter(this, adapterList, Common.dip2px(this, 180));
		gv = (GridView) findViewById(R.id.main_grid_view);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores taps on the padding cell: with 3 rows initData makes 4 cells, and
				// position 3 fails 3 < 3, so nothing opens.
				if (position < posList.size()) {
					String posType = posList.get(position).get("ENM_DAT_OPT").toString();
					boundPos(posType);
				}
			}
		});
	}

	/**
	 * Each branch opens a model-specific binding screen. Some models get only a "BRUSH_INTENT"
	 * label string, while others get an OrderBean whose order type is the binding label, and many
	 * of those also carry an EmvCardInfo whose tratyp repeats the code, so one activity can serve
	 * several models (L08 and X08 both open QPOSBluetoothActivity). Codes with no branch,
	 * including "02" and "04", which initData still draws, end in the unsupported-model toast.
	 */
	private void boundPos(String posType) {
		if ("03".equals(posType)) {
			Intent intent = new Intent(MobilePosType.this, PayByEmvCardActivity.class);
			intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
			startActivity(intent);
		} else if ("05".equals(posType)) {
			Intent intent = new Intent(MobilePosType.this, PayByAiShuaRadioActivtiy.class);
			intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
			startActivity(intent);
		} else if ("06".equals(posType)) {
			Intent intent = new Intent(MobilePosType.this, Pos06Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		} else if ("07".equals(posType)) {
			Intent intent = new Intent(MobilePosType.this, Pos07Activity.class);
			intent.putExtra("BRUSH_INTENT", "绑定刷卡器");
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		} else if ("08".equals(posType)) {
			Intent intent = new Intent(MobilePosType.this, POS08Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			intent.putExtra("orderInfo", orderInfo);
			// Unlike the EmvCardInfo branches, "08" passes its type code as a separate "tratyp"
			// extra.
			intent.putExtra("tratyp", "08");
			startActivity(intent);
		} 
		else if ("L01".equals(posType)) {
			Intent intent = new Intent(MobilePosType.this, BluetoothActivity.class);
			intent.putExtra("BRUSH_INTENT", "绑定刷卡器");
			startActivity(intent);
		}
		else if ("L02".equals(posType)) {
			Intent intent  = new Intent(MobilePosType.this, PosL02Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("L02");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
		else if("L03".equals(posType)){
			// L03 is listed by the server but gets the same "model not supported yet" toast as
			// unknown codes.
			Toast.makeText(MobilePosType.this, "暂不支持的刷卡器型号", Toast.LENGTH_SHORT).show();
		}
		else if("L04".equals(posType)){
			Intent intent = new Intent(MobilePosType.this,BBPOSBlueTooth.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
		else if("L08".equals(posType)){
            Intent intent = new Intent(MobilePosType.this,QPOSBluetoothActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("L08");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
		else if ("X02".equals(posType)) {
			Intent intent  = new Intent(MobilePosType.this, PosX02ActivityNew.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("X02");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
		else if ("X05".equals(posType)) {
            Intent intent = new Intent(MobilePosType.this,I21BluetoothActivity.class); 
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}else if ("X08".equals(posType)) {
			Intent intent  = new Intent(MobilePosType.this, QPOSBluetoothActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("X08");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}else if ("L09".equals(posType)) {
			Intent intent  = new Intent(MobilePosType.this, PosL09Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("L09");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}else if ("X09".equals(posType)) {
			Intent intent  = new Intent(MobilePosType.this, PosX09Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("X09");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}else if ("X04".equals(posType)){
			//X04启动BBPOSBlueActivity
            Intent intent = new Intent(MobilePosType.this,BBPOSBlueActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("X04");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}else if("X0A".equals(posType)){
			Intent intent  = new Intent(MobilePosType.this, PosX0A.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("X0A");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}else if ("X07".equals(posType)) {
			Intent intent  = new Intent(MobilePosType.this, PosX07Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			EmvCardInfo emvCard = new EmvCardInfo();
			emvCard.setTratyp("X07");
			orderInfo.setEmvCardInfo(emvCard);
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}else {
			Toast.makeText(MobilePosType.this, "暂不支持的刷卡器型号", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds adapterList from posList in the same order, one cell per row, so a grid position maps
	 * straight back to its posList row.
	 */
	private void initData() {
		adapterList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < posList.size(); i++) {
			Map<String, Object> map = posList.get(i);
			Map<String, Object> adapterMap = new HashMap<String, Object>();
			adapterMap.put("title", StringUtils.object2String(map.get("ENM_RMK")));
			// Appending "" turns a missing code into the text "null", which matches no case and
			// falls to the blank image.
			String type = map.get("ENM_DAT_OPT") + "";
			if ("02".equals(type)) {
				adapterMap.put("drawableid", R.drawable.white_bg);
			} else if ("03".equals(type)) {
				adapterMap.put("drawableid", R.drawable.pos04);
			} else if ("04".equals(type)) {
				adapterMap.put("drawableid", R.drawable.pos04);
			} else if ("05".equals(type)) {
				adapterMap.put("drawableid", R.drawable.pos05);
			} else if ("06".equals(type)) {
				adapterMap.put("drawableid", R.drawable.pos06);
			} else if ("07".equals(type)) {
				adapterMap.put("drawableid", R.drawable.pos07);
			} else if ("08".equals(type)) {
				adapterMap.put("drawableid", R.drawable.pos08);
			} else if ("L01".equals(type)) {
				adapterMap.put("drawableid", R.drawable.posl01);
			}else if ("L02".equals(type)) {
				adapterMap.put("drawableid", R.drawable.posl02);
			}
			else if("L03".equals(type)){
				adapterMap.put("drawableid", R.drawable.white_bg);
			}
			else if("L04".equals(type)){
				adapterMap.put("drawableid", R.drawable.posl04);
			}
			else if("L08".equals(type)){
				adapterMap.put("drawableid", R.drawable.l08);
			}
			else if ("X05".equals(type)) {
				adapterMap.put("drawableid", R.drawable.x05);
			}else if ("X08".equals(type)) {
				adapterMap.put("drawableid", R.drawable.x08);
			}else if ("L09".equals(type)) {
				adapterMap.put("drawableid", R.drawable.posl09);
			}else if ("X04".equals(type)) {
				adapterMap.put("drawableid", R.drawable.posx04);
			}else if ("X0A".equals(type)) {
				adapterMap.put("drawableid", R.drawable.posx0a);
			}else if ("X07".equals(type)) {
				adapterMap.put("drawableid", R.drawable.posx07);
			}
			else if ("X02".equals(type)) {
				adapterMap.put("drawableid", R.drawable.posx06);
			}
			else if ("X09".equals(type)) {
				adapterMap.put("drawableid", R.drawable.posx09);
			}
			else {
				adapterMap.put("drawableid", R.drawable.white_bg);
			}
			adapterList.add(adapterMap);
		}
		// pad with a blank cell so the item count is even
		if (adapterList.size() % 2 != 0) {
			// The blank cell has no posList row behind it, which is why the click handler checks
			// the position against posList.size(); an empty posList gives 0 cells and no padding,
			// since 0 is even.
			Map<String, Object> whiteMap = new HashMap<String, Object>();
			whiteMap.put("title", "");
			whiteMap.put("drawableid", R.drawable.white_bg);
			adapterList.add(whiteMap);
		}
	}

	@Override
	public void onClick(View v) {
		// These are separate if statements, not else-ifs; each tests a different id, so at most
		// one branch runs for a given view.
		if (v.getId() == R.id.mpt_btn_bbpos) {
			Intent intent = new Intent(MobilePosType.this, PayByEmvCardActivity.class);
			intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
			startActivity(intent);
		}
		if (v.getId() == R.id.mpt_btn_ai_shua) {
			Intent intent = new Intent(MobilePosType.this, PayByAiShuaRadioActivtiy.class);
			intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
			startActivity(intent);
		}
		if (v.getId() == R.id.mpt_btn_new_land) {
			Intent intent = new Intent(MobilePosType.this, Pos06Activity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
		if (v.getId() == R.id.mpt_btn_lian_di) {
			Intent intent = new Intent(MobilePosType.this, LiandiActivity.class);
			intent.putExtra("BRUSH_INTENT", "绑定刷卡器");
			startActivity(intent);
		}
		if (v.getId() == R.id.mpt_btn_ai_shua_bt) {
			Intent intent = new Intent(MobilePosType.this, BluetoothActivity.class);
			intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
			startActivity(intent);
		}
		if (v.getId() == R.id.mpt_btn_bbpos_bt) {
			Intent intent = new Intent(MobilePosType.this, BBPOSBlueToothActivity.class);
			OrderBean orderInfo = new OrderBean();
			orderInfo.setOrderType("绑定刷卡器");
			intent.putExtra("orderInfo", orderInfo);
			startActivity(intent);
		}
		if (v.getId() == R.id.mpt_btn_lian_di_bt) {
			// This button only shows an "under construction, stay tuned" toast and opens no
			// screen.
			Toast.makeText(MobilePosType.this, "建设中，敬请期待！", Toast.LENGTH_SHORT).show();
		}
		if (v.getId() == R.id.back) {
			// Closing this activity returns to the screen that started it.
			finish();
		}
	}

	/**
	 * Fetches the reader types for one mobile number off the UI thread; the result map is handed
	 * to onPostExecute, where null means no usable response.
	 */
	class QueryPosType extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is built with the activity as its context and a "please wait" message.
			pd = new ProgressDialog(MobilePosType.this);
			pd.setMessage("请稍后...");
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {

			Map<String, Object> map = new HashMap<String, Object>();
			// The request body holds only the user's mobile number, under the key USRMP.
			map.put("USRMP", params[0]);

			// URLUtil builds the request address from the activity context and this transaction
			// code.
			String url = URLUtil.getURL(MobilePosType.this, "800806"); // 返回POS类型
			// Whatever NetCommunicate.getData returns, including null, goes unchanged to
			// onPostExecute, which treats null as a poor network signal.
			return NetCommunicate.getData(url, map);

		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) { // 如果返回的响应码=000000
					Object obj = result.get("GRP");
					// GRP can arrive as a single map or as a list; a single map is wrapped in a
					// one-element list so initData and the click handler always see a list.
					if (obj instanceof Map) {
						posList = new ArrayList<Map<String, Object>>();
						Map<String, Object> map = (Map<String, Object>) obj;
						posList.add(map);
					} else if (obj instanceof List) {
						posList = (List<Map<String, Object>>) obj;
					} else {
						// Any other GRP value, including none, gives an empty list, so initView
						// still runs and the grid shows no cells.
						posList = new ArrayList<Map<String, Object>>();
					}
					initView();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					// This code is handed to checkLogin instead of being shown as a message.
					checkLogin();
				} else {
					// Any other response code shows the server's RSPMSG text as a toast.
					Toast.makeText(MobilePosType.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result means getData produced no response, reported as a poor network
				// signal.
				Toast.makeText(MobilePosType.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

}
