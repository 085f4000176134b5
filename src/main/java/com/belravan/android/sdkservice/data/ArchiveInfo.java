/*
 * Holds four values (a guid string, a copy int, a counter int and a long timestamp) and passes
 * them between Android processes as a Parcelable. The Parcel constructor reads the fields in the
 * same order that writeToParcel writes them. After construction, the copy, counter and timestamp
 * can change through setters, but the guid cannot.
 */
package com.belravan.android.sdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ArchiveInfo implements Parcelable {
	
	private String documentGuid;
	private int copy;
	private int archiveCounter;
	private long lastArchiveTime;
	
	
	/**
	 * Android finds this static field by name to rebuild instances. Because the Creator is raw
	 * here, the framework calls the untyped overrides, which forward to the typed helpers.
	 */
	public static final Parcelable.Creator<ArchiveInfo> CREATOR = new Parcelable.Creator() {
		/** Creates archive info object from parcel. */
		public ArchiveInfo createArchiveInfo(final Parcel in) {
			return new ArchiveInfo(in);
		}
		/** Creates new array of archive info. */
		public ArchiveInfo[] newArchiveInfoArray(final int size) {
			return new ArchiveInfo[size];
		}

		@Override
		public Object createFromParcel(final Parcel in) {
			return createArchiveInfo(in);
		}

		@Override
		public Object[] newArray(final int size) {
			return newArchiveInfoArray(size);
		}
	};


	/**
	 * The read order (string, int, int, long) must match writeToParcel exactly. Changing one order
	 * without the other shifts every later value.
	 */
	public ArchiveInfo(Parcel in) {
		documentGuid = in.readString();
		copy = in.readInt();
		archiveCounter = in.readInt();
		lastArchiveTime = in.readLong();
	}
		
	public ArchiveInfo(final String documentGuid, final int copy, final int archiveCounter, final long lastArchiveTime ) {
		this.documentGuid = documentGuid;
		this.copy = copy;
		this.archiveCounter = archiveCounter;
		this.lastArchiveTime = lastArchiveTime;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	public int getArchiveCounter() {
		return archiveCounter;
	}


	public int getCopy() {
		return copy;
	}


	public String getDocumentGuid() {
		return documentGuid;
	}


	public long getLastArchiveTime() {
		return lastArchiveTime;
	}


	public void setArchiveCounter(int archiveCounter) {
		this.archiveCounter = archiveCounter;
	}


	public void setCopy(int copy) {
		this.copy = copy;
	}

	public void setLastArchiveTime(long lastArchiveTime) {
		this.lastArchiveTime = lastArchiveTime;
	}


	/**
	 * Builds one debug line, for example "guid = g1, copy = 2, archive = 5, timestamp = 1000".
	 */
	public String toString() {
		
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("guid = ").append(this.documentGuid);
		buffer.append(", copy = ").append(this.copy);
		buffer.append(", archive = ").append(this.archiveCounter);
		buffer.append(", timestamp = ").append(this.lastArchiveTime);
		
		return buffer.toString();
		
	}

	
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		
		// Keep this order in step with the Parcel constructor.
		out.writeString(this.documentGuid);
		out.writeInt(this.copy);
		out.writeInt(this.archiveCounter);
		out.writeLong(this.lastArchiveTime);
		
	}


	
	
}
