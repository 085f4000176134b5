package com.belravan.android.sdk.bleconnectivity;

import android.graphics.Point;

import com.belravan.android.sdk.events.AssignEvent;
import com.belravan.android.sdk.events.PenTapEvent;
import com.belravan.android.sdk.events.PowerEvent;
import com.belravan.android.sdk.events.SessionEvent;
import com.belravan.android.sdk.stroke.Stroke2;
import com.belravan.android.sdk.pen.stroke.raw.ButtonType;
import com.belravan.android.sdk.data.raw.events.RawArchiveEvent;
import com.belravan.android.sdk.data.raw.events.RawButtonEvent;
import com.belravan.android.sdk.data.raw.events.RawStrokeEvent;
import com.belravan.android.sdk.session.DeviceSession;
import com.belravan.android.sdk.session.DeviceSession.SessionListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Turns pen notifications and strokes into SDK event objects and hands them to the session's
 * listener. Events are dropped whenever the session has no listener set.
 */
public class EventDispatcher implements BleNotificationListener {
    private static final String TAG = EventDispatcher.class.getSimpleName();
    private DeviceSession session;
    private boolean live;
    private final byte maxByte = 127;

	public final byte originByte 	= (byte)0;
	public final byte unitByte 		= (byte)1;
	public final long magicLongA	= 6075990677706917200L;
	public final long magicLongB	= 5787212744764573008L;
	public final byte versionByte	= (byte)1;
	public final byte flagByte		= (byte)1;
	public final int protocolCode	= 286;
    private EventStoreNative eventStore;


    /**
     * Constructor taking a reference to the DeviceSession to dispatch events
     * to and a flag indicating if the feed is live.
     *
     * @param session a DeviceSession instance whose listener will get the dispatched event.
     * @param isLive a boolean that indicates whether the stream is live.
     */
    public EventDispatcher(DeviceSession session, boolean isLive) {
        // The native store gets this dispatcher as its callback, so parsed events come back
        // through onNotification and onStroke.
        eventStore = new EventStoreNative(this);
        this.session = session;
        // Every stroke, archive and button event is stamped with this live flag.
        this.live = isLive;
    }
    
    /**
     * Parse data response payload
     * 
     * @param data Data payload
     * @return the result of the native event store parser
     */
    public int parsePending(byte[] data) {
    	// The native store calls back into this object for each event it parses. Its result is
    	// returned unchanged.
    	return eventStore.parsePendingData(data);
    }
    
    /**
     * Listener callback for a stored pen event.
     * 
     * @param notificationCode the event code
     * @param data the payload of the event.
     */
    @Override
	public void onNotification(int notificationCode, byte[] data, long timestamp, long zoneTimestamp, int eventCount, int eventIndex) {
    	dispatchEvent(StorageEvent.fromCode(notificationCode), data, timestamp, zoneTimestamp, eventCount, eventIndex);
    }

    /**
     * Listener callback for a stroke; marks it with the live flag and dispatches it.
     *
     * @param stroke the stroke to dispatch
     */
    @Override
    public void onStroke(Stroke2 stroke) {
        // The flag is set on the stroke itself before it is wrapped and passed to the listener.
        stroke.setLive(live);
        dispatchStroke(stroke, null);
    }
    
    
    /**
     * Dispatch a stored event according to its storage event type.
     * 
     * @param notificationCode the notification code
     * @param data the payload of the notification.
     * @return true if the event was dispatched false if there was no event pushed to the delegate
     */
    private boolean dispatchEvent(StorageEvent notificationCode, byte[] data, long timestamp, long zoneTimestamp, int eventCount, int eventIndex) {
    	boolean result = false;
    	
        // notificationCode must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch (notificationCode) {
            case VES_STORAGEEVENT_SYSTEM:
        		result = dispatchSystemEvent(data, timestamp, zoneTimestamp);
        		break;
    		case VES_STORAGEEVENT_MARKER: {
    			// Markers report true even when no listener is set, unlike the other branches.
    			dispatchMarker(timestamp, zoneTimestamp);
    			result = true;
    			break;
    		}
            case VES_STORAGEEVENT_BUTTON:
            	result = dispatchButtonEvent(data, timestamp, zoneTimestamp);
            	break;
            default:
                break;
        }
        
