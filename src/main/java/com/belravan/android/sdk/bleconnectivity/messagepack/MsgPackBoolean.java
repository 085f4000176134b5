/*
 * Encodes one boolean as a MessagePack value: pack() writes it into a new in-memory packer and
 * returns that packer's bytes.
 */
package com.belravan.android.sdk.bleconnectivity.messagepack;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import java.io.IOException;

/**
 * A MessagePack bool value.
 */
public class MsgPackBoolean extends BaseMsgPackObj {
	private boolean value;

	public MsgPackBoolean(boolean value) {
		super();
		this.value = value;
	}

	@Override
	public byte[] pack() {
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		try {
			// The result is one byte: true gives 0xc3 and false gives 0xc2.
			packer.packBoolean(value);
		}
		catch (IOException e) {
			return null;
		}
		return packer.toByteArray();
	}
}
