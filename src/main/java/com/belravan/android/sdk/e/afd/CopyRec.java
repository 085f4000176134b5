package com.belravan.android.sdk.e.afd;

import java.io.Serializable;

/**
 * One copy's page range within an AFD. Nothing checks that start is at most end or that count
 * matches the range.
 */
public class CopyRec implements Serializable {
	private int copyIndex;
	private long start;
	private long end;
	private int count;
	
	public CopyRec() {
		
	}

	public int getCopyIndex() {
		return copyIndex;
	}

	public void setCopyIndex(int copyIndex) {
		this.copyIndex = copyIndex;
	}

	/**
	 * @param start the start to set
	 */
	public void setStart(long start) {
		this.start = start;
	}

	/**
	 * @return the start
	 */
	public long getStart() {
		return start;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @param end the end to set
	 */
	public void setEnd(long end) {
		this.end = end;
	}

	/**
	 * @return the end
	 */
	public long getEnd() {
		return end;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// All four fields are always printed, including zero defaults.
		StringBuilder b = new StringBuilder();
		b.append("CopyRec [copyIndex=");
		b.append(copyIndex);
		b.append(", start=");
		b.append(start);
		b.append(", end=");
		b.append(end);
		b.append(", count=");
		b.append(count);
		b.append("]");
		return b.toString();
	}
}
