package com.belravan.android.sdk.bleconnectivity.messagepack;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ValueType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds unpacked content in data. childList is a stack of open nested maps and arrays, and its
 * last element receives new items.
 */
public class MsgPackMap extends BaseMsgPackObj {
	private Hashtable<String, Object> data;
	private ArrayList<Object> childList;
	
	/**
	 * Keys and values added for packing, in insertion order (key, value, key, value...).
	 */
	private ArrayList<BaseMsgPackObj> entries = new ArrayList<BaseMsgPackObj>();
	
	private long createNativeMap() {
		entries.clear();
		return 0;
	}
	
	private void addToNativeMap(BaseMsgPackObj key, BaseMsgPackObj value) {
		entries.add(key);
		entries.add(value);
	}
	
	/**
	 * Walks the packed map with msgpack-core and feeds it to the up-calls below, as the native
	 * decoder did. Returns the bytes read, or -1 when the input is not a whole map (what was read
	 * so far stays in data).
	 */
	private long unpackNative(byte[] packed) {
		MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(packed);
		try {
			int size = unpacker.unpackMapHeader();
			for (int i = 0; i < size; i++) {
				unpackValue(unpacker, unpackKey(unpacker), false);
			}
			return unpacker.getTotalReadBytes();
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	private byte[] unpackKey(MessageUnpacker unpacker) throws IOException {
		if (unpacker.getNextFormat().getValueType() == ValueType.STRING) {
			return unpacker.readPayload(unpacker.unpackRawStringHeader());
		}
		return unpacker.unpackValue().toString().getBytes();
	}
	
	/**
	 * One value under key (a map entry) or, with inArray, one array item. Nil, floats and
	 * extension values are skipped, so their keys stay absent.
	 */
	private void unpackValue(MessageUnpacker unpacker, byte[] key, boolean inArray) throws IOException {
		MessageFormat format = unpacker.getNextFormat();
		switch (format.getValueType()) {
			case MAP: {
				int size = unpacker.unpackMapHeader();
				startChildMap();
				for (int i = 0; i < size; i++) {
					unpackValue(unpacker, unpackKey(unpacker), false);
				}
				endChildMap(key);
				break;
			}
			case ARRAY: {
				int size = unpacker.unpackArrayHeader();
				startChildArray();
				for (int i = 0; i < size; i++) {
					unpackValue(unpacker, key, true);
				}
				endChildArray(key);
				break;
			}
			case STRING:
			case BINARY: {
				int len = format.getValueType() == ValueType.STRING ? unpacker.unpackRawStringHeader() : unpacker.unpackBinaryHeader();
				byte[] value = unpacker.readPayload(len);
				if (inArray) {
					createArrayChildItem(value);
				}
				else if (format.getValueType() == ValueType.STRING) {
					createKeyValuePair(key, value);
				}
				else {
					createKeyValuePairRaw(key, value, len);
				}
				break;
			}
			case BOOLEAN: {
				int value = unpacker.unpackBoolean() ? 1 : 0;
				if (inArray) {
					createArrayChildItemBool(value);
				}
				else {
					createKeyValuePairBool(key, value);
				}
				break;
			}
			case INTEGER: {
				// The wire width decides: 64-bit forms give Long, every narrower form Integer.
				if (format == MessageFormat.INT64 || format == MessageFormat.UINT64) {
					long value = unpacker.unpackLong();
					if (inArray) {
						createArrayChildItem(value);
					}
					else {
						createKeyValuePair(key, value);
					}
				}
				else {
					int value = (int) unpacker.unpackLong();
					if (inArray) {
						createArrayChildItem(value);
					}
					else {
						createKeyValuePair(key, value);
					}
				}
				break;
			}
			default:
				unpacker.skipValue();
				break;
		}
	}
	
	private byte[] packNative() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
			packer.packMapHeader(entries.size() / 2);
			out.write(packer.toByteArray());
			for (BaseMsgPackObj entry : entries) {
				out.write(entry.pack());
			}
		}
		catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}
	
	private boolean checkForNonAscii(byte[] data) {
		boolean isBinary = false;
		
		int i = 0;
		while (i < data.length) {
			byte b = data[i];
			if (b < 0 || b > 127) {
				isBinary = true;
				break;
			}
			++i;
		}
		
		return isBinary;
	}
	
	public MsgPackMap(boolean isRaw) {
		super();
		this.data = new Hashtable<String, Object>();
		if (isRaw) {
			// Only raw maps start an entry list. Otherwise pointer keeps its default of 0.
			pointer = createNativeMap();
		}
		childList = new ArrayList<Object>();
	}
	
	public MsgPackMap(Hashtable<String, Object> data) {
		super();
		// The caller's table is used directly, so later inserts modify it.
		this.data = data;
		childList = new ArrayList<Object>();
	}
	
	public void addToMap(BaseMsgPackObj key, BaseMsgPackObj value) {
		addToNativeMap(key, value);
	}
	
	public void addToMap(String key, BaseMsgPackObj value) {
		// String keys are wrapped in MsgPackString before being added.
		addToNativeMap(new MsgPackString(key), value);
	}
	
	public void startChildMap() {
		Hashtable<String, Object> child = new Hashtable<String, Object>();
		// Each start pushes a container, and the matching end call pops it.
		childList.add(child);
	}
	
