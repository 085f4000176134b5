/*
 * Encodes a byte array as a MessagePack bin value: a header holding the length, then the bytes
 * unchanged. pack() returns null on an IOException.
 */
package com.belravan.android.sdk.bleconnectivity.messagepack;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import java.io.IOException;

/**
 * A MessagePack bin value; a null array packs as nil.
 */
public class MsgPackRaw extends BaseMsgPackObj {
	private byte[] value;

	public MsgPackRaw(byte[] value) {
		super();
		this.value = value;
	}

	@Override
	public byte[] pack() {
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		try {
			if (value == null) {
				packer.packNil();
			}
			else {
				// Example: three bytes give 0xc4 0x03 followed by those bytes, and an empty array
				// gives 0xc4 0x00.
				packer.packBinaryHeader(value.length);
				packer.writePayload(value);
			}
		}
		catch (IOException e) {
			return null;
		}
		return packer.toByteArray();
	}
}
