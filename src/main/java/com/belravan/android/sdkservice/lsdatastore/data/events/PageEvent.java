/*
 * Event tied to a notebook page, typed PAGE_ADDRESS by its page constructors, and base class of
 * StrokeEvent. Its parcel form is the type code, the timestamp, the text payload as a string, then
 * the Page as a nested Parcelable.
 */
package com.belravan.android.sdkservice.lsdatastore.data.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.lsdatastore.data.Page;

public class PageEvent extends Event implements Parcelable {

	private Page page;
	
	public static final Parcelable.Creator<PageEvent> CREATOR = new Parcelable.Creator()
	{
		public PageEvent parseFromParcel(Parcel in) {
			return new PageEvent(in);
		}

		public PageEvent[] newPageEventArray(int size) {
			return new PageEvent[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return parseFromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newPageEventArray(size);
		}
	};
	
	/**
	 * Leaves eventType unset; StrokeEvent's constructors run this and then assign their own type.
	 */
	public PageEvent() {
		
	}
	public PageEvent(Parcel in) {
		this.eventType = EventType.fromCode(in.readInt());
		this.eventTimestamp = in.readLong();
		
		// A null payload is written as the literal string "null" and mapped back to null here, so
		// a payload whose text is exactly "null" also reads back as null.
		String eventString = in.readString();
		if(eventString!=null) {
			if("null".equals(eventString)) {
				this.eventData = null;
			} else {
				this.eventData = new StringBuffer(eventString);
			}
		}

		this.setPage(in.<Page>readParcelable(Page.class.getClassLoader()));
	}
	
	public PageEvent(long pageAddress) {
		page = new Page(pageAddress);
		eventType = EventType.PAGE_ADDRESS;
	}
	
	public PageEvent(Page page) {
		this.page = page;
		this.eventType = EventType.PAGE_ADDRESS;
	}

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
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

}
