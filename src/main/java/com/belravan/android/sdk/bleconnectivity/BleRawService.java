package com.belravan.android.sdk.bleconnectivity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service holding a single BluetoothGatt connection. GATT writes go through mGattRequests
 * one at a time, and characteristic values are rebroadcast as local intents keyed by
 * characteristic UUID.
 */
public class BleRawService extends Service {

    private static final String LOG_TAG = BleRawService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    /**
     * Volatile because it is assigned inside a runnable on the main looper and read from caller
     * and callback threads.
     */
    private volatile BluetoothGatt mBluetoothGatt;

    // Stores the current connection state
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    
    // Stores the GATT callback class
    private volatile BleGattCallback mGattCallback = null;
    
    // The Request Queue request list
    private List<BleWriteRequest> mGattRequests = new ArrayList<BleWriteRequest>();
    
    /**
     * True while the head request has a write in flight. It is read and written only under the
     * mGattRequests lock and cleared only by completeCurrentRequest and close.
     */
    private boolean mGattOperationPending = false;
    
    private volatile BluetoothGattCharacteristic mPendingCharacteristic = null;
    
    // Defines the list of BLE service UUIDs used by this class
    private String[] mServiceUUID = {"e03e78a0-cf4a-11e1-8ffc-0002a5d5c51b",
                                     "0000180a-0000-1000-8000-00805f9b34fb",
                                     "0049c5f4-e4ab-4afe-9486-1c9b278f0c15",
                                     "00beefa0-cf4a-11e1-8ffc-0002a5d5c51b"};
    
    /**
     * Keeps each service whose UUID matches an entry of mServiceUUID, ignoring case, in the order
     * of allServices. The inner break adds a service at most once.
     */
    private List<BluetoothGattService> filterSupportedServices(List<BluetoothGattService> allServices) {
        ArrayList<BluetoothGattService> supportedServices = new ArrayList<BluetoothGattService>(mServiceUUID.length);
        
        for(BluetoothGattService service : allServices) {
            for(String uuid : mServiceUUID) {
                if(service.getUuid().toString().equalsIgnoreCase(uuid)) {
                    supportedServices.add(service);
                    break;
                }
            }
        }
        
        return supportedServices;
    }
    
    public int getConnectionState() {
        return mConnectionState;
    }
    
