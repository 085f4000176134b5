package com.belravan.android.sdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object containing the memory information of this pen.
 */
public class MemoryInfo implements Parcelable {
	
	// Number of bytes used (long)
	private long used;
	// Number of bytes free (long)
	private long free;
	// Total number of bytes (long)
	private long size;
	
	/** Parcel types must have CREATOR object. */
	public static final Parcelable.Creator<MemoryInfo> CREATOR = new Parcelable.Creator() {

		public MemoryInfo createMemoryInfo(final Parcel in) {
			return new MemoryInfo(in);
		}

		public MemoryInfo[] newMemoryInfoArray(int size) {
			return new MemoryInfo[size];
		}	  

		@Override
		public Object createFromParcel(final Parcel in) {
			return createMemoryInfo(in);
		}

		@Override
		public Object[] newArray(int size) {
			return newMemoryInfoArray(size);
		}
	  
	};


	/**
	 * Arguments come in the same order as the Parcel layout: used, free, size. The values are
	 * stored as given, with no check that used plus free equals size.
	 */
	public MemoryInfo(long used, long free, long size) {
		this.used = used;
		this.free = free;
		this.size = size;
	}
	
	/**
	 * Reads three longs in the order writeToParcel writes them.
	 */
	public MemoryInfo(Parcel in) {
		this.used = in.readLong();
		this.free = in.readLong();
		this.size = in.readLong();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Get the number of free bytes.
	 * @return The number of free bytes.
	 */
	public long getFree() {
		return free;
	}


	/**
	 * Get the total number of bytes.
	 * @return Total number of bytes.
	 */
	public long getSize() {
		return size;
	}


	/**
	 * Get the number of used bytes.
	 * @return Number of used bytes.
	 */
	public long getUsed() {
		return used;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		
		StringBuilder buffer = new StringBuilder();

		// Prints size first, unlike the storage and Parcel order.
		buffer.append("size = ").append(this.size).append(", ");
		buffer.append("free = ").append(this.free).append(", ");
		buffer.append("used = ").append(this.used);
		
		return buffer.toString();
	}


	/**
	 * {@inheritDoc}
	 */
	public void writeToParcel(final Parcel out, final int flags) {
		// Keep this order in step with the Parcel constructor.
		out.writeLong(this.used);
		out.writeLong(this.free);
		out.writeLong(this.size);
	}

	
}
