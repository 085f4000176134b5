package com.belravan.android.sdkservice;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.data.PaperBackground;
import com.belravan.android.sdkservice.transport.LSTransportType;

/** <code>SdkApi</code> is the interface of the SDK service: the binder the service hands out
 * implements it, and clients obtain it with {@link Stub#asInterface(IBinder)}.
 */
public interface SdkApi extends IInterface {

	public static abstract class Stub extends Binder implements SdkApi {

		private static final String DESCRIPTOR = "com.belravan.android.sdkservice.SdkApi";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. Clients bind the service of their own process, so a binder
		 * from this process returns the Stub itself; no other binder is served.
		 */
		public static SdkApi asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof SdkApi))
				return (SdkApi) iin;
			return null;
		}

		public IBinder asBinder() {
			return this;
		}
	}

	void abortFirmwareUploadToSmartpen(String appId) throws RemoteException;

	void archiveNotebook(String appId, String docId, int deleteEachPage) throws RemoteException;

	void audioRecordingPaused(String appId) throws RemoteException;

	void audioRecordingStarted(String appId) throws RemoteException;

	void audioRecordingStopped(String appId) throws RemoteException;

	int canSupportFeatures(String appId, int[] features) throws RemoteException;

	boolean connectToDeviceUsingRecord(String appId, LSDeviceRecord record) throws RemoteException;

	void disconnectFromBleDevice(String appId) throws RemoteException;

	void enableAutoPairingMode(String appId, boolean enable) throws RemoteException;

	LSTransportType getActiveTransportType(String appId) throws RemoteException;

	void getAllPenInfo(String appId) throws RemoteException;

	int getAllTransportsCount(String appId) throws RemoteException;

	void getArchiveCounter(String appId, String guid, int deleteEachPage) throws RemoteException;

	void getArchiveTable(String appId, long pageId) throws RemoteException;

	Bitmap getBackgroundImage(String appId, long pageId, Rect targetRect) throws RemoteException;

	void getBatteryInfo(String appId) throws RemoteException;

	void getConnectedPenName(String appId) throws RemoteException;

	void getDocumentInfo(String appId, String guid) throws RemoteException;

	void getDocumentList(String appId) throws RemoteException;

	int getNotebookCopyIndex(long pageId) throws RemoteException;

	Bitmap getNotebookCoverImage(String appId, String guid, int width, int height) throws RemoteException;

	String getNotebookGuid(long pageId) throws RemoteException;

	String getPageAfdLocation(long pageId) throws RemoteException;

	void getPageInfo(String appId, long pageId) throws RemoteException;

	String getPageLabel(long pageId) throws RemoteException;

	PaperBackground getPaperBackground(String causeForCall, long pageId) throws RemoteException;

	int getPaperCopyIndex(String causeForCall, long pageId) throws RemoteException;

	String getPaperGuid(String causeForCall, long pageId) throws RemoteException;

	int getPenActivationState(String appId) throws RemoteException;

	String getPenActivationToken(String appId) throws RemoteException;

	void getPenId(String appId) throws RemoteException;

	void getPenInfo(String appId, LSSessionConnectionDataListener dataListener) throws RemoteException;

	void getPenList(String appId, LSSessionConnectionDataListener dataListener) throws RemoteException;

	String getPenName(String appId) throws RemoteException;

	void getPenProperty(String appId, String propertyName) throws RemoteException;

	void getPenTime(String appId) throws RemoteException;

	void getSoftwareVersion(String appId) throws RemoteException;

	boolean getUpdatesCheckTriggered() throws RemoteException;

	boolean isScanAndConnectByService() throws RemoteException;

	boolean isScanning() throws RemoteException;

	void pauseSession(String appId) throws RemoteException;

	void queryStrokesAfterTimestamp(String appId, long timestamp) throws RemoteException;

	void queryStrokesOnPage(String appId, long pageId) throws RemoteException;

	void queryStrokesOnPageAfterTimestamp(String appId, long pageId, long timestamp) throws RemoteException;

	boolean registerListeners(String appId, LSDeviceSessionCallback sessionCallback,
			LSSessionConnectionDataListener dataListener, LSSessionConnectionResultListener resultListener) throws RemoteException;

	void removePairedDevice(String appId, byte[] deviceId) throws RemoteException;

	void removePairedDeviceByPos(String appId, int pairingSlot) throws RemoteException;

	void resumeSession(String appId) throws RemoteException;

	void setConnectedPenName(String appId, String penName) throws RemoteException;

	void setDeviceScanDuration(String appId, long scanTime) throws RemoteException;

	void setHandOrientation(String appId, boolean leftHand) throws RemoteException;

	void setListenForNewConnections(String appId, boolean listen) throws RemoteException;

	void setMaxActiveConnections(String appId, int maxConnections) throws RemoteException;

	void setPenActivationState(String appId, int activationState) throws RemoteException;

	void setPenActivationToken(String appId, String token) throws RemoteException;

	void setPenProperty(String appId, String propertyName, String propertyValue) throws RemoteException;

	void setPromptForAllPairingRequests(String appId, boolean prompt) throws RemoteException;

	void setScanAndConnectByService(boolean scanAndConnect) throws RemoteException;

	void setSoundOnSetting(String causeForCall, boolean soundOn) throws RemoteException;

	void setUpdatesCheckTriggered(boolean triggered) throws RemoteException;

	void showPenRegistrationView(String appId) throws RemoteException;

	void showPenSettingsView(String appId) throws RemoteException;

	void skipFirmwareUploadToSmartpen(String appId) throws RemoteException;

	void startBleScan(String appId) throws RemoteException;

	void startFindingConnectedPen(String appId) throws RemoteException;

	void startFirmwareUploadToSmartpen(String appId) throws RemoteException;

	void startSession(String appId, byte[] deviceId, LSDeviceSessionCallback sessionCallback,
			LSSessionConnectionDataListener dataListener, LSSessionConnectionResultListener resultListener) throws RemoteException;

	void stopBleScan(String appId) throws RemoteException;

	void stopFindingConnectedPen(String appId) throws RemoteException;

	void stopSession(String appId) throws RemoteException;

	void unpairThePen(String appId) throws RemoteException;
}
