package com.belravan.android.sdk.internal.pen.event;

import com.belravan.android.sdk.stroke.Page2;

/**
 * An event on a page that carries a text buffer and the time the buffer was made.
 */
public class BufferedEvent extends Event2 {

	protected long bufferTime;
	protected StringBuffer buffer;
	private Page2 page;

	public Page2 getPage() {
		return page;
	}

	public void setPage(Page2 page) {
		this.page = page;
	}

	@Override
	public StringBuffer getEventData() {
		return buffer;
	}
}
