package com.belravan.android.sdk.e.afd;

import com.belravan.android.sdk.afds.cache.AfdsUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Plain Serializable record for one AFD entry. Setters store values as given and check nothing, so
 * the page addresses, copies and per-copy page count need not agree with each other.
 */
public class AfdRec implements Serializable {
	private String guid;
	private String version;
	private String title;
	private int copies;
	private long lowPageAddress;
	private long highPageAddress;
	private List<CopyRec> ranges;
	private List<Object> templates;
	
	private int numberOfPagesInEachCopy;
	
	public AfdRec() {
	}

	/**
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 * @param copies the copies to set
	 */
	public void setCopies(int copies) {
		this.copies = copies;
	}

	/**
	 * @param lowPageAddress the lowPageAddress to set
	 */
	public void setLowPageAddress(long lowPageAddress) {
		this.lowPageAddress = lowPageAddress;
	}

	/**
	 * @param guid the guid to set
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * @param ranges the ranges to set
	 */
	public void setRanges(List<CopyRec> ranges) {
		this.ranges = ranges;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param numberOfPagesInEachCopy the numberOfPagesInEachCopy to set
	 */
	public void setNumberOfPagesInEachCopy(int numberOfPagesInEachCopy) {
		this.numberOfPagesInEachCopy = numberOfPagesInEachCopy;
	}

	/**
	 * @param highPageAddress the highPageAddress to set
	 */
	public void setHighPageAddress(long highPageAddress) {
		this.highPageAddress = highPageAddress;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the copies
	 */
	public int getCopies() {
		return copies;
	}

	
	/**
	 * @param pageAddress a page address in dotted form
	 */
	public void setLowPageAddressFromString(String pageAddress){
		// The parsed value is stored as the low page address with no range check against
		// highPageAddress.
		lowPageAddress = AfdsUtils.parsePageAddress(pageAddress);
	}
	/**
	 * @return the lowPageAddress
	 */
	public long getLowPageAddress() {
		return this.lowPageAddress;
	}
	
	/**
	 * @param pageAddress a page address in dotted form
	 */
	public void setHighPageAddressFromString(String pageAddress){
		// As with the low address, the parsed value is stored unchecked.
		highPageAddress = AfdsUtils.parsePageAddress(pageAddress);
	}

	/**
	 * @return the highPageAddress
	 */
	public long getHighPageAddress() {
		return this.highPageAddress;
	}

	/**
	 * @return the ranges
	 */
	public List<CopyRec> getRanges() {
		return ranges;
	}

	/**
	 * @return the numberOfPagesInEachCopy
	 */
	public int getNumberOfPagesInEachCopy() {
		return numberOfPagesInEachCopy;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("AfdRec [guid=");
		b.append(guid);
		b.append(", version=");
		b.append(version);
		b.append(", title=");
		b.append(title);
		b.append(", copies=");
		b.append(copies);
		b.append(", lowPageAddress=");
		b.append(lowPageAddress);
		b.append(", highPageAddress=");
		b.append(highPageAddress);
		b.append(", numberOfPagesInEachCopy=");
		b.append(numberOfPagesInEachCopy);
		// Lists are summarised by size only, and only when non-empty, so a null list and an empty
		// list print the same.
		if (ranges != null && ranges.size() > 0) {
			b.append(", ranges=");
			b.append(ranges.size());
		}
		// Only toString reads templates, and it prints the count alone.
		if (templates != null && templates.size() > 0) {
			b.append(", templates=");
			b.append(templates.size());
		}
		b.append("]");
		
		return b.toString();
	}

	
}
