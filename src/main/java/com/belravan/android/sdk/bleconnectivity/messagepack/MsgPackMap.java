package com.belravan.android.sdk.bleconnectivity.messagepack;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds unpacked content in data. childList is a stack of open nested maps and arrays, and its
 * last element receives new items.
 */
public class MsgPackMap extends BaseMsgPackObj {
	private Hashtable<String, Object> data;
	private ArrayList<Object> childList;
	
	private native long createNativeMap();
	
	private native void addToNativeMap(BaseMsgPackObj key, BaseMsgPackObj value);
	
	private native long unpackNative(byte[] packed);
	
	private native byte[] packNative();
	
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
			// Only raw maps create a native map. Otherwise pointer keeps its default of 0.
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
		// String keys are wrapped in MsgPackString before being passed to native code.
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
			boolean valueBool = value == 0;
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
		@SuppressWarnings("unused")
		long unpacked = unpackNative(rawBytes);
		return data;
	}
	
	public Hashtable<String, Object> getData() {
		return data;
	}
	
	@Override
	public byte[] pack() {
		return packNative();
	}
	
	
	static {
		System.loadLibrary("messagepack");
	}
}
