package com.belravan.companion.helpers;

import android.os.IBinder;
import android.os.RemoteException;

import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.BatteryInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.DocumentListItem;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.data.PenTime;
import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener;
import com.belravan.android.sdkservice.lsdatastore.data.events.ArchiveEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.DataQueryEndEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;
import com.belravan.companion.Log;

import java.util.List;

/**
 * Adapts the SDK's LSSessionConnectionDataListener to a CallbackHandler: each callback first
 * writes a debug line describing its payload, then event callbacks hand the event to the single
 * handleEvent sink, while the archive table, document info and pen info go to their own methods.
 * Battery info, document lists, pen properties, pen time, property-set results and archive ids or
 * counters are logged and go no further.
 */
public class LSSessionConnectionDataListenerHandler implements LSSessionConnectionDataListener {

    private static final String TAG = LSDeviceSessionCallback.class.getName();

    private CallbackHandler callbackHandler;

    public LSSessionConnectionDataListenerHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Shared log fragment for events: getEventType() must be non-null because toString() is called
     * on it, while null event data prints as the text null through string concatenation.
     */
    private String genericEventLog(Event event) {
        return "timestamp=" + event.getEventTimestamp()
                + ", type=" + event.getEventType().toString()
                + ", data=" + event.getEventData();
    }

    @Override
    public IBinder asBinder() {
        Log.d(TAG, "asBinder: ");
        // Returns null, so no Binder object backs this listener.
        return null;
    }

    @Override
    public void onArchive(int aArchiveId) throws RemoteException {
        Log.d(TAG, "Archive: " + aArchiveId);
    }

    @Override
    public void onArchiveCounter(int aCounter) throws RemoteException {
        Log.d(TAG, "ArchiveCounter: " + aCounter);
    }

    @Override
    public void onArchiveEvent(LSDeviceSession aLSDeviceSession, ArchiveEvent aArchiveEvent) throws RemoteException {
        // Logging runs before forwarding, so if building the message throws, for example from
        // toString() on the event, handleEvent is never called for that event.
        Log.d(TAG, "ArchiveEvent: " + genericEventLog(aArchiveEvent)
                + ", ArchiveEvent=" + aArchiveEvent.toString());
        callbackHandler.handleEvent(aLSDeviceSession, aArchiveEvent);
    }

    @Override
    public void onArchiveTable(List<ArchiveInfo> aArchiveList) throws RemoteException {
        // Each entry is wrapped and followed by a comma, so two entries log as
        // ArchiveInfo{a},ArchiveInfo{b}, and an empty list logs an empty suffix yet is still
        // forwarded; a null list throws in the loop before reaching the CallbackHandler.
        StringBuilder s = new StringBuilder();
        for (ArchiveInfo lp : aArchiveList) {
            s.append("ArchiveInfo{").append(lp.toString()).append("},");
        }
        Log.d(TAG, "ArchiveTable: " + s);
        callbackHandler.onArchiveTable(aArchiveList);
    }

    @Override
    public void onBatteryInfo(BatteryInfo aBatteryInfo) throws RemoteException {
        // Battery info stops here: it is logged via toString() and not passed to the
        // CallbackHandler.
        Log.d(TAG, "BatteryInfo: " + aBatteryInfo.toString());
    }

    @Override
    public void onButtonEvent(LSDeviceSession aLSDeviceSession, ButtonEvent aButtonEvent) throws RemoteException {
        Log.d(TAG, "ButtonEvent: " + genericEventLog(aButtonEvent));
        callbackHandler.handleEvent(aLSDeviceSession, aButtonEvent);
    }

    @Override
    public void onCommandResponse(LSDeviceSession aLSDeviceSession, Event aCommandResponse) throws RemoteException {
        // Command responses arrive as plain Event objects and share handleEvent with every other
        // event kind, so the receiver tells them apart only by the event's own type.
        Log.d(TAG, "CommandResponse: " + genericEventLog(aCommandResponse));
        callbackHandler.handleEvent(aLSDeviceSession, aCommandResponse);
    }

    @Override
    public void onDataEvent(LSDeviceSession aLSDeviceSession, Event aDataEvent) throws RemoteException {
        Log.d(TAG, "DataEvent: " + genericEventLog(aDataEvent));
        callbackHandler.handleEvent(aLSDeviceSession, aDataEvent);
    }

    @Override
    public void onDataQueryEndEvent(LSDeviceSession aLSDeviceSession, DataQueryEndEvent aDataQueryEndEvent) throws RemoteException {
        Log.d(TAG, "DataQueryEndEvent: " + genericEventLog(aDataQueryEndEvent)
                + ", DataQueryEndEvent=" + aDataQueryEndEvent.toString());
        callbackHandler.handleEvent(aLSDeviceSession, aDataQueryEndEvent);
    }

    @Override
    public void onDocumentInfo(DocumentInfo aDocInfo) throws RemoteException {
        // The boolean overload of toString is used for the log line; the same object is then
        // forwarded.
        Log.d(TAG, "DocumentInfo: " + aDocInfo.toString(true));
        callbackHandler.onDocumentInfo(aDocInfo);
    }

    @Override
    public void onDocumentList(List<DocumentListItem> aDocuments) throws RemoteException {
        // Built like the archive table string, but the list is only logged; the application never
        // receives the document list.
        StringBuilder s = new StringBuilder();
        for (DocumentListItem lp : aDocuments) {
            s.append("DocumentListItem{").append(lp.toString()).append("},");
        }
        Log.d(TAG, "DocumentList: " + s);
    }

    @Override
    public void onPageEvent(LSDeviceSession aLSDeviceSession, PageEvent aPageEvent) throws RemoteException {
        Log.d(TAG, "PageEvent: " + genericEventLog(aPageEvent));
        callbackHandler.handleEvent(aLSDeviceSession, aPageEvent);
    }

    @Override
    public void onPenInfo(PenInfo aPenInfo) throws RemoteException {
        Log.d(TAG, "PenInfo: " + aPenInfo.toString());
        callbackHandler.onPenInfo(aPenInfo);
    }

    @Override
    public void onPenProperty(String aKey, String aValue) throws RemoteException {
        Log.d(TAG, "PenProperty: " + aKey + ", " + aValue);
    }

    @Override
    public void onPenTime(PenTime aPenTime) throws RemoteException {
        Log.d(TAG, "PenTime: " + aPenTime.toString());
    }

    @Override
    public void onPropertySet(boolean aSuccess) throws RemoteException {
        Log.d(TAG, "PropertySet: " + aSuccess);
    }

    @Override
    public void onStrokeEvent(LSDeviceSession aLSDeviceSession, StrokeEvent aStrokeEvent) throws RemoteException {
        // getStroke() must return non-null, since its toString() is part of the log line evaluated
        // before the event is forwarded.
        Log.d(TAG, "StrokeEvent: " + genericEventLog(aStrokeEvent) +
                ", Stroke=" + aStrokeEvent.getStroke().toString());
        callbackHandler.handleEvent(aLSDeviceSession, aStrokeEvent);
    }
}
