package com.belravan.android.sdk.bleconnectivity.messagepack;

public class MsgPackArray extends BaseMsgPackObj {

	private native long createNativeArray();
	
	private native void addToNativeArray(BaseMsgPackObj value);
	
	public MsgPackArray() {
		super();
		pointer = createNativeArray();
	}
	
	public void addToArray(BaseMsgPackObj value) {
		addToNativeArray(value);
	}
	
	static {
		// The messagepack library must be loaded before any native method of this class runs.
		System.loadLibrary("messagepack");
	}
}
