package com.belravan.android.sdk.bleconnectivity.messagepack;

import java.nio.ByteBuffer;

/**
 * A MessagePack int value always written as int64 (0xd3 and 8 big-endian bytes), so the pen reads
 * it as a long whatever its size.
 */
public class MsgPackLong extends BaseMsgPackObj {
	private long value;

	public MsgPackLong(long value) {
		super();
		this.value = value;
	}

	@Override
	public byte[] pack() {
		return ByteBuffer.allocate(9).put((byte) 0xd3).putLong(value).array();
	}
}
