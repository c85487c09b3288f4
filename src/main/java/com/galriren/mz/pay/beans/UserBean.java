package com.galriren.mz.pay.beans;

import java.io.Serializable;

/**
 * The user a transfer goes to (extra "userBean"): real name and mobile number.
 */
public class UserBean implements Serializable {
	private String username;
	private String mobilephone;
	private String txamt;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMobilephone() {
		return mobilephone;
	}

	public void setMobilephone(String mobilephone) {
		this.mobilephone = mobilephone;
	}

	public String getTxamt() {
		return txamt;
	}
}
