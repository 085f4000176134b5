package com.belravan.companion.helpers;

import android.os.IBinder;
import android.os.RemoteException;

import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.transport.LSTransport;
import com.belravan.companion.Log;

/**
 * Adapts the SDK's LSDeviceSessionCallback to a CallbackHandler: every callback writes a debug
 * line, and five of them (auto-paired, observed, disconnected, opened-device event, scanning
 * stopped) also pass their arguments on unchanged. All other callbacks, including firmware
 * progress, pairing-table and modal-alert notices, only log, and each boolean-returning callback
 * answers false without looking at its arguments.
 */
public class LSDeviceSessionCallbackHandler implements LSDeviceSessionCallback {

    /**
     * Tagged with the interface's name rather than this class, and
     * LSSessionConnectionDataListenerHandler uses the same tag, so log lines from both adapters
     * share one tag.
     */
    private static final String TAG = LSDeviceSessionCallback.class.getName();

    private CallbackHandler callbackHandler;

    /**
     * The handler is stored without a null check; a null one fails with NullPointerException only
     * when the first forwarding callback arrives, not here.
     */
    public LSDeviceSessionCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public IBinder asBinder() {
        Log.d(TAG, "asBinder: ");
        // Returns null, so no Binder object stands behind this callback instance.
        return null;
    }

    @Override
    public boolean onAttemptedConnection(LSDeviceSession aLSDeviceSession, LSDeviceRecord aLSDeviceRecord, LSTransport aLSTransport) throws RemoteException {
        Log.d(TAG, "AttemptedConnection: ");
        return false;
    }

    @Override
    public void onClosedDevice(LSDeviceSession aLSDeviceSession, LSDeviceConnection aLSDeviceConnection) throws RemoteException {
        Log.d(TAG, "ClosedDevice: ");
    }

    @Override
    public boolean onConnectedDevice(LSDeviceSession aLSDeviceSession, LSDeviceConnection aLSDeviceConnection) throws RemoteException {
        Log.d(TAG, "ConnectedDevice: ");
        return false;
    }

    @Override
    public boolean onConnectedDeviceEvent(LSDeviceSession aLSDeviceSession, LSDeviceRecord aLSDeviceRecord, LSDeviceConnection aLSDeviceConnection) throws RemoteException {
        Log.d(TAG, "ConnectedDeviceEvent: ");
        return false;
    }

    @Override
    public void onDeviceAutoPaired(LSDeviceSession lsDeviceSession, LSDeviceRecord deviceRecord) throws RemoteException {
        Log.d(TAG, "DeviceAutoPaired: ");
        // Forwarding happens after logging, so the debug line is written even if the
        // CallbackHandler throws; a RemoteException it raises propagates to whoever invoked this
        // callback.
        callbackHandler.onDeviceAutoPaired(lsDeviceSession, deviceRecord);
    }

    @Override
    public void onDeviceObserved(LSDeviceSession lsDeviceSession, LSDeviceRecord lsDeviceRecord, LSTransport lsTransport) throws RemoteException {
        Log.d(TAG, "DeviceObserved: ");
        callbackHandler.onDeviceObserved(lsDeviceSession, lsDeviceRecord, lsTransport);
    }

    @Override
    public void onDisconnectedDevice(LSDeviceSession lsDeviceSession, LSDeviceConnection lsDeviceConnection) throws RemoteException {
        Log.d(TAG, "DisconnectedDevice: ");
        callbackHandler.onDisconnectedDevice(lsDeviceSession, lsDeviceConnection);
    }

    @Override
    public void onFirmwareInstallComplete() throws RemoteException {
        Log.d(TAG, "FirmwareInstallComplete: ");
    }

    @Override
    public void onFirmwareInstallStart() throws RemoteException {
        Log.d(TAG, "FirmwareInstallStart: ");
    }

    @Override
    public void onFirmwareUpdateComplete() throws RemoteException {
        Log.d(TAG, "FirmwareUpdateComplete: ");
    }

    @Override
    public void onFirmwareUpdateDisconnect() throws RemoteException {
        Log.d(TAG, "FirmwareUpdateDisconnect: ");
    }

    @Override
    public void onFirmwareUpdateFailed(String aMessage) throws RemoteException {
        // Only the callback name is logged; the failure message is dropped.
        Log.d(TAG, "FirmwareUpdateFailed: ");
    }

    @Override
    public void onFirmwareUpdateStart(boolean aWillUpdate, String aMessage, String updateMessage) throws RemoteException {
        Log.d(TAG, "FirmwareUpdateStart: ");
    }

    @Override
    public void onFirmwareUpdateUpdate(int aCurrent, int aTotal, float aRate) throws RemoteException {
        // The progress values aCurrent, aTotal and aRate are neither logged nor forwarded, so the
        // application sees no firmware progress.
        Log.d(TAG, "FirmwareUpdateUpdate: ");
    }

    @Override
    public void onFirmwareVersionUpdate(String aOldVersion, String aNewVersion, boolean aRequired) throws RemoteException {
        Log.d(TAG, "FirmwareVersionUpdate: ");
    }

    @Override
    public void onOpenedDevice(LSDeviceSession aLSDeviceSession, LSDeviceConnection aLSDeviceConnection) throws RemoteException {
        Log.d(TAG, "OpenedDevice: ");
    }

    @Override
    public void onOpenedDeviceEvent(LSDeviceSession lsDeviceSession, LSDeviceRecord lsDeviceRecord, LSDeviceConnection lsDeviceConnection) throws RemoteException {
        Log.d(TAG, "OpenedDeviceEvent: ");
        callbackHandler.onOpenedDeviceEvent(lsDeviceSession, lsDeviceRecord, lsDeviceConnection);
    }

    @Override
    public void onPairingTableFull(LSDeviceSession aLSDeviceSession, LSDeviceRecord aLSDeviceRecord) throws RemoteException {
        // The record that could not be stored is passed in but neither logged nor forwarded.
        Log.d(TAG, "PairingTableFull: ");
    }

    @Override
    public boolean onPresentingModalAlert(LSDeviceSession aLSDeviceSession, String aMessage) throws RemoteException {
        // Ignores aMessage and answers false; the alert text is neither logged nor forwarded.
        Log.d(TAG, "PresentingModalAlert: ");
        return false;
    }

    @Override
    public void onScanningStopped(LSDeviceSession lsDeviceSession, LSDeviceConnection lsDeviceConnection) throws RemoteException {
        Log.d(TAG, "ScanningStopped: ");
        // CallbackHandler.onScanningStopped declares no RemoteException, so only unchecked
        // exceptions can come back from this forward.
        callbackHandler.onScanningStopped(lsDeviceSession, lsDeviceConnection);
    }

    @Override
    public void onStateChanged(LSDeviceSession aLSDeviceSession, LSTransport aLSTransport, boolean aActive) throws RemoteException {
        // The aActive flag and transport are ignored; state changes reach the log only by name.
        Log.d(TAG, "StateChanged: ");
    }

    @Override
    public void onUpdatedDeviceRecordsDeviceSession(LSDeviceSession aLSDeviceSession, LSDeviceRecord aLSDeviceRecord, LSDeviceConnection aLSDeviceConnection) throws RemoteException {
        Log.d(TAG, "UpdatedDeviceRecordsDeviceSession: ");
    }
}
