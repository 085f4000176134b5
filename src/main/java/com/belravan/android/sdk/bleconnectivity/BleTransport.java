package com.belravan.android.sdk.bleconnectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.w3c.dom.Document;

import com.belravan.android.sdk.events.PageAddressEvent;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdk.dispatch.BaseTransport;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.dispatch.RawTransport;
import com.belravan.android.sdk.dispatch.RequestManager;
import com.belravan.android.sdk.dispatch.ResponseCallback;
import com.belravan.android.sdk.dispatch.ResponseDispatcher;
import com.belravan.android.sdk.firmware.FirmwareUpdateListener;
import com.belravan.android.sdk.firmware.FirmwareUpdater;
import com.belravan.android.sdk.firmware.FirmwareUpdater.VersionStatus;
import com.belravan.android.sdk.session.DeviceSession;
import com.belravan.android.sdk.session.DeviceSession.SessionCallback;
import com.belravan.android.sdk.session.DeviceSession.SessionListener;

/**
 * The BleTransport is a concrete transport that extends the BaseTransport
 * abstract class for Bluetooth LE pens.
 * 
 * In this class you can find methods of initializing Android Bluetooth Adapter,
 * scanning for Bluetooth devices, checking them against the paired device store and
 * connecting/disconnecting to/from a Bluetooth device. It also subscribes to the
 * underlying BroadcastReceiver and service, and contains some low level protocol methods.
 */
public class BleTransport extends BaseTransport implements FirmwareUpdateListener
{
	/**
	 * logger tag
	 */
	private static final String LOG_TAG = BleTransport.class.getSimpleName();
	
	/**
	 * A reference to the session being used by the transport
	 */
	private DeviceSession session;	
	
	/**
	 * Permits to post Runnable objects
	 */
	private Handler handler = new Handler();

	/** 
	 * Local variable to store Bluetooth Adapter
	 */
	private BluetoothAdapter bluetoothAdapter;
				
	/** 
	 * Local variable to store scan status
	 */
	private boolean scanning;
	
	/** 
	 * To store instance of Ble raw service
	 */
	private volatile BleRawService rawService;
	
	/** 
	 * Partial packet
	 */
	private byte[] pendingChunk = null;
	
	/**
	 * Non secure mode packet dispatcher
	 */
	private EventDispatcher plainDispatcher = null;
	
	/**
	 * Secure mode packet dispatcher
	 */
	private EventDispatcher secureDispatcher = null;
	
	/**
	 * Keeps track of number of registered receiver
	 */
	private int connectionCount = 0;
	
	/**
	 * Whether the BleRawService is bound
	 */
	private boolean bound = false;
		
	/** To hold state of currently connected pen.
	 */
	private DeviceRecord device = null;
	
	/**
	 * Status of the connect to the GATT server
	 * true if the connection with device was succesful 
	 */
	@SuppressWarnings("unused")
	private boolean gattConnected = false;
	
	/**
	 * Firmware updater
	 */
	private FirmwareUpdater firmwareUpdater = null;
	
	/**
	 * Pen core version
	 */
	private String penVersion = "";
	
	/**
	 * Pen firmware version
	 */
	private String versionCode = "";
	
	/**
	 * Current version status
	 */
	private VersionStatus versionStatus = VersionStatus.pending_checks;
	
	/**
	 * Manual update check
	 */
	private boolean forceUpdateCheck = false;
	
	/**
	 * If secure mode enabled this flag indicates whether the session was successfully verified or not
	 */
	private boolean verified = false;
	
	/**
	 * Session key received chunks
	 */
	private Hashtable<Byte, ByteBuffer> chunkBuffers = new Hashtable<Byte, ByteBuffer>();
	
