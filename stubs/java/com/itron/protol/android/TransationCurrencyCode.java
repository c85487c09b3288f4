/* Stand-in for the itron reader SDK (com.itron.protol.android): one field of a transaction sent to the reader. */
package com.itron.protol.android;

public class TransationCurrencyCode {

	private String code;

	public void setCode(String code) {
		this.code = code;
	}
}
