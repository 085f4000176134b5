/*
 * Page event that carries a stroke, can be sorted by timestamp and can be passed through a parcel.
 * Its parcel layout extends PageEvent's (type code, timestamp, payload string, Page) with the
 * stroke appended as a nested Parcelable. The Parcel constructor repeats PageEvent's reading steps
 * before reading the stroke.
 */
package com.belravan.android.sdkservice.lsdatastore.data.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.lsdatastore.data.DataStroke;
import com.belravan.android.sdkservice.lsdatastore.data.Page;
import com.belravan.android.sdkservice.lsdatastore.data.Stroke;

public final class StrokeEvent extends PageEvent implements Parcelable, Comparable<StrokeEvent> {
	private String TAG = StrokeEvent.class.getName();

	private Stroke stroke;

	/**
	 * The implicit PageEvent() call sets no fields, so every field here comes from the parcel, and
	 * the read order must match writeToParcel.
	 */
	public StrokeEvent(Parcel in) {
		this.eventType = EventType.fromCode(in.readInt());
		this.eventTimestamp = in.readLong();
		String eventString = in.readString();
		if(eventString!=null) {
			if("null".equals(eventString)) {
				this.eventData = null;
			} else {
				this.eventData = new StringBuffer(eventString);
			}
		}
		this.setPage(in.<Page>readParcelable(Page.class.getClassLoader()));
		this.stroke = (Stroke) in.readParcelable(Stroke.class.getClassLoader());
	}	

    public StrokeEvent() {
        super();
        this.eventType = EventType.STROKE;
    }

    /**
     * stroke must be non-null, since its time range is read; when the time range is null the
     * timestamp stays 0.
     */
    public StrokeEvent(Stroke stroke) {
        this();
        this.stroke = stroke;
        
        if(stroke.getTimeRange()!=null) {
        	this.setEventTimestamp(stroke.getTimeRange().getStartTime());
        }
    }
    
	@Override
	public int compareTo(StrokeEvent o) {
        return Long.compare(this.getEventTimestamp(), o.getEventTimestamp());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Stroke getStroke() {
        return stroke;
    }

    public static final Parcelable.Creator<StrokeEvent> CREATOR = new Parcelable.Creator()
    {
		public StrokeEvent parseFromParcel(Parcel in) {
			return new StrokeEvent(in);
		}

		public StrokeEvent[] newStrokeEventArray(int size) {
			return new StrokeEvent[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return parseFromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newStrokeEventArray(size);
		}

    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getEventType().getCode());
		dest.writeLong(getEventTimestamp());
		if(getEventData()!=null) {
			dest.writeString(getEventData().toString());
		} else {
			dest.writeString("null");
		}
		dest.writeParcelable(getPage(), flags);
		// The stroke must be a DataStroke or null, since it is cast before writing; any other
		// Stroke type throws ClassCastException here.
		dest.writeParcelable((DataStroke)stroke, flags);
	}
}
