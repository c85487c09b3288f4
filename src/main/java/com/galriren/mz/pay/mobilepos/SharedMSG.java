/*
 * Defines distinct integer message codes for status text and device search, selection,
 * confirmation and disconnection events.
 */
package com.galriren.mz.pay.mobilepos;

public class SharedMSG {
    public static final int SHOW_MSG = 0x1F;
    public static final int SHOW_STATUS = 0x20;
    public static final int Device_Found = 0x61;
    public static final int No_Device = 0x62;
    public static final int Device_Ensured = 0x63;
    public static final int Device_Disconnected = 0x64;
    public static final int No_Device_Selected = 0x5F;
}
