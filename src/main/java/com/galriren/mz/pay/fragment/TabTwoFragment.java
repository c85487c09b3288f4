/*
 * Lets the user type a payment amount on an on-screen keypad, and when the card button is tapped,
 * runs two server checks before opening the quick-payment screen. Each keypad tap adds or removes
 * a character in the amount text. A text watcher then reformats the text into a two-decimal string
 * kept in numberStr, which is the value later validated and passed on. The button starts
 * BoundMessageTask, which requires a bound card reader and a valid amount before it starts
 * CheckTask. CheckTask reads the real-name and bank-card status and chooses the next screen. A
 * "099990" response from either task opens the timeout dialog that clears the login.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AuthenticationActivity;
import com.galriren.mz.pay.BankInfoSearchActivity;
import com.galriren.mz.pay.BluetoothActivity;
import com.galriren.mz.pay.MenuActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.activitys.QuickPaymentActivity;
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

public class TabTwoFragment extends BaseFragment {

    private static final String TAG = "TabTwoFragment";
    private Button credit_card;
    private View layoutView;
    /**
     * Status fields are filled by BoundMessageTask from the server reply, with "-1" standing for a
     * missing value; posName is filled by CheckTask.
     */
    private String userMp, splogin, boundPosStatus, realNameStatus, checkDetail, posName, posType, forward;
    private TextView textAmount;
    /**
     * Holds the most recently formatted amount and starts at "0.00"; CheckTask sends it as
     * QUICKPAY, so it carries whatever the amount is when that task finishes, not when the button
     * was tapped.
     */
    private String numberStr = "0.00";
    /**
     * Keypad labels indexed by grid position; each entry's "name" value is the character appended
     * to the amount.
     */
    private ArrayList<Map<String, String>> valueList;
    private VirtualKeyboardView virtualKeyboardView;
    private GridView gridView;

    /**
     * Builds the fragment and records its tab position through setIndex before it is attached.
     */
    public static BaseFragment newInstance(int index) {
        BaseFragment fragment = new TabTwoFragment();
        fragment.setIndex(index);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutView = inflater.inflate(R.layout.activity_tab_my_two, container, false);
        // The user's mobile number is the key sent to both server requests; an empty or null value
        // means nobody is logged in.
        userMp = ((AppContext) getActivity().getApplication()).getUserMobileNumber();
        // The keypad listener and text watcher must exist before the view is returned, and
        // virtualKeyboardView is assigned here before valueList is read from it.
        inputAmount();
        initView();
        valueList = virtualKeyboardView.getValueList();
        return layoutView;
    }

    /**
     * 获取app版本号
     */
    private int getVersion() {
        // Stays 0 if the package lookup throws, so the server then receives "0" as VERSION.
        int versioncode = 0;
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            versioncode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versioncode;
    }

    private void initView() {
        layoutView.findViewById(R.id.tab_credit_card_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty mobile number starts the server check; otherwise the user is
                // told to log in first.
                if (userMp != null && !"".equals(userMp)) {
                    String version = getVersion() + "";
                    BoundMessageTask boundTask = new BoundMessageTask();
                    boundTask.execute(userMp, version);
                } else {
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the number on every resume so that a login or logout done on another screen is
        // seen by the next button tap.
        userMp = ((AppContext) getActivity().getApplication()).getUserMobileNumber();
    }

    private void inputAmount() {
        textAmount = (TextView) layoutView.findViewById(R.id.textAmount);
        virtualKeyboardView = (VirtualKeyboardView) layoutView.findViewById(R.id.virtualKeyboardView);
        gridView = virtualKeyboardView.getGridView();
        gridView.setOnItemClickListener(onItemClickListener);
        textAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A one-character text is read as cents, so "5" becomes 5 / 100 = 0.05 and
                // numberStr becomes "0.05".
                if (s.length() <= 1) {
                    double number = Double.parseDouble(s.toString());
                    number = number / 100;
                    numberStr = number + "";
                } else {
                    // Longer text without a decimal point leaves numberStr unchanged.
                    if (s.toString().contains(".")) {
                        numberStr = getMoneyString(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(textAmount.getText().toString())) {
                    // setText fires this watcher again; comparing with numberStr first stops the
                    // loop once the text already matches the formatted value.
                    if (!textAmount.getText().toString().equals(numberStr)) {
                        textAmount.setText(numberStr);
                    }
                }
            }
        });
    }
    /**
     * 用户输入金额变换
     *
     * @param money:用户输入的金额
     * @return 金额String类型
     */
    private String getMoneyString(String money) {
        // Shifts the decimal point one place after a keypad edit so the amount always keeps two
        // decimals. With an appended digit, "0.00"+"5" = "0.005" has three decimals, so the first
        // digit after the point moves left, giving "00.05", and the leading zero is then stripped
        // to "0.05". With a backspace, "12.34" becomes "12.3", which has one decimal, so the last
        // integer digit moves right, giving "1.23".
        String[] pointBoth = money.split("\\.");
        String beginOne = pointBoth[0].substring(pointBoth[0].length() - 1);
        String endOne = pointBoth[1].substring(0, 1);
        String beginPoint = pointBoth[0].substring(0, pointBoth[0].length() - 1);
        String endPoint = pointBoth[1].substring(1);
        String overMoney;
        if (pointBoth[1].length() > 2) {
            overMoney = pointBoth[0] + endOne + "." + endPoint;
        } else if (pointBoth[1].length() < 2) {
            overMoney = beginPoint + "." + beginOne + pointBoth[1];
        } else {
            // Exactly two decimals needs no shift; this is the case reached when the watcher
            // re-enters after its own setText.
            overMoney = money;
        }
        String overLeft = overMoney.substring(0, overMoney.indexOf("."));
        // An empty integer part comes from a backspace such as "0.0" → ".00", and "0" is prefixed
        // to give "0.00".
        if (overLeft == null || overLeft == "" || overLeft.length() < 1) {
            overMoney = "0" + overMoney;
        } else {
            if (overLeft.length() > 1) {
                // Removes only one leading zero per call; for example "00.05" becomes "0.05".
                if ("0".equals(overLeft.subSequence(0, 1))) {
                    overMoney = overMoney.substring(1);
                }
            }
        }
        Log.i(TAG, "getOverMoney" + overMoney);
        return overMoney;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions 0–8 and 10 are digit keys, 9 is clear, and 11 is backspace; any other
            // position does nothing.
            if (position < 11 && position != 9) { //点击0~9按钮
                String amount = textAmount.getText().toString().trim();
                amount = amount + valueList.get(position).get("name");
                // The text is changed only while the appended result stays under 10 characters,
                // which caps the formatted amount at 9 characters, for example "999999.99".
                if (amount.length() < 10) {
                    textAmount.setText(amount);
                }
            } else {
                if (position == 9) { //点击清空键
                    String amount = textAmount.getText().toString().trim();
                    // Clear resets to "0.00" rather than to empty text, so the watcher always has
                    // a number to format.
                    if (amount.length() > 0) {
                        textAmount.setText("0.00");
                    }
                }
                if (position == 11) { //点击退格键
                    String amount = textAmount.getText().toString().trim();
                    // A single remaining character is never deleted, so backspace cannot empty the
                    // field.
                    if (amount.length() > 1) {
                        amount = amount.substring(0, amount.length() - 1);
                        textAmount.setText(amount);
                    }
                }
            }
        }
    };

    /**
     * 操作超时时提示重新登录
     */
    public void checkLogin() {

        // Shown when the server reports "099990". The dialog cannot be cancelled, so the user must
        // confirm. Confirming closes every activity except the first, clears the stored mobile
        // number, and asks the host to show the login fragment, which requires the host to be a
        // MenuActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("提示信息");
        builder.setMessage("操作超时，请重新登录");
        builder.setIcon(R.drawable.msp_failed);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppManager am = AppManager.getAppManager();
                am.finishActivityExceptFirst();
                ((AppContext) getActivity().getApplicationContext())
                        .setUserMobileNumber("");
                ((MenuActivity) getActivity()).replaceLoginFragment();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    /**
     * Chooses the card-reader screen from the TERMTYPE value and starts it as a balance query with
     * a fixed 0.1 order amount.
     */
    private void query(Map<String, Object> result) {
        // Types that set no transaction type of their own keep "00"; type "08" opens POS08Activity
        // but sends "X08", the same as type "X08".
        String tratyp = "00";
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
            // BBPOS蓝牙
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
        } else if ("X05".equals(postype)) {
            searchIntent.setClass(getActivity(), PosX05Activity.class);
        } else if ("X04".equals(postype)) {// BBPOS蓝牙
            searchIntent.setClass(getActivity(), BBPOSBlueActivity.class);
        } else {
            // An unrecognised TERMTYPE only shows a toast, and no activity is started.
            Toast.makeText(getActivity(), "暂不支持的刷卡器类型", Toast.LENGTH_SHORT).show();
            return;
        }
        OrderBean orderInfo = new OrderBean();
        orderInfo.setOrderType("账户余额查询");
        orderInfo.setAmount("0.1");
        orderInfo.setAmountSum("0.1");
        searchIntent.putExtra("orderInfo", orderInfo);
        searchIntent.putExtra("tratyp", tratyp);
        searchIntent.putExtra("BRUSH_INTENT", "余额查询");
        startActivity(searchIntent);
    }

    /**
     * First server step after the button tap. It asks whether the user has a bound card reader
     * and, on success, validates the amount before starting CheckTask.
     */
    class BoundMessageTask extends AsyncTask<String, Integer, Map<String, Object>> {
        /**
         * The dialog is built when the task object is constructed, so the task must be created
         * while the fragment is attached to an activity.
         */
        ProgressDialog pd = new ProgressDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        @Override
        protected void onPreExecute() {
            pd.setMessage("请稍后...");
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            Map<String, Object> map = new HashMap<>();
            map.put("USRMP", params[0]);
            map.put("VERSION", params[1]);
            // Names the fields the reply is expected to carry; onPostExecute reads all four.
            String[] allKey = new String[]{"USR_STATUS", "TER_ACTION", "CUST_REG_STATUS", "CERT_FAILCAUSE"};
            return NetCommunicate.getMap(URLUtil.getURL(getActivity(), "800003"), map, allKey);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // The progress dialog is dismissed before the detached check, so it closes even if the
            // fragment has left its activity.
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
                    // Any non-null TER_ACTION counts as bound, whatever its value.
                    if (result.get("TER_ACTION") == null) {
                        boundPosStatus = "-1";
                    } else {
                        boundPosStatus = "1";
                    }
                    if ("-1".equals(boundPosStatus)) {
                        Toast.makeText(getActivity(), "请先绑定刷卡器", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
                        startActivity(intent);
                    } else {
                        // An amount that fails the utility's format check stops here, after a
                        // toast, and CheckTask is not started.
                        if (!ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2(numberStr)) {
                            Toast.makeText(getActivity(), "金额格式不正确且至少1元", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        CheckTask task = new CheckTask();
                        task.execute(userMp);
                    }
                } else if ("099990".equals(result.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    // Any other response code shows the server's RSPMSG text.
                    Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "网络异常，请确认网络连接", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }


    /**
     * 查看用户银行卡信息是否正确
     */
    class CheckTask extends AsyncTask<String, Integer, Map<String, Object>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... arg0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", arg0[0]);
            return NetCommunicate.getData(URLUtil.getURL(getActivity(), "800003"), map);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            if (getActivity() == null) {
                return;
            }
            if (result != null) {
                // posName is recorded from any non-null reply, before the response code is
                // checked.
                posName = StringUtils.object2String(result.get("TERMNAME"));
                if ("000000".equals(result.get("RSPCOD"))) {
                    // Both a user status and a non-empty reader type are required; if either is
                    // missing, the user is sent to the authentication screen.
                    if (result.get("USR_STATUS") != null && result.get("TERMTYPE") != null && !"".equals(result.get("TERMTYPE"))) {
                        // 已返回用户实名状态及刷卡器类型
                        String status = result.get("USR_STATUS").toString();
                        String cardStatus = StringUtils.object2String(result.get("BANK_FLAG"));
                        /**
                         * 判断是否认证通过
                         */
                        if ("2".equals(status)) {
                            // A BANK_FLAG of "0" opens the bank-card screen in edit mode through
                            // the "change" extra, instead of opening payment.
                            if ("0".equals(cardStatus)) {
                                Intent intent = new Intent(getActivity(), BankInfoSearchActivity.class);
                                intent.putExtra("change", true);
                                startActivity(intent);
                                Toast.makeText(getActivity(), "用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                ((AppContext) getActivity().getApplicationContext()).setCustName(StringUtils.object2String(result.get("USERNAME")));
                                ((AppContext) getActivity().getApplicationContext()).setUserID(StringUtils.object2String(result.get("USERNO")));
                                // The customer name and user number are stored in the application
                                // context first so that the payment screen opened here can read
                                // them.
                                Intent intent = new Intent(getActivity(), QuickPaymentActivity.class);
                                intent.putExtra("QUICKPAY", numberStr);
                                startActivity(intent);
                            }
                        } else {
                            // 用户未认证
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
                        // 未返回实名状态或刷卡器类型
                        Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
                        startActivity(intent);
                        Toast.makeText(getActivity(), "请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if ("099990".equals(result.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(getActivity(), result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // A null reply is treated as a network failure.
                Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
