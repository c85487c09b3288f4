/*
 * Shows a carousel of server-provided banner images and two login-gated entry buttons.
 * onCreateView builds an empty carousel, then InitPic fetches the image list, fills imglist and
 * rebuilds the carousel through initGallery. The overseas-purchase button runs BoundMessageTask
 * and then CheckTask, which sends the user to authentication, bank-card editing or cash recharge
 * depending on the returned statuses. The credit-card button opens BanKaActivity2 directly. In all
 * three tasks a "099990" response code opens checkLogin, which clears the stored mobile number and
 * switches the host to its login fragment.
 */
package com.galriren.mz.pay.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.BankInfoSearchActivity;
import com.galriren.mz.pay.BluetoothActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.BanKaActivity2;
import com.galriren.mz.pay.bank.CashRechargeActivity;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.mz.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.mz.pay.mobilepos.NewLandPayActivity;
import com.galriren.mz.pay.mobilepos.POS08Activity;
import com.galriren.mz.pay.mobilepos.PayByBBPOSActivity;
import com.galriren.mz.pay.mobilepos.Pos05Activity;
import com.galriren.mz.pay.mobilepos.Pos07Activity;
import com.galriren.mz.pay.mobilepos.PosX05Activity;
import com.galriren.mz.pay.mobilepos.PosX0A;
import com.galriren.mz.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.AppManager;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.galriren.mz.pay.widget.AutoPagerView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for APP square
 * 
 * 轮播图片通过xutils的BitmapUtils加载
 */
