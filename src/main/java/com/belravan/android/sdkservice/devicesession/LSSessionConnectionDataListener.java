package com.belravan.android.sdkservice.devicesession;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.BatteryInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.DocumentListItem;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.data.PenTime;
import com.belravan.android.sdkservice.lsdatastore.data.events.ArchiveEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.DataQueryEndEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;

import java.util.List;

/** <code>LSSessionConnectionDataListener</code> is a callback interface through which the SDK service
 * delivers pen data (strokes, pages, buttons, archives) and the answers to pen queries of an
 * {@link LSDeviceSession}.
 */
public interface LSSessionConnectionDataListener extends IInterface {

	public static abstract class Stub extends Binder implements LSSessionConnectionDataListener {

		private static final String DESCRIPTOR = "com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. The service and its clients share one process, so a binder
		 * from this process returns the Stub itself; no other binder is served.
		 */
		public static LSSessionConnectionDataListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof LSSessionConnectionDataListener))
				return (LSSessionConnectionDataListener) iin;
			return null;
		}

		public IBinder asBinder() {
			return this;
		}
	}

	void onArchive(int retCode) throws RemoteException;

	void onArchiveCounter(int totalArchives) throws RemoteException;

	void onArchiveEvent(LSDeviceSession session, ArchiveEvent archiveEvent) throws RemoteException;

	void onArchiveTable(List<ArchiveInfo> table) throws RemoteException;

	void onBatteryInfo(BatteryInfo batteryInfo) throws RemoteException;

	void onButtonEvent(LSDeviceSession session, ButtonEvent buttonEvent) throws RemoteException;

	void onCommandResponse(LSDeviceSession session, Event event) throws RemoteException;

	void onDataEvent(LSDeviceSession session, Event capturedData) throws RemoteException;

	void onDataQueryEndEvent(LSDeviceSession session, DataQueryEndEvent dataQueryEndEvent) throws RemoteException;

	void onDocumentInfo(DocumentInfo documentInfo) throws RemoteException;

	void onDocumentList(List<DocumentListItem> documentList) throws RemoteException;

	void onPageEvent(LSDeviceSession session, PageEvent pageEvent) throws RemoteException;

	void onPenInfo(PenInfo penInfo) throws RemoteException;

	void onPenProperty(String name, String value) throws RemoteException;

	void onPenTime(PenTime penTime) throws RemoteException;

	void onPropertySet(boolean success) throws RemoteException;

	void onStrokeEvent(LSDeviceSession session, StrokeEvent strokeEvent) throws RemoteException;
}
