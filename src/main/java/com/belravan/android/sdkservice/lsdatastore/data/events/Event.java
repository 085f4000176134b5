/*
 * Abstract base holding the event type, timestamp and optional text payload that subclasses share.
 * ArchiveEvent, ButtonEvent, DataQueryEndEvent, PageEvent and StrokeEvent each override
 * writeToParcel and supply their own CREATOR. Each writes the type code and then the timestamp
 * first.
 */
package com.belravan.android.sdkservice.lsdatastore.data.events;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Event implements Parcelable {

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator()
	{
		public Event parseFromParcel(Parcel in) {
			return null;
		}

		public Event[] newEventArray(int size) {
			return new Event[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return parseFromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newEventArray(size);
		}
	};

	protected EventType eventType;
    protected long eventTimestamp;
    /**
     * Free-text payload; of the subclasses here, only PageEvent and StrokeEvent carry it through a
     * parcel.
     */
    protected StringBuffer eventData;
    
    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public StringBuffer getEventData() {
        return eventData;
    }

    public void setEventData(StringBuffer eventData) {
        this.eventData = eventData;
    }

	/**
	 * Writes nothing; subclasses override it to write their own fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
