package com.belravan.android.sdk.dispatch;

import android.content.Context;

import com.belravan.android.sdk.device.DeviceRecord;

/**
 * Defaults report not ready, not connected and unreadable, and start fails, so a subclass must
 * override these to be usable.
 */
public abstract class BaseTransport {
	private static final String TAG = BaseTransport.class.getSimpleName();

	protected Context context;
	/**
	 * A new transport starts active and not paused.
	 */
	private boolean active = true;
	private RawTransport callback;
	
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
	public abstract boolean connect();
    public RawTransport getCallback() {
		return callback;
	}

	public void setCallback(RawTransport callback) {
		this.callback = callback;
	}

    public abstract void release();

    /**
     * Empty by default. whilePaused lets an override tell data that arrived during a pause from
     * normal data.
     */
    public void onDataReceived(final byte[] values, boolean whilePaused) {
    }

	public boolean isReady() {
		return false;
	}
	/**
	 * The no-argument start begins paused.
	 */
	public boolean start2() {
		return start3(true);
	}
	
	public boolean start3(boolean paused) {
		return false;
	}

	public boolean isConnected() {
		return false;
	}
	
	public boolean canRead() {
		return false;
	}

	public DeviceRecord getPenDevice() {
		return null;
	}
}
