/*
 * Encodes one byte as a MessagePack integer. Each pack() call uses a new buffer packer, and an
 * IOException gives null instead of bytes.
 */
package com.belravan.android.sdk.bleconnectivity.messagepack;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import java.io.IOException;

/**
 * A MessagePack int value in its shortest form.
 */
public class MsgPackByte extends BaseMsgPackObj {
	private byte value;

	public MsgPackByte(byte value) {
		super();
		this.value = value;
	}

	@Override
	public byte[] pack() {
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		try {
			// Example: -1 packs as 0xff, and -100 packs as 0xd0 0x9c.
			packer.packByte(value);
		}
		catch (IOException e) {
			return null;
		}
		return packer.toByteArray();
	}
}
