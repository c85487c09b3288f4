/* Stand-in for the com.hx.messagejar library: receives the string GetMessage.getTest produces. */
package com.hx.messagejar;

public interface InfoListener {
	void returnStr(String str);
}
