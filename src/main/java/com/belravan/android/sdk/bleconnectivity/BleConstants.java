/*
 * Shared constants: the standard Bluetooth client characteristic configuration descriptor UUID and
 * two three-byte packet headers.
 */
package com.belravan.android.sdk.bleconnectivity;

public class BleConstants {
	public static String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
	
	public static final byte PACKET_HEADER_A[] = { (byte)0x16, (byte)0x1F, (byte)0x26 };
	public static final byte PACKET_HEADER_B[] = { (byte)0x16, (byte)0x1F, (byte)0x27 };
	
}
