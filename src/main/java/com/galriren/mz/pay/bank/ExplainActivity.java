package com.galriren.mz.pay.bank;

import com.galriren.mz.pay.AppExplain;

/**
 * The recharge screens' first name for their explanation page; the same screen as AppExplain,
 * which their explain view opens.
 */
public class ExplainActivity extends AppExplain {
}
