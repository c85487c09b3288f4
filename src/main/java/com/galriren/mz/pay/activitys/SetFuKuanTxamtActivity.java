/*
 * Collects an amount from the user and returns it to the calling screen as the `txamt` extra with
 * `RESULT_OK`, staying open with a toast while the input fails validation.
 */
package com.galriren.mz.pay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;

public class SetFuKuanTxamtActivity extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_fu_kuan_txamt);
		initView();
	}
	private void initView() {
		findViewById(R.id.sfkt_btn_next).setOnClickListener(this);
		findViewById(R.id.sfkt_tv_back).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sfkt_btn_next:
			setTxamt();
			break;
		case R.id.sfkt_tv_back:
			finish();
			break;
		}
		
	}
	/**
	 * Accepts the text only if `ExpresssoinValidateUtil` passes it; otherwise the screen stays
	 * open so the user can correct it.
	 */
	private void setTxamt() {
		EditText etTxamt = (EditText) findViewById(R.id.sfkt_et_txamt);
		String txamt = etTxamt.getText().toString();
		if(ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2(txamt)){
			// Reuses the launching intent as the result data, so the caller gets back its own
			// extras plus `txamt`.
			Intent intent = getIntent();
			intent.putExtra("txamt", txamt);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}else{
			Toast.makeText(this, "请输入正确的转换金额,至少1元", Toast.LENGTH_SHORT).show();
		}
	}
	
}