	/**
	 * Any exception, such as a null name, is swallowed before the stack changes.
	 */
	public void endChildMap(byte[] name) {
		try {
			String keyName = new String(name);
		
			// A finished child goes into a parent map under its name, or is appended to a parent
			// array, where the name is ignored.
			if (childList.size() > 1) {
				Object parent = childList.get(childList.size() - 2);
				if (parent instanceof Hashtable) {
					((Hashtable<String, Object>)parent).put(keyName, childList.get(childList.size() - 1));
				}
				else if (parent instanceof ArrayList) {
					((ArrayList<Object>)parent).add(childList.get(childList.size() - 1));
				}
				childList.remove(childList.size() - 1);
			}
			else if (childList.size() == 1) {
				// If the top of the childList is a map, add it to the value of it's name
				data.put(keyName, childList.get(childList.size() - 1));
				// Emptying the stack makes later pairs go into the top-level data.
				childList.clear();
			}
		}
		catch (Exception e) {
			
		}
	}
	public void startChildArray() {
		ArrayList<Object> child = new ArrayList<Object>();
		childList.add(child);
	}
	
	/**
	 * Mirrors endChildMap for arrays, with the same stack rules and swallowed exceptions.
	 */
	public void endChildArray(byte[] name) {
		try {
			String keyName = new String(name);
			
			if (childList.size() > 1) {
				// If the top of the childList is an array, add it to the next in the childList
				Object parent = childList.get(childList.size() - 2);
				if (parent instanceof Hashtable) {
					((Hashtable<String, Object>)parent).put(keyName, childList.get(childList.size() - 1));
				}
				else if (parent instanceof ArrayList) {
					((ArrayList<Object>)parent).add(childList.get(childList.size() - 1));
				}
				childList.remove(childList.size() - 1);
			}
			else if (childList.size() == 1) {
				// If the top of the childList is an array, add it to the value of it's name
				data.put(keyName, childList.get(childList.size() - 1));
				childList.clear();
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void createKeyValuePair(byte[] key, byte[] value) {
		try {
			String keyString = new String(key);
			String valueString = new String(value);
			// If there is a top element, insert the key-value pair there
			if (childList.size() > 0) {
				// Pairs land only in an open map. If the top container is an array, the pair is
				// discarded.
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof Hashtable) {
					((Hashtable<String, Object>)parent).put(keyString, valueString);
				}
			}
			// Otherwise, insert it into the top level
			else {
				data.put(keyString, valueString);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void createKeyValuePairBool(byte[] key, int value) {
		try {
			String keyString = new String(key);
			// Any nonzero value is true.
			boolean valueBool = value != 0;
			// If there is a top element, insert the key-value pair there
			if (childList.size() > 0) {
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof Hashtable) {
					((Hashtable<String, Object>)parent).put(keyString, valueBool);
				}
			}
			// Otherwise, insert it into the top level
			else {
				data.put(keyString, valueBool);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void createKeyValuePair(byte[] key, int value) {
		try {
			String keyString = new String(key);
			// If there is a top element, insert the key-value pair there
			if (childList.size() > 0) {
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof Hashtable) {
					((Hashtable<String, Object>)parent).put(keyString, value);
				}
			}
			// Otherwise, insert it into the top level
			else {
				data.put(keyString, value);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void createKeyValuePair(byte[] key, long value) {
		try {
			String keyString = new String(key);
			// If there is a top element, insert the key-value pair there
			if (childList.size() > 0) {
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof Hashtable) {
					((Hashtable<String, Object>)parent).put(keyString, value);
				}
			}
			// Otherwise, insert it into the top level
			else {
				data.put(keyString, value);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void createKeyValuePairRaw(byte[] key, byte[] value, int len) {
		try {
			String keyString = new String(key);
			// The stream wraps the given array rather than a copy of it.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(value);
			// If there is a top element, insert the key-value pair there
			if (childList.size() > 0) {
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof Hashtable) {
					((Hashtable<String, Object>)parent).put(keyString, inputStream);
				}
			}
			// Otherwise, insert it into the top level
			else {
				data.put(keyString, inputStream);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Items are discarded when no container is open or when the top container is a map.
	 */
	public void createArrayChildItem(byte[] value) {
		try {
			String valueString = new String(value);
			// Insert the array item
			if (childList.size() > 0) {
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof ArrayList) {
					((ArrayList<Object>)parent).add(valueString);
				}
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void createArrayChildItemBool(int value) {
		try {
			boolean valueBool = value != 0;
			// Insert the array item
			if (childList.size() > 0) {
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof ArrayList) {
					((ArrayList<Object>)parent).add(valueBool);
				}
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void createArrayChildItem(long value) {
		try {
			// Insert the array item
			if (childList.size() > 0) {
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof ArrayList) {
					((ArrayList<Object>)parent).add(value);
				}
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void createArrayChildItem(int value) {
		try {
			// Insert the array item
			if (childList.size() > 0) {
				Object parent = childList.get(childList.size() - 1);
				if (parent instanceof ArrayList) {
					((ArrayList<Object>)parent).add(value);
				}
			}
		}
		catch (Exception e) {
			
		}
	}
	
	@Override
	public Hashtable<String, Object> unpack(byte[] rawBytes) {
		unpackNative(rawBytes);
		return data;
	}
	
	public Hashtable<String, Object> getData() {
		return data;
	}
	
	@Override
	public byte[] pack() {
		return packNative();
	}
}
