package com.belravan.android.sdk.dispatch;

/**
 * The link a transport uses; the codes are those of the service's LSTransportType.
 */
public enum RawTransport {
	BLUETOOTH_LE(0);

	private int code;

	private RawTransport(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
