/*
 * Holds a document's identity strings, series and copy address ranges, copy and page counts, page
 * size and numbers, a crop rectangle, a page address and an error code, and passes them between
 * processes as a Parcelable. Instances come either from the full-field constructor or, through
 * CREATOR, from the Parcel constructor. writeToParcel and the Parcel constructor must keep one
 * shared field order. Both constructors leave mediaCropBoundary non-null, and writeToParcel and
 * toString(true) depend on that. Once built, the object has only getters, and two toString forms
 * give short or detailed debug text.
 */
package com.belravan.android.sdkservice.data;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Document data object class containing pen document and current page 
 * information.
 *
 */
public class DocumentInfo implements Parcelable {
	
	private String guid;
	private String filename;
	private String documentName;
	private String documentVersion;
	private int documentBuildNumber;
	private long lowerSeriesPageAddress;
	private long upperSeriesPageAddress;
	private int copyCount;
	private int pageCount;
	private int copy;
	private long lowerCopyPageAddress;
	private long upperCopyPageAddress;
	private int pageHeight;
	private int pageWidth;
	private int pageNumber;
	private int printedPageNumber;
	private Rect mediaCropBoundary;
	private long pageAddress;
	private int errorCode;
	
	
	/** Parcel types must have CREATOR object. */
	public static final Parcelable.Creator<DocumentInfo> CREATOR = new Parcelable.Creator() {
		/** Creates document info object from parcel. */
		public DocumentInfo createDocumentInfo(final Parcel in) {
			return new DocumentInfo(in);
		}

		/** Creates new array of document info. */
		public DocumentInfo[] newDocumentInfoArray(final int size) {
			return new DocumentInfo[size];
		}

		// The Creator is raw, so these untyped overrides are what the framework calls. They only
		// forward to the typed helpers above.
		@Override
		public Object createFromParcel(final Parcel in) {
			return createDocumentInfo(in);
		}

		@Override
		public Object[] newArray(final int size) {
			return newDocumentInfoArray(size);
		}

	};
	
	/**
	 * Constructor to create document object from parcel-able.  This determines
	 * order of parcel-able elements.
	 * @param in
	 */
	public DocumentInfo(final Parcel in) {				

		// Object member data values
		this.guid = in.readString();
		this.filename = in.readString();
		this.documentName = in.readString();
		this.documentVersion = in.readString();
		this.documentBuildNumber = in.readInt();
		this.lowerSeriesPageAddress = in.readLong();
		this.upperSeriesPageAddress = in.readLong();
		this.copyCount = in.readInt();
		this.pageCount = in.readInt();
		this.copy = in.readInt();
		this.lowerCopyPageAddress = in.readLong();
		this.upperCopyPageAddress= in.readLong();
		this.pageHeight = in.readInt();
		this.pageWidth = in.readInt();
		this.pageNumber = in.readInt();
		this.printedPageNumber = in.readInt();
		// The crop rectangle arrives as four ints in left, right, top, bottom order. Rect's
		// constructor takes left, top, right, bottom, so the call below reorders them. For
		// example, the stream values 0, 600, 0, 800 become Rect(0, 0, 600, 800).
		int left = in.readInt();
		int right = in.readInt();
		int top = in.readInt();
		int bottom = in.readInt();
		this.mediaCropBoundary = new Rect(left, top, right, bottom);
		// These two fields follow the rectangle, matching the tail of writeToParcel.
		this.pageAddress = in.readLong();
		this.errorCode = in.readInt();
	}
		
	
	/**
	 * Copies every argument unchanged. The only exception is a null mediaBoundary, which is
	 * replaced below.
	 */
	public DocumentInfo(final String guid,
	                    final String filename,
					    final String documentName,
					    final String documentVersion, 
					    final int documentBuildNumber,
					    final long lowerSeriesPageAddress,
					    final long upperSeriesPageAddress,
					    final int copyCount,
					    final int pageCount,
					    final int copy,
					    final long lowerCopyPageAddress,
					    final long upperCopyPageAddress,
					    final int pageHeight,
					    final int pageWidth,
					    final int pageNumber,
					    final int printedPageNumber,
					    final Rect mediaBoundary,
					    final long pageAddress,
					    final int errorCode)
	{
		this.guid = guid;
		this.filename = filename;
		this.documentName = documentName;
		this.documentVersion = documentVersion;
		this.documentBuildNumber = documentBuildNumber;
		this.lowerSeriesPageAddress = lowerSeriesPageAddress;
		this.upperSeriesPageAddress = upperSeriesPageAddress;
		this.copyCount = copyCount;
		this.pageCount = pageCount;
		this.copy = copy;
		this.lowerCopyPageAddress = lowerCopyPageAddress;
		this.upperCopyPageAddress = upperCopyPageAddress;
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
		this.pageNumber = pageNumber;
		this.printedPageNumber = printedPageNumber;
		this.mediaCropBoundary = mediaBoundary;
		// Fall back to the whole page when no crop boundary is given
		if (this.mediaCropBoundary == null) {
			// With pageWidth 600 and pageHeight 800, this gives a rectangle from (0, 0) to (600,
			// 800). It also keeps the field non-null for writeToParcel and toString(true), which
			// read its members directly.
			this.mediaCropBoundary = new Rect(0, 0, pageWidth, pageHeight);			
		}
		this.pageAddress = pageAddress;
		this.errorCode = errorCode;
	}


