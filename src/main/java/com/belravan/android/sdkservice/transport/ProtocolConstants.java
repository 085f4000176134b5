/*
 * Groups short-valued protocol identifiers: one command value and a battery key with three result
 * keys numbered directly after it.
 */
package com.belravan.android.sdkservice.transport;

public class ProtocolConstants {
    public static final short VAL_TPPI_CMD_GET_INFO = 0x100;

    public static final short KEY_TGPI_BATTERY = 0x110;
    public static final short KEY_RES_TGPI_VOLTAGE = 0x111;
    public static final short KEY_RES_TGPI_BAT_LEVEL = 0x112;
    public static final short KEY_RES_TGPI_TEMPERATURE = 0x113;
}
