/*
 * Callbacks for raw notification bytes on a channel, with lowTime/highTime and major/minor values,
 * and for strokes.
 */
package com.belravan.android.sdk.bleconnectivity;

import com.belravan.android.sdk.stroke.Stroke2;

public interface BleNotificationListener {
	  public void onNotification(int channelId, byte notification[], long lowTime, long highTime, int major, int minor);
	  public void onStroke(Stroke2 stroke);
}
