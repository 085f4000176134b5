/*
 * Holds one pending GATT write. A descriptor write carries its data as is. A characteristic write
 * splits its payload into chunks of up to 19 bytes, each with one leading header byte holding the
 * chunk index and with the top bit set on the final chunk. isValid is true for a characteristic
 * write only once every byte has been taken.
 */
package com.belravan.android.sdk.bleconnectivity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/* Ble Write Request
 * 
 * This object contains the characteristic or descriptor to be written to, and the payload of the data.
 * 
 */

public class BleWriteRequest	{
	
	public enum RequestType {
		REQUEST_DESCRIPTOR,
		REQUEST_CHARACTERISTIC_WRITE
	}
	
	private BluetoothGattCharacteristic characteristic = null;
	private BluetoothGattDescriptor descriptor = null;
	private RequestType requestType;
	private byte[] data;
	private int remaining;
	private int chunkIndex = 0;
	/**
	 * Top-bit marker, 0x80, added to the header byte of the final chunk.
	 */
	private final byte lastFlag = (byte)(1 << 7);
	private final int chunkSize = 19;
	

	public BleWriteRequest(BluetoothGattCharacteristic characteristic, byte[] data)	{
		requestType = RequestType.REQUEST_CHARACTERISTIC_WRITE;
		this.characteristic = characteristic;
		this.data = data;
		this.remaining = data.length;
	}
	
	public BleWriteRequest(BluetoothGattDescriptor descriptor, byte[] data)	{
		requestType = RequestType.REQUEST_DESCRIPTOR;
		this.descriptor = descriptor;
		this.data = data;
	}
	
	public boolean isValid() {
		boolean status = true;
		
		switch (requestType) {
		case REQUEST_CHARACTERISTIC_WRITE:
			if (remaining != 0)
				status = false;
			break;
			
		case REQUEST_DESCRIPTOR:
			// nothing here to really verify
			break;
			
			default:
				status = false;
		}
		
		return status;
	}
	
	public RequestType getRequestType() {
		return requestType;
	}
	
	public BluetoothGattDescriptor getDescriptor() {
		return descriptor;
	}
	
	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public byte[] nextChunk() {
		// A 45-byte payload gives chunks of 19, 19 and 7 bytes with headers 0, 1 and 0x82, each
		// array one byte longer than its data.
		int curSize = (remaining > chunkSize ? chunkSize : remaining);
		byte chunkData[] = new byte[curSize + 1];
		
		// Once nothing remains, or for an empty payload, a call returns a single byte holding just
		// 0x80.
		if (curSize > 0) {
			System.arraycopy(data, (chunkIndex * chunkSize), chunkData, 1, curSize);
			remaining -= curSize;
			chunkData[0] = (byte)chunkIndex;
			chunkIndex += 1;
		}
		
		// if we're finished, add the last packet flag
		if (remaining == 0) {
			chunkData[0] += lastFlag;
		}
		return chunkData;
	}
}