	public int describeContents() {
		return 0;
	}


	public int getCopy() {
		return copy;
	}


	public int getCopyCount() {
		return copyCount;
	}


	public int getDocumentBuildNumber() {
		return documentBuildNumber;
	}


	public String getDocumentName() {
		return documentName;
	}


	public String getDocumentVersion() {
		return documentVersion;
	}


	public int getErrorCode() {
		return errorCode;
	}


	public String getFilename() {
		return filename;
	}


	public String getGuid() {
		return guid;
	}


	public long getLowerCopyPageAddress() {
		return lowerCopyPageAddress;
	}


	public long getLowerSeriesPageAddress() {
		return lowerSeriesPageAddress;
	}


	/**
	 * Returns the stored Rect itself rather than a new one, so a caller that changes it also
	 * changes this object's crop boundary and what is later parcelled.
	 */
	public Rect getMediaCropBoundary() {
		return mediaCropBoundary;
	}


	public long getPageAddress() {
		return pageAddress;
	}


	public int getPageCount() {
		return pageCount;
	}


	public int getPageHeight() {
		return pageHeight;
	}


	public int getPageNumber() {
		return pageNumber;
	}


	public int getPageWidth() {
		return pageWidth;
	}


	public int getPrintedPageNumber() {
		return printedPageNumber;
	}


	public long getUpperCopyPageAddress() {
		return upperCopyPageAddress;
	}


	public long getUpperSeriesPageAddress() {
		return upperSeriesPageAddress;
	}


	/**
	 * Short form of name, guid, copy and filename, for example "Doc, g1, copy = 2, doc.pdf".
	 */
	public String toString() {
	    StringBuilder buffer = new StringBuilder();
	    
	    buffer.append(this.documentName).append(", ");
	    buffer.append(this.guid).append(", copy = ").append(this.copy);
	    buffer.append(", ").append(this.filename);
	    return buffer.toString();
	}
	
	
	/**
	 * When cropBox is false, only identity, copy and copy-address fields appear, for example
	 * "Guid=g1, name=Doc, doc.pdf, copies=3, copy=2, lpa=10, upa=20, eCode=0". When it is true,
	 * the page address, index, label, count, size and rectangle are inserted before eCode.
	 */
	public String toString(boolean cropBox) {
		
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("Guid=").append(this.guid);
		buffer.append(", name=").append(this.documentName);
		buffer.append(", ").append(this.filename);
		buffer.append(", copies=").append(this.copyCount);
		buffer.append(", copy=").append(this.copy);
		buffer.append(", lpa=").append(this.lowerCopyPageAddress);
		buffer.append(", upa=").append(this.upperCopyPageAddress);
		if (cropBox) {
			buffer.append(", pa=").append(this.pageAddress);
			buffer.append(", index=").append(this.pageNumber);
			buffer.append(", label=").append(this.printedPageNumber);
			buffer.append(", pgCount=").append(this.pageCount);
			buffer.append(", w=").append(this.pageWidth);
			buffer.append(", h=").append(this.pageHeight);
			// This call depends on mediaCropBoundary being non-null, which both constructors
			// ensure.
			buffer.append(", r=").append(this.mediaCropBoundary.toString());
		}
		buffer.append(", eCode=").append(this.errorCode);
		
		return buffer.toString();				
	}


	/** Writes document info instance data to the parcel. */
	public void writeToParcel(final Parcel out, final int flags) {
		
		// Every field goes out in the order the Parcel constructor reads it back. Reordering,
		// adding or removing a write here without the matching read corrupts all later fields.
		out.writeString(this.guid);
		out.writeString(this.filename);
		out.writeString(this.documentName);
		out.writeString(this.documentVersion);
		out.writeInt(this.documentBuildNumber);
		out.writeLong(this.lowerSeriesPageAddress);
		out.writeLong(this.upperSeriesPageAddress);
		out.writeInt(this.copyCount);
		out.writeInt(this.pageCount);
		out.writeInt(this.copy);
		out.writeLong(this.lowerCopyPageAddress);
		out.writeLong(this.upperCopyPageAddress);
		out.writeInt(this.pageHeight);
		out.writeInt(this.pageWidth);
		out.writeInt(this.pageNumber);
		out.writeInt(this.printedPageNumber);
		// The rectangle is written as left, right, top, bottom, not in Rect's own argument order.
		// The Parcel constructor reads these four values into locals and rebuilds the Rect from
		// them.
		out.writeInt(this.mediaCropBoundary.left);
		out.writeInt(this.mediaCropBoundary.right);
		out.writeInt(this.mediaCropBoundary.top);
		out.writeInt(this.mediaCropBoundary.bottom);
		out.writeLong(this.pageAddress);
		out.writeInt(this.errorCode);

	}	
	
		
}
