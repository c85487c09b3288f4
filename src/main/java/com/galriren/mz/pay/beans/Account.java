package com.galriren.mz.pay.beans;

import java.io.Serializable;

/**
 * One of the user's accounts to pay from (cash "1", clearing "0", or a bank card): name and
 * balance.
 */
public class Account implements Serializable {
	private String accountName;
	private String accountBalance;
	private String accountCode;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountBalance() {
		return accountBalance;
	}

	public void setAccountBalance(String accountBalance) {
		this.accountBalance = accountBalance;
	}

	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}
}
