/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype.conn): how the reader is connected. */
package com.newland.mtype.conn;

public enum DeviceConnType {
	IM81CONNECTOR_V100, BLUETOOTH_V100
}
