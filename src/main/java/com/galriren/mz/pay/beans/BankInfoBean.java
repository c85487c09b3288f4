package com.galriren.mz.pay.beans;

import java.io.Serializable;

/**
 * A bank card of the user (extra "BANKINFO"), from a GRP row of the card queries.
 */
public class BankInfoBean implements Serializable {
	private String bankNum;
	private String holderName;
	private String bankName;
	private String bankCode;
	private String branchName;
	private String city;
	private String cityID;
	private String province;
	private String provinceID;
	private String flag;
	private String id;

	public String getBankNum() {
		return bankNum;
	}

	public void setBankNum(String bankNum) {
		this.bankNum = bankNum;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCityID(String cityID) {
		this.cityID = cityID;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setProvinceID(String provinceID) {
		this.provinceID = provinceID;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setId(String id) {
		this.id = id;
	}
}
