package com.belravan.companion.helpers;

import android.os.RemoteException;

import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.transport.LSTransport;

import java.util.List;

/**
 * Application-side receiver for SDK callbacks: LSDeviceSessionCallbackHandler and
 * LSSessionConnectionDataListenerHandler each log their callbacks and forward a subset here.
 */
public interface CallbackHandler {
    /**
     * Report a session start or resume with a success flag, the session and its key.
     */
    void onSessionResumed(boolean success, LSDeviceSession lsDeviceSession, String sessionKey);
    void onSessionStarted(boolean success, LSDeviceSession lsDeviceSession, String sessionKey);

    /**
     * handleEvent is the single sink for every event kind the data listener forwards (archive,
     * button, command response, data, query end, page, stroke), so an implementation distinguishes
     * them by the event itself.
     */
    void onArchiveTable(List<ArchiveInfo> archiveList) throws RemoteException;
    void handleEvent(LSDeviceSession lsDeviceSession, Event event);
    void onDocumentInfo(DocumentInfo documentInfo);
    void onPenInfo(PenInfo penInfo);

    /**
     * Device lifecycle notifications forwarded from LSDeviceSessionCallbackHandler; a
     * RemoteException from the methods declaring it propagates back through that adapter.
     */
    void onDeviceAutoPaired(LSDeviceSession lsDeviceSession, LSDeviceRecord deviceRecord);
    void onDeviceObserved(LSDeviceSession lsDeviceSession, LSDeviceRecord deviceRecord, LSTransport lsTransport) throws RemoteException;
    void onDisconnectedDevice(LSDeviceSession lsDeviceSession, LSDeviceConnection lsDeviceConnection);
    void onOpenedDeviceEvent(LSDeviceSession lsDeviceSession, LSDeviceRecord deviceRecord, LSDeviceConnection lsDeviceConnection) throws RemoteException;
    void onScanningStopped(LSDeviceSession lsDeviceSession, LSDeviceConnection lsDeviceConnection);
}
