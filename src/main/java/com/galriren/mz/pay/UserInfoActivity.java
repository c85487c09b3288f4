/*
 * Shows the signed-in user's identity details (real name, ID card number, bound terminal and
 * verification status) and lets an unverified user correct and resubmit them. onCreate reads the
 * user's mobile number from the application context, and initView starts UserInfoQueryTask with it
 * and wires the buttons. A successful query reaches showView, which fills the fields and locks,
 * masks or hides them according to USR_STATUS. Saving takes two presses: the first unlocks the
 * fields, and the second runs save, which validates the input before starting UserInfoReviseTask.
 * The flag `change` is set from the status and passed to the bank-info screen, while `changeState`
 * links the save button to showView.
 */
package com.galriren.mz.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.activitys.AddBankCardActivity;
import com.galriren.mz.pay.net.AppContext;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.Checkingroutine;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.galriren.mz.pay.widget.ShowMsg;

import java.text.ParseException;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 个人中心——基本资料
 */
public class UserInfoActivity extends BaseActivity {

    private String userName;
    private EditText etRealName, etIdentityCardNo;
    private Button btnSave, btnAddBankCard;
    private TextView tvBankInfo, tvEmailStatus, tvExplain;
    private String ID;

    /**
     * 身份资料是否审核通过 true 已通过 ,false未通过
     */
    private boolean change = false;
    /**
     * 是否点击了修改false 没点击　true点击了
     */
    private boolean changeState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_info);
        userName = ((AppContext) getApplicationContext()).getUserMobileNumber();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        // The query starts before the views below are looked up. This works because onPostExecute
        // runs later on the UI thread, after initView has returned and every field is assigned.
        UserInfoQueryTask task = new UserInfoQueryTask();
        task.execute(userName);

        btnAddBankCard = (Button) findViewById(R.id.ui_btn_add_bank_card);
        btnAddBankCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, AddBankCardActivity.class);
                intent.putExtra("parentName", "Authentication");
                intent.putExtra("message", "uploadAll");
                startActivity(intent);

            }
        });
        etRealName = (EditText) findViewById(R.id.et_user_info_real_name);
        etIdentityCardNo = (EditText) findViewById(R.id.et_user_info_identity_card_no);
        tvEmailStatus = (TextView) findViewById(R.id.tv_user_info_email_status);
        tvExplain = (TextView) findViewById(R.id.ui_tv_user_info_explain);
        tvBankInfo = (TextView) findViewById(R.id.tv_bankinfo);
        tvBankInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Appending an empty string turns the name into a plain String for the extra.
                String realName = etRealName.getText().toString() + "";
                Intent intent = new Intent(UserInfoActivity.this, BankInfoSearchActivity.class);
                intent.putExtra("REALNAME", realName);
                // The bank-info screen receives whether the identity data passed review; showView
                // sets this to true only for status "2".
                intent.putExtra("change", change);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSave = (Button) findViewById(R.id.btn_user_info_save);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the first press the fields are unlocked and the button is relabelled "保存". On
                // later presses save runs. Setting changeState also stops showView from locking
                // the fields again.
                if (changeState == false) {
                    etRealName.setEnabled(true);
                    etIdentityCardNo.setEnabled(true);
                    btnSave.setText("保存");
                    changeState = true;
                } else {
                    save();
                }

            }
        });
    }

    private void save() {
        String realName = etRealName.getText().toString();
        String identityCardNo = etIdentityCardNo.getText().toString();

        // Only this trimmed copy is validated; the untrimmed identityCardNo is what gets sent.
        String identifyNo = etIdentityCardNo.getText().toString().trim();
        if (identifyNo == null || (identifyNo != null && identifyNo.equals(""))) {
            Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
        } else {
            String identifyID = null;
            try {
                // IDCardValidate returns an empty string when the number is valid and otherwise a
                // message that is shown to the user. If a ParseException is thrown, identifyID
                // stays null and the empty-string check below does not pass.
                identifyID = Checkingroutine.IDCard.IDCardValidate(identifyNo);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (!"".equals(identifyID)) {
                Toast.makeText(this, identifyID, Toast.LENGTH_SHORT).show();
            } else {
                // The name must be one or more characters from U+4E00–U+9FA5 or U+F900–U+FA2D. An
                // empty name, or one with spaces or Latin letters, fails.
                if (!Pattern.matches("[\\u4e00-\\u9FA5\\uF900-\\uFA2D]+", realName)) {
                    Toast.makeText(this, "姓名必须全为中文", Toast.LENGTH_SHORT).show();
                } else {

                    UserInfoReviseTask task = new UserInfoReviseTask();
                    // Arguments are read by index in UserInfoReviseTask.doInBackground: mobile
                    // number, name, ID type code "0", ID number and an empty email.
                    task.execute(userName, realName, "0", identityCardNo, "");
                }
            }
        }
    }

    // 显示数据
    private void showView(HashMap<String, Object> result) {
        etRealName.setText(result.get("USERNAME").toString());
        // The unmasked number is kept so that status "0" can show it in full, while the other
        // statuses pass it to hideString.
        ID = result.get("USERNO").toString();
        etIdentityCardNo.setText(ID);
        String posNum = StringUtils.object2String(result.get("TER_ACTION"));

        // An empty terminal value is shown as "暂未绑定" (not yet bound).
        if ("".equals(posNum))
            ((TextView) findViewById(R.id.tv_user_info_pos_no)).setText("暂未绑定");
        else
            ((TextView) findViewById(R.id.tv_user_info_pos_no)).setText(posNum);

        String status = result.get("USR_STATUS").toString();

        // Status "0" means not verified. The fields are locked behind the "修改" button unless the
        // user has already unlocked them, and the bank section is hidden. Statuses "1" (under
        // review), "2" (approved) and "3" (rejected) make both fields unfocusable, mask the ID
        // with hideString(ID, 4, 4) and hide the save button. Any other status leaves the fields
        // as filled above.
        if ("0".equals(status)) {
            if (changeState == false) {
                etRealName.setEnabled(false);
                etIdentityCardNo.setText(ID);
                etIdentityCardNo.setEnabled(false);
                btnSave.setText("修改");
            }
            tvExplain.setText("用户身份资料未认证");
            ((LinearLayout) findViewById(R.id.ui_ll_bank)).setVisibility(View.GONE);
        } else if ("1".equals(status)) {
            etRealName.setFocusable(false);
            etIdentityCardNo.setFocusable(false);
            etIdentityCardNo.setText(StringUtils.hideString(ID, 4, 4));
            tvExplain.setText("用户身份资料审核中");
            change = false;
            btnSave.setVisibility(View.INVISIBLE);
        } else if ("2".equals(status)) {
            etRealName.setFocusable(false);
            etIdentityCardNo.setFocusable(false);
            etIdentityCardNo.setText(StringUtils.hideString(ID, 4, 4));
            tvExplain.setText("用户身份资料审核通过");
            change = true;
            btnSave.setVisibility(View.INVISIBLE);
        } else if ("3".equals(status)) {
            etRealName.setFocusable(false);
            etIdentityCardNo.setFocusable(false);
            etIdentityCardNo.setText(StringUtils.hideString(ID, 4, 4));
            tvExplain.setText("用户身份资料审核未通过");
            change = false;
            btnSave.setVisibility(View.INVISIBLE);
        }
    }

    // 获取用户信息查询任务异步任务
    class UserInfoQueryTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

        private ShowDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ShowDialog(UserInfoActivity.this);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            // These are the response fields that getMap is asked to extract for showView.
            String[] keys = {"USRID", "USERNAME", "IDTYPECOD", "USERNO", "EMAIL", "USR_STATUS", "EMAIL_STATUS", "TER_ACTION"};
            return NetCommunicate.getMap(URLUtil.getURL(UserInfoActivity.this, "800003"), map, keys);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            // The dialog is dismissed before the result is examined, so it closes on every
            // outcome.
            dialog.cancel();
            if (result != null) {
                // "000000" is the success code. For any other code the server's RSPMSG is shown.
                if ("000000".equals(result.get("RSPCOD"))) {
                    showView(result);
                } else {
                    Toast.makeText(UserInfoActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null result is treated as a network failure, and the screen closes because
                // there is no data to show.
                Toast.makeText(UserInfoActivity.this, "网络异常,请重新再试一次。", Toast.LENGTH_SHORT).show();
                UserInfoActivity.this.finish();
            }
            super.onPostExecute(result);
        }
    }

    // 用户信息修改异步任务
    class UserInfoReviseTask extends AsyncTask<String, Integer, HashMap<String, Object>> {
        private ShowDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ShowDialog(UserInfoActivity.this);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... arg0) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", arg0[0]);
            map.put("USERNAME", arg0[1]);
            map.put("IDTYPECOD", arg0[2]);
            map.put("USERNO", arg0[3]);
            map.put("EMAIL", arg0[4]);
            // No key list is passed, unlike the query task, because only RSPCOD and RSPMSG are
            // read from the reply.
            return NetCommunicate.getMap(URLUtil.getURL(UserInfoActivity.this, "800004"), map, null);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            dialog.cancel();
            if (result != null) {
                if ("000000".equals(result.get("RSPCOD"))) {
                    ShowMsg.getInstance().showMsg(result.get("RSPMSG").toString(), UserInfoActivity.this);
                } else if ("099990".equals(result.get("RSPCOD"))) {

                    checkLogin();

                } else {
                    Toast.makeText(UserInfoActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(UserInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

}
