package com.belravan.android.sdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object containing information for a single document that exists in the
 * current pen's memory.
 */
public class DocumentListItem implements Parcelable {

	private String guid;
	private String name;
	private String version;
	private int buildNumber;
	private String filename;
	private int size;
	private long lowAddress;
	private long highAddress;
	private String category;
	private String groupName;
	private String groupVersion;
	/**
	 * Both constructors overwrite these defaults.
	 */
	private boolean locked = false;
	private boolean privated = false;

	
	/** Parcel types must have CREATOR object. */
	public static final Parcelable.Creator<DocumentListItem> CREATOR = new Parcelable.Creator() {

		public DocumentListItem createDocumentListItem(Parcel in) {
			return new DocumentListItem(in);
		}

		public DocumentListItem[] newDocumentListItemArray(int size) {
			return new DocumentListItem[size];
		}

		@Override
		public Object createFromParcel(Parcel in) {
			return createDocumentListItem(in);
		}

		@Override
		public Object[] newArray(int size) {
			return newDocumentListItemArray(size);
		}
		
	};

	
	/**
	 * The read order mirrors writeToParcel: strings and numbers first, then the two flag bytes.
	 */
	public DocumentListItem(Parcel in) {
		this.guid = in.readString();
		this.name = in.readString();
		this.version = in.readString();
		this.buildNumber = in.readInt();
		this.filename = in.readString();
		this.size = in.readInt();
		this.lowAddress = in.readLong();
		this.highAddress = in.readLong();
		this.category = in.readString();
		this.groupName = in.readString();
		this.groupVersion = in.readString();
		// Each boolean travels as one byte. Any nonzero byte reads as true, while the writer only
		// emits 0 or 1.
		this.locked = in.readByte() != 0;
		this.privated = in.readByte() != 0;
	}
	
	
	/**
	 * 
	 * @param guid GUID of the document
	 * @param name Name of the document
	 * @param version Version of the document
	 * @param buildNumber Build number of the document
	 * @param filename Filename of the document
	 * @param size Size of the document
	 * @param lowAddress Low address of the document
	 * @param highAddress High address of the document
	 * @param category Category of the document
	 * @param groupName Name of the document group
	 * @param groupVersion Version of the document group
	 * @param locked Is this document locked?
	 * @param privated Is this document private?
	 */
	public DocumentListItem(String guid, String name, String version,
							int buildNumber, String filename, int size,
							long lowAddress, long highAddress, String category,
							String groupName, String groupVersion,
							boolean locked, boolean privated) {

		this.guid = guid;
		this.name = name;
		this.version = version;
		this.buildNumber = buildNumber;
		this.filename = filename;
		this.size = size;
		this.lowAddress = lowAddress;
		this.highAddress = highAddress;
		this.category = category;
		this.groupName = groupName;
		this.groupVersion = groupVersion;
		this.locked = locked;
		this.privated = privated;
		
	}


	public int describeContents() {
		return 0;
	}


	public int getBuildNumber() {
		return buildNumber;
	}


	public String getCategory() {
		return category;
	}


	public String getFilename() {
		return filename;
	}


	public String getGroupName() {
		return groupName;
	}


	public String getGroupVersion() {
		return groupVersion;
	}


	public String getGuid() {
		return guid;
	}


	public long getHighAddress() {
		return highAddress;
	}


	public long getLowAddress() {
		return lowAddress;
	}


	public String getName() {
		return name;
	}


	public int getSize() {
		return size;
	}


	public String getVersion() {
		return version;
	}


	public boolean isLocked() {
		return locked;
	}


	public boolean isPrivated() {
		return privated;
	}
	
	
	/**
	 * Filename, size, addresses, category and group fields are left out of this text.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("guid = ").append(this.guid).append(", ");
		buffer.append("name = ").append(this.name).append(", ");
		buffer.append("version = ").append(this.version).append(", ");
		buffer.append("build number = ").append(this.buildNumber).append(", ");
		buffer.append("locked = ").append(this.locked).append(", ");
		buffer.append("privated = ").append(this.privated);

		return buffer.toString();		
	}


	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.guid);
		out.writeString(this.name);
		out.writeString(this.version);
		out.writeInt(this.buildNumber);
		out.writeString(this.filename);
		out.writeInt(this.size);
		out.writeLong(this.lowAddress);
		out.writeLong(this.highAddress);
		out.writeString(this.category);
		out.writeString(this.groupName);
		out.writeString(this.groupVersion);
		// Booleans are written as bytes because the constructor reads them with readByte. Changing
		// the width here breaks the two flags.
		out.writeByte((byte)(this.locked ? 1 : 0));
		out.writeByte((byte)(this.privated ? 1 : 0));		
	}

	
}
