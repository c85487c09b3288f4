package com.galriren.mz.pay.mobilepos;

/**
 * BBPOS 音频刷卡器的余额查询、转账汇款和信用卡还款：与 Pos04Activity 是同一个界面，
 * 同样由 "orderInfo" 驱动。
 */
public class PayByBBPOSActivity extends Pos04Activity {
}
