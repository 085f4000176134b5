/*
 * Serves the SDK's binder API to client apps, with every call working on the single DeviceSession
 * held in SDKService's static field and shared by all clients. Most calls first check the app id,
 * and often that the app is a registered client, and then either change the session or send a pen
 * request through a new PenCommands with the session's transport cast to BleTransport. Some
 * requests are posted to the service handler rather than sent on the binder thread. The session's
 * package name marks which app owns the pen link: startSession, resumeSession and
 * connectToDeviceUsingRecord move ownership between apps by resetting the link and telling the
 * previous owner through its registered listeners. The static scan, query and update-check flags,
 * and the service's feature, companion-mode and activation fields, are shared with the service and
 * read back by later calls.
 */
package com.belravan.android.sdk.service;

import static com.belravan.android.sdk.service.SDKService.deviceSession;
import static com.belravan.android.sdk.service.SDKService.queryInProgress;
import static com.belravan.android.sdk.service.SDKService.scanInProgress;
import static com.belravan.android.sdk.service.SDKService.updatesCheckTriggered;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.dispatch.BaseTransport;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.session.DeviceSession;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdkservice.SdkApi;
import com.belravan.android.sdkservice.SupportFeaturesError;
import com.belravan.android.sdkservice.Utils;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.PenProperty;
import com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.data.PaperBackground;
import com.belravan.android.sdkservice.transport.LSTransportType;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder stub of the SDK service.
 * Implements all the public SDK APIs.
 */
