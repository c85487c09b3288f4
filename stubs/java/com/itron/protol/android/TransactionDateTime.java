/* Stand-in for the itron reader SDK (com.itron.protol.android): one field of a transaction sent to the reader. */
package com.itron.protol.android;

public class TransactionDateTime {

	private String dateTime;

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
