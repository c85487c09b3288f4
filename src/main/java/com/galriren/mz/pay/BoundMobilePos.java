/*
 * Shows the user's mobile number, the reader model and the reader value received from the bind
 * flow, and sends them to the server when the bind button is pressed. BoundTask posts USRMP,
 * TRMMODNO and TERMTYPE through NetCommunicate on a background thread behind a progress dialog. It
 * then calls checkLogin for one response code, or opens ShowMsgActivity with the code and message.
 */
package com.galriren.mz.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class BoundMobilePos extends BaseActivity {

    private TextView tvUserMP;
    private TextView tvCardType;
    private TextView tvTrmmodNo;
    private Button btnBound;
    private String trmmodno;
    private String posType;
    private String userMp;
    private TextView tvBoundMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bound_mobile_pos);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        init();
    }

    private void init() {
        // Both extras come from BluetoothActivity, which passes the comma-stripped KSN and its
        // fixed model code.
        trmmodno  = getIntent().getStringExtra("TRMMODNO");
        posType   = getIntent().getStringExtra("POSTYPE");
        userMp    = ((AppContext) getApplicationContext()).getUserMobileNumber();
        tvUserMP  = (TextView) findViewById(R.id.tv_user_mp);
        tvUserMP.setText(userMp);

        tvCardType = (TextView) findViewById(R.id.tv_card_type);
        // Known model codes map to a display name; any other code is shown as the raw code.
        if("03".equals(posType)){
            tvCardType.setText("BBPOS音频刷卡器");
        }else if ("05".equals(posType)) {
            tvCardType.setText("艾创音频刷卡器");
        }else if ("06".equals(posType)) {
            tvCardType.setText("新大陆音频刷卡器");
        }else if ("L01".equals(posType)) {
            tvCardType.setText("艾创蓝牙刷卡器");
        }else if ("L02".equals(posType)) {
            tvCardType.setText("新大陆蓝牙刷卡器");
        }else if ("L04".equals(posType)) {
            tvCardType.setText("BBPOS蓝牙刷卡器");
        }else{
            tvCardType.setText(posType);
        }
        tvTrmmodNo = (TextView) findViewById(R.id.tv_trmmodno);
        tvTrmmodNo.setVisibility(View.VISIBLE);
        tvTrmmodNo.setText(trmmodno);
        btnBound = (Button) findViewById(R.id.btn_bound);
        btnBound.setEnabled(true);
        btnBound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoBound();
            }
        });
    }

    private void gotoBound(){
        // A new task is built on each press because an AsyncTask instance can only be executed
        // once.
        BoundTask boundTask = new BoundTask();
        boundTask.execute(userMp,trmmodno,posType);
    }

    class BoundTask extends AsyncTask<String, Integer, Map<String, Object>> {
        /**
         * Created with the task, so each press gets its own dialog, shown before the request and
         * cancelled when the result arrives.
         */
        ProgressDialog pd = new ProgressDialog(BoundMobilePos.this);

        @Override
        protected void onPreExecute() {
            pd.setMessage("请稍后...");
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            map.put("TRMMODNO", params[1]);
            map.put("TERMTYPE", params[2]);

            // Parameters arrive in the order gotoBound passes them: mobile number, reader value,
            // model code. A null result is reported in onPostExecute as a network error.
            return NetCommunicate.getData(URLUtil.getURL(BoundMobilePos.this,
                    "800226"), map);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            pd.cancel();
            if (result != null) {
                // A non-null result must hold RSPCOD. This one code hands off to checkLogin, and
                // every other code shows RSPCOD and RSPMSG on ShowMsgActivity.
                if ("099990".equals(result.get("RSPCOD").toString())) {
                    checkLogin();
                } else {
                    // 绑定信息提交失败
                    showMessage(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
                }
            } else {
                Toast.makeText(BoundMobilePos.this, "网络异常,请稍后重试。",
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 结果跳转页面
     * @param code 状态
     * @param message 信息
     */
    private void showMessage(String code,String message) {
        // Finishes after starting ShowMsgActivity, so back does not return to this bind screen.
        Intent it = new Intent(BoundMobilePos.this, ShowMsgActivity.class);
        it.putExtra("code", code);
        it.putExtra("msg", message);
        startActivity(it);
        finish();
    }
}
