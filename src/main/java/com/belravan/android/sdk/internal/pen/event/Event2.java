package com.belravan.android.sdk.internal.pen.event;

/**
 * Base of the events a pen session hands to its listener: a type and the event time.
 */
public class Event2 {

	private long time;
	private EventType2 type;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public EventType2 getType() {
		return type;
	}

	public void setType(EventType2 type) {
		this.type = type;
	}

	public EventType2 getEventType() {
		return getType();
	}

	public long getEventTimestamp() {
		return getTime();
	}

	/**
	 * Text data carried with the event; null unless a subclass keeps a buffer.
	 */
	public StringBuffer getEventData() {
		return null;
	}
}
