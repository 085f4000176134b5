package com.belravan.android.sdk.bleconnectivity;

import com.belravan.android.sdk.point.Coordinate2;
import com.belravan.android.sdk.stroke.Stroke2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parses pen data (the live RAW stream and the stored data of esp/edq replies) and forwards the
 * events and strokes to the listener, as the native eventstore library did.
 *
 * Record format (all numbers little-endian; a buffer is a run of records):
 * <pre>
 * 0x01 EVENT   [0x01][len u16][code u8][arg3 i64][arg4 i64][payload: len-17 bytes]
 *              code = StorageEvent ordinal 0..8; arg3/arg4 as EventDispatcher reads them (arg3 the
 *              power code, page address or button value; arg4 the event time in ms); payload as
 *              its StorageEvent expects (e.g. SYSTEM: u16 system code then its data).
 *              Calls listener.onNotification(code, payload, arg3, arg4, 0, 0).
 * 0x02 STROKE  [0x02][len u16][page address i64][n points of (x i32, y i32, time ms i64)],
 *              len = 8 + 20n. Calls listener.onStroke(stroke); strokes of fewer than 2 points
 *              are dropped.
 * 0xE0 END     one byte, no length: end of a live frame (the pen's last RAW notification
 *              80 E0 makes the app parse); consumed and ignored.
 * </pre>
 * len counts the bytes after the length field. Any other type byte is skipped. A record not
 * yet whole stays unparsed: parsePendingData returns the bytes consumed and the caller keeps
 * the rest for the next call.
 */
public class EventStoreNative {

	private static final String TAG = EventStoreNative.class.getSimpleName();

	private static final boolean DEBUG_LOG = false;

	private int m_posX = 0;
	private int m_posY = 0;
	private long m_timestamp = 0;
	private long m_pageAddress = 0;

	private BleNotificationListener listener = null;

	public EventStoreNative(BleNotificationListener listener) {
		this.listener = listener;
	}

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
	 * xList's index, so the others must be at least as long.
	 */
	public void onReceivedStroke(long pageId, int[] xList, int[] yList,
			long[] timeList) {

		Coordinate2 point;
		Stroke2 stroke;
		try {
    		if (xList.length > 1) {
    			stroke = new Stroke2();
    			stroke.setPageAddress(pageId);
    			point = null;
    			for (int i = 0; i < xList.length; i++) {
    				point = new Coordinate2();
    				point.setTime(timeList[i]);
    				point.x = xList[i];
    				point.y = yList[i];
    				stroke.addCoordinate(point);
    			}
    
    			if(listener != null)
    			    listener.onStroke(stroke);
    		}
		} catch(Throwable t) {
		    t.printStackTrace();
		}
	}

	public int parsePendingData(byte[] buffer) {
		// Before any saveCurrentStatus call, every context value passed is zero.
		return parsePendingDataWithParams(buffer, m_pageAddress, m_timestamp, m_posX, m_posY);
	}

	/**
	 * Parses the whole records of buffer (format at the top) and returns the bytes consumed. The
	 * saved context is not needed by this format: every record carries its own page and times.
	 */
	public int parsePendingDataWithParams(byte[] buffer, long pageAddress,
			long timeStamp, int x, int y) {
		ByteBuffer in = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		while (in.hasRemaining()) {
			int start = in.position();
			int type = in.get() & 0xFF;
			if (type != 0x01 && type != 0x02) {
				continue;
			}
			if (in.remaining() < 2 || in.remaining() - 2 < (in.getShort(in.position()) & 0xFFFF)) {
				return start;
			}
			int len = in.getShort() & 0xFFFF;
			int end = in.position() + len;
			if (type == 0x01 && len >= 17) {
				int code = in.get() & 0xFF;
				long arg3 = in.getLong();
				long arg4 = in.getLong();
				byte[] payload = new byte[len - 17];
				in.get(payload);
				onReceivedEvent(code, payload, arg3, arg4, 0, 0);
			} else if (type == 0x02 && len >= 8) {
				long page = in.getLong();
				int n = (len - 8) / 20;
				int[] xs = new int[n];
				int[] ys = new int[n];
				long[] times = new long[n];
				for (int i = 0; i < n; i++) {
					xs[i] = in.getInt();
					ys[i] = in.getInt();
					times[i] = in.getLong();
				}
				onReceivedStroke(page, xs, ys, times);
			}
			in.position(end);
		}
		return in.position();
	}

	public void saveCurrentStatus(long pageId, long timeStamp, int x, int y) {
		m_posX = x;
		m_posY = y;
		m_pageAddress = pageId;
		m_timestamp = timeStamp;
	}
}
