/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype.conn): the parameters of a reader connection. */
package com.newland.mtype.conn;

public interface DeviceConnParams {
	DeviceConnType getConnectType();
}
