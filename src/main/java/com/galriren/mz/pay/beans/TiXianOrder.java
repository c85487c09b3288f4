package com.galriren.mz.pay.beans;

import java.io.Serializable;

/**
 * A withdrawal on its way to the confirm screen (extra "order"): the bank card and the account it
 * comes from.
 */
public class TiXianOrder implements Serializable {
	private BankInfoBean bankMsg;
	private String fromAccount;

	public BankInfoBean getBankMsg() {
		return bankMsg;
	}

	public void setBankMsg(BankInfoBean bankMsg) {
		this.bankMsg = bankMsg;
	}

	public String getFromAccount() {
		return fromAccount;
	}

	public void setFromAccount(String fromAccount) {
		this.fromAccount = fromAccount;
	}
}
