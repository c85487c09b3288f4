/*
 * Collects the photos a credential needs and submits them as one request. UploadConditionTask
 * sends the stored user number and CRED_ID, and builds listName from the GRP field of the reply.
 * initView then adds one row per entry: a button and a label. Each button opens the camera with
 * its own id as the request code, and onActivityResult decodes the photo, shows it on that button
 * and stores it as a string on the matching ImageBean. The next button runs ApplyLoan only when
 * every bean has a picture. A camera result that arrives before listName exists is kept in
 * pendingPicCode and applied once the rows are built.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowMsgActivity;
import com.galriren.mz.pay.beans.ImageBean;
import com.galriren.mz.pay.loader.Files;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.BitmapUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadLoanPic extends BaseActivity implements OnClickListener {
	
	/**
	 * Every capture writes to this same file in the Files.mkdir folder, so it holds only the
	 * latest photo. getBitmap must therefore read it in the result of the capture that wrote it.
	 */
	private String localTempImgFileName = "pic.jpg";
	private String title;
	/**
	 * Stays null until UploadConditionTask has a reply with RSPCOD "000000". initView and the
	 * next-button path read it without a null check.
	 */
	private List<ImageBean> listName;
	private String credId;
	private String userMp;
	/**
	 * Zero means no result is waiting; button ids start at 1, so no button uses 0.
	 */
	private int pendingPicCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_loan_pic);
		// Only starts the network request; the rows are built later in onPostExecute.
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		title = intent.getStringExtra("TITLE");
		credId = intent.getStringExtra("CRED_ID");
		SharedPreferences preferences = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Falls back to "" when no username is stored; the value is also put into AppContext
		// because onClick reads it back from there.
		userMp = preferences.getString("username", "");
		((AppContext) getApplicationContext()).setUserMobileNumber(userMp);
		UploadConditionTask task = new UploadConditionTask();
		task.execute(userMp, credId);
	}

	private void initView() {
		String custName = ((AppContext) getApplicationContext()).getCustName();
		((TextView) findViewById(R.id.user_name)).setText(custName);
		((TextView) findViewById(R.id.etPhone)).setText(userMp);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.next).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(title);
		LinearLayout parent = (LinearLayout) findViewById(R.id.ll);
		for (int i = 0; i < listName.size(); i++) {
			ImageBean imageBean = listName.get(i);
			RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams ibParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			Button ib = new Button(this);
			ib.setBackgroundResource(R.drawable.pic);
			// The same number goes on the view and the bean, so a request code can find both the
			// button and the ImageBean. For example, the third entry gets id 3 and its capture
			// returns with request code 3.
			ib.setId(i + 1);
			imageBean.setId(i + 1);
			ib.setOnClickListener(this);
			ibParams.addRule(RelativeLayout.CENTER_VERTICAL);
			TextView tv = new TextView(this);
			tv.setText(imageBean.getName());
			tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// The id is set on the button before these rules use ib.getId(), so the label sits to
			// the right of the button and the divider below it.
			tvParams.addRule(RelativeLayout.RIGHT_OF, ib.getId());
			View line = new View(this);
			line.setBackgroundResource(R.drawable.content_line);
			lineParams.addRule(RelativeLayout.BELOW, ib.getId());
			RelativeLayout rl = new RelativeLayout(this);
			rl.addView(ib, ibParams);
			rl.addView(tv, tvParams);
			rl.addView(line, lineParams);
			rl.setPadding(20, 20, 20, 20);
			parent.addView(rl);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.next) {
			
			String realName  = ((TextView) findViewById(R.id.user_name)).getText().toString();
			String username = ((AppContext)getApplicationContext()).getUserMobileNumber();
			String phone = username;
			ApplyLoan applyTask = new ApplyLoan();
			// Beans fill the first n slots and four strings follow, which ApplyLoan reads by
			// offset from the end. With 2 beans the array has length 6, and indices 2 to 5 hold
			// username, credId, realName and phone.
			Object [] obj = new Object[listName.size()+4];
			for(int i =0;i<listName.size();i++) {
				obj[i]=listName.get(i);
				ImageBean im = listName.get(i);
				// Stops at the first bean without a picture, so nothing is sent until all are
				// taken.
				if(im.getPicStr()==null||"".equals(im.getPicStr())) {
					Toast.makeText(this, "请先拍照", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			obj[listName.size()] = username;
			obj[listName.size()+1] = credId;
			obj[listName.size()+2] = realName;
			obj[listName.size()+3] = phone;
			applyTask.execute(obj);
			
		} else {
			// R.id.next is tested first, so any other clicked view passes its id on as the camera
			// request code.
			takePicture(id);
		}
	}

	private void takePicture(int requestCode) {
		File dir = Files.mkdir(this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = new File(dir, localTempImgFileName);
		Uri u = Uri.fromFile(f);
		intent.putExtra("orientation", 0);
		// With EXTRA_OUTPUT set, the camera app writes the image to the file, which is why the
		// result Intent's data is never read.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (resultCode == RESULT_OK) {
				// Without the list there are no buttons yet, so the code is kept and applied after
				// initView in UploadConditionTask.
				if (listName == null) {
					pendingPicCode = requestCode;
					return;
				}
				// Finds the dynamic button because its id equals the request code.
				Button button = (Button) findViewById(requestCode);
				button.setCompoundDrawablesWithIntrinsicBounds(null,
						getBitmap(requestCode), null, null);
			}
		}
	}

	private Drawable getBitmap(int code) {
		File dir = Files.mkdir(this);
		File f = new File(dir.getAbsoluteFile(), localTempImgFileName);
		Options opts = new BitmapFactory.Options();
		// The decoder rounds this down to a power of two, so the image shrinks by 8 per side; a
		// 4000x3000 photo decodes to 500x375.
		opts.inSampleSize = 10;
		Bitmap cbitmap = BitmapFactory
				.decodeFile(f.getAbsolutePath(), opts);
		BitmapDrawable drawable = new BitmapDrawable(cbitmap);
		// Writes the encoded string into the bean whose id matches the code; taking a photo again
		// replaces the earlier string.
		for (int i = 0; i < listName.size(); i++) {
			ImageBean imageBean = listName.get(i);
			if (imageBean.getId() == code) {
				imageBean.setPicStr(BitmapUtil.Bitmap2String(cbitmap));
			}
		}
		return drawable;
	}

	/**
	 * Expects two parameters, the user number and the credential id, in that order.
	 */
	class UploadConditionTask extends
			AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(UploadLoanPic.this);
			pd.setMessage("请稍后...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("CRED_ID", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(UploadLoanPic.this, "800265"),
					map);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if (result != null) {
				// GRP can be a List of maps, giving one bean per map, or a single Map, giving one
				// bean. Any other type leaves the list empty, and initView adds no rows.
				if ("000000".equals(result.get("RSPCOD"))) {
					listName = new ArrayList<ImageBean>();
					Object obj = result.get("GRP");
					if (obj instanceof List) {
						List<Map<String, Object>> tempList = (List<Map<String, Object>>) obj;
						for (int i = 0; i < tempList.size(); i++) {
							Map<String, Object> tempMap = tempList.get(i);
							ImageBean imageBean = new ImageBean();
							imageBean.setName(StringUtils.object2String(tempMap
									.get("PICNAME")));
							imageBean.setKey(StringUtils.object2String(tempMap
									.get("PICID")));
							listName.add(imageBean);
						}
					} else if (obj instanceof Map) {
						Map<String, Object> tempMap = (Map<String, Object>) obj;
						ImageBean imageBean = new ImageBean();
						imageBean.setName(StringUtils.object2String(tempMap
								.get("PICNAME")));
						imageBean.setKey(StringUtils.object2String(tempMap
								.get("PICID")));
						listName.add(imageBean);
					}
					// Must run after listName is assigned, because initView loops over it and sets
					// the bean ids.
					initView();
					// Applied only now because findViewById needs the button that initView just
					// created.
					if (pendingPicCode != 0) {
						((Button) findViewById(pendingPicCode)).setCompoundDrawablesWithIntrinsicBounds(null,
								getBitmap(pendingPicCode), null, null);
					}
					pendingPicCode = 0;
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					// Any other RSPCOD shows the server's RSPMSG.
					Toast.makeText(UploadLoanPic.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(UploadLoanPic.this, "网络信号差，请稍后再试.",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
	
	
	class ApplyLoan extends AsyncTask<Object, Integer, Map<String, Object>>{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(UploadLoanPic.this);
			pd.setMessage("请稍后...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Keys count from 1: the first bean gives PICURL1 and PICID1, the second PICURL2 and
			// PICID2.
			for(int i =0;i<params.length-4;i++){
				if(params[i] instanceof ImageBean){
					ImageBean imageBean  = (ImageBean) params[i];
					map.put("PICURL"+(i+1), imageBean.getPicStr());
					map.put("PICID"+(i+1), imageBean.getKey());
				}
			}
			// The four strings are always the last four parameters, whatever the number of beans.
			map.put("USRMP", params[params.length-4].toString());
			map.put("CRED_ID", params[params.length-3].toString());
			map.put("REALNAME", params[params.length-2].toString());
			map.put("PHONE", params[params.length-1].toString());
			return NetCommunicate.getData(URLUtil.getURL(UploadLoanPic.this, "800260"), map);
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			pd.cancel();
			if(result != null) {
				if("000000".equals(result.get("RSPCOD"))) {
					showMsg(result.get("RSPCOD").toString(),result.get("RSPMSG").toString());
					// On this branch the message screen opens and this activity closes.
					finish();
				} else if("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(UploadLoanPic.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(UploadLoanPic.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Passes the reply code and message as the "code" and "msg" extras to ShowMsgActivity.
	 */
	private void showMsg(String code,String msg) {
		Intent it = new Intent(this,ShowMsgActivity.class);
		it.putExtra("code", code);
		it.putExtra("msg", msg);
		startActivity(it);
	}
}
