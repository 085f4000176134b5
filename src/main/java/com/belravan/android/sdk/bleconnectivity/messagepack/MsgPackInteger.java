/*
 * Encodes one int as a MessagePack integer in a new buffer packer. pack() returns the bytes, or
 * null on an IOException.
 */
package com.belravan.android.sdk.bleconnectivity.messagepack;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import java.io.IOException;

/**
 * A MessagePack int value in its shortest form.
 */
public class MsgPackInteger extends BaseMsgPackObj {
	private int value;

	public MsgPackInteger(int value) {
		super();
		this.value = value;
	}

	@Override
	public byte[] pack() {
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		try {
			// Example: 5 packs as the single byte 0x05, and 300 packs as 0xcd 0x01 0x2c.
			packer.packInt(value);
		}
		catch (IOException e) {
			return null;
		}
		return packer.toByteArray();
	}
}