        return result;
    }

    /**
     * Dispatch a RawStrokeEvent if the SessionListener is set and the stroke has coordinates.
     * @param stroke
     * @param points
     */
    private void dispatchStroke(Stroke2 stroke, List<Point> points) {

        SessionListener listener = this.session.getListener();

		// Strokes without coordinates are never dispatched.
		if (listener != null && stroke.getCoordinateCount() > 0) {
			RawStrokeEvent event = new RawStrokeEvent(stroke);
			listener.onConnected(session, event);
		}
    }
    
    
    /**
     * Dispatch a PowerEvent System pen notification only if the SessionListener is set.
     * 
     * @param metadata
     * @param timestamp
     */
    private boolean dispatchMarker(long metadata, long timestamp) {
        boolean result = false;
        SessionListener listener = this.session.getListener();
		if (listener != null) {
            	PowerEvent event = new PowerEvent(metadata, timestamp);
        		listener.onConnected(session, event);
        		result = true;
		}
		
		return result;
    }

    
    /**
     * Dispatch a system event notification.
     * 
     * @param data the payload of the system notification.
     * @param timestamp
     * @param zoneTimestamp
     * @return true if the event was dispatched false if there was no event pushed to the delegate
     */
    private boolean dispatchSystemEvent(byte[] data, long timestamp, long zoneTimestamp) {
    	SystemEvent eventCode;

    	// At least the header should be present
    	if (data == null || data.length < 4) {
    		return false;
    	}

        SessionListener listener = this.session.getListener();
		if (listener != null) {
        	byte[] eventCodeWord = {data[0], data[1]};
        	// The event code is a little-endian 16-bit word in bytes 0 and 1. For example, 0x05,
        	// 0x00 gives 5.
        	eventCode = SystemEvent.fromCode((eventCodeWord[1]<<8) + eventCodeWord[0]);
        	
        	// get the variable length and set the pointer location
        	byte[] systemEventData;
        	String systemEventDataString;
        	switch (eventCode) {
				case VES_SYSTEMEVENT_ARCHIVE: {
					// Archive layout: byte 2 is the status, byte 3 is the type, and bytes 4 to 21
					// are an 18-byte string. At least 22 bytes are needed.
					if (data.length < 4 + 18) {
						return false;
					}
            		byte archiveStatus = data[2];
            		byte archiveType = data[3];
            		
            		systemEventData = new byte[18];
                    System.arraycopy(data, 4, systemEventData, 0, systemEventData.length);
                	systemEventDataString = null;
                    
            		try {
						// UTF-8 is a charset every Java platform must support, so this catch is
						// not expected to run.
						systemEventDataString = new String(systemEventData, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						return false;
					}
            		

                    RawArchiveEvent event = new RawArchiveEvent(systemEventDataString, archiveStatus, archiveType, zoneTimestamp, live);
                    listener.onConnected(session, event);
                    
                    return true;
            	}
	        	case VES_SYSTEMEVENT_ASSIGN: {
	        		// Assign layout: bytes 4 to 21 are the 18-byte GUID, bytes 22 and 23 are two
	        		// ASCII digits, bytes 24 to 26 are ASCII '0' or '1' flags, and the app name
	        		// runs from byte 27. With exactly 27 bytes the app name is empty.
	        		if (data.length < 27) {
	        			return false;
	        		}
	            	byte[] systemEventData1;
	            	systemEventData1 = new byte[18];
	                System.arraycopy(data, 4, systemEventData1, 0, systemEventData1.length);
	                String assignGuid;
					try {
						assignGuid = new String(systemEventData1, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						return false;
					}
	                // Two ASCII digits form the instance id. For example, '1', '2' gives 12, and
	                // '0', '7' gives 7.
	                int instanceId = 10*(data[22]-'0') + (data[23]-'0');
                    boolean forceUpdate = (data[24]-'0') > 0;
	            	boolean isAssign = (data[25]-'0') > 0;
	            	boolean doingRestore = (data[26]-'0') > 0;

                    byte[] appNameByte = new byte[data.length - 27];
                    System.arraycopy(data, 27, appNameByte, 0, appNameByte.length);
                    String appName;
					try {
						appName = new String(appNameByte, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						return false;
					}

                    AssignEvent event = new AssignEvent(assignGuid, instanceId, appName, forceUpdate, isAssign, doingRestore, zoneTimestamp);
                    listener.onConnected(session, event);

					return true;
	        	}	            
        		case VES_SYSTEMEVENT_APPCONNECT: {
        		    // App Name
        		    if (data.length < 5) {
        		        return false;
        		    }
                    byte[] appNameByte2 = new byte[data.length - 4];
                    System.arraycopy(data, 4, appNameByte2, 0, appNameByte2.length);
                    String appName2;
					try {
						String fullapp = new String(appNameByte2, "UTF-8");
						// The final character is removed, so a single byte after the header yields
						// an empty name.
						appName2 = fullapp.substring(0, fullapp.length()-1);
						SessionEvent event = new SessionEvent(true, appName2, zoneTimestamp);
	                    listener.onConnected(session, event);
	                    
	                    return true;
					} catch (UnsupportedEncodingException e) {
						return false;
					}
        		}
        		case VES_SYSTEMEVENT_APPDISCONNECT: {
        			// A disconnect uses nothing beyond the header.
        			SessionEvent event = new SessionEvent(false, zoneTimestamp);
                    listener.onConnected(session, event);
                    
                    return true;
        		}
        		case VES_SYSTEMEVENT_SINGLETAP: {
        			if (data.length < 6) {
        				return false;
        			}
        			// x and y are little-endian 16-bit words at bytes 2-3 and 4-5. For example,
        			// 0x10, 0x01 gives x = 272.
        			int x = ((data[3] & 0xFF)<<8) + (data[2] & 0xFF);
        			int y = ((data[5] & 0xFF)<<8) + (data[4] & 0xFF);

                    // Single taps are reported with a tap value of 0.
                    PenTapEvent event = new PenTapEvent(false, x, y, timestamp, 0, zoneTimestamp);
                    listener.onConnected(session, event);

                    return true;
        		}
        		case VES_SYSTEMEVENT_DOUBLETAP: {
        			if (data.length < 8) {
        				return false;
        			}
                    int x = ((data[3] & 0xFF)<<8) + (data[2] & 0xFF);
                    int y = ((data[5] & 0xFF)<<8) + (data[4] & 0xFF);
                    // Double taps also carry a 16-bit value at bytes 6 and 7, so 8 bytes are
                    // required.
                    int tapValue = ((data[7] & 0xFF)<<8) + (data[6] & 0xFF);

                    PenTapEvent event = new PenTapEvent(true, x, y, timestamp, tapValue, zoneTimestamp);
                    listener.onConnected(session, event);
                    
                    return true;
        		}
        		default:
        			break;
        	}
		}
		
		return false;
    }
    
    
    /**
     * Dispatch a RawButtonEvent from notification.
     * @param data the payload of the button notification.
     * @param timestamp
     * @param zoneTimestamp
     * @return true if the event was dispatched, false otherwise
     */
    private boolean dispatchButtonEvent(byte[] data, long timestamp, long zoneTimestamp) {
        boolean result = false;

        // Button layout: bytes 0 to 15 are copied as event data, bytes 16 and 17 are the
        // little-endian button type, and any remaining bytes are raw data.
        if (data == null || data.length < 18) {
    		return result;
    	}

        SessionListener listener = this.session.getListener();
		if (listener != null) {
            byte[] systemEventData = new byte[16];
        	System.arraycopy(data, 0, systemEventData, 0, systemEventData.length);
            byte[] eventCodeWord = {data[16], data[17]};
        	ButtonType eventCode = ButtonType.fromCode((eventCodeWord[1]<<8) + eventCodeWord[0]);

            byte[] rawBytes = null;
            // rawBytes stays null when the payload is exactly 18 bytes.
            if(data.length > 18) {
                rawBytes = new byte[data.length - 18];
                System.arraycopy(data, 18, rawBytes, 0, rawBytes.length);
            }

            RawButtonEvent buttonEvent = new RawButtonEvent(eventCode, timestamp, systemEventData, rawBytes, live);
            // The zone timestamp is set after construction because the constructor does not take
            // it.
            buttonEvent.setZoneTimestamp(zoneTimestamp);
            listener.onConnected(session, buttonEvent);
            result = true;
		}

        return result;
    }

}
