/* Stand-in for the itron reader SDK (com.itron.protol.android): one field of a transaction sent to the reader. */
package com.itron.protol.android;

public class TransationNum {

	private String num;

	public void setNum(String num) {
		this.num = num;
	}
}
