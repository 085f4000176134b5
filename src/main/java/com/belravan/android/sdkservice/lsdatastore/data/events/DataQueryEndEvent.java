/*
 * End-of-playback marker: an event typed LAST that carries only a timestamp, so its parcel form is
 * just the type code followed by the timestamp.
 */
package com.belravan.android.sdkservice.lsdatastore.data.events;

import android.os.Parcel;
import android.os.Parcelable;

public class DataQueryEndEvent extends Event implements Parcelable {

	public DataQueryEndEvent(long eventTimestamp) {
		this.setEventTimestamp(eventTimestamp);
		this.setEventType(EventType.LAST);
	}
	
	/**
	 * Reads the same two fields that writeToParcel writes, in the same order; the type comes from
	 * the parcel rather than being forced to LAST.
	 */
	public DataQueryEndEvent(Parcel source) {
		setEventType(EventType.fromCode(source.readInt()));
		setEventTimestamp(source.readLong());
	}
	
	public static final Parcelable.Creator<DataQueryEndEvent> CREATOR = new Parcelable.Creator()
	{
		public DataQueryEndEvent parseFromParcel(Parcel in) {
			return new DataQueryEndEvent(in);
		}

		public DataQueryEndEvent[] newDataQueryEndEventArray(int size) {
			return new DataQueryEndEvent[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return parseFromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newDataQueryEndEventArray(size);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String toString() {
        // For a timestamp of 1000 this yields DataQueryEndEvent{event=LAST, time=1000}, since an
        // enum's toString gives the constant name.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName() + "{")
	    	.append("event=").append(getEventType().toString()).append(", ")
	    	.append("time=").append(getEventTimestamp()).append("}");
        return sb.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getEventType().getCode());
		dest.writeLong(getEventTimestamp());
	}

}
