/*
 * Fetches the signed-in user's card entries from the server and shows each one as an image button
 * that opens BanKaView2. onCreate configures bitmapUtils and then starts searchTask with the
 * mobile number from AppContext. The task's onPostExecute turns the CRDCARDINFO reply into a list
 * and hands it to initView, which fills the bkt LinearLayout. bitmapUtils has to be set up before
 * the task finishes, because initView uses it to load each button's picture.
 */
package com.galriren.mz.pay.bank;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BanKaActivity2 extends BaseActivity{
	private LinearLayout ll;//子布局
	private BitmapUtils bitmapUtils;//工具类
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ban_ka_two);
		bitmapUtils =new BitmapUtils(this);  
		bitmapUtils.configDefaultLoadingImage(R.drawable.white_bg);//预加载图
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.white_bg);//失败显示图
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);//图片设置
		// The mobile number is sent by searchTask as the USRMP request parameter.
		String userName=((AppContext)getApplication()).getUserMobileNumber();
		searchTask st=new searchTask();
		st.execute(userName);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Adds one button per entry to the bkt layout, in list order; an empty list adds nothing.
	 * Button ids count up from 3250, so the third entry gets 3252. Each click listener captures
	 * its own entry map, so the extras it passes come from that row's BANK_CODE and BANK_URL.
	 */
	private void initView(List<Map<String, Object>> list) {
		List<Button>  btList=new ArrayList<Button>();
		ll=(LinearLayout)findViewById(R.id.bkt);
		for (int i = 0; i <list.size(); i++) {
			final Map<String, Object> maptemp = list.get(i);
			Button button=new Button(this);
			button.setHeight(250);
			button.setId(3250 + i);		
			bitmapUtils.display(button, StringUtils.object2String(maptemp.get("APPCRDPHOTO")));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(BanKaActivity2.this, BanKaView2.class);
					intent.putExtra("type",StringUtils.object2String(maptemp.get("BANK_CODE")));
					intent.putExtra("url",StringUtils.object2String(maptemp.get("BANK_URL")));
					startActivity(intent);
				}
			});
			ll.addView(button);
			btList.add(button);
		}
	}
	/**
	 * The progress dialog is created when the task object is constructed, which happens on the UI
	 * thread in onCreate.
	 */
	class searchTask extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd = new ProgressDialog(BanKaActivity2.this);
		@Override
		protected void onPreExecute() {
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("USRMP", arg0[0]);
			return NetCommunicate.getData(URLUtil.getURL(BanKaActivity2.this,
					"800810"), param);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				// 000000 means success, 099990 hands over to checkLogin, and any other code shows
				// the server's RSPMSG.
				if ("000000".equals(result.get("RSPCOD"))) {
					Object obj = result.get("CRDCARDINFO");
					// CRDCARDINFO arrives either as a list of card maps or as a single map. A
					// single map is wrapped in a one-element list so initView handles both alike;
					// any other type leaves the layout empty.
					if(obj instanceof List){
						initView((List<Map<String, Object>>)obj);
					}else if(obj instanceof Map){
						List<Map<String, Object>> list =new ArrayList<Map<String,Object>>();
						list.add((Map<String, Object>) obj);
						initView(list);
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(BanKaActivity2.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result means no usable reply came back from NetCommunicate.
				Toast.makeText(BanKaActivity2.this, "网络信号差，请稍候重试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

}
