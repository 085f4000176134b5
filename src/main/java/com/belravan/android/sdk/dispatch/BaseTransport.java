package com.belravan.android.sdk.dispatch;

import android.content.Context;

import com.belravan.android.sdk.device.DeviceRecord;

/**
 * Defaults start no scan, bind, reconnect and pause nothing and report failure, so a subclass must
 * override these to be usable.
 */
public abstract class BaseTransport {
	private static final String TAG = BaseTransport.class.getSimpleName();

	protected Context context;
	/**
	 * A new transport starts active and not paused.
	 */
	private boolean active = true;
	private RawTransport transportType;
	
	private boolean paused = false;
	
	public void pause() {
		paused = true;
	}
	
	public boolean isPaused() {
		return paused;
	}
	public void resume() {
		paused = false;
	}
    public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public abstract boolean stop();
    public RawTransport getTransportType() {
		return transportType;
	}

	public void setTransportType(RawTransport transportType) {
		this.transportType = transportType;
	}

    public abstract void stopScan();

    /**
     * Empty by default. whilePaused lets an override tell data that arrived during a pause from
     * normal data.
     */
    public void onDataReceived(final byte[] values, boolean whilePaused) {
    }

	public boolean startScan() {
		return false;
	}
	/**
	 * The no-argument pause retains the transport.
	 */
	public boolean pauseLink() {
		return pauseLink(true);
	}
	
	public boolean pauseLink(boolean retainTransport) {
		return false;
	}

	public boolean bind() {
		return false;
	}
	
	public boolean reconnect() {
		return false;
	}

	public DeviceRecord getPenDevice() {
		return null;
	}
}
