package com.galriren.mz.pay.mobilepos;

/**
 * 新大陆音频刷卡器的余额查询、转账汇款和信用卡还款：与 Pos06Activity 是同一个界面，
 * 同样由 "orderInfo" 驱动。
 */
public class NewLandPayActivity extends Pos06Activity {
}
