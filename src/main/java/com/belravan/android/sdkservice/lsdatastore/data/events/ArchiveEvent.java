/*
 * Carries a notebook-archive event through a Parcel, adding a notebook GUID, a copy index, an
 * archiving counter and a live flag to the type and timestamp kept by Event. The field-based
 * constructor sets the type to ARCHIVE, while the Parcel constructor takes whatever type code the
 * parcel holds. CREATOR sends unparcelling to that constructor, and writeToParcel writes the
 * fields in the same order the constructor reads them.
 */
package com.belravan.android.sdkservice.lsdatastore.data.events;

import android.os.Parcel;
import android.os.Parcelable;

public class ArchiveEvent extends Event implements Parcelable {
	private static final String TAG = ArchiveEvent.class.getSimpleName();

	private String notebookGuid;
	private int copyIndex;
	private int archivingCounter;
	/**
	 * Live flag kept as a byte so it can be written with writeByte; the field-based constructor
	 * stores 1 for true and 0 for false.
	 */
	private byte isLive;
	private int returnCode = 0;
	
	/**
	 * Reads in the order writeToParcel writes: type code, timestamp, GUID, copy index, counter,
	 * live byte. A change on one side must be mirrored on the other.
	 */
	public ArchiveEvent(Parcel source) {
		setEventType(EventType.fromCode(source.readInt()));
		setEventTimestamp(source.readLong());
		
		notebookGuid = source.readString();
		copyIndex  = source.readInt();
		archivingCounter = source.readInt();
		isLive = source.readByte(); // Live Status
	}
	
    public ArchiveEvent(long eventTimestamp, String notebookGuid, 
    		int copyIndex, int archivingCounter, boolean isLive ) {
    	super();
        
		setEventType(EventType.ARCHIVE);
		setEventTimestamp(eventTimestamp);
		
	    this.notebookGuid = notebookGuid;
	    this.copyIndex = copyIndex;
	    this.archivingCounter = archivingCounter;  
	    this.isLive = isLive ? (byte)1 : (byte)0;  
    }
    
    public static Parcelable.Creator<ArchiveEvent> getCreator() {
    	return CREATOR;
    }
    public static final Parcelable.Creator<ArchiveEvent> CREATOR = new Parcelable.Creator() {
		public ArchiveEvent parseFromParcel(Parcel source) {
			return new ArchiveEvent(source);
		}

		public ArchiveEvent[] newArchiveEventArray(int size) {
			return new ArchiveEvent[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return parseFromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newArchiveEventArray(size);
		}

	};
    
	@Override
	public int describeContents() {
		return 0;
	}

	public int getArchivingCounter() {
		return archivingCounter;
	}

	public int getCopyIndex() {
		return copyIndex;
	}
    
	public String getNotebookGuid() {
		return notebookGuid;
	}

	/**
	 * Only a byte of exactly 1 counts as live, so any other value read from a parcel yields false.
	 */
	public boolean isLive() {
		return 1 == isLive;
	}

	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName() + "{")
            .append("event=").append(getEventType().toString()).append(", ")
    		.append("time=").append(getEventTimestamp()).append(", ")
    		.append("guid=").append(getNotebookGuid()).append(", ")
    		.append("copyIndex=").append(getCopyIndex()).append(", ")
    		.append("archiveCounter=").append(getArchivingCounter()).append(", ")
    		.append("live=").append(isLive()).append("}");
        return sb.toString();        
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getEventType().getCode());
		dest.writeLong(getEventTimestamp());
		
		dest.writeString(getNotebookGuid());
		dest.writeInt(getCopyIndex());
		dest.writeInt(getArchivingCounter());
		dest.writeByte(isLive);
	}
	
}
