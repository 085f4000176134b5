package com.belravan.android.sdk.data.raw.events;

import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.internal.pen.event.EventType2;

/**
 * A notebook archived on the pen: its 18-character name, the status byte as index, the type byte
 * as total, and the live flag as final.
 */
public class RawArchiveEvent extends Event2 {

	private String name;
	private int index;
	private int total;
	private boolean isFinal;

	public RawArchiveEvent(String name, byte status, byte type, long time, boolean isFinal) {
		this.name = name;
		this.index = status;
		this.total = type;
		this.isFinal = isFinal;
		setTime(time);
		setType(EventType2.ARCHIVE);
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public int getTotal() {
		return total;
	}

	public boolean isFinal() {
		return isFinal;
	}
}
