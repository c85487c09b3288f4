/* Stand-in for the itron reader SDK (com.itron.protol.android): the transaction data sent to the reader with a chip read. */
package com.itron.protol.android;

public class TransactionInfo {

	private TransactionDateTime dateTime;
	private TransationTime time;
	private TransationCurrencyCode currencyCode;
	private TransationNum num;
	private TransationType type;

	public void setDateTime(TransactionDateTime dateTime) {
		this.dateTime = dateTime;
	}

	public void setTime(TransationTime time) {
		this.time = time;
	}

	public void setCurrencyCode(TransationCurrencyCode currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setNum(TransationNum num) {
		this.num = num;
	}

	public void setType(TransationType type) {
		this.type = type;
	}
}