	private static final byte[] FRAME_80E0 = ByteUtils.fromHexString("80e0");
	private static final byte[] FRAME_800101 = ByteUtils.fromHexString("800101");
	private static int previousLength = 0;
	private BluetoothGattCharacteristic notifyCharacteristic = null;
	private List<Point> coordinates = new ArrayList<Point>();
	private final String prefsName = "LSBLETransport";
	private final String fingerprintKey = "fingerprint";
	private byte[] fingerprint = null;
	private static RequestManager requestManager = null;
	private final boolean secureMode = true;
	private final boolean enabledFlag = false;
	private boolean promptShown = false;
	private boolean updateRequested = false;
	/** The requested upload failed; the update may be started again. */
	private boolean updateFailed = false;
	private String pendingPackage = null;
	
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// A failed initialize is only logged, and the connect below still runs.
			rawService = ((BleRawService.BleRawServiceBinder)service).getService();
			if (!rawService.initialize()) {
            	Log.e(LOG_TAG, "Unable to initialize Bluetooth");
            }
			// This connects only when a device was chosen before the bind finished, which is how
			// connectToDevice works when it has to bind first. A pen still connected keeps its one
			// registration, as in reconnect.
			if (device != null && !device.getDisplayId().isEmpty() && !gattConnected) {
				// Each registration of gattReceiver raises connectionCount. The DISCONNECTED
				// broadcast lowers it and unregisters once.
				++connectionCount;
				LocalBroadcastManager.getInstance(context).registerReceiver(gattReceiver, createIntentFilter());
				rawService.connect(device.getDisplayId());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Posted tasks check rawService for null, so they do nothing after the service goes
			// away.
			rawService = null;
			notifyResumed();
		}
		
	};
	
	/**
	 * A Runnable task that is responsible for stopping the scanning thread.
	 */
	private Runnable stopScanTask = new Runnable() { 
		@Override 
		public void run() {
			stopLeScan();
		} 
	};
	
	/**
	 * The callback object to receive Bluetooth scan results
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
			try {
				// Only LE devices are considered.
				if (bleDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {		    	
					DeviceRecord newDevice = new DeviceRecord(bleDevice.getAddress(), bleDevice.getName());
					// Use a callback to notify the application and establish connection with a new pen
					SessionCallback sessionCallback = session.getCallback();
					// Scan-record flags must be parsed before the pairing-mode and paired checks
					// below read them.
					if ((sessionCallback != null) && (newDevice != null)) {
						parseScanRecord(scanRecord, newDevice);
					}	    
					
					// Pairing mode is checked first, so a pen in pairing mode is offered for
					// pairing even if it also advertises this device's fingerprint.
					if (newDevice.isInPairingMode()) {
						sessionCallback.onDeviceObserved(session, newDevice, session.getDevice());
					} else if (newDevice.isPaired()) {    	
						// Is this pen registered in PairedDeviceStore?          
						boolean isStored = PairedDeviceStore.getInstance().updateAddressIfChanged(context, newDevice, session.getPackageName());
						
						if (!isStored) {
							sessionCallback.onDeviceObserved(session, newDevice, session.getDevice());
						} else {
							if (sessionCallback.onDeviceAutoPaired(session, newDevice)) {
								connectToDevice(newDevice);
							} else {
								// If the developer doesn't want to connect with this new pen post stopLeScan() Runnable
								new Handler().post(stopScanTask);
							}
						}
					}
				}
			} catch (SecurityException e) {
            	Log.e(LOG_TAG, "LeScanCallback() failed with a SecurityException and the following exception message: " + e.getMessage());
			}
		}
	};
	
	/**
	 * Handles various events fired by the Transport Service. These events can include:
	 * - ACTION_GATT_CONNECTED 
	 * - ACTION_GATT_DISCONNECTED
	 * - ACTION_GATT_SERVICES_DISCOVERED 
	 * - ACTION_DATA_AVAILABLE
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // These action strings must match the ones in createIntentFilter.
            if ("com.belravan.ble.ACTION_GATT_CONNECTED".equals(action)) {
            	Log.i(LOG_TAG, "BroadcastReceiver: " + "onReceive - action=" + action);
            	if (rawService != null) {
            		rawService.setConnectionState(BluetoothProfile.STATE_CONNECTED);
                	gattConnected = true;
            	}
            	
                SessionCallback sessionCallback = session.getCallback();
				if (sessionCallback != null) {
					sessionCallback.onConnectedDevice(session, null);
				}
            } 
            else if ("com.belravan.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
            	Log.i(LOG_TAG, "onReceive() - " + "action=" + action);
            	if (rawService != null) {
            		rawService.disconnect();
                	rawService.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                	device = null;
                	gattConnected = false;
            	}
            	notifyResumed();
                SessionCallback sessionCallback = session.getCallback();
				if (sessionCallback != null) {
					sessionCallback.onDeviceDetached(session, null);
				}
                // The receiver is unregistered on every disconnect, so the next connect path must
                // register it again.
                LocalBroadcastManager.getInstance(BleTransport.this.context).unregisterReceiver(gattReceiver);
				--connectionCount;
				// close runs only when no registration is left.
				if ((connectionCount <= 0) && (rawService != null)) {
					rawService.close();				
				}
            } 
            else if ("com.belravan.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            	Log.i(LOG_TAG, "BroadcastReceiver: " + "onReceive - action=" + action);
            	if (rawService != null) {
            		// Services are iterated while holding the rawService lock.
            		synchronized (rawService) {
            			List<BluetoothGattService> gattServices = rawService.getSupportedGattServices2();
                        if (gattServices != null) {
                        	boolean found = false;
                            for (BluetoothGattService gattService : gattServices) {
                            	// Query the pen software core version until one service accepts the query
                            	if (!found) {
                            		// Only one version read is issued. Once a service accepts it,
                            		// the rest are skipped.
                            		found = submitPenFirmwareQuery(gattService);
                            	}
                            	// With enable false this only recognises the data service.
                            	// Notifications are switched on later, in checkFirmware, once the
                            	// version check allows it.
                            	setupDataService(gattService, false);				
                            }
                        }
            		}
            	} else {
            		Log.i(LOG_TAG, "BroadcastReceiver() - " + "BleRawService is MISSING or Already disconnected from BleService.");
            	}
            } 
            else if ("com.belravan.ble.ACTION_DATA_AVAILABLE".equals(action)) {
            	// Only the first extra present is handled, in this order. When RAW_DATA is absent
            	// too, handleRawData gets null and returns at once.
            	byte[] penVersionArray = intent.getByteArrayExtra("com.belravan.ble.PEN_VERSION_DATA");
                if (penVersionArray != null) {
                	setPenVersion(penVersionArray);
                } else {
                	byte[] inboundData = intent.getByteArrayExtra("com.belravan.ble.RESPONSE_DATA");
                	if (inboundData != null) {
                		handleResponse(inboundData);
                	} else {
                    	inboundData = intent.getByteArrayExtra("com.belravan.ble.LICENSE_DATA");
                    	if (inboundData != null) {
                    		collectChunk(inboundData);
                    	} else {
	                    	inboundData = intent.getByteArrayExtra("com.belravan.ble.COORD_DATA");
	                    	if (inboundData != null) {
	                    		addCoordinate(inboundData);
	                    	} else {
	                    		inboundData = intent.getByteArrayExtra("com.belravan.ble.PAGEADDR_DATA");
	                    		if (inboundData != null) {
	                    			handlePageAddress(inboundData);
	                    		} else {
			                    	inboundData = intent.getByteArrayExtra("com.belravan.ble.RAW_DATA");
			                		handleRawData(inboundData);
	                    		}
	                    	}
                    	}
                	}
                }
            }
        }
	};
	
	/**
	 * Reusable storage for unprocessed packets
	 */
	private byte[] responseBuffer = null;
	
	/**
	 * Create new BleTransport instance
	 *  
	 * @param context valid instance
	 * @param session valid session
	 */
	public BleTransport(Context context, DeviceSession session) {
		// store local reference to context and session
		this.context = context;
		this.session = session;			
		setTransportType(RawTransport.BLUETOOTH_LE);		
		// Set the bluetoothAdapter instance for this class using bluetoothManager adapter
		BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
	    isBluetoothEnabled();
        requestManager = RequestManager.getInstance();
        
        // The fingerprint is persisted as Base64 so it stays the same across runs. It is what
        // parseScanRecord matches against pen advertisements.
        SharedPreferences prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String str = prefs.getString(fingerprintKey, null);
        if (str == null) {
        	fingerprint = buildFingerprint();
        	if (fingerprint != null) {
        		// encode in Base64
	        	str = Base64.encodeToString(fingerprint, Base64.DEFAULT);
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putString(fingerprintKey, str);
	        	editor.commit();				
	        }       	
        } else {
        	fingerprint = Base64.decode(str, Base64.DEFAULT);
        }
	}

	/**
	 * Create Intent filter
	 * @return
	 */
	private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belravan.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.belravan.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.belravan.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.belravan.ble.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
	
	/**
	 * Stops scanning for Bluetooth devices
	 */
	@SuppressWarnings("deprecation")
	private void stopLeScan() {
		if (scanning) {
        	scanning = false;
        	Log.i(LOG_TAG, "stopLeScan of Bluetooth Adapter CALLED. Thread=" + Thread.currentThread().getId());
	        try {
	        	bluetoothAdapter.stopLeScan(leScanCallback);
	        } catch (NullPointerException npe) {
	        	Log.e(LOG_TAG, "stopLeScan of Bluetooth Adapter failed with the following exception message: " + npe.getMessage());
	        } catch (SecurityException e) {
            	Log.e(LOG_TAG, "stopLeScan() failed with a SecurityException and the following exception message: " + e.getMessage());
	        }
	        
	        SessionCallback sessionCallback = session.getCallback();
			if (sessionCallback != null) {
				sessionCallback.onScanningStopped(session, null);
			}
        }
	}
	
	/**
	 * Get a unique fingerprint combining serial + androidId
	 * @return fingerprint
	 */
	private byte[] buildFingerprint() {
		byte fp[] = null;
		// Layout is 6 bytes, big-endian. Bytes 0-3 are the CRC32 of ANDROID_ID. Bytes 4-5 are the
		// low 16 bits of the same CRC32, not reset, continued over Build.SERIAL.
		String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);	
	    Checksum checksum = new CRC32();
		// With no ANDROID_ID the fingerprint is null. Nothing is stored, so the next construction
		// tries again.
		if (androidId == null) {
			fp = null;
		} else {
			ByteBuffer buffer = ByteBuffer.wrap(new byte[6]);
			byte[] bytes = androidId.getBytes();
			checksum.update(bytes, 0, bytes.length);
			buffer.putInt((int)checksum.getValue());
			bytes = Build.SERIAL.getBytes();
			checksum.update(bytes, 0, bytes.length);
			buffer.putShort((short)checksum.getValue());			
			fp = buffer.array();
		}
		return fp;
	}
	
	/**
	 * Verify that all chunks have been received correctly
	 */
	private boolean verifyChunks() {
		boolean verified = false;
		
		// validate number of chunks
		int chunkCount = 0;
		// Chunk keys must run from 0 to size-1 without a gap. A missing index fails verification.
		// chunkCount totals bytes, not chunks: chunks of 19, 19 and 5 bytes give 43.
		for (int i=0; i<chunkBuffers.size(); ++i) {
			ByteBuffer bb = chunkBuffers.get((byte)i);
			if (bb == null) {
				return verified;				
			}
			chunkCount += bb.capacity();
		}
		
		// collect all chunks in a single buffer and compare with session key
		ByteBuffer received = ByteBuffer.allocate(chunkCount);
		for (int i=0; i<chunkBuffers.size(); ++i) {			
			ByteBuffer bb = chunkBuffers.get((byte)i);
			((Buffer) bb).rewind();
			received.put(bb);
		}
		ByteBuffer expected = ByteBuffer.allocate(session.getSessionKey().length);
		expected.put(session.getSessionKey());
		((Buffer) received).flip();
		((Buffer) expected).flip();
		if (received.compareTo(expected) == 0) {
			verified = true;
		}
		return verified;
	}
	
	/**
	 * Send session key via license characteristic
	 * @param licenseCharacteristic
	 */
	private void sendSessionKey(final BluetoothGattCharacteristic licenseCharacteristic) {
		// Submit the session key
		handler.post(new Runnable() {
			public void run() {
				if (rawService != null) {
					verified = false;
					byte[] sessionKey = session.getSessionKey();
					ByteUtils.toHexString(sessionKey);
					PacketWriter writer = new PacketWriter(rawService);
					// Command 0 goes to the license characteristic. The session key comes back in
					// chunks through collectChunk.
					writer.sendCommand((byte) 0, licenseCharacteristic, sessionKey, false);
				} else {
					Log.i(LOG_TAG, "Receiver() - " + "BleRawService is MISSING or Already disconnected from BleService.");
				}
			}
		});
	}
	
	/**
	 * Send firmware recovery token
	 * @param authToken
	 * @param licenseCharacteristic
	 */
	private void sendFirmwareAuthToken(final String authToken, final BluetoothGattCharacteristic licenseCharacteristic) {
		// Submit the auth token
		Runnable r = new Runnable() {
			public void run() {
				if (rawService != null) {
					verified = false;
					byte[] authTokenBytes = ByteUtils.fromHexString(authToken);
					PacketWriter writer = new PacketWriter(rawService);
					writer.sendCommand((byte) 0, licenseCharacteristic, authTokenBytes, false);
				} else {
					Log.i(LOG_TAG, "sendFirmwareAuthToken() - " + "BleRawService is MISSING or Already disconnected from BleService.");
				}
			}
		};
		(new Thread(r)).start();
	}
	
	/**
	 * Parse scan Record
	 * @param scanRecord
	 * @param inDeviceRecord
	 */   
    private void parseScanRecord(byte[] scanRecord, DeviceRecord inDeviceRecord) {
    	for (int offset=0; offset<scanRecord.length; ++offset) {    
        	// copyOfRange pads with zeros past the end of the record, so a header near the end
        	// still yields a full-length sequence to compare.
        	byte[] headerSequence = Arrays.copyOfRange(scanRecord, offset, offset+BleConstants.PACKET_HEADER_A.length);
        	// scan record, part A
        	if (Arrays.equals(headerSequence, BleConstants.PACKET_HEADER_A)
        			&& (offset + BleConstants.PACKET_HEADER_A.length < scanRecord.length)) {
        		byte flags = scanRecord[offset+BleConstants.PACKET_HEADER_A.length];
        		// Bit 0 of the flags means pairing mode and bit 1 means a PIN is needed. For
        		// example, 0x03 sets both.
        		inDeviceRecord.setInPairingMode((flags & 0x01) == 0x01);
        		inDeviceRecord.setNeedPinCode((flags & 0x02) == 0x02);
        	}
        	// scan record, part B
        	if (Arrays.equals(headerSequence, BleConstants.PACKET_HEADER_B)) {
        		int start = offset + BleConstants.PACKET_HEADER_B.length;
        		// Header B is followed by four 6-byte fingerprints (24 bytes). A match with this
        		// device's fingerprint at any of the four slots marks the pen as paired.
        		for (int i=0; i<4; ++i) {
	        		byte[] fp = Arrays.copyOfRange(scanRecord, start + (i * 6), start + (i * 6) + 6);
	        		if (Arrays.equals(fp, fingerprint)) {
	        			inDeviceRecord.setPaired(true);
	        		}
        		}
        		// Parsing stops at header B, so a header A after it is never read.
        		break;
        	}
    	}
    }
	
	/**
	 * Send a software build version query to the device
	 * @param gattService
	 * @return
	 */
	private boolean submitPenFirmwareQuery(BluetoothGattService gattService) {
		boolean found = false;
		String service = gattService.getUuid().toString();
		String dis = "0000180a-0000-1000-8000-00805f9b34fb"; // Device Information Service

		if (service.equalsIgnoreCase(dis)) {
			if (rawService != null) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					String character = gattCharacteristic.getUuid().toString();
					if (character.equalsIgnoreCase("00002a26-0000-1000-8000-00805f9b34fb")) { // Software Core Revision
						// found reflects whether the read could be issued. Only the first matching
						// characteristic is read.
						found = rawService.readCharacteristic(gattCharacteristic);
						break;
					}
				}
			} else {
				Log.i(LOG_TAG, "submitPenFirmwareQuery() - " + "BleRawService is MISSING or Already disconnected from BleService.");
			}
		}
		
		return found;
	}
	
	/**
	 * Setup primary service of the device. 
	 * get the Response Service UUID from device to send request from phone
	 * and receive response to phone. Also it gets Data Service UUID from
	 * device to receive data from device
	 * 
	 * @param gattService
	 * @param enable whether notifications are switched on for the found characteristics
	 * @return
	 */	
	private boolean setupDataService(BluetoothGattService gattService, boolean enable) {
		String service = gattService.getUuid().toString();
		List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
		boolean found = false;
		String rxdata = "0049c5f4-e4ab-4afe-9486-1c9b278f0c15"; // Rx - receive data service
		
		// found is true for a matching service even when enable is false, so checkFirmware never
		// treats the data service as a secondary one.
		if (service.equalsIgnoreCase(rxdata) && (rawService != null)) {
			found = true;
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String character = gattCharacteristic.getUuid().toString();
				
				if (character.equalsIgnoreCase("0249c5f4-e4ab-4afe-9486-1c9b278f0c15")
						&& (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && enable) {
					rawService.setNotification(gattCharacteristic, true);
				}
				if (character.equalsIgnoreCase("0149c5f4-e4ab-4afe-9486-1c9b278f0c15")
						&& (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && enable) { // Response
					rawService.setNotification(gattCharacteristic, true);
					// The response characteristic becomes the target of sendCommand and
					// sendPacket.
					rawService.setPendingCharacteristic(gattCharacteristic);
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Set up secondary service
	 * @param service
	 * @param gattCharacteristics
	 * @return
	 */
	private boolean setupSecondaryService(String service, List<BluetoothGattCharacteristic> gattCharacteristics) {
		boolean found = false;
		String serviceUuid = "e03e78a0-cf4a-11e1-8ffc-0002a5d5c51b";
		
		if (service.equalsIgnoreCase(serviceUuid) && (rawService != null)) {
			found = true;
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String character = gattCharacteristic.getUuid().toString();
				
				if (character.equalsIgnoreCase("e53e78a0-cf4a-11e1-8ffc-0002a5d5c51b")) {
					if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						rawService.setNotification(gattCharacteristic, true);
					}
				}
				else if (character.equalsIgnoreCase("e33e78a0-cf4a-11e1-8ffc-0002a5d5c51b")) {
					if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						// This characteristic is only stored. enableNotifications switches it on
						// later.
						notifyCharacteristic = gattCharacteristic;
					}
				}
			}
		}
		return found;
	}
	
	/**
	 * appends payload data to a buffer
	 * @param buffer
	 * @param payload
	 * @return
	 */
	private byte[] appendPayload(byte[] buffer, byte[] payload) {
		// The first byte of every payload is dropped, so payload must hold at least one byte. For
		// example, buffer [A,B] plus payload [H,C,D] gives [A,B,C,D].
		byte[] newBuffer = null;
		if (buffer == null) {
			newBuffer = new byte[payload.length - 1];
			System.arraycopy(payload, 1, newBuffer, 0, payload.length - 1);
		} else {
			newBuffer = new byte[buffer.length + payload.length - 1];
			System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
			System.arraycopy(payload, 1, newBuffer, buffer.length, payload.length - 1);
		}
		return newBuffer;
	}
	
	/**
	 * Passes a response packet to the current request
	 * @param inboundData
	 */
	private void handleResponse(byte[] inboundData) {
		// A response needs more than one byte.
		if (inboundData.length > 1) {
			if ((RequestManager.getInstance() != null) && RequestManager.getInstance().onPacketReceived(inboundData)) {
				ResponseDispatcher request = RequestManager.getInstance().currentRequest();
				if (request != null) {
					if (request.dispatchResponse(session)) {
						request.reset();
						// After a dispatched response with an update pending, the first response
						// shows the prompt and the next one starts the update. Each step happens
						// once until the flags are reset.
						if ((versionStatus == VersionStatus.available) || (versionStatus == VersionStatus.required)) {
							if (!promptShown) {
								promptShown = true;
								notifyPairingChanged();
							} else if (!updateRequested) {
								updateRequested = true;
								firmwareUpdater.performUpdate(this);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Setup the firmware upgrade service
	 * @param service
	 * @param gattCharacteristics
	 * @return
	 */
	private boolean setupFirmwareService(String service, List<BluetoothGattCharacteristic> gattCharacteristics) {
		boolean found = false;
		String token = "00beefa0-cf4a-11e1-8ffc-0002a5d5c51b";
		
		if (service.equalsIgnoreCase(token) && (rawService != null)) {
			found = true;
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

				String character = gattCharacteristic.getUuid().toString();
				if (character.equalsIgnoreCase("01beefa0-cf4a-11e1-8ffc-0002a5d5c51b")) {
					int props = gattCharacteristic.getProperties();
					if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						rawService.setNotification(gattCharacteristic, true);
					}
					if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
						// secureMode is a constant true, so the session key is always sent once
						// this characteristic is found.
						if (secureMode) {
							sendSessionKey(gattCharacteristic);
						}
					}
				}
			}
		}
		return found;
	}
	
	/**
	 * Accumulate license frame content
	 * @param inboundData
	 */
	private void collectChunk(byte[] inboundData) {
		// the first byte is the chunk index; a negative value marks the last chunk
		if (inboundData.length > 1) {
			synchronized (chunkBuffers) {
				if (inboundData[0] < 0) {
					byte chunkIndex = (byte)(inboundData[0] & 0x7F);
					// A repeated index keeps the first copy. Only index 0 replaces what is stored.
					if (!chunkBuffers.containsKey(chunkIndex)) {
						ByteBuffer bb = ByteBuffer.allocate(inboundData.length - 1);
						bb.put(inboundData, 1, inboundData.length - 1);
						chunkBuffers.put(chunkIndex, bb);
					}				
					// Verification runs once, on the final chunk, and the set is cleared
					// afterwards whether or not it passed.
					verified = verifyChunks(); 
					if (verified) {
						String pkgName = session.getPackageName();					
						// Prefer a pending internal package name (com.belravan.xxx) over the app's own
						String appId = (pendingPackage != null) && (pendingPackage.startsWith("com.belravan")) ? pendingPackage : pkgName;				

						(new PenCommands()).sendAppId(appId, this);
						pendingPackage = null;
					} else {
						// A set that fails verification drops the pen connection.
						disconnect();
					}
					chunkBuffers.clear();
				} else if (inboundData[0] == 0) {
					chunkBuffers.clear();
					ByteBuffer bb = ByteBuffer.allocate(inboundData.length - 1);
					bb.put(inboundData, 1, inboundData.length - 1);
					chunkBuffers.put(inboundData[0], bb);
				} else {
					byte chunkIndex = inboundData[0];
					if (!chunkBuffers.containsKey(chunkIndex)) {
						ByteBuffer bb = ByteBuffer.allocate(inboundData.length - 1);
						bb.put(inboundData, 1, inboundData.length - 1);
						chunkBuffers.put(chunkIndex, bb);
					}
				}
			}
		}
	}
	
	/**
	 * Stores a coordinate when the fifth byte is zero
	 * @param inboundData
	 */
	private void addCoordinate(byte[] inboundData) {
		// A coordinate needs at least 5 bytes with byte 4 equal to 0. x is an unsigned
		// little-endian 16-bit value at 0, and y is one at 2. For example, 10 27 E8 03 00 gives
		// x=10000 and y=1000.
		if ((inboundData.length >= 5) && (inboundData[4] == 0)) {
			int x = ByteBuffer.wrap(inboundData).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
			int y = ByteBuffer.wrap(inboundData).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xFFFF;
			coordinates.add(new Point(x, y));
		}
	}
	
	/**
	 * Special handling for page address
	 * @param inboundData
	 */
	private void handlePageAddress(byte[] inboundData) {
		// Raise the 'connected' callback with the page address
		if (inboundData.length == 8) {
			long pageAddress =  ByteBuffer.wrap(inboundData).order(ByteOrder.LITTLE_ENDIAN).getLong();
			SessionListener listener = session.getListener();
			if (listener != null) {
				PageAddressEvent event = new PageAddressEvent(pageAddress);
				listener.onConnected(session, event);
			}			
		}
	}
	
	/**
	 * Handles byte of packets that may or may not be encrypted
	 * @param inboundData incoming bytes to be processed
	 */
	private void handleRawData(byte[] inboundData) {
		// Raw packets are never parsed one at a time. Each is appended to responseBuffer without
		// its first byte, and the buffer is parsed only when a packet looks like the end of a
		// frame.
		if ((inboundData == null) || (inboundData.length < 1)) {
			return;
		}
		boolean resync = false;
		// previousLength is static, so all BleTransport instances share it. A 2-byte packet whose
		// first byte is negative, arriving right after a 20-byte packet, forces a parse.
		if ((20 == previousLength) && (2 == inboundData.length) && (inboundData[0] < 0)) {
			resync = true;
		}
		previousLength = inboundData.length;		
		
		// The other triggers are an exact 2-byte FRAME_80E0 packet, or a 9-byte packet whose first
		// three bytes equal FRAME_800101. The triggering packet is appended before parsing, so its
		// payload takes part.
		if (resync || (2 == inboundData.length && Arrays.equals(inboundData, FRAME_80E0)) || 
				(9 == inboundData.length && Arrays.equals(Arrays.copyOfRange(inboundData, 0, FRAME_800101.length), FRAME_800101))) {					
			responseBuffer = appendPayload(responseBuffer, inboundData);
			if (secureDispatcher == null) {
				secureDispatcher = new EventDispatcher(session, true);
			}
			int len = secureDispatcher.parsePending(responseBuffer);
			// parsePending returns how many bytes it consumed. For example, with 30 buffered bytes
			// and 24 consumed, the last 6 bytes move to the front of the next round.
			int leftoverCount = responseBuffer.length - len;
			// Coordinates are dropped only when the secure parse consumes the whole buffer.
			if (leftoverCount == 0) {
				coordinates.clear();
				responseBuffer = null;
			} else if (leftoverCount < responseBuffer.length) {
				// Grab the trailing bytes and put 'em in front of the next packet
				int offset = responseBuffer.length - leftoverCount;
				byte[] leftovers = new byte[leftoverCount];
				System.arraycopy(responseBuffer, offset, leftovers, 0, leftoverCount);
				responseBuffer = null;
				responseBuffer = leftovers;
			}
		} else {
			responseBuffer = appendPayload(responseBuffer, inboundData);
		}
	}
	
	public byte registerRequest(String commandName, String messageId) {
		return requestManager.submit(commandName, messageId);
	}
	
	public byte registerRequest(String commandName, String messageId, ResponseCallback callback) {
		return requestManager.submit(commandName, messageId, callback);
	}
	
	public byte registerRequestWithArgs(String commandName, String filterId, String[] params) {
		return requestManager.submit(commandName, filterId, params);
	}
	
	/**
	 * Sends a packet to the pen
	 * @param command command code
	 * @param payload packet contents 
	 */
	public void sendCommand(final byte command, final byte[] payload) {
		// A null payload is dropped silently.
		if (payload == null) return;

		// Send back to the BLE pen via a delayed execution
		handler.post(new Runnable() {
			public void run() {
				if (rawService != null) {
					BluetoothGattCharacteristic characteristic = rawService.getPendingCharacteristic();
					if (characteristic != null) {
						PacketWriter writer = new PacketWriter(rawService);
						writer.sendCommand(command, characteristic, payload, true);
					}
				} else {
					Log.i(LOG_TAG, "Receiver() - " + "BleRawService is MISSING or Already disconnected from BleService.");
				}
			}
		});
	}
	
	/**
	 * Send firmware update progress to app listeners
	 * @param fileIndex
	 * @param fileCount
	 * @param progress
	 */
	public void dispatchUpdateProgress(int fileIndex, int fileCount, float progress) {
		SessionCallback callback = session.getCallback();
		if (callback != null) {
			callback.onFirmwareUpdateProgress(session, fileIndex, fileCount, progress);
		}
	}
	
	@Override
	public void onAppFirmwareVersion(long vcode) {
		// Parse the vcode
		if (vcode > 0) {
			// A vcode of zero or less keeps the earlier versionCode.
			versionCode = FirmwareUpdater.toVersionString(vcode);
		}
	}
	
	/**
	 * Forward packet errors to listeners
	 */
	public void reportError(String message) {
		updateFailed = true;
		SessionCallback callback = session.getCallback();
		if (callback != null) {
			callback.onFirmwareUpdateFailed(session, message);
		} 
	}
	
	@Override
	public void onUpdateDocument(Document document) {
		if (document != null) {
			firmwareUpdater.fetchAppFirmwareVersion();
		}
	}

	/**
	 * Check firmware status
	 * @param penVersionArray
	 */
	public void setPenVersion(byte[] penVersionArray) {
		try {
			// Every Java platform must support UTF-8, so the catch is not expected to run.
			penVersion = new String(penVersionArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			penVersion = "<unknown>";
		}
		// Some pens report an empty version string
		if(penVersion.length() == 0) {
			penVersion = "<unknown>";
			assert(false);
		}
		// pending_checks makes checkFirmware ask checkVersion again.
		versionStatus = VersionStatus.pending_checks;
		checkFirmware();
	}
	
	/**
	 * Process received packets
	 * @param inboundData
	 */
	@Override
	public void onDataReceived(byte[] inboundData, boolean isVersionData) {
		// An empty packet is ignored and leaves any earlier partial packet in place.
		if (inboundData.length > 0) {
			byte[] chunk = inboundData;
			
			// Handle partial packets
			if (pendingChunk != null) {
				// A partial packet left from the last call is put in front of the new bytes. For
				// example, 3 held bytes plus 17 new bytes gives 20.
				chunk = new byte[pendingChunk.length + inboundData.length];
				System.arraycopy(pendingChunk, 0, chunk, 0, pendingChunk.length);
				System.arraycopy(inboundData, 0, chunk, pendingChunk.length, inboundData.length);
				pendingChunk = null;
			}

			if (plainDispatcher == null) {
				plainDispatcher = new EventDispatcher(session, false);
			}

			int pendingLength = chunk.length;
			// If parsePending consumes 16 of those 20 bytes, the last 4 are held for the next
			// call.
			int remaining = pendingLength - plainDispatcher.parsePending(chunk);

			if (remaining > 0) {
				// partial packet, store it to be processed next time			
				pendingChunk = new byte[remaining];
				System.arraycopy(chunk, pendingLength - remaining, pendingChunk, 0, remaining);
			} else {
				// packet was processed completely, reset state
				pendingChunk = null;
			}
		}
	}
	
	@Override
	public boolean startScan() {
		boolean didStart = false;
		if (isBluetoothEnabled()) {
			// This starts a scan and returns whether it began.
			didStart = scanLeDevice(true);
		} else {
			Log.e(LOG_TAG, "startScan() - Bluetooth is disabled on Android, hence not starting BLE scan this time");
		}
		return didStart;
	}
	
	/**
	 * Connect to device.
	 * 
	 * @param newDevice
	 * @return
	 */
	public synchronized boolean connectToDevice(DeviceRecord newDevice) {
		boolean bindSucceeded = false;
		// A new device, a null device, or no active registration starts a connect. Asking again
		// for the device already connected does nothing and returns false.
		if ((device == null) || (newDevice == null) || !device.getDisplayId().equals(newDevice.getDisplayId()) || (connectionCount <= 0)) {
			device = newDevice;
			// When not bound, the connect itself happens later in onServiceConnected.
			if (!bound) {
				// create the Ble raw service instance.
				final Intent serviceIntent = new Intent(context, BleRawService.class);
				// Bind to the BleRawService
				bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else if ((rawService != null) && (device != null) && !device.getDisplayId().isEmpty()) {
				// proceed with connect sequence
				++connectionCount;
				LocalBroadcastManager.getInstance(context).registerReceiver(gattReceiver, createIntentFilter());
				rawService.connect(device.getDisplayId());
			}
			
			scanLeDevice(false);
			// The result tells whether the service is bound, not whether the pen is connected.
			bindSucceeded = bound;
		}
		return bindSucceeded;
	}
	
	@Override
	public boolean pauseLink(boolean retainTransport) {
		boolean willStop = false;
		// The pen is disconnected only when the transport is not retained. The result is true only
		// when a disconnect was issued.
		if ((context != null) && (gattReceiver != null) && !retainTransport) {
			if (rawService != null) {
				Log.i(LOG_TAG, "pause() - Disconnect with connected pen. Thread=" + Thread.currentThread().getId());
				rawService.disconnect();
				willStop = true;
			}
		}
		return willStop;
	}
	
	/**
	 * Sends a packet to the pen
	 * @param command command code
	 * @param payload packet contents 
	 */
	public void sendPacket(final byte command, final byte[] payload) {
		if (payload == null) return;

		// Send back to the BLE pen via a delayed execution
		handler.post(new Runnable() {
			public void run() {
				if (rawService != null) {
					BluetoothGattCharacteristic characteristic = rawService.getPendingCharacteristic();
					if (characteristic != null) {
						PacketWriter writer = new PacketWriter(rawService);
						writer.sendCommand(command, characteristic, payload, true);
					}
				} else {
					Log.i(LOG_TAG, "Receiver() - " + "BleRawService is MISSING or Already disconnected from BleService.");
				}
			}
		});
	}
	
	@Override
	public boolean bind() {
		// create the Ble raw service instance.
		final Intent serviceIntent = new Intent(context, BleRawService.class);
		// Bind to the BleRawService
		bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		return bound;
	}
	
	/**
	 * Start or stop scan for new pens
	 * Detected pens are reported through the session callback.
	 *  
	 * @param enable true to start scan and false to stop
	 * @return scanning status
	 */
	@SuppressWarnings("deprecation")
	public boolean scanLeDevice(final boolean enable) {
		if (enable) {			
			// Stops scanning after the predefined scan period.
			long scanPeriodMs = 1000L * session.getScanDuration();
			// The stop task is posted before starting, so it still runs if startLeScan throws.
			// stopLeScan does nothing while scanning is false.
			handler.postDelayed(stopScanTask, scanPeriodMs);
			// The scan reports only devices that advertise this service UUID.
			UUID[] serviceUUIDs =  { UUID.fromString("0000261f-0000-1000-8000-00805f9b34fb")};
			try {
				// After a SecurityException, scanning keeps its earlier value.
				scanning = bluetoothAdapter.startLeScan(serviceUUIDs, leScanCallback);
			} catch (SecurityException e) {
            	Log.e(LOG_TAG, "scanLeDevice() failed with a SecurityException and the following exception message: " + e.getMessage());
			}
			Log.i(LOG_TAG, "startLeScan of Bluetooth Adapter CALLED, scanning?" + scanning + ", scanPeriod=" + scanPeriodMs + ". Thread=" + Thread.currentThread().getId());
		} else {
			stopLeScan();
		}
		return scanning;
	}
	
	@Override
	public boolean stop() {
		// proceed with disconnect sequence
		boolean startSucceeded = false;
		if (bound) {
			try {
				// unbindService throws IllegalArgumentException when the connection is not
				// registered. bound is cleared either way.
				context.unbindService(serviceConnection);
			} catch (IllegalArgumentException iae) {
            	Log.e(LOG_TAG, "stop() - Failed to unbinding from BleRawService with the following exception: " + iae.getMessage());
            }			
			bound = false;
		}
		scanLeDevice(false);
        startSucceeded = true;
        
		// This method always returns true.
		return startSucceeded;
	}
	
	/**
	 * Calls pauseLink with the transport retained, which leaves the pen connected
	 * 
	 * @return result of pauseLink
	 */
	@Override
	public boolean pauseLink() {
		// pauseLink(true) never disconnects, so this always returns false.
		return pauseLink(true);
	}
	
	/**
	 * If we're in a disconnected state, try to reconnect to the last device
	 * 
	 * @return true if a connect was started or the pen is still connected
	 */
	@Override
	public boolean reconnect() {
		boolean bCanRead = false;
		// This reconnects to the last device through the bound service. It raises connectionCount
		// and registers the receiver, and the DISCONNECTED broadcast undoes both. A pen still
		// connected keeps its one registration, as a second would deliver each broadcast twice.
		if ((rawService != null) && (device != null) && !device.getDisplayId().isEmpty()) {
			if (!gattConnected) {
				++connectionCount;
				LocalBroadcastManager.getInstance(context).registerReceiver(gattReceiver, createIntentFilter());
				rawService.connect(device.getDisplayId());
			}
			bCanRead = true;
		}
		
		return bCanRead;
	}
	
	@Override
	public DeviceRecord getPenDevice() {
		return device;
	}
	
	/**
	 * Disconnects from the connected pen
	 */
	public void disconnect() {
		// Resetting versionStatus makes the next version read run a full check.
		versionStatus = VersionStatus.pending_checks;
        if (rawService != null) {
        	Log.i(LOG_TAG, "disconnect() - Disconnect with connected pen. Thread=" + Thread.currentThread().getId());
        	rawService.disconnect();
        	// device is cleared only when the service exists.
        	device = null;
        }
    }
	
	public void enableNotifications() {
		if ((rawService != null) && (notifyCharacteristic != null)) {
			rawService.setNotification(notifyCharacteristic, true);
		}
	}
	
	@Override
	public void stopScan() {
		scanLeDevice(false);
	}

	/**
	 * Is Bluetooth enabled on Android? If not enabled then ask the user permission to enable it.
	 * 
	 * @return is Bluetooth enabled
	 */
	 public boolean isBluetoothEnabled() {
			boolean result = true;
			try {
				// A missing adapter counts as disabled. NEW_TASK is needed because the context may
				// not be an Activity.
				if ((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled()) {
		        	// Request user to enable Bluetooth
		        	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        	// Start the intent from non activity context
		        	enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(enableIntent);
					Log.w(LOG_TAG, "Asking user permission to turn ON Bluetooth.");
					result = false;
				}
			} catch (SecurityException e) {
            	Log.e(LOG_TAG, "isBluetoothAvailable(): failed with a SecurityException and the following exception message: " + e.getMessage());
            	result = false;
			}
			return result;
		}

		/**
		 * @return fingerprint
		 */
		public byte[] getFingerprint() {
			return fingerprint;
		}

		/**
		 * @return context
		 */
		public Context getContext() {
			return context;
		}
	
	public boolean restartFirmwareCheck() {
		forceUpdateCheck = true;
		versionStatus = VersionStatus.pending_checks;		
		return checkFirmware();
	}
	
	public boolean checkFirmware() {
		boolean needPrompt = false;
		
		if (firmwareUpdater != null) {
			firmwareUpdater = null;
		}
		// A new updater is built on every check, and the old one is dropped.
		firmwareUpdater = new FirmwareUpdater(this);
		firmwareUpdater.initialize(this);
		if (versionStatus == VersionStatus.pending_checks) {
			versionStatus = firmwareUpdater.checkVersion(penVersion);
		}
		
		// An available update is ignored for a pen that is not paired, so an unpaired pen goes on
		// to normal setup.
		if (versionStatus == VersionStatus.available) {
			if ((getPenDevice() != null) && !getPenDevice().isPaired()) {
				// Ignore an available update for a pen that is not paired
				versionStatus = VersionStatus.none;
			}
		}
		
		if (versionStatus == VersionStatus.none) {
    		// Enable notifications and kick off the authentication sequence
	    	if (rawService != null) {
	    		for (BluetoothGattService aGs : rawService.getSupportedGattServices2()) {
	    			String uuid = aGs.getUuid().toString();
	    			List<BluetoothGattCharacteristic> characteristics = aGs.getCharacteristics();
	    			// Each service is tried as firmware, then data, then secondary. The firmware
	    			// branch sends the session key and starts the license handshake.
	    			if (!setupFirmwareService(uuid, characteristics) && !setupDataService(aGs, true)) {
	    				setupSecondaryService(uuid, characteristics);
	    			}
        		}
	    	}
		} else {
			SessionCallback sessionCallback = session.getCallback();
    		if (sessionCallback != null) {
    			sessionCallback.onFirmwareVersionUpdate(versionStatus == VersionStatus.required, session, penVersion, versionCode);
    		}
			// The result is true when the app has been told about an update instead of services
			// being enabled.
			needPrompt = true;			
		}
		
		return needPrompt;
	}
	
	public void startFirmwareRecovery() {
		List<BluetoothGattService> gattServices = null;
		if (rawService != null) {
			gattServices = rawService.getSupportedGattServices2();
		} else {
			return;
		}
		BluetoothGattCharacteristic licenseChar = rawService.findLicenseCharacteristic(gattServices);
		BluetoothGattCharacteristic dataChar = rawService.findDataCharacteristic(gattServices);
		BluetoothGattCharacteristic responseChar = rawService.findResponseCharacteristic(gattServices);
		
		// Set a flag so the license handshake sends the recovery package name
		pendingPackage = "com.belravan.fwrecovery";
		
		rawService.setNotification(licenseChar, true);
		rawService.setNotification(dataChar, true);
		// Recovery routes commands to the data characteristic, whereas setupDataService uses the
		// response characteristic.
		rawService.setPendingCharacteristic(dataChar);
		rawService.setNotification(responseChar, true);
		
		// The token is hex text that is turned into bytes and written to the license
		// characteristic on a new thread.
		sendFirmwareAuthToken("5edd564e60ff434659e3f068b9726538b636825f1c41e04e28f76b36e856213dcfa848", 
				licenseChar);
	}
	
	public boolean isPenConnected() {
		return (rawService != null) && (rawService.getConnectionState() == BluetoothProfile.STATE_CONNECTED);
	}
	
	/**
	 * Resets the firmware update state and runs the firmware check again.
	 */
	public void resetFirmwareState() {
		// With none, checkFirmware skips checkVersion and goes straight to enabling services.
		versionStatus = VersionStatus.none;
		forceUpdateCheck = false;
		promptShown = false;
		updateRequested = false;
		checkFirmware();
	}
	
	/**
	 * Starts the update the user accepted. The services are switched on as for a current pen while
	 * the update status is kept, so the replies that follow show the update dialog and then start
	 * the upload (handleResponse). Once the upload is requested, a second start does nothing
	 * unless the upload failed.
	 */
	public void startFirmwareUpdate() {
		if (!updateRequested || updateFailed) {
			promptShown = updateRequested = updateFailed = false;
			VersionStatus status = versionStatus;
			versionStatus = VersionStatus.none;
			checkFirmware();
			versionStatus = status;
		}
	}
	
	/**
	 * Handle retry button
	 */
	public void retryRecovery() {
		startFirmwareRecovery();
	}
	
	/**
	 * Handle cancel action
	 */
	public void cancelFirmwareUpdate() {
		// firmwareUpdater must exist here, which holds after any call to checkFirmware.
		firmwareUpdater.finishUpdate(this);
		firmwareUpdater.cancelled = true;
		forceUpdateCheck = false;
		promptShown = false;
		updateRequested = false;
		versionStatus = VersionStatus.none;
		checkFirmware();
	}
	
	/**
	 * Notifications
	 */
	public void notifyPairingChanged() {
		SessionCallback sessionCallback = session.getCallback();
		if (sessionCallback != null) {
			sessionCallback.onFirmwareUpdateStart(versionStatus == VersionStatus.required, session, penVersion, versionCode);
		}
	}	
	public void notifyStarted() {
		SessionCallback sessionCallback = session.getCallback();
		if (sessionCallback != null) {
			sessionCallback.onFirmwareInstallStart(session);
		}
	}	
	public void notifyResumed() {
		SessionCallback sessionCallback = session.getCallback();
		if (sessionCallback != null) {
			sessionCallback.onFirmwareUpdateDisconnect(session);
		}
	}	
	public void notifyStopped() {
		SessionCallback sessionCallback = session.getCallback();
		if (sessionCallback != null) {
			sessionCallback.onFirmwareUpdateComplete(session);
		}
	}
	
	public void notifyPaused() {
		SessionCallback sessionCallback = session.getCallback();
		if (sessionCallback != null) {
			sessionCallback.onFirmwareInstallComplete(session);
		}
		// Clearing these flags lets the update prompt appear again after a pause.
		versionStatus = VersionStatus.none;
        forceUpdateCheck = false;
        promptShown = false;
        updateRequested = false;
	}
}