public class AppSquareFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Static, so every instance shares it, and each newInstance call overwrites it.
	 */
	private static int count=0;
	private View layoutView;
	private AutoPagerView autoPagerView;
	private BitmapUtils bitmapUtils;
	/**
	 * One map per banner, with keys PIC (image address), PATH and APPIMG_CLICK. InitPic fills it
	 * and initGallery reads it.
	 */
	private List<Map<String, String>> imglist;
	/**
	 * Set in onAttach; InitPic.doInBackground uses it to build its request URL.
	 */
	private Context mContext;
	private InitPic task;
	/**
	 * Mobile number of the logged-in user; null or empty means nobody is logged in. It is re-read
	 * in onCreateView and onResume and can be replaced in onActivityResult.
	 */
	private String userMp;
	private String forward;
	private String posName;
	/**
	 * Set by BoundMessageTask from the server reply; "-1" marks a missing field, and any
	 * TER_ACTION value becomes "1".
	 */
	private String boundPosStatus;
	private String realNameStatus;
	private String checkDetail;
	private String posType;

	/**
	 * Stores mcount in the shared static count and the index through setIndex on the new fragment.
	 */
	public static BaseFragment newInstance(int index, int mcount) {
		count=mcount;
		BaseFragment fragment = new AppSquareFragment();
		fragment.setIndex(index);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutView= inflater.inflate(R.layout.app_square_fragment, container, false);
		// imglist must exist before initGallery runs, because initGallery iterates it; on this
		// first call the list is empty, so the pager gets no pages until InitPic finishes.
		imglist = new ArrayList<Map<String, String>>();
		userMp = ((AppContext) getActivity().getApplication())
				.getUserMobileNumber();
		initGallery();
		initView();
		task = new InitPic();
		task.execute();
		return layoutView;
	}
	/**
	 * Returns the app's versionCode, or 0 if the package lookup throws; onClick sends it as the
	 * VERSION request field.
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity()
					.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	private void initView() {
		layoutView.findViewById(R.id.asf_buy_abroad).setOnClickListener(this);
		layoutView.findViewById(R.id.credit_card).setOnClickListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Re-reading here lets a login or logout done on another screen take effect before the
		// next click.
		userMp = ((AppContext) getActivity().getApplication()).getUserMobileNumber();
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext=context;
	}

	/**
	 * 未登录时提示先登录
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.asf_buy_abroad:
			// Both buttons refuse to proceed while userMp is null or empty and only show a login
			// prompt.
			if (userMp == null || "".equals(userMp)) {
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT)
						.show();
			} else {
				// AsyncTask parameters are Strings, so a versionCode of 12 is passed as "12"; the
				// argument order matters because doInBackground reads arg0[0] as the mobile number
				// and arg0[1] as the version.
				String version = getVersion() + "";
				BoundMessageTask boundTask = new BoundMessageTask();
				boundTask.execute(userMp,version);
			}
			break;
		case R.id.credit_card:
			if (userMp == null || "".equals(userMp)) {
				Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent itCredit = new Intent(getActivity(), BanKaActivity2.class);
				startActivity(itCredit);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 100 replaces userMp with the USERNAME extra; the extra is read for
		// every code but ignored otherwise.
		String name = data.getStringExtra("USERNAME");
		if (100 == requestCode) {
			userMp = name;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 根据图片列表构建轮播图
	 */
	private void initGallery() {
		// Does nothing while the fragment is detached; each call creates a new BitmapUtils and new
		// ImageViews and hands the full page list to the pager again.
		if(this.getActivity()!=null){
		bitmapUtils = new BitmapUtils(getActivity());
		bitmapUtils.configDefaultLoadingImage(R.drawable.white_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.white_bg);
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory for
		// the banners.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		List<Map<String, Object>> pagePic = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < imglist.size(); i++) {
			ImageView imageview = new ImageView(getActivity());
			imageview.setScaleType(ImageView.ScaleType.FIT_XY);
			// Loads the image from the PIC address asynchronously; white_bg is shown both while
			// loading and if loading fails.
			bitmapUtils.display(imageview, imglist.get(i).get("PIC"));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("PIC", imageview);
			map.put("PATH", imglist.get(i).get("PATH"));
			map.put("APPIMG_CLICK", imglist.get(i).get("APPIMG_CLICK"));
			pagePic.add(map);
		}
		 autoPagerView=(AutoPagerView) layoutView.findViewById(R.id.app_square_autoPagerView);
		autoPagerView.setPageViewPics(pagePic);
		}
	}
	/**
	 * Requests the banner list for code "900155" with an empty parameter map in the background,
	 * then handles the reply on the UI thread.
	 */
	class InitPic extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			return NetCommunicate.getData(
					URLUtil.getURL(mContext, "900155"), map);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The fragment may detach while the request runs; in that case no UI work is done.
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Object obj = result.get("IMGIFN");
					// IMGIFN arrives either as a list (several banners) or as a single map (one
					// banner); both are converted to the same string maps, and any other type adds
					// nothing before the rebuild.
					if (obj instanceof List<?>) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) obj;
						for (int i = 0; i < list.size(); i++) {
							Map<String, Object> map = list.get(i);
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("PIC",
									StringUtils.object2String(map
											.get("APPIMG_PATH")));
							hashmap.put("PATH",
									StringUtils.object2String(map
											.get("APPIMG_URL")));
							hashmap.put("APPIMG_CLICK",
									StringUtils.object2String(map
											.get("APPIMG_CLICK")));
							imglist.add(hashmap);
						}
					} else if (obj instanceof Map<?, ?>) {
						Map<String, Object> map = (Map<String, Object>) obj;
						HashMap<String, String> hashmap = new HashMap<String, String>();
						hashmap.put("PIC", StringUtils.object2String(map
								.get("APPIMG_PATH")));
						hashmap.put("PATH", StringUtils.object2String(map
								.get("APPIMG_URL")));
						hashmap.put("APPIMG_CLICK", StringUtils.object2String(map
								.get("APPIMG_CLICK")));
						imglist.add(hashmap);
					}
					// Entries are appended to imglist, which is only created fresh in
					// onCreateView, and the carousel is then rebuilt from the whole list.
					initGallery();
				}else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				} else {
					// Any other response code shows the server's RSPMSG text.
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "网络信号差，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * The dialog cannot be cancelled, so the user must press OK. That closes every activity except
	 * the first via AppManager, clears the stored mobile number and casts the host to MenuActivity
	 * to show the login fragment.
	 */
	public void checkLogin(){
		AlertDialog.Builder builder =new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("提示信息");
		builder.setMessage("操作超时，请重新登录");
		builder.setIcon(R.drawable.msp_failed);
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppManager manager=AppManager.getAppManager();
				manager.finishActivityExceptFirst();
				((AppContext) getActivity().getApplicationContext()).setUserMobileNumber("");
				((MenuActivity)getActivity()).replaceLoginFragment();
			}
		});
		AlertDialog dialog=builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	class BoundMessageTask extends AsyncTask<String, Integer, Map<String, Object>> {
		/**
		 * Created with the task, so getActivity must be non-null when onClick constructs it; the
		 * dialog stays up from onPreExecute until onPostExecute.
		 */
		ProgressDialog pd = new ProgressDialog(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		@Override
		protected void onPreExecute() {
			pd.setMessage("请稍后...");
			pd.show();
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Sends USRMP and VERSION to code "800003" through getMap, requesting the four listed
			// keys.
			map.put("USRMP", arg0[0]);
			map.put("VERSION", arg0[1]);
			String[] keys = { "USR_STATUS", "TER_ACTION", "CUST_REG_STATUS", "CERT_FAILCAUSE" };
			return NetCommunicate.getMap(URLUtil.getURL(getActivity(), "800003"), map, keys);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Cancelled before the detach check so the progress dialog is dismissed even when
			// nothing else runs.
			pd.cancel();
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					if (result.get("CUST_REG_STATUS") == null) {
						checkDetail = "-1";
					} else {
						checkDetail = result.get("CUST_REG_STATUS").toString();
					}
					if (result.get("USR_STATUS") == null) {
						realNameStatus = "-1";
					} else {
						realNameStatus = result.get("USR_STATUS").toString();
					}
					// Only the presence of TER_ACTION counts: a value such as "0" still sets
					// boundPosStatus to "1".
					if (result.get("TER_ACTION") == null) {
						boundPosStatus = "-1";
					} else {
						boundPosStatus = "1";
					}
					// Without a bound card reader the user is sent to AuthenticationActivity;
					// otherwise CheckTask queries the same code again with the mobile number only.
					if ("-1".equals(boundPosStatus)) {
						Toast.makeText(getActivity(), "请先绑定刷卡器",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(getActivity(),
								AuthenticationActivity.class);
						startActivity(intent);
					} else {
						CheckTask task = new CheckTask();
						task.execute(userMp);
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "网络异常，请确认网络连接", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Fetches user details for code "800003" and chooses the next screen from USR_STATUS, TERMTYPE
	 * and BANK_FLAG.
	 */
	class CheckTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... arg0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", arg0[0]);
			return NetCommunicate.getData(URLUtil.getURL(getActivity(), "800003"), map);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if (getActivity() == null) {
				return;
			}
			if (result != null) {
				// posName is taken before the response code is checked, so failure replies also
				// set it.
				posName = StringUtils.object2String(result.get("TERMNAME"));
				if ("000000".equals(result.get("RSPCOD"))) {
					// Needs both a USR_STATUS and a non-empty TERMTYPE; if either is missing the
					// user goes to AuthenticationActivity.
					if (result.get("USR_STATUS") != null && result.get("TERMTYPE") != null && !"".equals(result.get("TERMTYPE"))) {
						String status = result.get("USR_STATUS").toString();
						String cardStatus = StringUtils.object2String(result.get("BANK_FLAG"));
						// Status "2" continues. BANK_FLAG "0" opens BankInfoSearchActivity with
						// change=true; any other flag, including empty, stores USERNAME and USERNO
						// in AppContext and opens CashRechargeActivity with POSTYPE, POSNAME and
						// txntype "07".
						if ("2".equals(status)) {
							if ("0".equals(cardStatus)) {
									Intent changeBankIntent = new Intent(getActivity(),BankInfoSearchActivity.class);
									changeBankIntent.putExtra("change", true);
									startActivity(changeBankIntent);
								Toast.makeText(getActivity(),"用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
							}else{
								((AppContext)getActivity().getApplicationContext()).setCustName(StringUtils.object2String(result.get("USERNAME")));
								((AppContext)getActivity().getApplicationContext()).setUserID(StringUtils.object2String(result.get("USERNO")));
								Intent rechargeIntent=new Intent(getActivity(),CashRechargeActivity.class);
								rechargeIntent.putExtra("POSTYPE", StringUtils.object2String(result.get("TERMTYPE")));
								rechargeIntent.putExtra("POSNAME", StringUtils.object2String(result.get("TERMNAME")));
								rechargeIntent.putExtra("txntype", "07");
								startActivity(rechargeIntent);
							}
						} else {
							// Statuses "0", "1" and "3" get their own messages; every other value
							// gets the generic abnormal-status message.
							if ("0".equals(status)) {
								Toast.makeText(getActivity(), "用户未认证", Toast.LENGTH_SHORT).show();
							} else if ("1".equals(status)) {
								Toast.makeText(getActivity(), "用户认证审核中", Toast.LENGTH_SHORT).show();
							} else if ("3".equals(status)) {
								Toast.makeText(getActivity(), "用户认证未通过", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "用户认证状态异常", Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Intent intent = new Intent(getActivity(),AuthenticationActivity.class);
						startActivity(intent);
						Toast.makeText(getActivity(), "请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
				Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
	/**
	 * Maps TERMTYPE to a card-reader activity and a tratyp, for example "08" gives POS08Activity
	 * with tratyp "X08". Types without their own tratyp (03, 06, L04, 05, X05, X04) keep "00".
	 */
	private void query(Map<String ,Object> result){
		String tratyp = "00";
		Intent searchIntent=new Intent();
		String postype="";
		postype = StringUtils.object2String(result.get("TERMTYPE"));
		if (postype.equals("03")) {
			searchIntent.setClass(getActivity(), PayByBBPOSActivity.class);
		} else if (postype.equals("L01")) {
			searchIntent.setClass(getActivity(), BluetoothActivity.class);
			tratyp = "L01";
		} else if (postype.equals("06")) {
			searchIntent.setClass(getActivity(), NewLandPayActivity.class);
		} else if (postype.equals("L04")) {
			searchIntent.setClass(getActivity(), BBPOSBlueToothActivity.class);
		} else if (postype.equals("L08")) {
			searchIntent.setClass(getActivity(), QPOSBluetoothActivity.class);
			tratyp = "L08";
		} else if (postype.equals("X08")) {
			searchIntent.setClass(getActivity(), QPOSBluetoothActivity.class);
			tratyp = "X08";
		} else if ("08".equals(postype)) {
			searchIntent.setClass(getActivity(), POS08Activity.class);
			tratyp = "X08";
		} else if ("X0A".equals(postype)) {
			searchIntent.setClass(getActivity(), PosX0A.class);
			tratyp = "X0A";
		} else if (postype.equals("07")) {
			searchIntent.setClass(getActivity(), Pos07Activity.class);
			tratyp = "07";
		} else if (postype.equals("05")) {
			searchIntent.setClass(getActivity(), Pos05Activity.class);
		}else if ("X05".equals(postype)) {
			searchIntent.setClass(getActivity(), PosX05Activity.class);
		}else if ("X04".equals(postype)) {
			searchIntent.setClass(getActivity(), BBPOSBlueActivity.class);
		}else {
		// An unrecognised type shows a toast and returns, so no activity is started.
		Toast.makeText(getActivity(), "暂不支持的刷卡器类型",Toast.LENGTH_SHORT).show();
		return ;
	}
	// Builds a balance-query order with amount and total "0.1" for the card-reader activity.
	OrderBean orderInfo=new OrderBean();
	orderInfo.setOrderType("账户余额查询");
	orderInfo.setAmount("0.1");
	orderInfo.setAmountSum("0.1");
	searchIntent.putExtra("orderInfo", orderInfo);
	searchIntent.putExtra("tratyp", tratyp);
	searchIntent.putExtra("BRUSH_INTENT", "余额查询");
	startActivity(searchIntent);
	}
	
}
