package com.belravan.android.sdkservice.devicesession;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.transport.LSTransport;

/** <code>LSDeviceSessionCallback</code> is a callback interface through which the SDK service reports
 * device scanning, pairing, connection and firmware update events of an {@link LSDeviceSession}.
 */
public interface LSDeviceSessionCallback extends IInterface {

	public static abstract class Stub extends Binder implements LSDeviceSessionCallback {

		private static final String DESCRIPTOR = "com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. The service and its clients share one process, so a binder
		 * from this process returns the Stub itself; no other binder is served.
		 */
		public static LSDeviceSessionCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof LSDeviceSessionCallback))
				return (LSDeviceSessionCallback) iin;
			return null;
		}

		public IBinder asBinder() {
			return this;
		}
	}

	boolean onAttemptedConnection(LSDeviceSession session, LSDeviceRecord deviceRecord, LSTransport transport)
			throws RemoteException;

	void onClosedDevice(LSDeviceSession session, LSDeviceConnection connection) throws RemoteException;

	boolean onConnectedDevice(LSDeviceSession session, LSDeviceConnection connection) throws RemoteException;

	boolean onConnectedDeviceEvent(LSDeviceSession session, LSDeviceRecord deviceRecord, LSDeviceConnection connection)
			throws RemoteException;

	void onDeviceAutoPaired(LSDeviceSession session, LSDeviceRecord deviceRecord) throws RemoteException;

	void onDeviceObserved(LSDeviceSession session, LSDeviceRecord deviceRecord, LSTransport transport)
			throws RemoteException;

	void onDisconnectedDevice(LSDeviceSession session, LSDeviceConnection connection) throws RemoteException;

	void onFirmwareInstallComplete() throws RemoteException;

	void onFirmwareInstallStart() throws RemoteException;

	void onFirmwareUpdateComplete() throws RemoteException;

	void onFirmwareUpdateDisconnect() throws RemoteException;

	void onFirmwareUpdateFailed(String reason) throws RemoteException;

	void onFirmwareUpdateStart(boolean required, String updateVersion, String previousVersion) throws RemoteException;

	void onFirmwareUpdateUpdate(int numSectors, int totalSectors, float percentComplete) throws RemoteException;

	void onFirmwareVersionUpdate(String oldVersion, String newVersion, boolean updateAvailable) throws RemoteException;

	void onOpenedDevice(LSDeviceSession session, LSDeviceConnection connection) throws RemoteException;

	void onOpenedDeviceEvent(LSDeviceSession session, LSDeviceRecord deviceRecord, LSDeviceConnection connection)
			throws RemoteException;

	void onPairingTableFull(LSDeviceSession session, LSDeviceRecord deviceRecord) throws RemoteException;

	boolean onPresentingModalAlert(LSDeviceSession session, String location) throws RemoteException;

	void onScanningStopped(LSDeviceSession session, LSDeviceConnection connection) throws RemoteException;

	void onStateChanged(LSDeviceSession session, LSTransport transport, boolean state) throws RemoteException;

	void onUpdatedDeviceRecordsDeviceSession(LSDeviceSession session, LSDeviceRecord deviceRecord,
			LSDeviceConnection connection) throws RemoteException;
}
