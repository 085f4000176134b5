package com.belravan.android.sdk.bleconnectivity;

import android.bluetooth.BluetoothGattCharacteristic;

public class PacketWriter {
    private static final String TAG = PacketWriter.class.getName();

    private final byte headerByte = (byte) 0x80;
    private final int channel = 0x13;
    private BleRawService service = null;

    public PacketWriter(BleRawService service) {
        this.service = service;
    }

    /**
     * Returns true once the buffer is queued. With no service or a null or empty buffer, nothing
     * is queued and it returns false.
     */
    private boolean sendPacket(BluetoothGattCharacteristic characteristic, byte[] buffer) {
        if (service != null && buffer != null && buffer.length > 0) {
            BleWriteRequest writeRequest = new BleWriteRequest(characteristic, buffer);
            service.processRequestQueue(writeRequest);
            return true;
        }
        return false;
    }

    /**
     * The three-byte header is 0xC0 ORed with length bits 8-11, then length bits 0-7, then the id
     * with bit 7 cleared. Payloads over 0x400 (1024) bytes return null. For example, 300 bytes
     * (0x12C) with id 0x85 gives C1 2C 05.
     */
    private byte[] buildPacket(byte packetId, byte[] dataBytes) {
        byte[] returnArray = null;
        
        if (dataBytes.length <= 0x400) {
            byte[] headerBytes = new byte[3];
            headerBytes[0] = (byte) 0xC0; // packet header
            headerBytes[1] = (byte)(dataBytes.length & 0x000000ff);
            headerBytes[0] = (byte)(headerBytes[0] | (dataBytes.length >> 8 & 0x0000000f));
            headerBytes[2] = packetId;
            headerBytes[2] = (byte)(headerBytes[2] & 0x7f); // resetting bit 7

            byte[] sendData = new byte[headerBytes.length + dataBytes.length];
            System.arraycopy(headerBytes, 0, sendData, 0, headerBytes.length);
            System.arraycopy(dataBytes, 0, sendData, headerBytes.length, dataBytes.length);
            
            returnArray = sendData;
        }

        return returnArray;
    }

    /**
     * Returns the id as written into the header, so bit 7 is cleared even when commandId had it
     * set. Unframed sends return 0xFF. Nothing queued returns 0.
     */
    public byte sendCommand(byte commandId, BluetoothGattCharacteristic characteristic, byte[] buffer, boolean isResponseFramed) {
        byte id = 0;

        if (isResponseFramed) {
            byte[] sendPacket = buildPacket(commandId, buffer);
            boolean sentSuccessfully = sendPacket(characteristic, sendPacket);
            // An oversized payload has no packet; nothing was sent and the id stays 0.
            if (sentSuccessfully && sendPacket != null) {
                id = sendPacket[2];
            }

        } else {
            // Send as long as the packet is not empty
            boolean sentSuccessfully = sendPacket(characteristic, buffer);
            if (sentSuccessfully) {
                id = (byte) 0xFF;
            }
        }

        return id;
    }
}
