package com.belravan.android.sdk.data.raw.events;

import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.internal.pen.event.EventType2;

/**
 * End of a stored-data query; the error code is 0 when data came, -1 for none, -2 for a bad type.
 */
public class CommandResult extends Event2 {

	private int errorCode;

	public CommandResult(long time) {
		setTime(time);
		setType(EventType2.LAST);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
