/*
 * Lets the user find card-reader devices, connect to one, read a card on it and then hand the card
 * data to the next payment screen. Pressing search registers this activity as the search listener,
 * so each device found is added to both the list rows and the devices list. Tapping a row opens
 * that device, reads its serial number and, depending on the order type, either goes to binding or
 * waits for a card. A chip or contactless card takes the PBOC path and a magnetic card takes the
 * plain PAN and encrypted track path; both end in nextStep. All card fields are written to
 * emvCard, which is held inside orderInfo, so passing orderInfo carries them forward.
 */
package com.galriren.mz.pay.mobilepos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.BoundMobilePos;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.bank.BalanceQueryActivity;
import com.galriren.mz.pay.bank.SignUploadActivity;
import com.galriren.mz.pay.bank.UploadSignActivity;
import com.galriren.mz.pay.beans.EmvCardInfo;
import com.galriren.mz.pay.beans.OrderBean;
import com.galriren.mz.pay.utils.PinDes;
import com.galriren.mz.pay.utils.StringUtils;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVProcessListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceInfoListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataCipherListener;
import com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PosX07Activity extends BaseActivity implements DeviceSearchListener, OnClickListener {
	
	private ListView lvList;
	private ArrayAdapter<String> adapter;
	private TextView tvTitle, tvMessage;
	private Button btnSearch, btnStop;
	/**
	 * Kept in the same order as the adapter rows, so a tapped list position indexes the matching
	 * device here.
	 */
	private List<DeviceInfo> devices;
	private OrderBean orderInfo;
	private LandiMPos controller;
	/**
	 * Same object as orderInfo's card info, so every setter called on it is visible to later
	 * screens that receive orderInfo.
	 */
	private EmvCardInfo emvCard;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blue_tooth);
		// The reader controller is a shared instance taken from the application context, not bound
		// to this activity.
		controller = LandiMPos.getInstance(getApplicationContext());
		initData();
	}
	
	private void initData() {
		// The launching intent must supply an "orderInfo" extra; without it the next line throws a
		// NullPointerException.
		orderInfo = (OrderBean)this.getIntent().getSerializableExtra("orderInfo");
		// Reuses card info already attached to the order, otherwise creates an empty one and
		// attaches it so both references point to the same object.
		if(orderInfo.getEmvCardInfo()!= null){
			emvCard = orderInfo.getEmvCardInfo();
		}else {
			emvCard = new EmvCardInfo();
			orderInfo.setEmvCardInfo(emvCard);
		}
		// Starts empty; rows are only added by discoverOneDevice.
		adapter = new ArrayAdapter<String>(this,R.layout.blue_tooth_item_adapter);
		devices = new ArrayList<DeviceInfo>();
		initView();
	}
	
	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.blue_tooth_title);
		tvMessage = (TextView)findViewById(R.id.hint_message);
		btnSearch = (Button)findViewById(R.id.search_device);
		btnSearch.setOnClickListener(this);
		btnStop = (Button)findViewById(R.id.stop_search);
		btnStop.setOnClickListener(this);
		lvList = (ListView)findViewById(R.id.device_lv);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				tvMessage.setText("设备连接中，请稍后...");
				// Works because discoverOneDevice appends to adapter and devices together, keeping
				// positions aligned.
				DeviceInfo deviceInfo = devices.get(position);
				controller.openDevice(CommunicationMode.MODE_MASTERSLAVE, deviceInfo, new OpenDeviceListener() {
					//设备连接失败
					@Override
					public void openFail() {
						tvMessage.setText("连接失败");
					}
					//设备连接成功
					@Override
					public void openSucc() {
						tvMessage.setText("连接成功");
						// Device info is requested only after the open succeeds, since the reader
						// must be connected first.
						controller.getDeviceInfo(new GetDeviceInfoListener() {
							
							@Override
							public void onError(int arg0, String errDesc) {
								tvMessage.setText("获取设备信息错误："+errDesc);
							}
							
							@Override
							public void onGetDeviceInfoSucc(MPosDeviceInfo arg0) {
								// The device serial becomes the terminal number that
								// boundMobilePos checks and the payment screens send.
								emvCard.setTrmmodno(arg0.clientSN);
								// A binding order only needs the terminal number, so no card is
								// read on this path.
								if("绑定刷卡器".equals(orderInfo.getOrderType())){
									boundMobilePos();
								}else{
									controller.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, "000000000010", "请刷卡1", 100, new WaitingCardListener() {
										@Override
										public void onWaitingCardSucc(CardType type) { //刷卡成功
											//PBOC
											if(type.equals(CardType.IC_CARD) || type.equals(CardType.RF_CARD)){//如果为IC 或者非接
												StartPBOCParam param = new StartPBOCParam();
												// The amount is converted to whole cents, for
												// example "12.34" becomes 1234.0 and rounds to 1234.
												Double amoutSum = new Double(orderInfo.getAmountSum())*100; //只能传整数，小数点前乘100即可
												String amout = String.valueOf((int) Math.round(amoutSum));
												// Left-pads with zeros to 12 digits, so 1234 becomes
												// "000000001234".
												while(amout.length() < 12){
													amout = "0" + amout;
												}
												param.setTransactionType((byte) 0);
												param.setAuthorizedAmount(amout);
												param.setOtherAmount("000000000000");
												Calendar cal = Calendar.getInstance();
												// Each part is prefixed with "0" and its last two
												// characters are kept, giving two digits: 7 becomes
												// "07", 12 becomes "012" then "12", and the year
												// keeps only its last two digits. Month gets +1
												// because Calendar months start at zero.
												String year = "0"+cal.get(Calendar.YEAR);
												String month = "0"+(cal.get(Calendar.MONTH)+1);
												String day = "0"+cal.get(Calendar.DAY_OF_MONTH);
												String hour = "0"+cal.get(Calendar.HOUR_OF_DAY);
												String minute = "0"+cal.get(Calendar.MINUTE);
												String second = "0"+cal.get(Calendar.SECOND);
												// Date is built as year, month, day and time as
												// hour, minute, second, two digits each.
												String date = year.substring(year.length()-2, year.length())
														+month.substring(month.length()-2, month.length())
														+day.substring(day.length()-2, day.length());
												String time = hour.substring(hour.length()-2, hour.length())
														+minute.substring(minute.length()-2, minute.length())
														+second.substring(second.length()-2, second.length());
												param.setDate(date);
												param.setTime(time);
												param.setForbidContactCard(false); //接触卡
												param.setForceOnline(true); //是否强制联机
												param.setForbidMagicCard(false); //禁止磁卡
												param.setForbidContactlessCard(false); //禁止非接卡
												// The first listener fills the track, random and PAN
												// serial fields; only the second listener calls
												// nextStep.
												controller.startPBOC(param, new EMVProcessListener() {
													@Override
													public void onError(int arg0, String arg1) {
														tvMessage.setText("读取二磁道失败:"+arg0);
													}
													@Override
													public void onEMVProcessSucc(MPosEMVProcessResult result) {
														emvCard.setTrack("0|24|0|" + result.getTrack2());
														emvCard.setEncTrackRandom(result.getRandom());
														emvCard.setICnumber(result.getPanSerial());
														// "02" marks the card data as read through PBOC,
														// against "01" for magnetic swipes.
														emvCard.setMediaType("02");//标识为PBOC
													}	
												}, new PBOCStartListener() {
													@Override
													public void onError(int arg0, String arg1) {
														tvMessage.setText("交易失败:" + arg1 );	
													}
													@Override
													public void onPBOCStartSuccess(final StartPBOCResult arg0) {
														tvMessage.setText("交易成功" );
														String encBatch = PinDes.bytesToHexString(arg0.getICCardData());
														// Drops the first two hex characters, which is the
														// first byte of the chip data.
														emvCard.setEncBatch(encBatch.substring(2, encBatch.length()));
														nextStep();
													}
												});
											} else if (type.compareTo(CardType.MAGNETIC_CARD) == 0) {
												// The card number is read first; the encrypted track
												// request runs only after it succeeds.
												controller.getPANPlain(new GetPANListener() {
													@Override
													public void onError(int reason, String errDesc) {
														tvMessage.setText("获取卡号失败：" + errDesc);
													}
													@Override
													public void onGetPANSucc(String cardNo) {
														tvMessage.setText("卡号：" + cardNo);
														emvCard.setCardNo(cardNo);
														controller.getTrackDataCipher(new GetTrackDataCipherListener() {
															@Override
															public void onError(int reason, String errDesc){
																tvMessage.setText("获取卡片磁道数据失败：" + errDesc);
															}
															@Override
															public void onGetTrackDataCipherSucc(String track1,String track2, String track3,
																	String cardSN, String randomNum) {	
																// Track 3 is passed through object2String before
																// being appended directly after track 2.
																emvCard.setTrack("0|24|0|" + track2 + StringUtils.object2String(track3));
																emvCard.setEncTrackRandom(randomNum);
																emvCard.setMediaType("01");//标识为磁道刷卡
																nextStep();
															}
														});
													}
												});
											}
										}
										@Override
										public void onError(int arg0, String arg1) {
											tvMessage.setText("刷卡错误："+arg0);
										}
										@Override
										public void onDataProgress(int arg0, String arg1) {
											// Progress callbacks only refresh the prompt.
											tvMessage.setText("请刷卡或插卡");
										}
									});
								}
							}
						});
					}
				});
			}
		});
		// The title shows the order type, which also selects the path taken after the card is
		// read.
		tvTitle.setText(orderInfo.getOrderType());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.search_device:
			// Passing this activity as the listener sends each found device to discoverOneDevice.
			controller.startSearchDev(PosX07Activity.this,false, true, 60000);
			break;
		case R.id.stop_search:
			controller.stopSearchDev();
			break;
		}
	}
	
	/**
	 * Nothing happens when the search ends; the rows already found stay in the list.
	 */
	@Override
	public void discoverComplete() {
		
	}
	@Override
	public void discoverOneDevice(DeviceInfo deviceInfo) {
		// Each device adds one row showing its name and a tap prompt, appended together with the
		// device so positions match.
		adapter.add(deviceInfo.getName()+"\n点击链接");
		devices.add(deviceInfo);
	}
	
	/**
	 * Needs the terminal number from the device info; a null or empty value shows a toast and
	 * leaves this screen open.
	 */
	private void boundMobilePos() {
		if(emvCard.getTrmmodno()==null||"".equals(emvCard.getTrmmodno())){
			Toast.makeText(this, "获取终端号失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, BoundMobilePos.class);
		// The terminal number is trimmed before it is passed on.
		intent.putExtra("TRMMODNO", emvCard.getTrmmodno().trim());
		intent.putExtra("POSTYPE", "X07");
		startActivity(intent);
		finish();
	}
	
	/**
	 * Routes by order type; a type not listed here does nothing, leaving this screen open after a
	 * successful read.
	 */
	private void nextStep() {
		if ("账户充值".equals(orderInfo.getOrderType())) {
			accountRecharge();
		} else if ("账户余额查询".equals(orderInfo.getOrderType())){
			accountQuery();
		} else if("转账汇款".equals(orderInfo.getOrderType())){
			accountTransfer();
		}else if ("信用卡还款".equals(orderInfo.getOrderType())){
			accountCredit();
		}
	}
	/**
	 * 账户充值
	 */
	private void accountRecharge() {
		// The payment fields are sent as a bundle; password, card number and DCdata are sent
		// empty, and RATE_TYPE and value are forwarded from the incoming intent.
		Bundle b=new Bundle();	
		b.putString("tratyp", "X07");
		b.putString("TXAMT", orderInfo.getAmountSum());
        b.putString("trmmodno", emvCard.getTrmmodno());
        b.putString("PERIOD", emvCard.getPeriod());
        b.putString("PAY_TYPE", emvCard.getMediaType());
        b.putString("ENCBATCH", emvCard.getEncBatch());
        b.putString("PAYPWD", "");
        b.putString("cardNo", "");
        b.putString("randomNum", emvCard.getEncTrackRandom());
        b.putString("encTrackData", emvCard.getTrack());
        b.putString("RATE_TYPE", this.getIntent().getStringExtra("RATE_TYPE"));
        b.putString("DCdata", "");
        b.putString("ICnumber", emvCard.getICnumber());
        Intent i2=new Intent(this,UploadSignActivity.class);
        i2.putExtra("CardPayData", b);
        i2.putExtra("value", this.getIntent().getStringExtra("value"));
        startActivity(i2);
        finish();
	}

	/**
	 * Balance query does not check the track; the card data travels inside orderInfo.
	 */
	private void accountQuery() {
		Intent intent = new Intent(this, BalanceQueryActivity.class);
		// Setting the type on emvCard also updates orderInfo, because orderInfo holds the same
		// object.
		emvCard.setTratyp("X07");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();
	}
	private void accountTransfer() {
		// A transfer needs track data; a null or empty track shows a toast and stays here so the
		// user can read the card again.
		if(emvCard.getTrack()==null||"".equals(emvCard.getTrack())){
			Toast.makeText(PosX07Activity.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, SignUploadActivity.class);
		emvCard.setTratyp("X07");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();
	}
	
	private void accountCredit() {
		// Same track check as the transfer; a missing track keeps the user here.
		if(emvCard.getTrack()==null||"".equals(emvCard.getTrack())){
			Toast.makeText(PosX07Activity.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, SignUploadActivity.class);
		emvCard.setTratyp("X07");
		intent.putExtra("orderInfo", orderInfo);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//关闭设备
		controller.closeDevice(new CloseDeviceListener() {
			@Override
			public void closeSucc() {
				tvMessage.setText("设备断开");
			}
		});
	}

}
