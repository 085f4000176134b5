/*
 * Packs a list of MessagePack objects as a MessagePack array. The output is an array header
 * carrying the item count, followed by each item's own packed bytes in the order the items were
 * added.
 */
package com.belravan.android.sdk.bleconnectivity.messagepack;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MsgPackArray extends BaseMsgPackObj {

	private ArrayList<BaseMsgPackObj> items = new ArrayList<BaseMsgPackObj>();

	/**
	 * Empties the item list and returns 0, which the constructor stores in pointer.
	 */
	private long createNativeArray() {
		items.clear();
		return 0;
	}
	
	private void addToNativeArray(BaseMsgPackObj value) {
		items.add(value);
	}
	
	public MsgPackArray() {
		super();
		pointer = createNativeArray();
	}
	
	public void addToArray(BaseMsgPackObj value) {
		addToNativeArray(value);
	}

	@Override
	public byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
			// The header carries only the count, so each item must pack to one complete value for
			// the array to decode.
			packer.packArrayHeader(items.size());
			out.write(packer.toByteArray());
			for (BaseMsgPackObj item : items) {
				out.write(item.pack());
			}
		}
		catch (IOException e) {
			// An IOException from the packer or the stream makes the whole result null, not a
			// partial array.
			return null;
		}
		return out.toByteArray();
	}
}
