/*
 * Carries one order's values from screen to screen as a single Serializable extra. Amounts, rate
 * and fee are kept as unparsed strings, so any number format checks happen where they are read.
 */
package com.galriren.mz.pay.beans;

import java.io.Serializable;

/**
 * An order on its way to the card reader screens (extra "orderInfo"): its type, amounts, rate,
 * clearing form, the card read and the receiving bank card.
 */
public class OrderBean implements Serializable {
	private String orderType;
	private String amountSum;
	private String amount;
	private String rateType;
	private String clearForm;
	/**
	 * Can be set here but not read back through this class.
	 */
	private String fee;
	/**
	 * Java serialization needs each non-transient field's type to be Serializable as well.
	 * Otherwise writing the extra fails with NotSerializableException, so EmvCardInfo and
	 * BankInfoBean must stay Serializable.
	 */
	private EmvCardInfo emvCardInfo;
	private BankInfoBean receiptBankInfo;

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getAmountSum() {
		return amountSum;
	}

	public void setAmountSum(String amountSum) {
		this.amountSum = amountSum;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getRateType() {
		return rateType;
	}

	public void setRateType(String rateType) {
		this.rateType = rateType;
	}

	public String getClearForm() {
		return clearForm;
	}

	public void setClearForm(String clearForm) {
		this.clearForm = clearForm;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public EmvCardInfo getEmvCardInfo() {
		return emvCardInfo;
	}

	public void setEmvCardInfo(EmvCardInfo emvCardInfo) {
		this.emvCardInfo = emvCardInfo;
	}

	public BankInfoBean getReceiptBankInfo() {
		return receiptBankInfo;
	}

	public void setReceiptBankInfo(BankInfoBean receiptBankInfo) {
		this.receiptBankInfo = receiptBankInfo;
	}
}
