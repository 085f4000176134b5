package com.belravan.android.sdk.bleconnectivity;

import android.os.AsyncTask;
import android.util.Log;

import com.belravan.android.sdk.session.DeviceSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

//Update the clock on the pen to match the server time if different by more than
//five seconds.
public class PenClockSyncTask extends AsyncTask<Long, Long, Long> {
    private static final String TAG = PenClockSyncTask.class.getSimpleName();
    private static boolean syncInProgress = false;

    private final long minAdjustMs = 5000; // Adjust when pen clock is off by more than 5 seconds.
    private final long maxAdjustMs = 300000;
    public DeviceSession pen = null;
    private long clockAdjustMs = 0;
    private long penOffTimeMs = 0;

    private Exception error = null;

    /**
     * Only the Date response header is used. Returns null on any failure, including network errors
     * and an unparsable date. Locale.US keeps English day and month names parsing on any device
     * locale.
     */
    private Long fetchServerTime() {
        Long time = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();

            // The system property belravan.clocksync.url points the request elsewhere (e.g. a local server).
            HttpPost request = new HttpPost(System.getProperty("belravan.clocksync.url", "http://www.pen-vendor.example/info/pen_internet_connectivity.txt"));
            HttpResponse response = client.execute(request, localContext);

            Header[] headers = response.getHeaders("Date");
            if (headers.length > 0) {
                for (Header header : headers) {
                    if (header.getName().equalsIgnoreCase("Date")) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd LLL yyyy HH:mm:ss zzz", Locale.US);
                        Date serverDate = dateFormat.parse(header.getValue());
                        time = new Long(serverDate.getTime());
                        return time;
                    }
                }
            }
        }
        catch (Exception e) {}

        return time;
    }

    /**
     * Needs exactly two values; otherwise it returns null without computing. this.penOffTimeMs keeps
     * penTimes[1], and clockAdjustMs ends as server time minus penTimes[0].
     */
    protected Long computeAdjustment(Long... penTimes) {
        Long serverTimeMs = null;

        if (!syncInProgress) {
            try {
                if (penTimes.length == 2) {
                    long deviceTimeMs;
                    long penTimeMs = penTimes[0].longValue();
                    this.penOffTimeMs = this.clockAdjustMs = penTimes[1].longValue();

                    deviceTimeMs = System.currentTimeMillis();
                    serverTimeMs = fetchServerTime();
                    if (serverTimeMs != null) {
                        // Example: with penTimes[0] = 1,000,000, penTimes[1] = 500 and server 1,010,000,
                        // the result is -(1,000,000 + 500 - 1,010,000) + 500 = 10,000.
                        this.clockAdjustMs = -(penTimeMs + this.penOffTimeMs - serverTimeMs) + this.clockAdjustMs;
                    } else {
                        Log.w(TAG, "Failed to get server time, deviceTime=" + deviceTimeMs + ", penTime=" + penTimeMs);
                    }
                }

            } catch (Exception ex) {
                error = ex;
            }
        }

        return serverTimeMs;
    }

    /**
     * Acts only when the server time was obtained, nothing threw, pen is set and the offset
     * exceeds 5,000 ms, so negative offsets are never applied. penOffTimeMs != clockAdjustMs rules
     * out an offset still equal to its starting value penTimes[1]. syncInProgress is cleared on every
     * path.
     */
    protected void applyAdjustment(Long result) {
        boolean adjust = false;

        if (result != null) {
            if ((error == null) && (pen != null)
                && (clockAdjustMs > 0) && (minAdjustMs < clockAdjustMs) && (penOffTimeMs != clockAdjustMs)) {

                PenCommands penCommands = new PenCommands();
                // The offset itself is passed, not an absolute time. With 10,000 ms only the
                // timestamp is set, while 400,000 ms also resets the pen afterwards.
                penCommands.setTimeStamp((BleTransport)pen.getDevice(),clockAdjustMs);

                // Reset the pen if the clock is adjusted by more than 5 minutes
                if(clockAdjustMs > maxAdjustMs) {
                    new PenCommands().resetPen((BleTransport)pen.getDevice());
                }

                adjust = true;
            }
            if (adjust) {
                Log.i(TAG, "Pen clock is adjusted by " + clockAdjustMs + " ms.");
            }
        }
        syncInProgress = false;
    }

    /**
     * Runs on a worker thread because of the network call; onPostExecute then applies the result
     * on the main thread.
     */
    @Override
    protected Long doInBackground(Long... penTimes) {
        return computeAdjustment(penTimes);
    }

    @Override
    protected void onPostExecute(Long result) {
        applyAdjustment(result);
    }
}
