/*
 * Wraps one pen connection for an app. The constructor creates a BLE transport only when the
 * system reports Bluetooth LE hardware, and nearly every public method forwards to that transport
 * after a null check, doing nothing or returning false or null when there is none. Callers attach
 * a callback, which also binds the transport. State starts Inactive; pause and resume move it to
 * Paused and Active, with pause remembering the pen so resume can connect to it again. close stops
 * the transport and returns to Inactive.
 */
package com.belravan.android.sdk.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.content.SdkBootstrap;
import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.dispatch.BaseTransport;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdk.device.DeviceRef;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A session is the interface to the device. It holds the callbacks, command interfaces and
 * connectivity methods, and tracks whether the session is active or paused.
 */
public class DeviceSession {

    /** Listener to receive the pen's data events (onConnected) and command responses. */
    public interface SessionListener {

        public void onConnected(DeviceSession deviceSession, Event2 event);

        public void onCommandResponse(DeviceSession deviceSession, Event2 event);
    }

    /** Main interface */
    public interface SessionCallback {

        // firmware
        public void onFirmwareInstallStart(DeviceSession deviceSession);

        public void onFirmwareUpdateComplete(DeviceSession deviceSession);

        public void onFirmwareInstallComplete(DeviceSession deviceSession);

        public void onFirmwareUpdateDisconnect(DeviceSession deviceSession);

        public void onFirmwareUpdateFailed(DeviceSession deviceSession, String message);

        // device
        public void onDeviceAttached(DeviceSession deviceSession, DeviceRef description);

        public void onDeviceDetached(DeviceSession deviceSession, DeviceRef description);

        public void onForgottenDevice(DeviceSession deviceSession, DeviceRef ref);

        public void onScanningStopped(DeviceSession deviceSession, DeviceRef ref);

        // firmware progress
        public void onFirmwareUpdateProgress(DeviceSession deviceSession, int numSectors, int totalSectors, float percentComplete);

        // discovery
        public boolean onConnectedDevice(DeviceSession deviceSession, DeviceRef ref);

        public boolean onDeviceObserved(DeviceSession session, DeviceRecord deviceRecord, BaseTransport transport);

        public boolean onPairingTableFull(DeviceSession deviceSession, DeviceRecord record, List<String> pairedSerialNumbers);

        public void onFirmwareUpdateStart(boolean required, DeviceSession deviceSession, String penVersion, String bundledVersion);

        public void onFirmwareVersionUpdate(boolean required, DeviceSession session, String penVersion, String bundledVersion);

        public boolean onDeviceAutoPaired(DeviceSession session, DeviceRecord record);
    };

    /**
     * Set by the constructor, close, pause and resume, and read by isActive and isPaused.
     */
    SessionState state;
    /**
     * Stored as the given reference; getSessionKey returns that same array.
     */
    private byte[] sessionKey;
    private ArrayList<BaseTransport> transports;
    /**
     * Holds the same transport object as transports, and close removes it from both lists.
     */
    private ArrayList<BaseTransport> pendingTransports;
    private int maxActiveConnections;
    private long scanDuration;
    private boolean initialized;
    private boolean autoPairing;
    private boolean listenForNewConnections;
    private boolean scanning;
    /**
     * Null until set; getPackageName fills it lazily from the context.
     */
    private String packageName;
    //device that this session is associated with
    private BaseTransport device;
    //pen that pause() disconnected, which resume() connects again for the same app
    private DeviceRecord pausedPen;
    private SessionCallback callback;
    private SessionListener listener;
    private SessionMarker marker;
    private Context context;

    /**
     * Hashtable, so it is synchronized and rejects null keys and values; getPageNumbers exposes it
     * directly.
     */
    Hashtable<String, Integer> pageNumbers = new Hashtable<String, Integer>();

    public static interface SessionMarker {

    }

