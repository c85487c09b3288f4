/*
 * Shows the details of one withdrawal order, identified by the "prdOrdNo" intent extra. onCreate
 * binds the containers and starts WithdrawDetailTask with the user's mobile number and the order
 * number. When the reply carries the success code, showDetail inflates key/value rows. Business
 * type, status and amount go into the title container, and order number, bank, card number and
 * time go into the lower list. A red remark row is added when the status name does not contain
 * "成功".
 */
package com.galriren.mz.pay;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.CardUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 提款详情界面
 */
public class WithdrawDetailsActivity extends BaseActivity {

    private LinearLayout llShow;
    private LinearLayout llShowTitle;
    private TextView tvOrderStatus;
    private TextView tvTransportName;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_details);
        String prdOrdNo = getIntent().getStringExtra("prdOrdNo");
        userName = ((AppContext) getApplicationContext()).getUserMobileNumber();
        llShow = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
        tvOrderStatus = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);
        tvTransportName = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);
        llShowTitle = (LinearLayout) findViewById(R.id.show_title);

        WithdrawDetailTask task = new WithdrawDetailTask();
        task.execute(userName, prdOrdNo);
    }

    /**
     * Each call appends new rows and does not clear the containers, so it is expected to run once
     * per screen.
     */
    private void showDetail(Map<String, Object> result) {
        LayoutInflater inflater = LayoutInflater.from(this);
        //交易类型
        LinearLayout lltransortname = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
        ((TextView) lltransortname.findViewById(R.id.deal_detail_amt_key)).setText("业务类型");
        ((TextView) lltransortname.findViewById(R.id.deal_detail_amt_value)).setText(StringUtils.object2String(result.get("TRANSORTNAME")));
        llShowTitle.addView(lltransortname);
        //交易状态
        LinearLayout llOrderStatus = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
        ((TextView) llOrderStatus.findViewById(R.id.deal_detail_amt_key)).setText("交易状态");
        ((TextView) llOrderStatus.findViewById(R.id.deal_detail_amt_value)).setText(StringUtils.object2String(result.get("ORDSTATUSNAME")));
        llShowTitle.addView(llOrderStatus);
        //金额
        LinearLayout llAmt = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
        ((TextView) llAmt.findViewById(R.id.deal_detail_amt_key)).setText("交易金额");
        ((TextView) llAmt.findViewById(R.id.deal_detail_amt_value)).setText(StringUtils.object2String(result.get("CASHAMT")));
        llShowTitle.addView(llAmt);
        //交易号
        LinearLayout llNo = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        ((TextView) llNo.findViewById(R.id.deal_detail_explain_key)).setText("交易号");
        ((TextView) llNo.findViewById(R.id.deal_detail_explain_value)).setText(StringUtils.object2String(result.get("PRDORDNO")));
        llShow.addView(llNo);
        //提款银行
        LinearLayout llBankName = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        ((TextView) llBankName.findViewById(R.id.deal_detail_explain_key)).setText("提现银行");
        ((TextView) llBankName.findViewById(R.id.deal_detail_explain_value)).setText(StringUtils.object2String(result.get("BANKNAME")));
        llShow.addView(llBankName);
        //交易银行卡号
        LinearLayout llBankNo = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        ((TextView) llBankNo.findViewById(R.id.deal_detail_explain_key)).setText("银行卡号");
        ((TextView) llBankNo.findViewById(R.id.deal_detail_explain_value)).setText(CardUtil.getCardNo(StringUtils.object2String(result.get("BANKNO"))));
        llShow.addView(llBankNo);
        //交易时间
        LinearLayout llTime = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
        ((TextView) llTime.findViewById(R.id.deal_detail_explain_key)).setText("交易时间");
        ((TextView) llTime.findViewById(R.id.deal_detail_explain_value)).setText(StringUtils.object2String(result.get("ORDERDATE")));
        llShow.addView(llTime);
        //若交易失败则显示失败原因
        if (!StringUtils.object2String(result.get("ORDSTATUSNAME")).contains("成功")) {
            LinearLayout llComment = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_comment, null);
            ((TextView) llComment.findViewById(R.id.deal_detail_comment_key)).setText("备注");
            ((TextView) llComment.findViewById(R.id.deal_detail_comment_value)).setText(StringUtils.object2String(result.get("FAILSMR")));
            ((TextView) llComment.findViewById(R.id.deal_detail_comment_value)).setTextColor(Color.RED);
            llShow.addView(llComment);
        }
    }

    class WithdrawDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {
        private ShowDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ShowDialog(WithdrawDetailsActivity.this);
            // The dialog cannot be cancelled, so the user cannot dismiss it while the request is
            // running.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            map.put("prdOrdNo", params[1]);
            // getData returns the whole reply map, so showDetail can read any field by name.
            return NetCommunicate.getData(URLUtil.getURL(WithdrawDetailsActivity.this, "800027"), map);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            dialog.cancel();
            if (result != null) {
                // Only the success code and "099990" are handled. Any other code, or a null
                // result, leaves the rows empty and shows no message.
                if ("000000".equals(result.get("RSPCOD"))) {
                    // 成功
                    showDetail(result);
                } else if ("099990".equals(result.get("RSPCOD"))) {

                    checkLogin();

                }
            }
            super.onPostExecute(result);
        }
    }
}
