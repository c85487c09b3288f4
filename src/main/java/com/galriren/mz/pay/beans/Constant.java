/*
 * Holds shared read-only values for the payment screens: Chinese label texts for menus and account
 * kinds, two integer card-kind codes, a card-number length limit, and string codes for card-reader
 * models with matching display names. Every member is public static final, so callers read them
 * through the class name and none of them changes at runtime.
 */
package com.galriren.mz.pay.beans;

public class Constant {

    /**
     * This is shown text rather than a code. It reads "Poor network signal, please try again
     * later."
     */
    public static final String ERROR = "网络信号差，请稍后再试。";

    public static final String BOUND_MOBILE_POS = "绑定刷卡器";//绑定手机刷卡器标题

    public static final String ACCOUNT_QUERY = "账户余额查询";

    public static final String BANK_CASH_NAME = "银行卡";

    public static final String AVAILA_CASH = "现金账户";
    
    public static final String SHUA_KA_CASH = "刷卡账户";
    
    public static final String CLEAR_CASH = "清算账户";

    /**
     * CREDIT_CARD (1) and DEPOSIT_CARD (2) are distinct ints, so a card-kind value can be tested
     * with == or used as switch case labels; any other value matches neither.
     */
    public static final int CREDIT_CARD = 1;//代表是信用卡的整型值

    public static final int DEPOSIT_CARD = 2;//代表是借记卡的整型值

    public static final String TRANSFER_ACCOUNT = "转账汇款";

    public static final String ACCOUNT_RECHARGE = "账户充值";

    public static final String CREDIT_RECHARGE = "信用卡还款";

    public static final String CLEAR_FORM_BANK = "转到结算卡";

    public static final int CARDNOMAXLENGTH = 25;// 卡号最大长度

    /**
     * Model codes are Strings, so a reader's code must be compared with equals(); "03" and the int
     * 3 never match. A TYPE_n code pairs with the NAME_n label of the same suffix, e.g. TYPE_3
     * "03" with NAME_3.
     */
    public static final String CFT_MODEL_TYPE_2 = "00";// 艾刷音频二代刷卡器

    public static final String CFT_MODEL_TYPE_3 = "03";// BBPOS音频刷卡器

    public static final String CFT_MODEL_TYPE_4 = "04";

    public static final String CFT_MODEL_TYPE_5 = "05";// 艾创音频刷卡器

    public static final String CFT_MODEL_TYPE_6 = "06";// 新大陆音频刷卡器

    public static final String CFT_MODEL_TYPE_7 = "07";// 联迪音频刷卡器

    public static final String CFT_MODEL_TYPE_8 = "08";
    
    public static final String CFT_MODEL_NAME_2 = "艾刷音频二代刷卡器";// 艾刷音频二代刷卡器

    public static final String CFT_MODEL_NAME_3 = "BBPOS音频刷卡器";// BBPOS音频刷卡器

    public static final String CFT_MODEL_NAME_4 = "";

    public static final String CFT_MODEL_NAME_5 = "艾创音频刷卡器";// 艾创音频刷卡器

    public static final String CFT_MODEL_NAME_6 = "新大陆音频刷卡器";// 新大陆音频刷卡器

    public static final String CFT_MODEL_NAME_7 = "联迪音频刷卡器";// 联迪音频刷卡器
    
	 /**
	  * The X-prefixed codes, TYPE_8 and L08 have no NAME constant in this class.
	  */
	 public static final String CFT_MODEL_TYPE_X07 = "X07";

	 public static final String CFT_MODEL_TYPE_X08 = "X08";

	 public static final String CFT_MODEL_TYPE_X0A = "X0A";
	 
	 public static final String CFT_MODEL_TYPE_X04 = "X04";
	 
	 public static final String CFT_MODEL_TYPE_X05 = "X05";

    public static final String CFT_MODEL_TYPE_L01 = "L01"; // 艾创蓝牙刷卡器

    public static final String CFT_MODEL_NAME_L01 = "艾创蓝牙刷卡器"; // 艾创蓝牙刷卡器

    public static final String CFT_MODEL_TYPE_L02 = "L02"; // 新大陆蓝牙刷卡器

    public static final String CFT_MODEL_NAME_L02 = "新大陆蓝牙刷卡器"; // 新大陆蓝牙刷卡器

    public static final String CFT_MODEL_TYPE_L03 = "L03"; // 联迪蓝牙刷卡器

    public static final String CFT_MODEL_NAME_L03 = "联迪蓝牙刷卡器"; // 联迪蓝牙刷卡器

    public static final String CFT_MODEL_TYPE_L04 = "L04";// bbpos蓝牙刷卡器

    public static final String CFT_MODEL_NAME_L04 = "BBPOS蓝牙刷卡器";// BBPOS蓝牙刷卡器

    public static final String CFT_MODEL_TYPE_L08 = "L08";

	
}
