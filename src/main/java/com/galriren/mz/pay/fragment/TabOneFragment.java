/*
 * Shows an amount-entry screen driven by an on-screen keypad, checks the logged-in user's account
 * with the server, and then opens card-reader, recharge, repayment or transfer screens. Keypad
 * presses rewrite textAmount, and its TextWatcher reformats the text to two decimals, keeping the
 * result in numberStr. Every button first needs a non-empty userMp. The card button runs
 * BoundMessageTask, which on success chains into CheckTask; the other buttons start CheckTask
 * directly. The shared forward field is set before CheckTask runs and picks which screen its
 * onPostExecute opens. A "099990" reply from either task ends the session through checkLogin.
 */
package com.galriren.mz.pay.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.BankInfoSearchActivity;
import com.galriren.mz.pay.BluetoothActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.activitys.ChooseActivity;
import com.galriren.mz.pay.activitys.CreditAccountRechargeActivity;
import com.galriren.mz.pay.bank.AccountRechargeActivity;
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
import com.galriren.mz.pay.utils.ExpresssoinValidateUtil;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;
import com.galriren.mz.pay.widget.VirtualKeyboardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabOneFragment extends BaseFragment {
    private GridView gridView;
    private VirtualKeyboardView virtualKeyboardView;
    private ArrayList<Map<String, String>> valueList;
    private TextView textAmount;
    /**
     * Amount text as the TextWatcher last formatted it. BoundMessageTask validates this value, not
     * the raw TextView text, before a recharge can start.
     */
    private String numberStr = "0.00";
    private View layoutView;
    /**
     * Mobile number of the logged-in user from AppContext. When it is null or empty, each click
     * handler only shows a login toast.
     */
    private String userMp;
    /**
     * Route for the next CheckTask reply. "query", "image_6", "image_8" and "promoteLim" each pick
     * a branch, and "" (set by BoundMessageTask) falls through to the account-recharge screen.
     * Each named branch resets it to "" once it is used.
     */
    private String forward;
    private String splogin;
    /**
     * These three are filled by BoundMessageTask from CUST_REG_STATUS, USR_STATUS and TER_ACTION,
     * with "-1" standing for a missing field.
     */
    private String checkDetail;
    private String posType;
    private String realNameStatus;
    private String boundPosStatus;
    /**
     * Terminal name from the latest CheckTask reply, stored before the response code is checked.
     */
    private String posName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutView = inflater.inflate(R.layout.activity_tab_my_one, container, false);
        virtualKeyboardView = (VirtualKeyboardView) layoutView.findViewById(R.id.virtualKeyboardView);
        // Keypad labels indexed by grid position; the item click listener appends the "name" entry
        // of the pressed cell.
        valueList = virtualKeyboardView.getValueList();
        userMp = ((AppContext) getActivity().getApplication())
                .getUserMobileNumber();
        // Must run after virtualKeyboardView is found, because inputAmount takes its GridView from
        // it.
        inputAmount();
        initView();
        // 余额查询 takes CheckTask's "query" branch: the bound reader reads a card for its balance.
        layoutView.findViewById(R.id.atmo_btn_tab_item_one_balance_query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userMp == null || "".equals(userMp)) {
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    forward = "query";
                    new CheckTask().execute(userMp);
                }
            }
        });
        return layoutView;
    }

    /**
     * Reads the app's versionCode for the VERSION field of the bound-status request. Any lookup
     * failure is printed and 0 is returned instead.
     */
    private int getVersion() {

        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // The card button checks reader binding first (BoundMessageTask) and only then, through
        // CheckTask with forward set to "", opens the recharge screen with the typed amount.
        layoutView.findViewById(R.id.tob_credit_card).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (userMp == null || "".equals(userMp)) {
                            Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();

                        } else {
                            String version = getVersion()+"";
                            BoundMessageTask boundTask = new BoundMessageTask();
                            boundTask.execute(new String[]{userMp, version});
                        }
                    }
                }

        );
        // 信用卡还款 (image_6) and 转账 (image_8) go through CheckTask's forward branches.
        View.OnClickListener entry = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userMp == null || "".equals(userMp)) {
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    // The clicked view sets the route: image_6 gives "image_6", and any other view
                    // using this listener gives "image_8".
                    forward = v.getId() == R.id.image_6 ? "image_6" : "image_8";
                    new CheckTask().execute(userMp);
                }
            }
        };
        layoutView.findViewById(R.id.image_6).setOnClickListener(entry);
        layoutView.findViewById(R.id.image_8).setOnClickListener(entry);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the mobile number on every resume, so the login checks in the click handlers
        // see the current value rather than the one from onCreateView.
        userMp = ((AppContext) getActivity().getApplication()).getUserMobileNumber();
    }

    private void inputAmount() {
        textAmount = (TextView) layoutView.findViewById(R.id.textAmount);
        gridView = virtualKeyboardView.getGridView();
        // Keypad presses go to onItemClickListener, which only edits textAmount; the watcher below
        // then normalises what it wrote.
        gridView.setOnItemClickListener(onItemClickListener);
        textAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A one-character text is read as cents: "5" gives 5/100 = 0.05. "0" gives 0.0,
                // which the next pass through getMoneyString turns into "0.00".
                if (s.length() <= 1) {
                    double number = Double.parseDouble(s.toString()) / 100;
                    numberStr = number + "";
                } else if (s.toString().contains(".")) {
                    numberStr = getMoneyString(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writing numberStr back fires this watcher again, and the equality test ends the
                // loop once the text is already formatted. Example: "0.005" becomes "0.05", then
                // nothing further changes.
                if (!TextUtils.isEmpty(textAmount.getText().toString())
                        && !textAmount.getText().toString().equals(numberStr)) {
                    textAmount.setText(numberStr);
                }
            }

        });
    }

    /**
     * Moves the decimal point so the result keeps two decimals after one digit was appended or
     * removed. Appending: "0.537" has three decimals, so the first decimal joins the integer part
     * ("05.37") and the leading zero is dropped ("5.37"). Removing: "5.3" has one decimal, so the
     * last integer digit moves right (".53") and the empty integer part gets "0" ("0.53"). Expects
     * one dot with at least one digit on each side.
     */
    private String getMoneyString(String money) {
        String[] pointBoth = money.split("\\.");
        // 整数部分的最后一位数字
        String beginOne = pointBoth[0].substring(pointBoth[0].length() - 1);
        // 小数部分的第一位数字
        String endOne = pointBoth[1].substring(0, 1);
        // 去掉最后一位数字的整数部分
        String beginPoint = pointBoth[0].substring(0,
                pointBoth[0].length() - 1);
        // 去掉第一位数字的小数部分
        String endPoint = pointBoth[1].substring(1);
        // 最终的金额显示
        String overMoney;
        if (pointBoth[1].length() > 2) {
            // 小数超过两位时，将小数第一位数字移到整数部分
            overMoney = pointBoth[0] + endOne + "." + endPoint;
        } else if (pointBoth[1].length() < 2) {
            // 小数不足两位时，将整数部分最后一位数字移到小数部分
            overMoney = beginPoint + "." + beginOne + pointBoth[1];
        } else {
            overMoney = money;
        }
        // 获取整数部分
        String overLeft = overMoney.substring(0, overMoney.indexOf("."));
        // Strips a single leading zero, e.g. "00.05" becomes "0.05"; a lone "0" integer part is
        // kept.
        if (overLeft == null || overLeft == "" || overLeft.length() < 1) {
            overMoney = "0" + overMoney;
        } else if (overLeft.length() > 1 && "0".equals(overLeft.subSequence(0, 1))) {
            overMoney = overMoney.substring(1);
        }
        return overMoney;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Positions 0–8 and 10 are digit keys, 9 clears and 11 deletes one character; any
            // other position does nothing.
            if (position < 11 && position != 9) { // 数字按钮
                String amount = textAmount.getText().toString().trim();
                amount = amount +valueList.get(position).get("name");
                // The unformatted text must stay under 10 characters. "12345.678" (9) is accepted
                // and becomes "123456.78", but one more digit is refused, which caps the integer
                // part at six digits.
                if (amount.length() < 10) {
                    textAmount.setText(amount);
                }
            } else {
                if (position == 9) { // 清空
                    String amount = textAmount.getText().toString().trim();
                    if (amount.length() > 0) {
                        // Clearing writes "0.00" rather than an empty text, so the watcher keeps
                        // getting a number to parse.
                        textAmount.setText("0.00");
                    }
                }
                if (position == 11) { // 回退键
                    String amount = textAmount.getText().toString().trim();
                    // At least one character is always left. For example, "0.05" becomes "0.0",
                    // which the watcher turns back into "0.00".
                    if (amount.length() > 1) { // 输入的位数足够用于回退
                        amount = amount.substring(0, amount.length() - 1);
                        textAmount.setText(amount);
                    }
                }
            }
        }
    };

    /**
     * Runs when the server answers "099990". Pressing OK calls
     * AppManager.finishActivityExceptFirst, clears the stored mobile number and asks the host to
     * show the login fragment, so the host must be a MenuActivity.
     */
    public void checkLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("提示信息");
        builder.setMessage("操作超时，请重新登录");
        builder.setIcon(R.drawable.msp_failed);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppManager manager = AppManager.getAppManager();
                        manager.finishActivityExceptFirst();
                        ((AppContext) getActivity().getApplicationContext())
                                .setUserMobileNumber("");
                        ((MenuActivity) getActivity()).replaceLoginFragment();
                    }
                });
        AlertDialog dialog = builder.create();
        // Not cancelable, so neither back nor an outside tap can skip the logout steps in the OK
        // handler.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Picks the card-reader screen for the terminal type in TERMTYPE and starts it as a balance
     * query. tratyp stays "00" unless the type sets its own: "L08" gives "L08", and both "X08" and
     * "08" give "X08". An unknown type shows a toast and starts nothing.
     */
    private void query(Map<String, Object> result) {
        String tratyp = "00";// 交易类型

        Intent searchIntent = new Intent();

        String postype = StringUtils.object2String(result.get("TERMTYPE"));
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
        }else if("X0A".equals(postype)){
            searchIntent.setClass(getActivity(), PosX0A.class);
            tratyp = "X0A";
        } else if (postype.equals("07")) {
            searchIntent.setClass(getActivity(), Pos07Activity.class);
            tratyp = "07";
        }else if (postype.equals("05")) {
            searchIntent.setClass(getActivity(), Pos05Activity.class);
        }else if ("X05".equals(postype)) {
            searchIntent.setClass(getActivity(), PosX05Activity.class);
        }
        else if ("X04".equals(postype)) {
            searchIntent.setClass(getActivity(), BBPOSBlueActivity.class);
        }else {
            Toast.makeText(getActivity(), "暂不支持的刷卡器类型", Toast.LENGTH_SHORT).show();
            return;
        }
        // The order has the label 账户余额查询 and a fixed amount of "0.1", and goes to the reader
        // screen together with tratyp.
        OrderBean orderInfo = new OrderBean();
        orderInfo.setOrderType("账户余额查询");
        orderInfo.setAmount("0.1");
        orderInfo.setAmountSum("0.1");
        searchIntent.putExtra("orderInfo", orderInfo);
        searchIntent.putExtra("tratyp", tratyp);
        searchIntent.putExtra("BRUSH_INTENT", "余额查询");//查询余额标识
        startActivity(searchIntent);
    }


    /**
     * Sends the user's number and app version to request code "800003". On success it either sends
     * the user to bind a reader or validates the amount and hands over to CheckTask.
     */
    class BoundMessageTask extends AsyncTask<String, Integer, Map<String, Object>> {
        /**
         * Built in a field initializer, so getActivity() is read when the task object is created
         * and must be non-null then.
         */
        ProgressDialog pd = new ProgressDialog(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        @Override
        protected void onPreExecute() {
            pd.setMessage("请稍后...");
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            map.put("VERSION", params[1]);
            String[] keys = new String[]{"USR_STATUS", "TER_ACTION", "CUST_REG_STATUS", "CERT_FAILCAUSE"};
            // Unlike CheckTask, this uses NetCommunicate.getMap with a list of field keys;
            // onPostExecute reads those fields plus RSPCOD and RSPMSG from the returned map.
            return NetCommunicate.getMap(URLUtil.getURL(getActivity(), "800003"), map, keys);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // The dialog is cancelled first, so it closes even when the fragment is detached and
            // the rest is skipped.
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
                    // Only the presence of TER_ACTION matters: any value counts as a bound reader
                    // ("1"), and a missing one as unbound ("-1").
                    if (result.get("TER_ACTION") == null) {
                        boundPosStatus = "-1";
                    } else {
                        boundPosStatus = "1";
                    }
                    if ("-1".equals(boundPosStatus)) {
                        Toast.makeText(getActivity(), "请先绑定刷卡器",
                                Toast.LENGTH_SHORT).show();
                        Intent intent5 = new Intent(getActivity(),
                                AuthenticationActivity.class);
                        startActivity(intent5);
                    } else {
                        // numberStr is checked here, before the chained request. On failure the
                        // toast is shown and no CheckTask starts.
                        if (!ExpresssoinValidateUtil
                                .isNumberInPositiveWhichHasTwolengthAfterPoint2(numberStr)) {
                            Toast.makeText(getActivity(), "金额格式不正确且至少1元",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // An empty forward sends the CheckTask reply to its final branch, which
                        // opens AccountRechargeActivity with the typed amount.
                        forward = "";
                        CheckTask task = new CheckTask();
                        task.execute(new String[]{userMp});
                    }
                } else {
                    // "099990" leads to the forced re-login dialog; any other code shows the
                    // server's RSPMSG.
                    if ("099990".equals(result.get("RSPCOD"))) {
                        checkLogin();
                    } else {
                        Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getActivity(), "网络异常，请确认网络连接", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Fetches user info for userMp from the same "800003" code. Once a complete record with status
     * "2" and a usable bank card arrives, it opens the screen named by forward. No progress dialog
     * is shown for this request.
     */
    class CheckTask extends AsyncTask<String, Integer, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("USRMP", params[0]);

            return NetCommunicate.getData(URLUtil.getURL(getActivity(),
                    "800003"), map);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            if (getActivity() == null) {
                return;
            }
            Log.i("tabone", "CheckTask-GET_USER_INFO = "+result);
            if (result != null) {
                posName = StringUtils.object2String(result.get("TERMNAME"));
                if ("000000".equals(result.get("RSPCOD"))) {
                    // A missing status or an empty terminal type sends the user to
                    // AuthenticationActivity, whatever forward holds.
                    if (result.get("USR_STATUS") == null
                            || result.get("TERMTYPE") == null
                            || "".equals(result.get("TERMTYPE"))) {
                        Intent intent = new Intent(getActivity(),
                                AuthenticationActivity.class);
                        startActivity(intent);
                        Toast.makeText(getActivity(), "请先进行实名认证、刷卡头绑定的操作",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String status = result.get("USR_STATUS").toString();
                    String cardStatus = StringUtils.object2String(result.get("BANK_FLAG"));// 银行卡验证状态
                    // Only status "2" continues. "0", "1", "3" and any other value only show a
                    // toast about the verification state.
                    if ("2".equals(status)) {

                        // BANK_FLAG "0" sends the user to BankInfoSearchActivity with change=true
                        // instead of the requested screen.
                        if ("0".equals(cardStatus)) {
                            Intent intent2 = new Intent(getActivity(),
                                    BankInfoSearchActivity.class);
                            intent2.putExtra("change", true);
                            startActivity(intent2);
                            Toast.makeText(getActivity(), "用户银行卡信息异常，请先修改银行卡",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            ((AppContext) getActivity().getApplicationContext())
                                    .setCustName(StringUtils.object2String(result
                                            .get("USERNAME")));
                            ((AppContext) getActivity().getApplicationContext())
                                    .setUserID(StringUtils
                                            .object2String(result.get("USERNO")));
                            // The user name and number are already stored in AppContext by this
                            // point, before any of the screens below start.
                            if ("image_6".equals(forward)) {
                                forward = "";
                                Intent intent6 = new Intent(getActivity(),
                                        CreditAccountRechargeActivity.class);
                                startActivity(intent6);
                            }else if ("image_8".equals(forward)) {
                                forward = "";
                                Intent intent8 = new Intent(getActivity(),
                                        ChooseActivity.class);
                                startActivity(intent8);
                            } else if ("query".equals(forward)) {
                                forward = "";
                                query(result);
                            } else if ("promoteLim".equals(forward)) {
                                forward = "";
                                Intent sub104Intent = new Intent(getActivity(),
                                        CashRechargeActivity.class);
                                sub104Intent.putExtra("POSTYPE", StringUtils.object2String(result.get("TERMTYPE")));
                                sub104Intent.putExtra("POSNAME", StringUtils.object2String(result.get("TERMNAME")));
                                // The promoteLim branch opens CashRechargeActivity with the
                                // terminal type and name and txntype "07", but passes no amount.
                                String tratyp = "07";
                                sub104Intent.putExtra("txntype", tratyp);
                                startActivity(sub104Intent);
                            } else {
                                // Reached with forward "" from BoundMessageTask. The amount is
                                // read from the TextView at this moment, so keypad edits made
                                // while the requests ran are included.
                                Intent sub104Intent = new Intent(getActivity(),
                                        AccountRechargeActivity.class);
                                sub104Intent.putExtra("POSTYPE", StringUtils.object2String(result.get("TERMTYPE")));
                                sub104Intent.putExtra("POSNAME", StringUtils.object2String(result.get("TERMNAME")));
                                String tratyp = "07";// 交易类型
                                sub104Intent.putExtra("txntype", tratyp);
                                /********************* 传值页面开始 *********************/
                                String strAmount = ((TextView) layoutView.findViewById(R.id.textAmount)).getText().toString();
                                sub104Intent.putExtra("strAmount", strAmount);
                                /********************* 传值页面结束 *********************/
                                startActivity(sub104Intent);
                            }
                        }
                    } else if ("0".equals(status)) {
                        Toast.makeText(getActivity(), "用户未认证", Toast.LENGTH_SHORT)
                                .show();
                    } else if ("1".equals(status)) {
                        Toast.makeText(getActivity(), "用户认证审核中",
                                Toast.LENGTH_SHORT).show();
                    } else if ("3".equals(status)) {
                        Toast.makeText(getActivity(), "用户认证未通过",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "用户认证状态异常",
                                Toast.LENGTH_SHORT).show();
                    }
                } else if ("099990".equals(result.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    // Any other response code shows the server's RSPMSG as it was returned.
                    Toast.makeText(getActivity(), result.get("RSPMSG").toString(),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null result means no usable reply arrived, so only a network toast is shown.
                Toast.makeText(getActivity(), "网络异常，请稍后重试",
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
