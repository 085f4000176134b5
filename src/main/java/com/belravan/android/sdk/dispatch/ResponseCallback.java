package com.belravan.android.sdk.dispatch;

import java.util.Hashtable;

public interface ResponseCallback {
	/**
	 * Receives a decoded response
	 * @param dispatcher Request dispatching and response decoding object
	 * @param params  Key-Value pairs of data parsed from the response
	 */
	void onResponse(ResponseDispatcher dispatcher, Hashtable<String, Object> params);
}
