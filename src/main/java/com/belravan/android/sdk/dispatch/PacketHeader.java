/*
 * Decodes the leading bytes of a received packet into continuation and response flags, a 12-bit
 * payload length and a 7-bit sequence number, which are kept until reset or the next parse.
 */
package com.belravan.android.sdk.dispatch;

public class PacketHeader {	
	private static final String TAG = PacketHeader.class.getSimpleName();

	private boolean continued;
	private boolean response;
	private int payloadLength;
	private byte sequenceNumber;
	
	public PacketHeader() {
        continued = false;
        response = false;
        payloadLength = 0;
        sequenceNumber = 0;
	}
	public void reset() {
        continued = false;
        response = false;
        payloadLength = 0;
        sequenceNumber = 0;
	}
	public void parse(byte[] buffer) {
        // Buffers of four bytes or fewer leave the previous values unchanged.
        if (buffer.length > 3) {
            // The byte is signed, so negative means bit 0x80 is set.
            continued = (buffer[1] < 0);
            response = ((byte)(buffer[1] & 0x40) > 0);
            // For example, 0x4A then 0x10 gives (0x0A << 8) + 0x10 = 2576, and bit 0x40 marks a
            // response.
            payloadLength = ((int)(buffer[1] & 0x0F) << 8) + (int)(buffer[2] & 0xFF);
            sequenceNumber = (byte)(buffer[3] & 0x7F);
        }
	}
	public boolean isResponse() {
		return response;
	}
	public byte getSequenceNumber() {
		return sequenceNumber;
	}

}
