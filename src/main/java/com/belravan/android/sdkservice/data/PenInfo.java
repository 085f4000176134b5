package com.belravan.android.sdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object containing the basic informartion of this pen such as serial
 * number, version info and memory info.
 */
public class PenInfo implements Parcelable {

	private static final String TAG = PenInfo.class.getName();
	private static final boolean DEBUG_LOG = false;
	
	private int returnCode;
	private long serialNumber;
	private String displayId;
	private String label;
	private int edition;
	private VersionInfo versionInfo;
	private MemoryInfo memoryInfo;
	private BatteryInfo batteryInfo;
	private int leftHanded;
	private int soundOn;

	
	/** Parcel types must have CREATOR object. */
	public static final Parcelable.Creator<PenInfo> CREATOR = new Parcelable.Creator() {

		public PenInfo createPenInfo(final Parcel in) {
			return new PenInfo(in);
		}

		public PenInfo[] newPenInfoArray(int size) {
			return new PenInfo[size];
		}

		@Override
		public Object createFromParcel(final Parcel in) {
			return createPenInfo(in);
		}

		@Override
		public Object[] newArray(int size) {
			return newPenInfoArray(size);
		}
	};


	/**
	 * Constructor
	 */
	public PenInfo(final int code,
		    final long serialNumber,
		    final String displayId,
		    final String label,
		    final int edition,
		    final VersionInfo versionInfo,
		    final MemoryInfo memInfo,
		    final BatteryInfo batteryInfo)
	{
		// The code argument is stored as returnCode, which reports the result of the request sent
		// to the pen.
		this.returnCode = code;
		this.serialNumber = serialNumber;
		this.displayId = displayId;
		this.label = label;
		this.edition = edition;
		this.versionInfo = versionInfo;
		this.memoryInfo = memInfo;
		this.batteryInfo = batteryInfo;
		// New instances default to not left-handed and sound on. Only the setters or a Parcel
		// change these.
		this.leftHanded = 0;
		this.soundOn = 1;
	}
	
	
	/** Constructor used by Parcel class to read this object from parcel. */
    public PenInfo(final Parcel in) {
    	
    	this.returnCode = in.readInt();
    	this.serialNumber = in.readLong();
    	// readValue and writeValue tag each value with its type, so null strings and null nested
    	// info objects survive the round trip as null. The class loader lets the nested Parcelable
    	// types be found.
    	this.displayId = (String)in.readValue(String.class.getClassLoader());
    	this.label = (String)in.readValue(String.class.getClassLoader());
    	this.edition = in.readInt();
		// The nested objects are read in the order versionInfo, memoryInfo, batteryInfo, which
		// must match writeToParcel.
		this.versionInfo = (VersionInfo)in.readValue(VersionInfo.class.getClassLoader());
		this.memoryInfo = (MemoryInfo)in.readValue(MemoryInfo.class.getClassLoader());
		this.batteryInfo = (BatteryInfo)in.readValue(BatteryInfo.class.getClassLoader());
		this.leftHanded = in.readInt();
		this.soundOn = in.readInt();
    }

	
	/**
	 * {@inheritDoc}
	 */
	public int describeContents()
	{
		return 0;
	}


	/**
	 * Get the battery information of this pen.
	 * @return Battery information of this pen
	 */
	public BatteryInfo getBatteryInfo() {
		return batteryInfo;
	}


	/**
	 * Get the display identifier of this pen.
	 * @return Display identifier of this pen.
	 */
	public String getDisplayId() {
		return displayId;
	}


	/**
	 * Get the edition identifer of this pen.
	 * @return Edition identifier of this pen.
	 */
	public int getEdition() {
		return edition;
	}


	/**
	 * Get the label of this pen.
	 * @return Label of this pen.
	 */
	public String getLabel() {
		return label;
	}


	/**
	 * Get memory information of the pen.
	 * @return Memory information of the pen.
	 */
	public MemoryInfo getMemoryInfo() {
		return memoryInfo;
	}


