/*
 * Holds the state of one pen session: its name, an optional address and byte payload, connection
 * flags, the pen's properties, and the callback and listeners registered for it. The constructors
 * chain, the three-argument one through the two-argument one to the one-argument one, so each
 * session starts Inactive, not connected, not closing, with an empty pending queue. Each getter
 * returns null until its setter has been called.
 */
package com.belravan.android.sdk.service;

import com.belravan.android.sdk.service.listener.SessionEventListener;
import com.belravan.android.sdk.session.SessionState;
import com.belravan.android.sdkservice.data.PenProperty;
import com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener;

import java.util.concurrent.LinkedBlockingQueue;

public class PenSession {
	private boolean closing;
	private boolean connected;
	/**
	 * The array is stored and returned by reference, so changes made by a caller through getData
	 * show up in the session.
	 */
	private byte[] data;
	private LSSessionConnectionDataListener dataListener;
	private String name;
	private String address;
	private LinkedBlockingQueue<SessionEventListener> pending;
	private PenProperty penProperty;
	private LSSessionConnectionResultListener resultListener;
	private LSDeviceSessionCallback sessionCallback;
	private SessionEventListener listener;
	private SessionState state;
	private String TAG;
	
	/**
	 * Only this constructor sets the defaults; the other two chain to it and then add their own
	 * fields.
	 */
	public PenSession(String name) {
		this.TAG = PenSession.class.getName();
		this.state = SessionState.LSSessionState_Inactive;
		this.connected = false;
		this.closing = false;
		this.pending = new LinkedBlockingQueue<SessionEventListener>();
		this.name = name;
	}
	
	/**
	 * The address comes before the name here, and both are Strings, so swapping them still
	 * compiles.
	 */
	public PenSession(String address, String name, byte[] data) {
		this(name, data);
		this.address = address;
	}
	
	public PenSession(String name, byte[] data) {
		this(name);
		this.data = data;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setPenProperty(PenProperty penProperty) {
		this.penProperty = penProperty;
	}
	
	public void setSessionCallback(LSDeviceSessionCallback sessionCallback) {
		this.sessionCallback = sessionCallback;
	}
	
	public void setDataListener(LSSessionConnectionDataListener dataListener) {
		this.dataListener = dataListener;
	}
	
	public void setResultListener(LSSessionConnectionResultListener resultListener) {
		this.resultListener = resultListener;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public void setClosing(boolean closing) {
		this.closing = closing;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public LSDeviceSessionCallback getSessionCallback() {
		return this.sessionCallback;
	}
	
	public LSSessionConnectionDataListener getDataListener() {
		return this.dataListener;
	}
	
	public LSSessionConnectionResultListener getResultListener() {
		return this.resultListener;
	}
	
	public PenProperty getPenProperty() {
		return this.penProperty;
	}
	
	public SessionEventListener getListener() {
		return this.listener;
	}
}
