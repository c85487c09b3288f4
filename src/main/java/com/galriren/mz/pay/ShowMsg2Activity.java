/*
 * Shows a one-button result screen: the code extra picks the icon, with only "000000" counting as
 * success, and the msg extra becomes the text. Outside touches and a plain back press do not close
 * it, so only the confirm button finishes it.
 */
package com.galriren.mz.pay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowMsg2Activity extends BaseActivity{

	private ImageView ivCode;//标识(成功/失败)
	private TextView tvMsg;//信息
	private String code;//标识码
	private String msg;//信息
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.show_msg_2);
		code=getIntent().getStringExtra("code");
		msg=getIntent().getStringExtra("msg");
		ivCode=(ImageView)findViewById(R.id.iv_show_msg_code_2);
		// A missing code extra is null and so shows the failure icon.
		if("000000".equals(code)){
			ivCode.setBackgroundResource(R.drawable.iv_success);
		}else{
			ivCode.setBackgroundResource(R.drawable.iv_fail);
		}
		tvMsg=(TextView)findViewById(R.id.tv_show_msg_info_2);
		tvMsg.setText(msg);
		findViewById(R.id.btn_show_msg_confirm_2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	//返回键不关闭页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for a first back press keeps it from the superclass handler; repeated
		// events and other keys still go to super.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void goHome(){
	}
}
