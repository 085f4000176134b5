/*
 * Maps numeric system event codes to named events. fromCode matches the six known codes explicitly
 * and returns VES_SYSTEMEVENT_UNKNOWN for any other value, so it never throws.
 */
package com.belravan.android.sdk.bleconnectivity;

public enum SystemEvent {
	
	VES_SYSTEMEVENT_SINGLETAP(0x0101),
	VES_SYSTEMEVENT_DOUBLETAP(0x0102),
	VES_SYSTEMEVENT_ARCHIVE(0x011D),
	VES_SYSTEMEVENT_APPCONNECT(0x011F),
	VES_SYSTEMEVENT_APPDISCONNECT(0x0120),
	VES_SYSTEMEVENT_ASSIGN(0x0121),
	VES_SYSTEMEVENT_UNKNOWN(0xFFFF);
	
	private int code;
    
 	private SystemEvent(int code) { this.code = code; }
    
    /**
     * The switch repeats the constants' codes instead of reading the code field, so a new constant
     * needs its own case here too.
     */
    public  static SystemEvent fromCode(int code) {
    	SystemEvent status;
		switch (code) {
		case 0x0101:
			status = VES_SYSTEMEVENT_SINGLETAP;
			break;
		case 0x0102:
			status = VES_SYSTEMEVENT_DOUBLETAP;
			break;
		case 0x011D:
			status = VES_SYSTEMEVENT_ARCHIVE;
			break;
		case 0x011F:
			status = VES_SYSTEMEVENT_APPCONNECT;
			break;
		case 0x0120:
			status = VES_SYSTEMEVENT_APPDISCONNECT;
			break;
		case 0x0121:
			status = VES_SYSTEMEVENT_ASSIGN;
			break;
		default:
			status = VES_SYSTEMEVENT_UNKNOWN;
		}
		return status;
    }
}
