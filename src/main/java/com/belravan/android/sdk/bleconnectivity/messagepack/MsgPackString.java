/*
 * Encodes one string as a MessagePack str value in a new buffer packer. pack() returns the bytes,
 * or null on an IOException.
 */
package com.belravan.android.sdk.bleconnectivity.messagepack;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import java.io.IOException;

/**
 * A MessagePack str value (UTF-8).
 */
public class MsgPackString extends BaseMsgPackObj {
	private String value;

	public MsgPackString(String value) {
		super();
		this.value = value;
	}

	@Override
	public byte[] pack() {
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		try {
			// Example: "abc" packs as 0xa3 followed by its three UTF-8 bytes.
			packer.packString(value);
		}
		catch (IOException e) {
			return null;
		}
		return packer.toByteArray();
	}
}
