/*
 * Shows the same success or failure result screen as the second variant, driven by the code and
 * msg extras, but closing it with the confirm button also opens MenuActivity and calls
 * comeBackToMenu() before finishing.
 */
package com.galriren.mz.pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowMsgActivity extends BaseActivity{

	private ImageView ivCode;//标识(成功/失败)
	private TextView tvMsg;//信息
	private String code;//标识码
	private String msg;//信息
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setFinishOnTouchOutside is not present on every platform level; if the call is missing,
		// the user is sent to the menu and the screen finishes, though finish() does not return
		// early, so the rest of onCreate still runs.
		try {
			setFinishOnTouchOutside(false);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
			goHome();
			finish();
		}
		setContentView(R.layout.show_msg);
		code=getIntent().getStringExtra("code");
		msg=getIntent().getStringExtra("msg");
		ivCode=(ImageView)findViewById(R.id.iv_show_msg_code);
		// A null code or any value other than "000000" shows the failure icon.
		if("000000".equals(code)){
			ivCode.setBackgroundResource(R.drawable.iv_success);
		}else{
			ivCode.setBackgroundResource(R.drawable.iv_fail);
		}
		tvMsg=(TextView)findViewById(R.id.tv_show_msg_info);
		tvMsg.setText(msg);
		findViewById(R.id.btn_show_msg_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
				finish();
			}
		});
	}
	//返回键不关闭页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press returns false and skips the superclass handler; auto-repeated events
		// and other keys pass through.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Starts MenuActivity, then calls comeBackToMenu(); both the confirm button and the
	 * missing-method path use it.
	 */
	private void goHome(){
		Intent it=new Intent(this,MenuActivity.class);
		startActivity(it);
		comeBackToMenu();
	}
}
