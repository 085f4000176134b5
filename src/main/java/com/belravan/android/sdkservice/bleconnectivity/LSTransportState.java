package com.belravan.android.sdkservice.bleconnectivity;

/**
 * State of an {@link com.belravan.android.sdkservice.transport.LSTransport}; held and returned by the
 * transport only.
 */
public enum LSTransportState {
}
