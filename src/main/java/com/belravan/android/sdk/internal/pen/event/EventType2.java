package com.belravan.android.sdk.internal.pen.event;

/**
 * Kinds of pen events. The codes are those of the service's EventType, which they are converted to
 * by code.
 */
public enum EventType2 {
	STROKE(1),
	DEVICE(2),
	SESSION(3),
	BUTTON(4),
	ARCHIVE(5),
	ASSIGN(6),
	COMMAND_RESPONSE(7),
	LAST(8),
	UNKNOWN(9),
	PAGE_ADDRESS(10),
	PEN_TAP(11);

	private int code;

	private EventType2(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
