/* Stand-in for the itron reader SDK (com.itron.protol.android): one field of a transaction sent to the reader. */
package com.itron.protol.android;

public class TransationType {

	private String type;

	public void setType(String type) {
		this.type = type;
	}
}
