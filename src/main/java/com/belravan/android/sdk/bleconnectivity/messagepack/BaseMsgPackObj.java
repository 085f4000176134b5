/*
 * Base type for MessagePack values; pack and unpack return null unless a subclass overrides them.
 */
package com.belravan.android.sdk.bleconnectivity.messagepack;

import java.util.Hashtable;

abstract class BaseMsgPackObj {
	protected long pointer;

	public byte[] pack() {
		return null;
	}
	
	public Hashtable<String, Object> unpack(byte[] packedBytes) {
		return null;
	}
}
