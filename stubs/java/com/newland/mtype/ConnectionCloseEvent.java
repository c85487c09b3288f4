/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype): the event of a closed reader connection. */
package com.newland.mtype;

public class ConnectionCloseEvent {

	private final boolean success;

	/** success: closed by the app; otherwise the connection broke. */
	public ConnectionCloseEvent(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailed() {
		return !success;
	}
}
