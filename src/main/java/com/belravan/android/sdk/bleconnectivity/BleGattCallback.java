/*
 * Relays GATT events from the Bluetooth stack to BleRawService. Characteristic notifications and
 * successful reads become data broadcasts. Connection changes and successful service discovery
 * become action broadcasts. Every characteristic or descriptor write completion advances the
 * service's write queue. A connect starts service discovery, so the services-discovered broadcast
 * can only follow a connected one.
 */
package com.belravan.android.sdk.bleconnectivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

public class BleGattCallback extends BluetoothGattCallback {
    private static final String LOG_TAG = BleGattCallback.class.getSimpleName();

    /**
     * Every callback forwards to this service, which both sends the broadcasts and owns the write
     * queue.
     */
    private BleRawService service;

    public BleGattCallback(BleRawService service) {
        this.service = service;
    }
    
    // Characteristic notification
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        service.broadcastCharacteristic("com.belravan.ble.ACTION_DATA_AVAILABLE", characteristic);
    }

    // Characteristic read
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read broadcasts nothing.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastCharacteristic("com.belravan.ble.ACTION_DATA_AVAILABLE", characteristic);
        }
    }

    // Characteristic write
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // This runs whatever the status, so a failed write still frees the queue.
        // completeCurrentRequest drops the head only when isValid() is true; otherwise the same
        // request starts again.
        service.completeCurrentRequest();
    }

    // Connection status change
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String intentAction;
        // The status argument is not checked. Connecting and disconnecting states broadcast
        // nothing.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            intentAction = "com.belravan.ble.ACTION_GATT_CONNECTED";
            service.broadcastAction(intentAction);
            // Attempts to discover services after successful connection.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            intentAction = "com.belravan.ble.ACTION_GATT_DISCONNECTED";
            service.broadcastAction(intentAction);
        }
    }

    // Descriptor write
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        service.completeCurrentRequest();
    }

    // Service discovery
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastAction("com.belravan.ble.ACTION_GATT_SERVICES_DISCOVERED");
        }
    }
}