    /**
     * Returns the license characteristic from the first service with the matching UUID, or null
     * when either is absent.
     */
    public BluetoothGattCharacteristic findLicenseCharacteristic(List<BluetoothGattService> services) {
        for(BluetoothGattService service : services) {
            if(service.getUuid().toString().equalsIgnoreCase("00beefa0-cf4a-11e1-8ffc-0002a5d5c51b")) {
                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if(characteristic.getUuid().toString().equalsIgnoreCase("01beefa0-cf4a-11e1-8ffc-0002a5d5c51b")) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }
    
    public void setConnectionState(int connectionState) {
        mConnectionState = connectionState;
    }
    
    /**
     * Notification is switched locally even when not connected. The client configuration
     * descriptor write is queued only while mConnectionState is STATE_CONNECTED, and nothing is
     * queued if the characteristic lacks that descriptor.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == null || mBluetoothGatt == null) {
            return;
        }

        try {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, "setCharacteristicNotification() failed with a SecurityException and the following exception message: " + ex.getMessage());
        }

        // The client configuration descriptor is written with the enable or disable value
        if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleConstants.CLIENT_CONFIG_DESCRIPTOR_UUID));
            if (descriptor != null) {
                BleWriteRequest writeRequest = new BleWriteRequest(descriptor, enable ?
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                processRequestQueue(writeRequest);
            }
        }
    }
    
    /**
     * Only the head of mGattRequests is started, and only when no operation is pending. A null
     * request adds nothing and just restarts the head, which is how completeCurrentRequest
     * advances the queue. The head stays in the list until completeCurrentRequest removes it or
     * close drops the queue.
     */
    public void processRequestQueue(BleWriteRequest request) {
        synchronized(mGattRequests) {
            // First we add the new request to the request list
            if(request != null) mGattRequests.add(request);
            
            // Now that we have added the new request, we process the list
            // and write the first gatt operation
            if(!mGattOperationPending && !mGattRequests.isEmpty() && mGattRequests.get(0) != null) {
                BleWriteRequest curRequest = mGattRequests.get(0);
                switch(curRequest.getRequestType()) {
                case REQUEST_DESCRIPTOR:
                    BluetoothGattDescriptor descriptor = curRequest.getDescriptor();
                    if(descriptor != null) {
                        descriptor.setValue(curRequest.getData());
                        // A write that did not start leaves pending false and the request at the
                        // head for the next call, as for characteristics.
                        try {
                            mGattOperationPending = mBluetoothGatt.writeDescriptor(descriptor);
                        } catch (SecurityException ex) {
                            Log.e(LOG_TAG, "processGattRequest() REQUEST_DESCRIPTOR for failed with a SecurityException and the following exception message: " + ex.getMessage());
                        }
                    }
                    break;
                case REQUEST_CHARACTERISTIC_WRITE:
                    BluetoothGattCharacteristic characteristic = curRequest.getCharacteristic();
                    if(characteristic != null) {
                        // completeCurrentRequest removes a request only once isValid() returns
                        // true. Until then the same request is started again and nextChunk() is
                        // called again.
                        characteristic.setValue(curRequest.nextChunk());
                        mGattOperationPending = writeCharacteristic(characteristic);
                        // Here we check the return value and if writeCharacteristic() fails
                        // for some reason, we retry up to 2 more times with a 200 ms backoff
                        int retry = 3;
                        // retry goes 3, 2, 1, 0, giving at most two extra attempts and 400 ms of
                        // sleep. The sleep holds the mGattRequests lock, so completeCurrentRequest
                        // and other callers block meanwhile. If every attempt fails, pending stays
                        // false and the request stays at the head for the next call.
                        while(!mGattOperationPending && --retry > 0) {
                            Log.w(LOG_TAG, "Writing DATA FAILED on " +
                                    "characteristic=" + characteristic.getUuid().toString() +
                                    ", thread=" + Thread.currentThread().getId());
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) { }
                            mGattOperationPending = writeCharacteristic(characteristic);
                        }
                    }
                    break;
                default:
                    break;
                }
            } else {
                Log.w(LOG_TAG, "processGattRequest() m_GattOperationPending is true or m_GattRequests has no valid data");
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }
    
    /**
     * Lets in-process clients that bind to the service reach it directly; getService is
     * package-private.
     */
    public class BleRawServiceBinder extends Binder {
        BleRawService getService() {
            return BleRawService.this;
        }
    }
    
    private final IBinder mBinder = new BleRawServiceBinder();
    
    /**
     * The characteristic UUID picks the extra key and the action is the one passed in. Unknown
     * UUIDs broadcast nothing.
     */
    public void broadcastCharacteristic(String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        String charUuid = characteristic.getUuid().toString();
        final byte[] value = characteristic.getValue();
        String actionKey;
        
        if(charUuid.equalsIgnoreCase("00002a26-0000-1000-8000-00805f9b34fb")) {
            actionKey = "com.belravan.ble.PEN_VERSION_DATA";
        } else if(charUuid.equalsIgnoreCase("e53e78a0-cf4a-11e1-8ffc-0002a5d5c51b")) {
            actionKey = "com.belravan.ble.RAW_DATA";
        } else if(charUuid.equalsIgnoreCase("e23e78a0-cf4a-11e1-8ffc-0002a5d5c51b")) {
            actionKey = "com.belravan.ble.COORD_DATA";
        } else if(charUuid.equalsIgnoreCase("e33e78a0-cf4a-11e1-8ffc-0002a5d5c51b")) {
            actionKey = "com.belravan.ble.PAGEADDR_DATA";
        } else if(charUuid.equalsIgnoreCase("01beefa0-cf4a-11e1-8ffc-0002a5d5c51b")) {
            actionKey = "com.belravan.ble.LICENSE_DATA";
        } else if(charUuid.equalsIgnoreCase("0249c5f4-e4ab-4afe-9486-1c9b278f0c15")) {
            actionKey = "com.belravan.ble.RESPONSE_DATA";
        } else
            return;
        
        // Receivers get no extra when the value is null or empty, so they must handle a missing
        // key.
        if (value != null && value.length > 0) {
            intent.putExtra(actionKey, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * False when there is no GATT, the read is refused, or it throws SecurityException. The value
     * itself arrives later through onCharacteristicRead.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        boolean returnValue = false;
        if (mBluetoothGatt == null) {
            Log.w(LOG_TAG, "readCharacteristic(): BluetoothAdapter not initialized, thread=" + Thread.currentThread().getId());
        } else {
            try {
                returnValue = mBluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
            } catch (SecurityException ex) {
                Log.e(LOG_TAG, "readCharacteristic() failed with a SecurityException and the following exception message: " + ex.getMessage());
            }
        }
        return returnValue;
    }
    
    /**
     * Returns true once a connect attempt is posted to the main looper, not when it succeeds;
     * results arrive through BleGattCallback. The same address with a live GATT reuses it through
     * connect(), and any other case builds a new GATT with a fresh callback, closing a GATT still
     * open for another address first. Returns false when initialize has set no adapter, the
     * address is null, or no device is returned.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) return false;

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Call connect() on the main thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable mainRunnable = new Runnable() {
                @Override
                public void run() {
                    // Checked again because close may clear the field between posting and
                    // running.
                    if (mBluetoothGatt != null) {
                       boolean connectStatus = false;
                        
                        try {
                            connectStatus = mBluetoothGatt.connect();
                        } catch(SecurityException ex) {
                            Log.e(LOG_TAG, "connect(): CONNECT in UI Thread FAILED with a SecurityException and the following exception message: " + ex.getMessage());
                        }
                        
                        if (connectStatus) {
                            mConnectionState = BluetoothProfile.STATE_CONNECTING;
                        } else {
                            Log.e(LOG_TAG, "connect() CONNECT in UI Thread FAILED, thread=" + Thread.currentThread().getId());
                        }
                    } else {
                        Log.e(LOG_TAG, "connect() CONNECT in UI Thread FAILED m_BluetoothGatt is null, thread=" + Thread.currentThread().getId());
                    }
                }
            };
            mainHandler.post(mainRunnable);
            return true;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // Call connectGatt() on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable gattRunnable = new Runnable() {
            @Override
            public void run() {
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                // It is important to pass in a Callback object in connectGatt since that is
                // the object that receives the callbacks for any connection-related events.
                if (mBluetoothGatt != null) close();
                mGattCallback = new BleGattCallback(BleRawService.this);
                try {
                    mBluetoothGatt = device.connectGatt(BleRawService.this, false, mGattCallback);
                } catch (SecurityException ex) {
                    Log.e(LOG_TAG, "connect(): CONNECT in UI Thread FAILED with a SecurityException and the following exception message: " + ex.getMessage());
                }
                mBluetoothDeviceAddress = address;
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
            }
        };
        handler.post(gattRunnable);
        
        return true;
    }
    
    public void setPendingCharacteristic(BluetoothGattCharacteristic characteristic) {
        mPendingCharacteristic = characteristic;
    }
    
    /**
     * Releases the GATT and clears both fields, so the next connect takes the connectGatt path
     * instead of reconnecting, and drops the requests queued for it, whose callbacks no longer
     * come. Without a GATT it only logs.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            Log.w(LOG_TAG, "close(): BluetoothAdapter not initialized, thread=" + Thread.currentThread().getId());
        } else {
            try {
                mBluetoothGatt.close();
            } catch (NullPointerException ex) {
                Log.e(LOG_TAG, "close(): failed with a NullPointerException and the following exception message: " + ex.getMessage());
            } catch (SecurityException ex) {
                Log.e(LOG_TAG, "close(): failed with a SecurityException and the following exception message: " + ex.getMessage());
            }
            mGattCallback = null;
            mBluetoothGatt = null;
            synchronized(mGattRequests) {
                mGattRequests.clear();
                mGattOperationPending = false;
            }
        }
    }
    
    /**
     * Empty list when there is no GATT or its services cannot be read; otherwise only services
     * listed in mServiceUUID are returned.
     */
    public List<BluetoothGattService> getSupportedGattServices2() {
        if (mBluetoothGatt == null) return new ArrayList<BluetoothGattService>();

        List<BluetoothGattService> bleGatServices = new ArrayList<BluetoothGattService>();
        
        try {
            bleGatServices = mBluetoothGatt.getServices();
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, "getSupportedGattServices() failed with a SecurityException and the following exception message: " + ex.getMessage());
        }
        
        return filterSupportedServices(bleGatServices);
    }
    
    public BluetoothGattCharacteristic getPendingCharacteristic() {
        return mPendingCharacteristic;
    }
    
    /**
     * Called from the write callbacks. A callback still on its way when close dropped the queue
     * finds it empty and removes nothing. The head is dropped only when isValid() is true. Then
     * the pending flag is cleared and the queue restarted after the synchronized block.
     */
    public void completeCurrentRequest() {
        synchronized(mGattRequests) {
            if(!mGattRequests.isEmpty() && mGattRequests.get(0).isValid())
                mGattRequests.remove(0);
            mGattOperationPending = false;
        }
        processRequestQueue(null);
    }
    
    /**
     * The data and response characteristics live in the same service. Null when not found.
     */
    public BluetoothGattCharacteristic findDataCharacteristic(List<BluetoothGattService> services) {
        for(BluetoothGattService service : services) {
            if(service.getUuid().toString().equalsIgnoreCase("0049c5f4-e4ab-4afe-9486-1c9b278f0c15")) {
                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if(characteristic.getUuid().toString().equalsIgnoreCase("0149c5f4-e4ab-4afe-9486-1c9b278f0c15")) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }
    
    public BluetoothGattCharacteristic findResponseCharacteristic(List<BluetoothGattService> services) {
        for(BluetoothGattService service : services) {
            if(service.getUuid().toString().equalsIgnoreCase("0049c5f4-e4ab-4afe-9486-1c9b278f0c15")) {
                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if(characteristic.getUuid().toString().equalsIgnoreCase("0249c5f4-e4ab-4afe-9486-1c9b278f0c15")) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }
    
    public void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Keeps the GATT object so connect with the same address can reconnect via BluetoothGatt.connect(); only
     * close releases it.
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            Log.w(LOG_TAG, "disconnect(): BluetoothAdapter not initialized, thread= " + Thread.currentThread().getId());
        } else {
            try {
                mBluetoothGatt.disconnect();
            } catch (SecurityException ex) {
                Log.e(LOG_TAG, "disconnect(): from GATT failed with a SecurityException and the following exception message: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Must return true before connect can do anything, since connect returns false while the
     * adapter is null. The adapter is fetched again on every call.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(LOG_TAG, "initialize() - Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(LOG_TAG, "initialize() - Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }
    
    /**
     * False means the write was not started. processRequestQueue relies on this to retry and to
     * leave the request unpending.
     */
    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        boolean returnValue = false;
        if (mBluetoothGatt == null) {
            Log.w(LOG_TAG, "writeCharacteristic(): BluetoothAdapter not initialized, thread=" + Thread.currentThread().getId());
        } else {
            try {
                returnValue = mBluetoothGatt.writeCharacteristic(characteristic);
            } catch (SecurityException ex) {
                Log.e(LOG_TAG, "readCharacteristic() failed with a SecurityException and the following exception message: " + ex.getMessage());
            } catch (NullPointerException ex) {
                Log.e(LOG_TAG, "readCharacteristic() failed with a NullPointerException and the following exception message: " + ex.getMessage());
            }
        }
        return returnValue;
    }
}