	/**
	 * Result code from underlying request sent to pen.
	 * @return result code
	 */
	public int getReturnCode()
	{
		return this.returnCode;
	}
	

	/**
	 * Get the serial number of this pen.
	 * @return Serial number of this pen.
	 */
	public long getSerialNumber	() {
		return serialNumber;
	}


	/**
	 * Get the version information of this pen.
	 * @return Version information of this pen.
	 */
	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	
	/**
	 * Determine if left handed status of pen is on or off.  This pen
	 * can be configured to support different handedness.
	 * @return true if on, otherwise false
	 */
	public boolean isLeftHanded()
	{
		// Any nonzero stored value counts as on. The setters only store 0 or 1, but a Parcel may
		// carry other values.
		boolean value = true;
		if (this.leftHanded == 0) {
			value = false;
		}
		return value;
	}

	
	/**
	 * Determine if sound status of pen is on or off.
	 * @return true if on, otherwise false
	 */
	public boolean isSoundOn()
	{
		// Like isLeftHanded, any nonzero value reads as on.
		boolean value = true;
		if (this.soundOn == 0) {
			value = false;
		}
		return value;
	}
	
	
	/**
	 * Set the pen's display identifier.
	 * @param displayId Pen's identifier
	 */
	public void setDisplayId(String displayId) {
		this.displayId = displayId;
	}


	/**
	 * Set the edition identifer of this pen.
	 * @param edition Pen's edition identifier
	 */
	public void setEdition(final int edition) {
		this.edition = edition;
	}


	/**
	 * Set the label of the pen.
	 * @param label Pen's label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	
	/**
	 * Set pen's left handlness status
	 * @param on true to set on, false to turn off
	 */
	public void setLeftHanded(boolean on)
	{
		if (on) {
			this.leftHanded = 1;
		} else {
			this.leftHanded = 0;
		}
	}
	

	/**
	 * Set the serial number of the pen.
	 * @param serialNumber Pen's serial number
	 */
	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	
	/**
	 * Set pen's sound status
	 * @param on true to set on, false to turn off
	 */
	public void setSoundOn(boolean on)
	{
		if (on) {
			this.soundOn = 1;
		} else {
			this.soundOn = 0;
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("returnCode = ").append(this.returnCode).append(", ");
		buffer.append("serialNumber = ").append(this.serialNumber).append(", ");
		buffer.append("displayId = ").append(this.displayId).append(", ");
		buffer.append("label = ").append(this.label).append(", ");
		buffer.append("edition = ").append(this.edition).append(", ");
		// Both constructors allow the version, memory and battery objects to be null; a null one
		// reads "null".
		buffer.append(this.versionInfo).append(", ");
		buffer.append(this.memoryInfo).append(", ");
		buffer.append(this.batteryInfo).append(", ");
		buffer.append("left handed = ").append(this.leftHanded).append(", ");
		buffer.append("sound on = ").append(this.soundOn);
		
		return buffer.toString();
	}


	/** Write this object to parcel. */
	public void writeToParcel(final Parcel out, final int flags) {
		
		// The order here fixes the Parcel layout read by the Parcel constructor. The two strings
		// and three nested objects use writeValue so that null is allowed.
		out.writeInt(this.returnCode);
		out.writeLong(this.serialNumber);
		out.writeValue(this.displayId);
		out.writeValue(this.label);
		out.writeInt(this.edition);
		if (this.versionInfo == null) {
		}
		if (this.memoryInfo == null) {
		}
		if (this.batteryInfo == null) {
		}
		out.writeValue(this.versionInfo);
		out.writeValue(this.memoryInfo);
		out.writeValue(this.batteryInfo);
		// The flags travel as ints, not bytes, matching readInt in the constructor.
		out.writeInt(this.leftHanded);
		out.writeInt(this.soundOn);
	}

}
