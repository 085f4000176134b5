package com.belravan.android.sdk.data.raw.events;

import com.belravan.android.sdk.internal.pen.event.BufferedEvent;
import com.belravan.android.sdk.internal.pen.event.EventType2;
import com.belravan.android.sdk.stroke.Page2;
import com.belravan.android.sdk.stroke.Stroke2;

/**
 * A stroke from the pen, on the page of its address. The event time is that of its first point.
 */
public class RawStrokeEvent extends BufferedEvent {

	private Stroke2 stroke;

	public RawStrokeEvent(Stroke2 stroke) {
		this.stroke = stroke;
		Page2 page = new Page2(stroke.getPageAddress());
		page.getStrokes().add(stroke);
		setPage(page);
		setTime(stroke.getFirstCoordinate() != null ? stroke.getFirstCoordinate().getTime() : 0);
		setType(EventType2.STROKE);
	}

	public Stroke2 getStroke() {
		return stroke;
	}
}
