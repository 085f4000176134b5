/*
 * Lists the event kinds, each with a numeric code used as the wire value in parcels and a readable
 * label; fromCode turns a code back into a constant.
 */
package com.belravan.android.sdkservice.lsdatastore.data.events;

public enum EventType {
	STROKE(1, "Stroke event"),
	DEVICE(2, "Pen power on/off event"),
	SESSION(3, "App connected/disconnected event"),
	BUTTON(4, "Button event"),     
	ARCHIVE(5, "Notebook archived event "),
	ASSIGN(6, "Notebook assigned event"),
	COMMAND_RESPONSE(7, "Response received after command."),
	LAST(8, "End of Event Store playback"),
	UNKNOWN(9,"Unknown"),
	PAGE_ADDRESS(10, "Page address change event(Live)"),
    PEN_TAP(11, "Pen tap/double tap on paper");
	
	private EventType(int code, String labelInput) {
		this.code = code;
		this.label = labelInput;
	}
	
	private int code;
	private String label;
	
	public int getCode() {
		return this.code;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * Linear scan over values(). An unmatched code returns null rather than UNKNOWN: fromCode(12)
	 * is null, while fromCode(9) is UNKNOWN.
	 */
	public static EventType fromCode(int code) {
		for (EventType e : EventType.values()) {
			if (e.getCode() == code) {
				return e;
			}
		}
		return null;
	}
	
	
}