    public DeviceSession(Context context, byte[] sessionKey) {

        transports = new ArrayList<BaseTransport>();
        pendingTransports = new ArrayList<BaseTransport>();
        // Default scanDuration is 30. setScanDuration replaces it without a range check.
        scanDuration = 30;
        initialized = false;
        scanning = false;
        packageName = null;

        this.sessionKey = sessionKey;
        this.context = context;
        // Only a successful resume moves the state to Active.
        this.state = SessionState.LSSessionState_Inactive;

        // Check for Bluetooth Low Energy hardware; the PackageManager may throw here
        boolean isBle = false;
        try {
            isBle = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (final RuntimeException e) {
            Log.e("CoreDeviceSession", "LSDeviceSession - PackageManager crash while checking for BLE HW with the" +
                    " following message: " + e.getMessage());
        }

        // Without BLE hardware, or if the check threw, device stays null and transports stay
        // empty, so every transport-backed method becomes a no-op returning false or null.
        if (isBle) {
            device = new BleTransport(context, this);
            if (device != null) {
                // The same transport goes into both lists, so getTransportCount reports 1.
                transports.add(device);
                pendingTransports.add(device);
            }

            // The SDK bootstrap is initialised only on devices with BLE.
            SdkBootstrap.init(context);
        }
    }

    public DeviceSession(Context context, byte[] sessionKey, String packageName)
    {
        // Runs the full setup, including the BLE check, before the package name replaces the null
        // default.
        this(context, sessionKey);

        this.packageName = packageName;
    }

    public void setMaxActiveConnections(int maxActiveConnections) {
        this.maxActiveConnections = maxActiveConnections;
    }

    public void setScanDuration(long scanDuration) {
        this.scanDuration = scanDuration;
    }

    public void setPackageName(String name) {
        this.packageName = name;
        // A new app identity drops the pen remembered by pause, so a later resume only tries
        // device.reconnect().
        pausedPen = null;
    }

    public void setListenForNewConnections(boolean listen) {
        this.listenForNewConnections = listen;
    }

    public void removePairing(byte[] fingerprint) {

        if (device != null) {

            // The cast relies on the transport being a BleTransport, the only type the constructor
            // assigns.
            new PenCommands().sendFingerprintBytes((BleTransport) device, fingerprint);
        }
    }

    public boolean attachCallback(SessionCallback callback) {

        this.callback = callback;
        // The callback object must also implement SessionListener and SessionMarker, or these
        // casts throw ClassCastException.
        this.listener = (SessionListener) callback;
        this.marker = (SessionMarker) callback;

        if (device != null) device.bind();

        return true;
    }

    public boolean connectDevice(DeviceRecord record) {

        // Returns the transport's result, or false when there is no transport.
        if (device != null) return ((BleTransport)device).connectToDevice(record);

        return false;
    }

    public byte[] getSessionKey() {
        return this.sessionKey;
    }

    public void setAutoPairing(boolean autoPairing) {
        this.autoPairing = autoPairing;
    }

    public void setSessionKey(byte[] sessionKey) {

        this.sessionKey = sessionKey;
    }

    public boolean close() {

        if (device != null) {

            // After close, device is null, so all transport-backed calls become no-ops. close
            // always returns true.
            device.stop();
            transports.remove(device);
            pendingTransports.remove(device);
            device = null;
        }

        state = SessionState.LSSessionState_Inactive;
        callback = null;
        return true;
    }

    public boolean pause() {

        boolean result = false;

        if (device != null) {

            // The transport is kept but the pen disconnected; resume() reconnects it.
            pausedPen = device.getPenDevice();
            // The pen is recorded before pauseLink runs, and the state becomes Paused only if
            // pauseLink returns true.
            result = device.pauseLink(false);
            if (result == true) state = SessionState.LSSessionState_Paused;
        }

        //return success or fail
        return result;
    }

    public boolean resume() {

        boolean result = false;

        if (device != null) {

            // The disconnect of the pause cleared the transport's record of the pen.
            result = device.reconnect() || ((pausedPen != null) && connectDevice(pausedPen));
            // Cleared whatever the result, so a second resume after a failure tries only
            // reconnect().
            pausedPen = null;
            if (result == true) state = SessionState.LSSessionState_Active;
        }

        //return success or fail
        return result;
    }

    /**
     * Get number of transports for session
     */
    public int getTransportCount() {

        int ret = 0;
        // Returns 1 after construction on BLE hardware, and 0 without BLE or after close.
        if (transports != null && !transports.isEmpty()) {
            ret = transports.size();
        }

        return ret;
    }

    public SessionCallback getCallback() {
        return callback;
    }

    public SessionListener getListener() {
        return listener;
    }

    public String getPackageName() {

        // The fallback is cached, so later calls return it without asking the context again.
        if (packageName == null) packageName = context.getPackageName();
        return packageName;
    }

    public BaseTransport getDevice() {
        return device;
    }

    public void reset() {
        if (device != null) {
            ((BleTransport)device).disconnect();
        }
        pausedPen = null;
    }

    public void unpair() {
        if (device != null) {
            // Sends the fingerprint command without explicit bytes, unlike removePairing.
            new PenCommands().sendFingerprint((BleTransport) device);
        }
    }

    public boolean isActive() {  return state == SessionState.LSSessionState_Active; }

    public boolean isPaused() { return state == SessionState.LSSessionState_Paused; }

    /**
     * Needs both a connected pen and the Active state, so a Paused session gives false.
     */
    public boolean isLinkedToApp() { return isBleActive() && isActive(); }

    public Context getContext() { return context; }

    public String getDisplayId() {

        String displayId = null;
        if (device != null) {

            // Null when there is no transport or the transport has no pen record.
            DeviceRecord pen = device.getPenDevice();
            if (pen != null) displayId = pen.getDisplayId();
        }

        return displayId;
    }

    /**
     * Start a scan for pens; returns whether it began.
     */
    public boolean startScan() {
        boolean result = false;
        // False when there is no transport; otherwise the transport's answer.
        if (device != null) result = device.startScan();

        return result;
    }

    public void stopScan() {
        if (device != null) device.stopScan();
    }

    public long getScanDuration() { return scanDuration; }

    public boolean isBleActive() {

        boolean flag = false;
        // Reports the transport's pen connection, independent of the session state.
        if (device != null) flag = ((BleTransport) device).isPenConnected();

        return flag;
    }

    public void startFirmwareUpdate() {

        // The firmware methods only forward to the transport. Progress and results arrive through
        // the SessionCallback firmware methods.
        if (device != null) ((BleTransport)device).startFirmwareUpdate();
    }

    public void cancelFirmwareUpdate() {

        if (device != null) ((BleTransport)device).cancelFirmwareUpdate();
    }

    public void resetFirmwareState() {

        if (device != null) ((BleTransport)device).resetFirmwareState();
    }

    public Hashtable<String, Integer> getPageNumbers() {
        // The live table is returned, so changes made by callers are seen by the session.
        return pageNumbers;
    }
}
