package com.belravan.android.sdk.data.raw.events;

import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.internal.pen.event.EventType2;
import com.belravan.android.sdk.pen.stroke.raw.ButtonType;

/**
 * A button event. getTime is the value the pen sent with it (passed on as the page address), the
 * event timestamp is the zone timestamp set after construction.
 */
public class RawButtonEvent extends Event2 {

	private ButtonType buttonType;
	private byte[] primaryData;
	private byte[] secondaryData;
	private boolean live;
	private long zoneTimestamp;

	public RawButtonEvent(ButtonType buttonType, long time, byte[] primaryData, byte[] secondaryData, boolean live) {
		this.buttonType = buttonType;
		this.primaryData = primaryData;
		this.secondaryData = secondaryData;
		this.live = live;
		setTime(time);
		setType(EventType2.BUTTON);
	}

	public void setZoneTimestamp(long zoneTimestamp) {
		this.zoneTimestamp = zoneTimestamp;
	}

	@Override
	public long getEventTimestamp() {
		return zoneTimestamp;
	}

	public ButtonType getButtonType() {
		return buttonType;
	}

	public byte[] getPrimaryData() {
		return primaryData;
	}

	public byte[] getSecondaryData() {
		return secondaryData;
	}

	public boolean isLive() {
		return live;
	}
}
