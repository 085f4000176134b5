package com.belravan.android.sdk.bleconnectivity;

import com.belravan.android.sdk.point.Coordinate2;
import com.belravan.android.sdk.stroke.Stroke2;

/**
 * Receives parsed pen events and strokes back from the native eventstore library and forwards them
 * to the listener.
 */
public class EventStoreNative {

	private static final String TAG = EventStoreNative.class.getSimpleName();

	private static final boolean DEBUG_LOG = false;

	private int m_posX = 0;
	private int m_posY = 0;
	private long m_timestamp = 0;
	private long m_pageAddress = 0;

	static {
		// The library is loaded and nativeInit runs once, when the class is first initialised. A
		// missing library fails class loading.
		System.loadLibrary("eventstore");
		nativeInit();
	}

	private BleNotificationListener listener = null;

	public EventStoreNative(BleNotificationListener listener) {
		this.listener = listener;
	}

	private static native void nativeInit();

	public void onReceivedEvent(int key, byte[] log, long timestampMs,
			long pageAddress, int x, int y) {
		// Keep exceptions thrown by the listener from reaching the native caller
		try {
		    if(listener != null)
                listener.onNotification(key, log, timestampMs, pageAddress, x,
                                        y);
		} catch(Throwable t) {
		    t.printStackTrace();
		}
	}

	/**
	 * Strokes with fewer than two points are dropped. The three arrays are read in parallel by
	 * xyList's index, so the others must be at least as long.
	 */
	public void onReceivedStroke(long pageId, int[] xyList, int[] timeList,
			long[] penIdList) {

		Coordinate2 point;
		Stroke2 stroke;
		try {
    		if (xyList.length > 1) {
    			stroke = new Stroke2();
    			stroke.setPageAddress(pageId);
    			point = null;
    			for (int i = 0; i < xyList.length; i++) {
    				point = new Coordinate2();
    				point.setTime(penIdList[i]);
    				point.x = xyList[i];
    				point.y = timeList[i];
    				stroke.addCoordinate(point);
    			}
    
    			if(listener != null)
    			    listener.onResponse(stroke);
    		}
		} catch(Throwable t) {
		    t.printStackTrace();
		}
	}

	public int parsePendingData(byte[] buffer) {
		// Before any saveCurrentStatus call, every context value passed is zero.
		return parsePendingDataWithParams(buffer, m_pageAddress, m_timestamp, m_posX, m_posY);
	}

	public native int parsePendingDataWithParams(byte[] buffer, long pageAddress,
			long timeStamp, int x, int y);

	public void saveCurrentStatus(long pageId, long timeStamp, int x, int y) {
		m_posX = x;
		m_posY = y;
		m_pageAddress = pageId;
		m_timestamp = timeStamp;
	}
}
