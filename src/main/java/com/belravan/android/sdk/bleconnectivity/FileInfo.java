package com.belravan.android.sdk.bleconnectivity;

/**
 * A file listed on the pen: its name, CRC and size.
 */
public class FileInfo {
	private String name;
	private int crc;
	private int size;

	public FileInfo(String name, int crc, int size) {
		this.name = name;
		this.crc = crc;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getCrc() {
		return crc;
	}

	public int getSize() {
		return size;
	}
}