class SDKServiceStub
        extends SdkApi.Stub {
    /**
     * The owning service: its client table, handler, device records and flags are read and written
     * by nearly every call here.
     */
    final SDKService service;
    String tag = Stub.class.getName();

    SDKServiceStub(SDKService service) {
        this.service = service;
    }

    /**
     * Blocks the calling binder thread for the given time. An interrupt ends the wait early and is
     * only printed, so the caller carries on either way.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Tells the app with this id that its pen link is gone by calling onDisconnectedDevice with
     * two null arguments on its session callback. An unknown id is only logged, a missing callback
     * is skipped, and a RemoteException from a dead client is printed so that the caller's
     * ownership switch still completes.
     */
    private void notifyAppDisconnected(String appId) {
        PenSession session = service.getClient(appId);
        if (session != null) {
            LSDeviceSessionCallback sessionCallback = session.getSessionCallback();
            try {
                if (sessionCallback != null) {
                    sessionCallback.onDisconnectedDevice(null, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "notifyAppDisconnected() - Unable to find client for app id:" + appId);
        }
    }

    /**
     * This and the other three notify helpers share one pattern: look up the client, return
     * quietly if it is unknown or has no result listener, pass the flag with a null second
     * argument and an empty message, and print any RemoteException rather than pass it on.
     */
    private void notifySessionPaused(String appId, boolean connectStatus) {
        PenSession session = service.getClient(appId);
        if (session == null) {
            return;
        }
        LSSessionConnectionResultListener resultListener = session.getResultListener();
        try {
            if (resultListener != null) {
                resultListener.onSessionPaused(connectStatus, null, "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** The companion's name is taken only from this app's own process, where its pen screens run. */
    private boolean isForeignCompanion(String appId) {
        // Binder.getCallingUid gives the uid of the process behind the current binder transaction.
        // So a call from another process that uses the companion's id returns true and is refused,
        // while the companion running in this app's own process returns false.
        return "com.belravan.companion".equals(appId) && (Binder.getCallingUid() != Process.myUid());
    }

    /**
     * Stricter than the plain non-empty check used by many methods: the app must also have a
     * registered PenSession, which startSession creates and stopSession removes for apps other
     * than the companion.
     */
    private boolean isValidClient(String caller, String appId) {
        if ((appId == null) || (appId.isEmpty())) {
            return false;
        }
        if (service.getClient(appId) == null) {
            return false;
        }
        return true;
    }

    private void notifySessionResumed(String appId, boolean resume) {
        PenSession session = service.getClient(appId);
        if (session == null) {
            return;
        }
        LSSessionConnectionResultListener resultListener = session.getResultListener();
        try {
            if (resultListener != null) {
                resultListener.onSessionResumed(resume, null, "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void notifySessionStarted(String appId, boolean started) {
        PenSession session = service.getClient(appId);
        if (session == null) {
            return;
        }
        LSSessionConnectionResultListener resultListener = session.getResultListener();
        try {
            if (resultListener != null) {
                resultListener.onSessionStarted(started, null, "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void notifySessionStopped(String appId, boolean successful) {
        PenSession session = service.getClient(appId);
        if (session == null) {
            return;
        }
        LSSessionConnectionResultListener resultListener = session.getResultListener();
        try {
            if (resultListener != null) {
                resultListener.onSessionStopped(successful, null, "");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the single byte into a one-element array and writes it with setPenParamRaw, with no
     * string encoding, which suits numeric properties such as the activation state. The cast
     * throws ClassCastException if the session's device is not a BleTransport, and it runs
     * whatever app owns the session.
     */
    public void setPenPropertyByte(String appId, String propertyName, byte value) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "setPenProperty() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        BaseTransport transport = deviceSession.getDevice();
        byte[] valueBytes = new byte[1];
        valueBytes[0] = value;
        PenCommands penCommands = new PenCommands();
        BleTransport bleTransport = (BleTransport) transport;
        penCommands.setPenParamRaw(propertyName, valueBytes, bleTransport);
    }

    /**
     * Has no app id or client check, so any caller can cancel a running firmware update on the
     * shared session.
     */
    @Override
    public void abortFirmwareUploadToSmartpen(String appId) {
        if (deviceSession != null) {
            deviceSession.cancelFirmwareUpdate();
        } else {
            Log.e(tag, "abortFirmwareUploadToSmartpen() - 'sdkDeviceSession' was unexpectedly 'null'.");
        }
    }

    /**
     * Checks the doc id and a non-negative deleteEachPage, then posts the archive request to the
     * service handler, so the binder call returns before anything reaches the pen. The transport
     * is read now and captured by the Runnable, so the request goes to the device that was current
     * at call time even if the session changes before the handler runs.
     */
    @Override
    public void archiveNotebook(String appId, String docId, int deleteEachPage) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }

        if ((docId == null) || (docId.isEmpty())) {

            return;
        }

        if (deleteEachPage < 0) {

            return;
        }

        if (deviceSession == null) {
            Log.e(tag, "archiveNotebook() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        String lastActiveClient = deviceSession.getPackageName();
        if (!appId.equals(lastActiveClient)) {
        }
        BaseTransport transport = deviceSession.getDevice();
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Makes a new PenCommands on each run. The cast throws ClassCastException unless the
                // transport passed in is a BleTransport.
                new PenCommands().requestPageArchive((BleTransport) transport, docId, deleteEachPage);
            }
        });
        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "archiveNotebook");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The three audio calls map recording state to pen feedback: paused sends a red flash, started
     * sends a long red flash and stopped sends red only. Each needs a registered client, and a
     * missing session is only logged.
     */
    @Override
    public void audioRecordingPaused(String appId) throws RemoteException {

        if (isValidClient("audioRecordingPaused() - ", appId)) {
            if (deviceSession != null) {
                BaseTransport transport = deviceSession.getDevice();
                PenCommands penCommands = new PenCommands();
                BleTransport bleTransport = (BleTransport) transport;
                penCommands.sendRedFlash(bleTransport);
            } else {
                Log.e(tag, "audioRecordingPaused() - 'sdkDeviceSession' was unexpectedly 'null'.");
            }
        }
    }

    @Override
    public void audioRecordingStarted(String appId) throws RemoteException {
        if (isValidClient("audioRecordingStarted() - ", appId)) {
            if (deviceSession != null) {
                BaseTransport transport = deviceSession.getDevice();
                PenCommands penCommands = new PenCommands();
                BleTransport bleTransport = (BleTransport) transport;
                penCommands.sendRedFlashLong(bleTransport);
            } else {
                Log.e(tag, "audioRecordingStarted() - 'sdkDeviceSession' was unexpectedly 'null'.");
            }
        }
    }

    @Override
    public void audioRecordingStopped(String appId) throws RemoteException {
        if (isValidClient("audioRecordingStopped() - ", appId)) {
            if (deviceSession != null) {
                BaseTransport transport = deviceSession.getDevice();
                PenCommands penCommands = new PenCommands();
                BleTransport bleTransport = (BleTransport) transport;
                penCommands.sendRedOnly(bleTransport);
            } else {
                Log.e(tag, "audioRecordingStopped() - 'sdkDeviceSession' was unexpectedly 'null'.");
            }
        }
    }

    /**
     * An empty id gives UNKNOWN_CLIENT. Otherwise the requested SDK levels decide the status. A
     * SUPPORTED result also needs fine location permission on Android 6 and later, where that
     * permission is granted at run time. Only a final SUPPORTED sets featuresSupported, which
     * startBleScan and connectToDeviceUsingRecord require. For example, supported levels with the
     * permission denied return NO_LOCATION_PERMISSION and leave the flag as it was.
     */
    @Override
    public int canSupportFeatures(String appId, int[] features) {
        int status = SupportFeaturesError.UNKNOWN_CLIENT;
        if ((appId != null) && (!appId.isEmpty())) {
            status = Utils.willSupportRequestedSDKLevels(features);
        }
        if (status == SupportFeaturesError.SUPPORTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (service.getBaseContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                   service.featuresSupported = true;
                } else {
                    status = SupportFeaturesError.NO_LOCATION_PERMISSION;
                }
            } else {
                service.featuresSupported = true;
            }
        }
        return status;
    }

    /**
     * Returns false until canSupportFeatures has succeeded. In companion mode the session's
     * current owner replaces appId, so the connect is made on the owner's behalf and under its
     * session key. If BLE is active, one of three cases applies: another owner means a reset, a
     * one-second wait and a takeover; the same owner and the same pen return true with nothing
     * sent; the same owner and a different pen mean a reset and a two-second wait. Only after that
     * is connectDevice called.
     */
    @Override
    public boolean connectToDeviceUsingRecord(String appId, LSDeviceRecord record) {
        boolean started = false;
        if (!service.featuresSupported) return started;
        if (deviceSession == null) {
            Log.e(tag, "connectToDeviceUsingRecord() - 'sdkDeviceSession' was unexpectedly 'null'.");
        } else {
            if (service.companionMode) {
                appId = deviceSession.getPackageName();

            }
            if ((appId == null) || (appId.isEmpty())) {
                return started;
            }
            if (record == null) {
                return started;
            }
            PenSession session = service.getClient(appId);
            if (session == null) {
                return started;
            }
            String deviceId = record.getDeviceID();
            if ((deviceId == null) || (deviceId.isEmpty())) {
                return started;
            }

            if (deviceSession.isBleActive()) {
                String lastClientId = deviceSession.getPackageName();
                String connectedDeviceId = deviceSession.getDisplayId();

                if (!appId.equals(lastClientId)) {

                    deviceSession.reset();

                    // The wait runs on the binder thread, so this call blocks for a second before
                    // isLinkedToApp is read and the previous owner is told.
                    sleep(1000);



                    if (deviceSession.isLinkedToApp()) {
                        notifyAppDisconnected(lastClientId);

                    }

                    // Ownership moves before connectDevice, so the new connection belongs to the
                    // requesting app and its session key.
                    deviceSession.setPackageName(appId);

                    // Attach the device session to the requesting app.
                    deviceSession.setSessionKey(session.getData());
                } else if (deviceId.equals(connectedDeviceId)) {
                    // Connected to the same pen, so no need to do anything, just return success.
                    return true;
                } else {
                    // Connected to a different pen, so disconnect first and then proceed with connecting to the new pen.
                    deviceSession.reset();
                    sleep(2000);
                }

            }
            // A record kept from the last scan is preferred. Without one, a new record is built
            // from the caller's id and label.
            DeviceRecord deviceRecord = service.deviceRecords.get(deviceId);
            if (deviceRecord != null)
                return deviceSession.connectDevice(deviceRecord);
            DeviceRecord newRecord = new DeviceRecord(record.getDeviceID(), record.getLabel());
            return deviceSession.connectDevice(newRecord);
        }
        return started;

    }

    /**
     * The companion may reset the link whoever owns it, but only when calling from this app's own
     * process. Any other registered client resets it only while it owns the session. All other
     * calls do nothing.
     */
    @Override
    public void disconnectFromBleDevice(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if ((service.getClient(appId) == null) || isForeignCompanion(appId)) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "disconnectFromBleDevice() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        if (appId.equals("com.belravan.companion")) {
            deviceSession.reset();
            return;
        } else {
            if (appId.equals(deviceSession.getPackageName())) {
                deviceSession.reset();
                return;
            }
        }
    }

    /**
     * Has no app id check. setPromptForAllPairingRequests sets the same flag inverted.
     */
    @Override
    public void enableAutoPairingMode(String appId, boolean enable) {
        if (deviceSession == null) {
            Log.e(tag, "enableAutoPairingMode() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        deviceSession.setAutoPairing(enable);
    }

    /**
     * Returns the device's transport type converted to the service's LSTransportType. It is null
     * for an empty id, a missing session or no device.
     */
    @Override
    public LSTransportType getActiveTransportType(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

            return null;
        }
        if (deviceSession == null) {
            Log.e(tag, "getActiveTransportType() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return null;
        }
        if (deviceSession.getDevice() != null) {
            return DataConverter.toTransportType(deviceSession.getDevice().getTransportType());
        }
        return null;
    }

    /**
     * Sends three requests in a fixed order: all pen info, then volume, then handshake status.
     * Unlike getPenInfo, it has no app id check and leaves the service's listener alone.
     */
    @Override
    public void getAllPenInfo(String appId) {

        if (deviceSession == null) {
            Log.e(tag, "getAllPenInfo() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        BaseTransport transport = deviceSession.getDevice();
        PenCommands penCommands = new PenCommands();
        BleTransport bleTransport = (BleTransport) transport;
        penCommands.getAllPenInfo(bleTransport);
        penCommands.getVolume(bleTransport);
        penCommands.getHandshakeStatus(bleTransport);

        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "getAllPenInfo");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns -1 both for an empty id and for a missing session, so -1 does not tell the two
     * apart. Otherwise it returns the session's count.
     */
    @Override
    public int getAllTransportsCount(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

            return -1;
        }
        if (deviceSession == null) {
            Log.e(tag, "getAllTransportsCount() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return -1;
        }
        return deviceSession.getTransportCount();
    }

    /**
     * Checks its inputs as archiveNotebook does, then posts the GUID archive request to the
     * handler with the transport captured at call time.
     */
    @Override
    public void getArchiveCounter(String appId, String guid, int deleteEachPage) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if ((guid == null) || (guid.isEmpty())) {

            return;
        }
        if (deleteEachPage < 0) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "getArchiveCounter() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        BaseTransport transport = deviceSession.getDevice();
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                new PenCommands().requestGuiArchive((BleTransport) transport, guid, deleteEachPage);
            }
        });
    }

    /**
     * Rejects negative page ids, then posts setTimeStamp with the page id as the value sent to the
     * pen.
     */
    @Override
    public void getArchiveTable(String appId, long pageId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (pageId < 0L) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "getArchiveTable() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        BaseTransport transport = deviceSession.getDevice();
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Sends the captured timestamp to the pen.
                new PenCommands().setTimeStamp((BleTransport) transport, pageId);
            }
        });
    }

    /**
     * Returns the bitmap built by PenCommands for the page and target rectangle. It returns null
     * for an empty id or a missing session.
     */
    @Override
    public Bitmap getBackgroundImage(String appId, long pageId, Rect targetRect) {
        if ((appId == null) || (appId.isEmpty())) {

            return null;
        }
        if (deviceSession == null) {
            Log.e(tag, "getPaperBackground() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return null;
        }
        BaseTransport transport = deviceSession.getDevice();
        PenCommands penCommands = new PenCommands();
        BleTransport bleTransport = (BleTransport) transport;
        return penCommands.getPageBackgroundImage(bleTransport, pageId, targetRect);
    }

    @Override
    public void getBatteryInfo(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "getBatteryInfo() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        String lastActiveId = deviceSession.getPackageName();
        if (appId.equals(lastActiveId)) {

        } else {

        }
        // Sent straight from the binder thread, whichever app owns the session.
        BaseTransport transport = deviceSession.getDevice();
        new PenCommands().requestBatteryInfo((BleTransport) transport);
    }

    /**
     * Delegates to getPenProperty, which records PEN_NAME on the caller's PenSession before the
     * request goes out.
     */
    @Override
    public void getConnectedPenName(String appId) {
        getPenProperty(appId, PenProperty.PEN_NAME.getName());
    }

    /**
     * The guid is passed on unchecked, so null or empty values reach requestDocInfoByGui.
     */
    @Override
    public void getDocumentInfo(String appId, String guid) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "getDocumentInfo() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        BaseTransport transport = deviceSession.getDevice();
        new PenCommands().requestDocInfoByGui(guid, (BleTransport) transport);
        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "getDocumentInfo");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void getDocumentList(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "getDocumentList() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        BaseTransport transport = deviceSession.getDevice();
        new PenCommands().getAllDeviceList((BleTransport) transport);

        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "getDocumentList");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Needs no session: PenCommands answers from the page id alone. getPaperCopyIndex gives the
     * same result.
     */
    @Override
    public int getNotebookCopyIndex(long pageId) {
        return new PenCommands().findPageIndex(pageId);
    }

    /**
     * The width argument is not passed on. Only height, which holds the density, picks the cover
     * size.
     */
    @Override
    public Bitmap getNotebookCoverImage(String appId, String guid, int width, int height) {
        if ((appId == null) || (appId.isEmpty())) {

            return null;
        }
        if (deviceSession == null) {
            Log.e(tag, "getNotebookCoverImage() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return null;
        }
        BaseTransport transport = deviceSession.getDevice();
        PenCommands penCommands = new PenCommands();
        BleTransport bleTransport = (BleTransport) transport;
        // LSDeviceSession passes the notebook copy and the screen density (dpi) as width and
        // height; the copies share the cover, which comes at its own size for that density.
        return penCommands.getCover(bleTransport, guid, height);
    }

    /**
     * Needs no session. getNotebookGuid and getPaperGuid both return getPageName for the page.
     */
    @Override
    public String getNotebookGuid(long pageId) {
        return new PenCommands().getPageName(pageId);
    }

    /**
     * Passes a null transport, so the location comes from the page id without asking the pen.
     * getPageLabel works the same way.
     */
    @Override
    public String getPageAfdLocation(long pageId) {
        return new PenCommands().getPageAfdLocation(null, pageId);
    }

    /**
     * Looks up the page attributes locally first. If the caller is registered and has a data
     * listener, and attributes exist, extraction and delivery are posted to the handler. Otherwise
     * the request falls back to the pen, when a session exists. An unknown client returns after
     * the lookup with nothing sent.
     */
    @Override
    public void getPageInfo(String appId, long pageId) {
        if ((appId == null) || (appId.isEmpty())) {
            return;
        }
        PenCommands penCommands = new PenCommands();
        Hashtable pageObj = penCommands.getPageAttributes(pageId);
        PenSession session = service.getClient(appId);
        if (session != null) {
            LSSessionConnectionDataListener listener = session.getDataListener();
            if ((listener == null) || (pageObj == null)) {
                Log.w(tag, "getPageInfo() - UNABLE to obtain data listener for - " + appId + " OR data from PaperLib, hence falling back on pen to get data.");
                if (deviceSession != null) {
                    penCommands.requestPageInfo(pageId, (BleTransport) deviceSession.getDevice());
                } else {
                    Log.e(tag, "getPageInfo() - ERROR: DeviceSession is null. Active app is '" + appId + ". Getting Page Info failed");
                }
            } else {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The document info is extracted before it is delivered; a failed remote
                        // callback is only printed and the info is not sent again.
                        DocumentInfo di = service.extractDocumentInfo(pageObj);
                        try {
                            listener.onDocumentInfo(di);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            return;
        }
        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "getPageInfo");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    @Override
    public String getPageLabel(long pageId) {
        return new PenCommands().getPageLabel(null, pageId);
    }

    /**
     * Returns null for an empty cause, a missing session, or a page for which PenCommands finds no
     * properties. Otherwise the property map is wrapped in a new PaperBackground.
     */
    @Override
    public PaperBackground getPaperBackground(String causeForCall, long pageId) {
        PaperBackground PaperBackgroundObj = null;
        if ((causeForCall == null) || (causeForCall.isEmpty())) {

            return null;
        }
        if (deviceSession == null) {
            Log.e(tag, "getPaperBackground() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return null;
        }
        BaseTransport transport = deviceSession.getDevice();
        HashMap<String, Object> paperBackgroundHashmap = new PenCommands().getPageProperties((BleTransport) transport, pageId);
        if (paperBackgroundHashmap == null) {

        } else {
            PaperBackgroundObj = new PaperBackground(paperBackgroundHashmap);

        }
        return PaperBackgroundObj;
    }

    @Override
    public int getPaperCopyIndex(String causeForCall, long pageId) {
        return new PenCommands().findPageIndex(pageId);
    }

    @Override
    public String getPaperGuid(String causeForCall, long pageId) {
        return new PenCommands().getPageName(pageId);
    }

    /**
     * Sends the request for the activation state, then returns service.activationState at once.
     * The return value is the cached one and does not wait for the pen's answer.
     */
    @Override
    public int getPenActivationState(String appId) {
        getPenProperty(appId, PenProperty.PEN_ACTIVATION_STATE.getName());
        return service.activationState;
    }

    /**
     * Returns the token cached by setPenActivationToken, with no pen request.
     */
    @Override
    public String getPenActivationToken(String appId) {
        return service.activationToken;
    }

    @Override
    public void getPenId(String appId) {
        getPenProperty(appId, PenProperty.PEN_ID.getName());
    }

    /**
     * Replaces the service-wide appListener for any caller. For the companion it also sets
     * pendingAppInfo for five seconds, and during that time pauseSession and resumeSession return
     * without acting. The pen requests match getAllPenInfo.
     */
    @Override
    public void getPenInfo(String appId, LSSessionConnectionDataListener dataListener) {
        service.appListener = dataListener;
        if ((appId != null) && (appId.equals("com.belravan.companion"))) {
            service.pendingAppInfo = true;
            service.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only clears the service's pending app-info flag. It has no other effect.
                    service.pendingAppInfo = false;
                }
            }, 5000);
        }
        if (deviceSession != null) {
            BaseTransport transport = deviceSession.getDevice();
            PenCommands penCommands = new PenCommands();
            BleTransport bleTransport = (BleTransport) transport;
            penCommands.getAllPenInfo(bleTransport);
            penCommands.getVolume(bleTransport);
            penCommands.getHandshakeStatus(bleTransport);
            JSONObject commands = new JSONObject();

            try {
                commands.put("name", "getPenInfo");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } else {
            Log.e(tag, "getPenInfo() - 'sdkDeviceSession' was unexpectedly 'null'.");
        }
    }

    /**
     * Only stores the listener service-wide. No scan or pen request starts here.
     */
    @Override
    public void getPenList(String appId, LSSessionConnectionDataListener dataListener) {
        service.appListener = dataListener;

    }

    /**
     * Returns the cached service.penName first. Without it, the result is the label of the pen
     * record on the current transport, or null if there is no session, transport or record.
     */
    @Override
    public String getPenName(String appId) {
        String penName = null;
        if (service.penName != null) {
            penName = service.penName;

        } else {
            if (deviceSession != null) {

                BaseTransport transport = deviceSession.getDevice();
                if (transport != null) {
                    DeviceRecord record = transport.getPenDevice();

                    if (record != null) {

                        return record.getLabel();
                    }
                }
            } else {
                Log.e(tag, "getPenName() - 'sdkDeviceSession' was unexpectedly 'null'.");
            }
            return penName;
        }

        return penName;
    }

    /**
     * Records on the caller's PenSession which PenProperty was asked for, mapped back from its
     * name, before the request is sent. The caller must be a registered client.
     */
    @Override
    public void getPenProperty(String appId, String propertyName) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        PenSession session = service.getClient(appId);
        if (session == null) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "getPenProperty() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        session.setPenProperty(PenProperty.fromName(propertyName));
        BaseTransport transport = deviceSession.getDevice();
        new PenCommands().getPenParam(propertyName, (BleTransport) transport);
    }

    /**
     * Sends the time request synchronously. There is no client check beyond a non-empty id.
     */
    @Override
    public void getPenTime(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "getPenTime() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        BaseTransport transport = deviceSession.getDevice();
        new PenCommands().getPenTime((BleTransport) transport);
        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "getPenTime");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void getSoftwareVersion(String appId) {

    }

    /**
     * These getters return shared flags as they stand: the static update-check and scan flags and
     * the service's companion mode.
     */
    @Override
    public boolean getUpdatesCheckTriggered() {
        return updatesCheckTriggered;
    }

    @Override
    public boolean isScanAndConnectByService() {
        return service.companionMode;
    }

    @Override
    public boolean isScanning() {
        return scanInProgress;
    }

    /**
     * Refused while pendingAppInfo is set. Only the owning app can pause. If the pause fails, the
     * listener gets the failure message. With no result listener the pause still happens, but
     * nobody is told.
     */
    @Override
    public void pauseSession(String appId) {

        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (service.pendingAppInfo) {

            return;
        }
        PenSession session = service.getClient(appId);
        if (session == null) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "pauseSession() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        String lastClientId = deviceSession.getPackageName();
        if (appId.equals(lastClientId)) {
            boolean status = deviceSession.pause();
            String message = "";
            if (!status) {
                message = "Session could not be paused.";

            }
            LSSessionConnectionResultListener resultListener = session.getResultListener();
            if (resultListener != null) {
                try {

                    resultListener.onSessionPaused(status, null, message);
                } catch (RemoteException e) {
                    e.printStackTrace();

                    return;
                }
                JSONObject commands = new JSONObject();
                try {
                    commands.put("name", "pauseSession");
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Each of the three query calls records queryStartTime and sets the shared queryInProgress
     * before sending. This one limits the stored table by timestamp, the next one sets the address
     * range to the single page, and the third does both.
     */
    @Override
    public void queryStrokesAfterTimestamp(String appId, long timestamp) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "queryStrokesAfterTimestamp() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        service.queryStartTime = System.currentTimeMillis();
        BaseTransport transport = deviceSession.getDevice();
        queryInProgress = true;
        new PenCommands().setTableLimit((BleTransport) transport, timestamp);
        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "queryStrokesAfterTimestamp");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void queryStrokesOnPage(String appId, long pageId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "queryStrokesOnPage() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        service.queryStartTime = System.currentTimeMillis();
        BaseTransport transport = deviceSession.getDevice();
        queryInProgress = true;
        // Passing the page id as both ends of the range limits the query to that one page.
        new PenCommands().setAddressRange((BleTransport) transport, pageId, pageId);
        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "queryStrokesOnPage");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void queryStrokesOnPageAfterTimestamp(String appId, long pageId, long timestamp) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "queryStrokesOnPageAfterTimestamp() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;

        }
        service.queryStartTime = System.currentTimeMillis();
        BaseTransport transport = deviceSession.getDevice();
        queryInProgress = true;
        new PenCommands().setAddressRangeAndTable((BleTransport) transport, pageId, pageId, timestamp);
        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "queryStrokesOnPageAfterTimestamp");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Replaces all three listeners at once, and null values are accepted. stopSession relies on
     * that to detach the companion's screens while it stays registered. Returns false for an
     * unknown client.
     */
    @Override
    public boolean registerListeners(String appId, LSDeviceSessionCallback sessionCallback, LSSessionConnectionDataListener dataListener, LSSessionConnectionResultListener resultListener) {
        PenSession session = service.getClient(appId);
        if (session == null) {

            return false;
        }
        session.setSessionCallback(sessionCallback);
        session.setDataListener(dataListener);
        session.setResultListener(resultListener);
        return true;
    }

    /**
     * Only the companion, calling from this app's own process, removes a pairing here. Any other
     * registered client passes the checks but nothing happens.
     */
    @Override
    public void removePairedDevice(String appId, byte[] deviceId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if ((service.getClient(appId) == null) || isForeignCompanion(appId)) {

            return;
        }
        if (deviceSession != null) {
            if (appId.equals("com.belravan.companion")) {
                deviceSession.removePairing(deviceId);
            }
        } else {
            Log.e(tag, "removePairedDevice() - ERROR: DeviceSession is null. Active app is '" + appId + ". Removing of paired device failed");
        }
    }

    /**
     * Valid slots are 0 to 3. The device id comes from PairedDeviceStore's pending bytes for the
     * slot, and an empty slot removes nothing. Any registered client may call this.
     */
    @Override
    public void removePairedDeviceByPos(String appId, int pairingSlot) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (service.getClient(appId) == null) {

            return;
        }
        if ((pairingSlot < 0) || (pairingSlot > 3)) {

            return;
        }
        if (deviceSession != null) {
            byte[] deviceId = PairedDeviceStore.getInstance().getPendingBytes(pairingSlot);
            if (deviceId != null) {
                deviceSession.removePairing(deviceId);
            }
        } else {
            Log.e(tag, "removePairedDeviceByPos() - ERROR: DeviceSession is null. Active app is '" + appId + ". Removing of paired device failed");
            return;
        }
    }

    /**
     * Returns early while pendingAppInfo is set, when the session is already active, or when the
     * caller has no result listener. A linked session resumes for its owner. For another app it
     * resets the link, tells the old owner it was disconnected and paused, and then hands over. An
     * unlinked session is handed over if needed and resumed. Every path that gets this far reports
     * resumed as true.
     */
    @Override
    public void resumeSession(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (service.pendingAppInfo) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "resumeSession() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;

        }
        boolean status = deviceSession.isActive();
        if (status) {

            return;
        }
        PenSession session = service.getClient(appId);
        if ((session == null) || (session.getResultListener() == null)) {

            return;
        }
        if (deviceSession.isLinkedToApp()) {
            String lastActiveClient = deviceSession.getPackageName();
            if (appId.equals(lastActiveClient)) {
                deviceSession.resume();
            } else {
                deviceSession.reset();
                notifyAppDisconnected(lastActiveClient);
                boolean paused = deviceSession.pause();
                notifySessionPaused(lastActiveClient, paused);
                deviceSession.setPackageName(appId);

                // Attach the device session to the requesting app.
                deviceSession.setSessionKey(session.getData());

                deviceSession.resume();
            }
        } else if (!deviceSession.isActive()) {
            if (!appId.equals(deviceSession.getPackageName())) {
                // The device session is currently linked to a different application so switch.
                deviceSession.setPackageName(appId);

                // Attach the device session to the requesting app.
                deviceSession.setSessionKey(session.getData());
            }
            deviceSession.resume();
        }

        notifySessionResumed(appId, true);
        JSONObject commands = new JSONObject();
        try {
            commands.put("name", "resumeSession");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Sends the new name to the pen as a string property, then keeps it as pendingPenName, which
     * is set even if the send returned early.
     */
    @Override
    public void setConnectedPenName(String appId, String penName) {
        setPenProperty(appId, PenProperty.PEN_NAME.getName(), penName);
        service.pendingPenName = penName;
    }

    /**
     * Passes the duration to the session unchanged, with no range check.
     */
    @Override
    public void setDeviceScanDuration(String appId, long scanTime) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "setDeviceScanDuration() - 'sdkDeviceSession' was unexpectedly 'null'.");

            return;

        }
        deviceSession.setScanDuration(scanTime);
    }

    /**
     * Needs a registered client and sends the left or right handedness setting to the pen.
     */
    @Override
    public void setHandOrientation(String appId, boolean leftHand) throws RemoteException {
        if (isValidClient("setHandOrientation() - ", appId)) {
            if (deviceSession != null) {
                BaseTransport transport = deviceSession.getDevice();
                PenCommands penCommands = new PenCommands();
                BleTransport bleTransport = (BleTransport) transport;
                penCommands.setHandedness(bleTransport, leftHand);
            } else {
                Log.e(tag, "setHandOrientation() - 'sdkDeviceSession' was unexpectedly 'null'.");
            }
        }
    }

    @Override
    public void setListenForNewConnections(String appId, boolean listen) {
        if ((appId == null) || (appId.isEmpty())) {
            return;

        }
        if (deviceSession == null) {
            Log.e(tag, "setListenForNewConnections() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        deviceSession.setListenForNewConnections(listen);
    }

    @Override
    public void setMaxActiveConnections(String appId, int maxConnections) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "setMaxActiveConnections() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        deviceSession.setMaxActiveConnections(maxConnections);
    }

    /**
     * The byte cast keeps only the low eight bits: 257 sends 1, while service.activationState
     * keeps 257.
     */
    @Override
    public void setPenActivationState(String appId, int activationState) {
        setPenPropertyByte(appId, PenProperty.PEN_ACTIVATION_STATE.getName(), (byte) activationState);
        service.activationState = activationState;
    }

    @Override
    public void setPenActivationToken(String appId, String token) {
        setPenProperty(appId, PenProperty.PEN_ACTIVATION_TOKEN.getName(), token);
        service.activationToken = token;
    }

    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android. A null value throws
     * NullPointerException after the checks pass.
     */
    @Override
    public void setPenProperty(String appId, String propertyName, String propertyValue) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "setPenProperty() - 'sdkDeviceSession' was unexpectedly 'null'.");

            return;

        }
        BaseTransport transport = deviceSession.getDevice();
        byte[] propertyValueBytes = propertyValue.getBytes();
        PenCommands penCommands = new PenCommands();
        BleTransport bleTransport = (BleTransport) transport;

        penCommands.setPenParamRaw(propertyName, propertyValueBytes, bleTransport);
    }

    /**
     * Inverts the flag: prompting for every request means auto-pairing is off.
     */
    @Override
    public void setPromptForAllPairingRequests(String appId, boolean prompt) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "setPromptForAllPairingRequests() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }
        deviceSession.setAutoPairing(!prompt);
    }

    /**
     * Companion mode is read by isScanAndConnectByService and makes connectToDeviceUsingRecord act
     * for the session's owner.
     */
    @Override
    public void setScanAndConnectByService(boolean scanAndConnect) {
        service.companionMode = scanAndConnect;

    }

    @Override
    public void setSoundOnSetting(String causeForCall, boolean soundOn) throws RemoteException {
        if (isValidClient("setSoundOnSetting() - ", causeForCall)) {
            if (deviceSession != null) {
                BaseTransport transport = deviceSession.getDevice();
                PenCommands penCommands = new PenCommands();
                BleTransport bleTransport = (BleTransport) transport;
                penCommands.setAudioEnabled(bleTransport, soundOn);
                return;
            }
            Log.e(tag, "setSoundOnSetting() - 'sdkDeviceSession' was unexpectedly 'null'.");
        }
    }

    @Override
    public void setUpdatesCheckTriggered(boolean triggered) {
        updatesCheckTriggered = triggered;

    }

    @Override
    public void showPenRegistrationView(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

        }
    }

    @Override
    public void showPenSettingsView(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

        }
    }

    /**
     * Resets the session's firmware state with no app check.
     */
    @Override
    public void skipFirmwareUploadToSmartpen(String appId) {
        if (deviceSession != null) {
            deviceSession.resetFirmwareState();
        } else {
            Log.e(tag, "skipFirmwareUploadToSmartpen() - 'sdkDeviceSession' was unexpectedly 'null'.");
        }
    }

    /**
     * Needs features to be supported and no scan running. The device records are cleared before
     * the scan starts. scanInProgress takes startScan's result, so a failed start or a missing
     * session leaves it false and a later call can try again.
     */
    @Override
    public void startBleScan(String appId) {

        if ((appId == null) || (appId.isEmpty())) {

            return;

        }
        if (!service.featuresSupported) {
            return;
        }

        if (scanInProgress) {
            return;

        }
        service.clearDeviceRecords();
        boolean status = false;
        if (deviceSession != null) {
            status = deviceSession.startScan();
        } else {
            Log.e(tag, "startBleScan() - sdkDeviceSession is null!");
        }
        scanInProgress = status;

    }

    /**
     * Starting sends both feedback kinds so the pen can be found, and stopping sends no feedback.
     * Both need a registered client.
     */
    @Override
    public void startFindingConnectedPen(String appId) throws RemoteException {
        if (isValidClient("startFindingConnectedPen() - ", appId)) {
            if (deviceSession != null) {
                BaseTransport transport = deviceSession.getDevice();
                new PenCommands().sendBothFeedback((BleTransport) transport);
            } else {
                Log.e(tag, "startFindingConnectedPen() - 'sdkDeviceSession' was unexpectedly 'null'.");
            }
        }
    }

    /**
     * Starts the update with no app check.
     */
    @Override
    public void startFirmwareUploadToSmartpen(String appId) {
        if (deviceSession != null) {
            deviceSession.startFirmwareUpdate();
        } else {
            Log.e(tag, "startFirmwareUploadToSmartpen() - 'sdkDeviceSession' was unexpectedly 'null'.");
        }
    }

    /**
     * lastEventTime is stamped before any check, so rejected calls also update it. All three
     * listeners are required. An unregistered app is registered and then looked up again. The
     * listeners are stored before any branch runs, so every notify below reaches this call's
     * listeners.
     */
    @Override
    public void startSession(String appId, byte[] deviceId, LSDeviceSessionCallback sessionCallback, LSSessionConnectionDataListener dataListener, LSSessionConnectionResultListener resultListener) {
        service.lastEventTime = System.currentTimeMillis();
        if ((appId == null) || (appId.isEmpty())) {

            return;

        }
        if ((sessionCallback == null) || (dataListener == null) || (resultListener == null)) {

            return;

        }


        PenSession session = service.getClient(appId);
        if (session == null) {
            // Register the app as a new client.
            service.registerClientIfAbsent(appId, deviceId);
            session = service.getClient(appId);
        }
        if (session == null) {
            return;
        }

        registerListeners(appId, sessionCallback, dataListener, resultListener);

        if ((deviceSession == null) || ((deviceSession.getDevice() == null) && (deviceSession.getCallback() == null))) {
            // Create the device session on first use, and anew once the owner's stopSession closed it
            // (close() drops its transport and callback) while the service stayed bound.
            deviceSession = new DeviceSession(service, deviceId, appId);
        }

        // The companion (the pen screens) joins the session of another client rather than taking it,
        // pen or no pen, so the pens it connects stay that client's.
        String owner = deviceSession.getPackageName();
        // True only when the companion calls while another app owns the session and that app is
        // still a registered client. Such a join goes into the first branch even if the session is
        // not linked.
        boolean companionJoins = "com.belravan.companion".equals(appId) && !appId.equals(owner) && service.getClient(owner) != null;
        if (deviceSession.isLinkedToApp() || companionJoins) {

            String lastClientId = deviceSession.getPackageName();
            if (!appId.equals(lastClientId)) {

                // The companion only resumes and is told the session started and resumed. There is
                // no reset and the owner stays the same, so the pen link and session key stay with
                // the other client.
                if ("com.belravan.companion".equals(appId)) {
                    deviceSession.resume();
                    notifySessionStarted("com.belravan.companion", true);
                    notifySessionResumed("com.belravan.companion", true);

                } else {

                    // Any other app takes over a linked session: the link is reset, the old owner
                    // is told it was disconnected, and ownership and key move. The attach result
                    // becomes the started flag.
                    deviceSession.reset();
                    notifyAppDisconnected(lastClientId);


                    deviceSession.setPackageName(appId);

                    // Attach the device session to the requesting app.
                    deviceSession.setSessionKey(session.getData());

                    boolean attached = deviceSession.attachCallback(service);
                    notifySessionStarted(appId, attached);
                    deviceSession.resume();
                    notifySessionResumed(appId, true);
                }
            } else {
                // Already linked to this app: its new listeners hear of the running session.
                notifySessionStarted(appId, true);
                notifySessionResumed(appId, true);
            }
        } else if (deviceSession.isActive()) {
            // Active but not linked: the old owner is told it was paused, but not disconnected,
            // before the takeover.
            String lastClientId = deviceSession.getPackageName();
            if (!appId.equals(lastClientId)) {

                deviceSession.reset();

                boolean paused = deviceSession.pause();
                notifySessionPaused(lastClientId, paused);

                deviceSession.setPackageName(appId);

                // Attach the device session to the requesting app.
                deviceSession.setSessionKey(session.getData());


                boolean attached = deviceSession.attachCallback(service);
                notifySessionStarted(appId, attached);

                deviceSession.resume();
                notifySessionResumed(appId, true);
            } else {
                notifySessionStarted(appId, true);
                notifySessionResumed(appId, true);
            }
        } else {
            // Neither linked nor active. Here the key set on a switch is the caller's deviceId
            // argument, not the PenSession data used in the other branches.
            String connectedAppId = deviceSession.getPackageName();
            if (!connectedAppId.equals(appId)) {
                // The session was started for a different app, so disconnect from this one and connect to the other.
                deviceSession.reset();
                deviceSession.setSessionKey(deviceId);
                deviceSession.setPackageName(appId);

                boolean attached = deviceSession.attachCallback(service);

                notifySessionStarted(appId, attached);



                boolean resumed = false;
                resumed = deviceSession.resume();

                notifySessionResumed(appId, resumed);
            } else {
                // The same owner attaches the callback again, and its result is reported as
                // started.
                notifySessionStarted(appId, deviceSession.attachCallback(service));
                deviceSession.resume();
                notifySessionResumed(appId, true);
            }
        }

        JSONObject commands = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            commands.put("name", "startSession");
            commands.put("appId", appId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

    }

    @Override
    public void stopBleScan(String appId) {

        if ((appId == null) || (appId.isEmpty())) {
            return;

        }
        if (deviceSession != null) {
            deviceSession.stopScan();
        } else {
            Log.e(tag, "startBleScan() - sdkDeviceSession is null!");
        }
        scanInProgress = false;

    }

    @Override
    public void stopFindingConnectedPen(String appId) throws RemoteException {
        if (isValidClient("stopFindingConnectedPen() - ", appId)) {
            if (deviceSession != null) {
                BaseTransport transport = deviceSession.getDevice();
                new PenCommands().sendNoFeedback((BleTransport) transport);
            } else {
                Log.e(tag, "stopFindingConnectedPen() - 'sdkDeviceSession' was unexpectedly 'null'.");
            }
        }
    }

    /**
     * Only the owning app tears down the link, and whether the owner is told it was disconnected
     * or paused depends on the BLE, linked and active state. close() leaves the session without
     * transport or callback, and startSession checks for that to build a new one. Any registered
     * caller is reported stopped as true, even when it was not the owner.
     */
    @Override
    public void stopSession(String appId) {
        if ((appId == null) || (appId.isEmpty())) {
            return;
        }
        PenSession session = service.getClient(appId);
        if (session == null) {
            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "stopSession() - 'sdkDeviceSession' was unexpectedly 'null'.");
            return;
        }

        String lastClientId = deviceSession.getPackageName();
        if (appId.equals(lastClientId)) {
            if (deviceSession.isBleActive()) {
                if (deviceSession.isLinkedToApp()) {
                    deviceSession.reset();
                    notifyAppDisconnected(lastClientId);
                    boolean suspended = deviceSession.pause();
                    notifySessionPaused(lastClientId, suspended);
                } else if (deviceSession.isActive()) {
                    deviceSession.reset();
                    notifyAppDisconnected(lastClientId);
                    boolean suspended = deviceSession.pause();
                    notifySessionPaused(lastClientId, suspended);
                } else {
                    deviceSession.reset();
                    boolean suspended = deviceSession.pause();
                }
            } else if (deviceSession.isActive()) {
                boolean suspended = deviceSession.pause();
                notifySessionPaused(lastClientId, suspended);
            }
            deviceSession.close();
        }
        notifySessionStopped(appId, true);
        // The companion stays the client the service registered at its start, only without the
        // closed screens' listeners, so the next screens' calls still reach the pen.
        if ("com.belravan.companion".equals(appId)) {
            // Only the companion's listeners are cleared. Every other app is removed from the
            // client table.
            registerListeners(appId, null, null, null);
        } else {
            service.removeClient(appId);
        }

    }

    /**
     * The companion, calling from this app's own process, may unpair the pen whoever owns the
     * session. Another registered client may do so only while it owns the session.
     */
    @Override
    public void unpairThePen(String appId) {
        if ((appId == null) || (appId.isEmpty())) {

            return;
        }
        if ((service.getClient(appId) == null) || isForeignCompanion(appId)) {

            return;
        }
        if (deviceSession == null) {
            Log.e(tag, "unpairThePen() - ERROR: DeviceSession is null. Active app is '" + appId + ". Unpairing failed");
            return;

        }
        if (appId.equals("com.belravan.companion")) {
            deviceSession.unpair();
        } else {
            String activeAppId = deviceSession.getPackageName();
            if (appId.equals(activeAppId)) {
                deviceSession.unpair();

            }
        }
    }
}
