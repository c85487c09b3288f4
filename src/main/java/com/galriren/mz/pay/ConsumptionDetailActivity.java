/*
 * Loads one consumption order by extra prdOrdNo and lays out its fields as inflated rows. onCreate
 * starts ConsumptionDetailTask, which shows a blocking dialog and queries 800026 with the mobile
 * number and order number. On success it passes the response to showDetail. showDetail puts
 * business type, status and amount into the header container and order number, card number and
 * time into the body. For orders that did not succeed it adds a red remark.
 */
package com.galriren.mz.pay;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.CardUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 消费（刷卡收款）详情界面，按 extra prdOrdNo 用 800026 查询。
 */
public class ConsumptionDetailActivity extends BaseActivity {

    private LinearLayout llShow;
    private LinearLayout llShowTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_details);
        String prdOrdNo = getIntent().getStringExtra("prdOrdNo");
        String userName = ((AppContext) getApplicationContext()).getUserMobileNumber();
        llShow = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
        llShowTitle = (LinearLayout) findViewById(R.id.show_title);
        new ConsumptionDetailTask().execute(userName, prdOrdNo);
    }

    /**
     * Inflates one key-value row from the given layout and view ids and appends it to parent, so
     * rows appear in call order.
     */
    private void addRow(LinearLayout parent, int layout, int keyId, int valueId, String key, String value) {
        LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(layout, null);
        ((TextView) row.findViewById(keyId)).setText(key);
        ((TextView) row.findViewById(valueId)).setText(value);
        parent.addView(row);
    }

    /**
     * The status is read once and used both for its own row and for deciding whether the remark is
     * added.
     */
    private void showDetail(Map<String, Object> result) {
        String status = StringUtils.object2String(result.get("ORDSTATUSNAME"));
        addRow(llShowTitle, R.layout.deal_detail_item_amt, R.id.deal_detail_amt_key, R.id.deal_detail_amt_value,
                "业务类型", StringUtils.object2String(result.get("TRANSORTNAME")));
        addRow(llShowTitle, R.layout.deal_detail_item_status, R.id.deal_detail_status_key, R.id.deal_detail_status_value,
                "交易状态", status);
        addRow(llShowTitle, R.layout.deal_detail_item_amt, R.id.deal_detail_amt_key, R.id.deal_detail_amt_value,
                "交易金额", StringUtils.object2String(result.get("ORDAMT")));
        addRow(llShow, R.layout.deal_detail_item_explain, R.id.deal_detail_explain_key, R.id.deal_detail_explain_value,
                "交易号", StringUtils.object2String(result.get("PRDORDNO")));
        addRow(llShow, R.layout.deal_detail_item_explain, R.id.deal_detail_explain_key, R.id.deal_detail_explain_value,
                "付款卡号", CardUtil.getCardNo(StringUtils.object2String(result.get("BANKPAYACNO"))));
        addRow(llShow, R.layout.deal_detail_item_explain, R.id.deal_detail_explain_key, R.id.deal_detail_explain_value,
                "交易时间", StringUtils.object2String(result.get("ORDERDATE")));
        // 未成功的交易显示原因
        if (!status.contains("成功")) {
            // This is a substring test, so any status text containing 成功 hides the remark;
            // otherwise FAILSMR is shown in red.
            LinearLayout llComment = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.deal_detail_item_comment, null);
            ((TextView) llComment.findViewById(R.id.deal_detail_comment_key)).setText("备注");
            TextView tvComment = (TextView) llComment.findViewById(R.id.deal_detail_comment_value);
            tvComment.setText(StringUtils.object2String(result.get("FAILSMR")));
            tvComment.setTextColor(Color.RED);
            llShow.addView(llComment);
        }
    }

    class ConsumptionDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {
        /**
         * Created in onPreExecute and cancelled first thing in onPostExecute, so it closes on
         * every outcome, including a null result.
         */
        private ShowDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ShowDialog(ConsumptionDetailActivity.this);
            // Non-cancelable, so the back key cannot dismiss it while the request runs.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            map.put("prdOrdNo", params[1]);
            return NetCommunicate.getData(URLUtil.getURL(ConsumptionDetailActivity.this, "800026"), map);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            dialog.cancel();
            // A null result means no response; the RSPCOD branches then show the detail, call
            // checkLogin, or toast RSPMSG.
            if (result == null) {
                Toast.makeText(ConsumptionDetailActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            } else if ("000000".equals(result.get("RSPCOD"))) {
                showDetail(result);
            } else if ("099990".equals(result.get("RSPCOD"))) {
                checkLogin();
            } else {
                Toast.makeText(ConsumptionDetailActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
