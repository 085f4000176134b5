package com.belravan.android.sdkservice.devicesession;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.belravan.android.sdkservice.SdkApi;
import com.belravan.android.sdkservice.SupportFeaturesError;
import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.BatteryInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.DocumentListItem;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.data.PenProperty;
import com.belravan.android.sdkservice.data.PenTime;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.data.PaperBackground;
import com.belravan.android.sdkservice.lsdatastore.data.events.ArchiveEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.DataQueryEndEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;
import com.belravan.android.sdkservice.transport.LSTransport;
import com.belravan.android.sdkservice.transport.LSTransportType;

import java.util.Date;
import java.util.List;

/**
 * 
 * <p>LSDeviceSession is the device session object used to maintain a connection   
 * to the BelraVan SDK service.  In order to use this SDK, you must 
 * {@link #startSession(LSDeviceSessionCallback, LSSessionConnectionDataListener, LSSessionConnectionResultListener)}
 * prior to issuing any commands.  After a device session has been successfully started
 * you will be able to utilize BLE connectivity management methods such as scanning, connecting, disconnecting, and 
 * removing paired devices through the SDK service.</p>
 * 
 * @see LSDeviceSessionCallback
 * @see LSSessionConnectionDataListener
 * @see LSSessionConnectionResultListener
 */
public class LSDeviceSession implements Parcelable {

	private static final String ACTION_SHOW_PEN_LIST = "com.belravan.android.sdk.service.SHOW_PEN_LIST";
	private static final String ACTION_SHOW_PEN_REGISTRATION = "com.belravan.android.sdk.service.SHOW_PEN_REGISTRATION";
	private static final String ACTION_SHOW_PEN_SETTINGS = "com.belravan.android.sdk.service.SHOW_PEN_SETTINGS";
	private static final String ACTION_SCAN_AND_CONNECT = "com.belravan.android.sdk.service.SCAN_AND_CONNECT";
	private static final String ACTION_START_SDK_SERVICE = "com.belravan.android.sdk.service.START";
	private static final String ACTION_STOP_SDK_SERVICE = "com.belravan.android.sdk.service.STOP";
	private static final String SDK_SERVICE_CLASSNAME = "com.belravan.android.sdk.service.SDKService";
	private static final String HOCKEYAPP_BASE_URL = "https://rink.hockeyapp.net/api/2/apps/";
	private static final boolean DEBUG_LOG = false;

	private static final String TAG = LSDeviceSession.class.getSimpleName() + " (SDKAPI)";

	public static final Parcelable.Creator<LSDeviceSession> CREATOR = new Parcelable.Creator<LSDeviceSession>() {
		@Override
		public LSDeviceSession createFromParcel(final Parcel in) {
			return new LSDeviceSession(in);
		}

		@Override
		public LSDeviceSession[] newArray(final int size) {
			return new LSDeviceSession[size];
		}
	};

	public static final int REQUEST_ENABLE_BT = 5;

	private Context context = null;

	/**
	 * Seconds. The scan throttle multiplies it by 1000 to compare it with milliseconds.
	 */
	private long deviceScanDuration = 30;
	private byte[] authToken = null;
	private boolean enableAutoPairing = true;
	private String serverEnvironment = null;
	private String appId = null;
	private boolean isScanning = false;
	private boolean connectedToSdk = false;
	private boolean sessionStarted = false;
	private boolean sessionPaused = false;
	private boolean sessionResumed = false;
	private boolean penConnected = false;
	private boolean trackObservedDevices = false;
	private int maxActiveConnections = 0;
	private boolean listenForNewConnections = false;
	private boolean promptForAllPairingRequests = false;
	private boolean showingServiceAppUI = false;
	/**
	 * Wall-clock milliseconds of the last scan-and-connect launch; 0 means none is pending.
	 */
	private long lastScanStartTime = 0;

	// Service.
	private SdkApi sdkApi = null;

	// Callbacks.
	private LSDeviceSessionCallback callback = null;
	private LSSessionConnectionDataListener dataListener = null;
	private LSSessionConnectionResultListener connectionResultListener = null;

	// State.
	private LSDeviceSessionState state = LSDeviceSessionState.LSSessionState_Inactive;

	// Command Interface.
	private ICommandTransport commandTransport = new ICommandTransport() {

		/**
		 * Helper method to log a verbal error message if the SdkApi is
		 * null.
		 */
		private void logNullSdkApi() {
			// Frame 3 names the caller only while this helper is called directly from the command
			// method; putting another method between them shifts the frame and logs the wrong
			// name.
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String methodName = stack[3].getMethodName(); // Index of 3 is the
															// parent method.
			Log.e(TAG, methodName + "() - The SdkApi object was 'null'. Unable to issue command.");
		}

		@Override
		public synchronized void audioRecordingPaused() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.audioRecordingPaused(appId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void audioRecordingStarted() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.audioRecordingStarted(appId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void audioRecordingStopped() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.audioRecordingStopped(appId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void enableAutoPairingMode(boolean autoPairingOn) throws RemoteException {
			// The flag is stored even when unbound. A RemoteException is only printed here,
			// whereas the other commands throw it to the caller.
			enableAutoPairing = autoPairingOn;
			if (sdkApi != null) {
				try {
					sdkApi.enableAutoPairingMode(appId, autoPairingOn);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void getAllPenInfo() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.getAllPenInfo(appId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized Bitmap getBackgroundImage(final long pageId, Rect bounds) throws RemoteException {
			Bitmap img = null;
			if (sdkApi != null) {
				img = sdkApi.getBackgroundImage(appId, pageId, bounds);
			} else {
				logNullSdkApi();
			}

			return img;
		}

		@Override
		public synchronized void getBatteryInfo() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.getBatteryInfo(appId);

			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void getConnectedPenName() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.getConnectedPenName(appId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void getDocumentInfo(final String documentGUID) throws RemoteException {
			if (sdkApi != null) {
				sdkApi.getDocumentInfo(appId, documentGUID);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void getDocumentList() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.getDocumentList(appId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized int getNotebookCopyIndex(final long pageId) throws RemoteException {
			// -1 is returned when the service is not bound; getPaperCopyIndex and
			// getPenActivationState do the same.
			int index = -1;
			if (sdkApi != null) {
				index = sdkApi.getNotebookCopyIndex(pageId);
			} else {
				logNullSdkApi();
			}

			return index;
		}

		@Override
		public synchronized Bitmap getNotebookCover(long pageId, int density) throws RemoteException {
			Bitmap img = null;
			if (sdkApi != null) {
				// The guid and copy index are looked up through this transport's own methods;
				// synchronized is reentrant, so the nested calls do not block. The copy index is
				// the notebook one, not getPaperCopyIndex.
				String notebookGuid = getNotebookGuid(pageId);
				int copyIndex = getNotebookCopyIndex(pageId);
				img = sdkApi.getNotebookCoverImage(appId, notebookGuid, copyIndex, density);
			} else {
				logNullSdkApi();
			}

			return img;
		}

		@Override
		public synchronized Bitmap getNotebookCover(final String notebookGuid, final int copyIndex, int density)
				throws RemoteException {
			Bitmap img = null;
			if (sdkApi != null) {
				img = sdkApi.getNotebookCoverImage(appId, notebookGuid, copyIndex, density);
			} else {
				logNullSdkApi();
			}

			return img;
		}

		@Override
		public synchronized String getNotebookGuid(final long pageId) throws RemoteException {
			String guid = null;
			if (sdkApi != null) {
				guid = sdkApi.getNotebookGuid(pageId);
			} else {
				logNullSdkApi();
			}

			return guid;
		}

		@Override
		public synchronized String getPageAfdLocation(final long pageId) throws RemoteException {
			String afdPath = null;
			if (sdkApi != null) {
				afdPath = sdkApi.getPageAfdLocation(pageId);
			} else {
				logNullSdkApi();
			}

			return afdPath;
		}

		@Override
		public synchronized void getPageInfo(final long pageId) throws RemoteException {
			if (sdkApi != null) {
				sdkApi.getPageInfo(appId, pageId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized String getPageLabel(final long pageId) throws RemoteException {
			String pageLabel = null;
			if (sdkApi != null) {
				pageLabel = sdkApi.getPageLabel(pageId);
			} else {
				logNullSdkApi();
			}

			return pageLabel;
		}

		@Override
		public synchronized Integer getPageNumber(final long pageId) throws RemoteException {
			if (sdkApi != null) {
				String number = sdkApi.getPageLabel(pageId);
				Integer pageNumber = null;
				// Example: the label "12" gives 12, while "iv", an empty label, a null label or an
				// unbound service give null.
				if (number != null && number.length() > 0) {
					try {
						pageNumber = new Integer(number);
						return pageNumber;
					} catch (NumberFormatException e) {
						// If the page label cannot be converted to a number
						// then null will be returned.

						return pageNumber;
					}
				}
			} else {
				logNullSdkApi();
			}

			return null;
		}

		@Override
		public synchronized PaperBackground getPaperBackground(long pageId) throws RemoteException {
			PaperBackground background = null;
			if (sdkApi != null) {
				background = sdkApi.getPaperBackground(appId, pageId);
			} else {
				logNullSdkApi();
			}

			return background;
		}

		@Override
		public synchronized int getPaperCopyIndex(long pageId) throws RemoteException {
			int index = -1;
			if (sdkApi != null) {
				index = sdkApi.getPaperCopyIndex(appId, pageId);
			} else {
				logNullSdkApi();
			}

			return index;
		}

		@Override
		public synchronized String getPaperGuid(long pageId) throws RemoteException {
			String guid = null;
			if (sdkApi != null) {
				guid = sdkApi.getPaperGuid(appId, pageId);
			} else {
				logNullSdkApi();
			}

			return guid;
		}

		@Override
		public synchronized int getPenActivationState() throws RemoteException {
			int state = -1;
			if (sdkApi != null) {
				state = sdkApi.getPenActivationState(appId);
			} else {
				logNullSdkApi();
			}

			return state;
		}

		@Override
		public synchronized void getPenId() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.getPenId(appId);

			} else {
				logNullSdkApi();
			}

		}

		@Override
		public synchronized void getPenProperty(final PenProperty property) throws RemoteException {
			if (sdkApi != null) {
				// property must not be null; only its name is sent.
				sdkApi.getPenProperty(appId, property.getName());
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void getPenTime() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.getPenTime(appId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void queryStrokesAfterTimestamp(final long penTime) throws RemoteException {
			if (sdkApi != null) {
				sdkApi.queryStrokesAfterTimestamp(appId, penTime);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void queryStrokesOnPage(final long page) throws RemoteException {
			if (sdkApi != null) {
				sdkApi.queryStrokesOnPage(appId, page);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void queryStrokesOnPageAfterTimestamp(long page, final long penTime) throws RemoteException {
			if (sdkApi != null) {
				sdkApi.queryStrokesOnPageAfterTimestamp(appId, page, penTime);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void startFindingConnectedPen() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.startFindingConnectedPen(appId);
			} else {
				logNullSdkApi();
			}
		}

		@Override
		public synchronized void stopFindingConnectedPen() throws RemoteException {
			if (sdkApi != null) {
				sdkApi.stopFindingConnectedPen(appId);
			} else {
				logNullSdkApi();
			}

		}

	};

	/**
	 * The local connection result listener flows through the LSDeviceSession by
	 * key methods to validate success of operations and update the local
	 * LSDeviceSession state.
	 */
	private LSSessionConnectionResultListener.Stub localConnectionResultListener = new LSSessionConnectionResultListener.Stub() {

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public void onSessionConnectionResult(final boolean success, final LSDeviceConnection connection,
				final String errorMessage) throws RemoteException {

			if (success) {
				// connectedToSdk follows the last connection result; onServiceDisconnected also
				// clears it.
				connectedToSdk = true;
			} else {
				connectedToSdk = false;
			}

			if (connectionResultListener != null) {
				try {
					connectionResultListener.onSessionConnectionResult(success, connection, errorMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "onSessionConnectionResult() - connectionResultListener is 'null'.");
			}

		}

		@Override
		public void onSessionInitialized(boolean success, LSDeviceSession session, String errorMessage)
				throws RemoteException {
		}

		@Override
		public void onSessionPaused(final boolean success, final LSDeviceSession session, final String errorMessage)
				throws RemoteException {
			if (success) {
				Log.d(TAG, "onSessionPaused() - Session paused.");
				// sessionResumed is cleared only on a successful pause; a failed pause leaves the
				// state untouched.
				state = LSDeviceSessionState.LSSessionState_Paused;
				sessionResumed = false;
			} else {
				Log.e(TAG, "onSessionPaused() - Session failed to pause.  Reason:  " + errorMessage);
			}

			if (connectionResultListener != null) {
				try {
					// The app always receives this local session, not the one the service passed
					// in, because only this object holds the context, listeners and binding.
					connectionResultListener.onSessionPaused(success, LSDeviceSession.this, errorMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "onSessionPaused() - connectionResultListener is 'null'.");
			}
		}

		@Override
		public void onSessionResumed(final boolean success, final LSDeviceSession session, final String errorMessage)
				throws RemoteException {
			if (success) {
				state = LSDeviceSessionState.LSSessionState_Active;
				sessionResumed = true;
			}

			if (connectionResultListener != null) {
				try {
					connectionResultListener.onSessionResumed(success, LSDeviceSession.this, errorMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "onSessionRessumed() - connectionResultListener is 'null'.");
			}
		}

		@Override
		public void onSessionStarted(boolean success, LSDeviceSession session, String errorMessage)
				throws RemoteException {
			sessionStarted = success;

			// Settings stored while unbound are pushed here, before the app hears of the start.
			// Without a binding the app receives a failed start, whatever the service reported.
			if (sdkApi != null) {
				// Set any values that may have been set prior to authorization
				// - session is fully started.
				sdkApi.setListenForNewConnections(appId, listenForNewConnections);
				sdkApi.setPromptForAllPairingRequests(appId, promptForAllPairingRequests);
				sdkApi.setMaxActiveConnections(appId, maxActiveConnections);
				sdkApi.setDeviceScanDuration(appId, deviceScanDuration);
				sdkApi.enableAutoPairingMode(appId, enableAutoPairing);
			} else {
				success = false;
			}

			if (connectionResultListener != null) {
				try {
					connectionResultListener.onSessionStarted(success, LSDeviceSession.this, errorMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "onSessionStarted() - connectionResultListener is 'null'.");
			}
		}

		@Override
		public void onSessionStopped(boolean success, LSDeviceSession session, String errorMessage)
				throws RemoteException {
			if (success) {
				// ----- Unbind service. ----- //
				try {
					// unbindService throws IllegalArgumentException when this connection is not
					// bound, for example on a second stop. That case is only logged, and the state
					// below is still reset.
					context.unbindService(pluginServiceConnection);
				} catch (IllegalArgumentException iae) {
					Log.e(TAG, "onSessionStopped() - Failed to unbinding from BleRawService"
							+ " with the following exception: " + iae.getMessage());
				}

				//
				// ----- Reset session state. ----- //
				//
				sessionStarted = false;
				penConnected = false;
				state = LSDeviceSessionState.LSSessionState_Inactive;
			}

			//
			// ----- Let the application know the session has ended. ----- //
			//
			if (connectionResultListener != null) {
				try {
					connectionResultListener.onSessionStopped(success, LSDeviceSession.this, errorMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			//
			// ----- Clear references. ----- //
			//
			callback = null;
			// The references are cleared after the app was notified, and also after a failed stop.
			// isStarted then stays false until startSession sets them again.
			dataListener = null;
			connectionResultListener = null;

		}
	};

	/**
	 * Forwards the callbacks of the SDK service to the application's
	 * {@link LSDeviceSessionCallback}, passing this session and keeping its
	 * state up to date.
	 */
	private LSDeviceSessionCallback.Stub localCallback = new LSDeviceSessionCallback.Stub() {

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onAttemptedConnection(LSDeviceSession session, LSDeviceRecord deviceRecord, LSTransport transport)
				throws RemoteException {
			return false;
		}

		@Override
		public void onClosedDevice(LSDeviceSession session, LSDeviceConnection connection) throws RemoteException {
		}

		@Override
		@Deprecated
		public boolean onConnectedDevice(final LSDeviceSession session, final LSDeviceConnection connection)
				throws RemoteException {
			if (callback != null) {
				// Send a null connection on the deprecated event.
				callback.onConnectedDevice(LSDeviceSession.this, null);
			} else {
				Log.e(TAG, "onConnectedDevice() - FAILED as app callback is null.");
			}

			return false;
		}

		@Override
		public boolean onConnectedDeviceEvent(final LSDeviceSession session, final LSDeviceRecord deviceRecord,
				final LSDeviceConnection connection) throws RemoteException {
			// New event passing the DeviceRecord.
			if (callback != null) {
				callback.onConnectedDeviceEvent(LSDeviceSession.this, deviceRecord, connection);
			} else {
				Log.e(TAG, "onConnectedDeviceEvent() - FAILED as app callback is null.");
			}

			return false;
		}

		@Override
		public void onDeviceAutoPaired(LSDeviceSession session, LSDeviceRecord deviceRegistrationResponseRecord)
				throws RemoteException {

			if (callback != null) {
				callback.onDeviceAutoPaired(LSDeviceSession.this, deviceRegistrationResponseRecord);
			} else {
				Log.e(TAG, "onDeviceAutoPaired() - FAILED as app callback is null.");
			}
		}

		@Override
		public void onDeviceObserved(final LSDeviceSession session, final LSDeviceRecord deviceRecord,
				final LSTransport transport) throws RemoteException {

			if (callback != null) {
				callback.onDeviceObserved(LSDeviceSession.this, deviceRecord, transport);
			} else {
				Log.e(TAG, "onDeviceObserved() - FAILED as app callback is null.");
			}
		}

		@Override
		public void onDisconnectedDevice(final LSDeviceSession session, final LSDeviceConnection connection)
				throws RemoteException {
			// We are no longer connected to the pen.
			penConnected = false;

			// penConnected is already false when the app callback runs.
			if (callback != null) {
				callback.onDisconnectedDevice(LSDeviceSession.this, connection);
			} else {
				Log.e(TAG, "onDisconnectedDevice() - FAILED as app callback is null.");
			}
		}

		@Override
		public void onFirmwareInstallComplete() throws RemoteException {
			if (callback != null) {
				callback.onFirmwareInstallComplete();
			}
		}

		@Override
		public void onFirmwareInstallStart() throws RemoteException {
			if (callback != null) {
				callback.onFirmwareInstallStart();
			}
		}

		@Override
		public void onFirmwareUpdateComplete() throws RemoteException {
			if (callback != null) {
				callback.onFirmwareUpdateComplete();
			}
		}

		@Override
		public void onFirmwareUpdateDisconnect() throws RemoteException {
			if (callback != null) {
				callback.onFirmwareUpdateDisconnect();
			}
		}

		@Override
		public void onFirmwareUpdateFailed(String reason) throws RemoteException {
			if (callback != null) {
				callback.onFirmwareUpdateFailed(reason);
			}
		}

		@Override
		public void onFirmwareUpdateStart(boolean required, String updateVersion, String previousVersion) throws RemoteException {
			if (callback != null) {
				callback.onFirmwareUpdateStart(required, updateVersion, previousVersion);
			}
		}

		@Override
		public void onFirmwareUpdateUpdate(int numSectors, int totalSectors, float percentComplete) throws RemoteException {
			if (callback != null) {
				callback.onFirmwareUpdateUpdate(numSectors, totalSectors, percentComplete);
			}
		}

		@Override
		public void onFirmwareVersionUpdate(String oldVersion, String newVersion, boolean updateAvailable)
				throws RemoteException {
			if (callback != null) {
				callback.onFirmwareVersionUpdate(oldVersion, newVersion, updateAvailable);
			} else {
				Log.e(TAG, "onFirmwareVersionUpdate() - FAILED as app callback is null.");
			}
		}

		@Override
		@Deprecated
		public void onOpenedDevice(final LSDeviceSession session, final LSDeviceConnection connection)
				throws RemoteException {
			// penConnected is set on the binder thread before the app callback, which runs on a
			// new thread. callback is read only when that thread runs, so a stop in between skips
			// the callback.
			penConnected = true;

			new Thread(new Runnable() {

				@Override
				public void run() {
					LSDeviceSessionCallback appCallback = callback;
					if (appCallback != null) {
						try {
							appCallback.onOpenedDevice(LSDeviceSession.this, connection);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						Log.e(TAG, "onOpenedDevice() - FAILED as app callback is null.");
					}
				}

			}).start();
		}

		@Override
		public void onOpenedDeviceEvent(final LSDeviceSession session, final LSDeviceRecord deviceRecord,
				final LSDeviceConnection connection) throws RemoteException {
			penConnected = true;
			// Zero clears the scan throttle, so scanAndConnect can launch again at once after a
			// pen opens.
			lastScanStartTime = 0;
			if (callback != null) {
				callback.onOpenedDeviceEvent(LSDeviceSession.this, deviceRecord, connection);
			} else {
				Log.e(TAG, "onOpenedDeviceEvent() - FAILED to send open event as app callback is null." + " DRec?"
						+ (deviceRecord != null));
			}
		}

		@Override
		public void onPairingTableFull(LSDeviceSession session, LSDeviceRecord deviceRegistrationResponseRecord)
				throws RemoteException {
			if (callback != null) {
				callback.onPairingTableFull(LSDeviceSession.this, deviceRegistrationResponseRecord);
			} else {
				Log.e(TAG, "onPairingTableFull() - FAILED as app callback is null.");
			}
		}

		@Override
		public boolean onPresentingModalAlert(LSDeviceSession session, String location) throws RemoteException {

			return false;
		}

		@Override
		public void onScanningStopped(final LSDeviceSession session, final LSDeviceConnection connection)
				throws RemoteException {
			// No longer scanning.
			setScanning(false);

			// Notify listener.
			if (callback != null) {
				// isScanning is already false when the app is notified.
				callback.onScanningStopped(LSDeviceSession.this, connection);
			} else {
				Log.e(TAG, "onScanningStopped() - FAILED as app callback is null.");
			}
		}

		@Override
		public void onStateChanged(LSDeviceSession session, LSTransport updatedTransport, boolean success)
				throws RemoteException {
		}

		@Override
		public void onUpdatedDeviceRecordsDeviceSession(LSDeviceSession session, LSDeviceRecord updatedDeviceRecord,
				LSDeviceConnection connection) throws RemoteException {
		}
	};

	/**
	 * The local LSSessionConnectionDataListener forwards the data callbacks of
	 * the SDK service to the application's
	 * {@link LSSessionConnectionDataListener}.
	 */
	private LSSessionConnectionDataListener.Stub localDataListener = new LSSessionConnectionDataListener.Stub() {

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public void onArchive(final int retCode) throws RemoteException {
			if (dataListener != null) {
				dataListener.onArchive(retCode);
			} else {
				Log.e(TAG, "onArchive() - The application's data listener callback was not set"
						+ " for this session.  (null)");
			}

		}

		@Override
		public void onArchiveCounter(int totalArchives) throws RemoteException {
			if (dataListener != null) {
				dataListener.onArchiveCounter(totalArchives);
			} else {
				Log.e(TAG, "onArchiveCounter() - The application's data listener callback was not set"
						+ " for this session.  (null)");
			}

		}

		@Override
		public void onArchiveEvent(LSDeviceSession session, ArchiveEvent archiveEvent) throws RemoteException {
			if (dataListener != null) {
				// The service's session is passed on as received here and in onButtonEvent and
				// onDataQueryEndEvent, while page and stroke events carry this local session.
				dataListener.onArchiveEvent(session, archiveEvent);
			} else {
				Log.e(TAG, "onArchiveEvent() - FAILED as data listener is null.");
			}

		}

		@Override
		public void onArchiveTable(final List<ArchiveInfo> table) throws RemoteException {
			if (dataListener != null) {
				dataListener.onArchiveTable(table);
			} else {
				Log.e(TAG, "onArchiveTable() - The application's data listener callback was not set"
						+ " for this session.  (null)");
			}

		}

		@Override
		public void onBatteryInfo(BatteryInfo batteryInfo) throws RemoteException {
			// A null battery report is dropped without a log; the same holds below for document
			// info, document list and pen info.
			if (batteryInfo != null) {
				if (dataListener != null) {
					dataListener.onBatteryInfo(batteryInfo);
				} else {
					Log.e(TAG, "onBatteryInfo() - FAILED as data listener is null.");
				}
			}

		}

		@Override
		public void onButtonEvent(LSDeviceSession session, ButtonEvent buttonEvent) throws RemoteException {
			if (dataListener != null) {
				dataListener.onButtonEvent(session, buttonEvent);
			} else {
				Log.e(TAG, "onButtonEvent() - FAILED as data listener is null.");
			}
		}

		@Override
		public void onCommandResponse(LSDeviceSession session, Event event) throws RemoteException {
		}

		@Override
		public void onDataEvent(LSDeviceSession session, Event capturedData) throws RemoteException {
			// Only PageEvent instances are forwarded; other events and null are dropped without a
			// log.
			if ((capturedData != null) && (capturedData instanceof PageEvent)) {
				if (dataListener != null) {
					dataListener.onDataEvent(LSDeviceSession.this, capturedData);
				} else {
					Log.e(TAG, "onDataEvent() - FAILED as data listener is null.");
				}
			}

		}

		@Override
		public void onDataQueryEndEvent(LSDeviceSession session, DataQueryEndEvent dataQueryEndEvent)
				throws RemoteException {
			if (dataListener != null) {
				dataListener.onDataQueryEndEvent(session, dataQueryEndEvent);
			} else {
				Log.e(TAG, "onDataQueryEndEvent() - FAILED as data listener is null.");
			}

		}

		@Override
		public void onDocumentInfo(final DocumentInfo documentInfo) throws RemoteException {
			if (documentInfo != null) {
				if (dataListener != null) {
					dataListener.onDocumentInfo(documentInfo);
				} else {
					Log.e(TAG, "onDocumentInfo() - The application's data listener callback was not set"
							+ " for this session.  (null)");
				}
			}

		}

		@Override
		public void onDocumentList(final List<DocumentListItem> documentList) throws RemoteException {
			if (documentList != null) {
				if (dataListener != null) {
					dataListener.onDocumentList(documentList);
				} else {
					Log.e(TAG, "onDocumentList() - The application's data listener callback was not set"
							+ " for this session.  (null)");
				}
			}

		}

		@Override
		public void onPageEvent(LSDeviceSession session, PageEvent pageEvent) throws RemoteException {
			if (dataListener != null) {
				dataListener.onPageEvent(LSDeviceSession.this, pageEvent);
			} else {
				Log.e(TAG, "onPageEvent() - FAILED as data listener is null.");
			}
		}

		@Override
		public void onPenInfo(final PenInfo penInfo) throws RemoteException {
			if (penInfo != null) {
				if (dataListener != null) {
					dataListener.onPenInfo(penInfo);
				} else {
					Log.e(TAG, "onPenInfo() - The application's data listener callback was not set"
							+ " for this session.  (null)");
				}
			}

		}

		@Override
		public void onPenProperty(final String name, final String value) throws RemoteException {
			if (dataListener != null) {
				dataListener.onPenProperty(name, value);
			} else {
				Log.e(TAG, "onPenProperty() - The application's data listener callback was not set"
						+ " for this session.  (null)");
			}
		}

		@Override
		public void onPenTime(PenTime penTime) throws RemoteException {
			if (dataListener != null) {
				dataListener.onPenTime(penTime);
			} else {
				Log.e(TAG, "onPenTime() - The application's data listener callback was not set"
						+ " for this session.  (null)");
			}
		}

		@Override
		public void onPropertySet(final boolean success) throws RemoteException {
			if (dataListener != null) {
				dataListener.onPropertySet(success);
			} else {
				Log.e(TAG, "onPenProperty() - The application's data listener callback was not set"
						+ " for this session.  (null)");
			}
		}

		@Override
		public void onStrokeEvent(LSDeviceSession session, StrokeEvent strokeEvent) throws RemoteException {
			if (dataListener != null) {
				dataListener.onStrokeEvent(LSDeviceSession.this, strokeEvent);
			} else {
				Log.e(TAG, "onStrokeEvent() - FAILED as data listener is null.");
			}
		}
	};

	private ServiceConnection pluginServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			sdkApi = SdkApi.Stub.asInterface(service);

			if (sdkApi != null) {
				try {
					// Handing over the local stubs routes every service callback through this
					// class first, so the state flags are updated before the app's listeners run.
					sdkApi.startSession(appId, authToken, localCallback, localDataListener,
							localConnectionResultListener);
				} catch (RemoteException e) {
					Log.e(TAG, "onServiceConnected() - RemoteException with the following messgae was thrown: "
							+ e.getMessage());
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (callback != null) {
				try {
					// The app learns of the lost service as a device disconnect with a null
					// connection.
					callback.onDisconnectedDevice(LSDeviceSession.this, null);
				} catch (RemoteException ex) {
					Log.e(TAG, "onServiceDisconnected() - ex=" + ex.getMessage());
				}
			}
			if (sdkApi != null) {
				try {
					sdkApi.stopSession(appId);
				} catch (RemoteException ex) {
					Log.e(TAG, "onServiceDisconnected() - ex=" + ex.getMessage());
				}
			}

			connectedToSdk = false;
		}
	};

	/**
	 * Recreates a session from a parcel written by
	 * {@link #writeToParcel(Parcel, int)}.
	 * @param in
	 */
	public LSDeviceSession(final Parcel in) {
		// Populate our parcelized primitives.
		this.authToken = new byte[in.readInt()];
		// The length read just before sizes the array, and readByteArray fills it from the
		// length-prefixed copy that writeByteArray wrote, so both lengths must agree. Every later
		// read must follow writeToParcel's order: string, int state, byte, int, byte, byte.
		in.readByteArray(this.authToken);
		String idVal = in.readString();
		// A null appId travels as the text "null", so an appId that really is "null" also comes
		// back as null.
		if (idVal.equals("null")) {
			this.appId = null;
		} else {
			this.appId = idVal;
		}
		// Only the token, appId, state and three settings travel. The context, listeners, binding,
		// scan duration and flags such as penConnected keep their defaults, so a parcelled copy
		// issues no commands.
		this.state = LSDeviceSessionState.fromInt(in.readInt());
		this.trackObservedDevices = in.readByte() == 0 ? false : true;
		this.maxActiveConnections = in.readInt();
		this.listenForNewConnections = in.readByte() == 0 ? false : true;
		this.promptForAllPairingRequests = in.readByte() == 0 ? false : true;
	}

	/**
	 * Creates a session with the given auth token.
	 * <br>
	 * <b> FYI: </b> The auth token (also referred to as a developer id) is
	 * passed to the SDK service when the session is started.
	 * @param authToken
	 *            the auth token of the application.
	 */
	public LSDeviceSession(final byte[] authToken) {
		// Without a context, appId stays null and the session cannot bind to the service.
		this.authToken = authToken;

	}

	/**
	 * Creates a session with the given auth token for the application of the
	 * given context, and shows a toast if the device does not support
	 * Bluetooth LE.
	 * @param context
	 *            the application's context.
	 * @param authToken
	 *            the auth token of the application.
	 */
	public LSDeviceSession(final Context context, final byte[] authToken) {
		this(authToken);

		if (context != null) {
			this.context = context;
			// appId is the package name; without a context it stays null.
			appId = this.context.getPackageName();
			state = LSDeviceSessionState.LSSessionState_Inactive;

			// Check for Bluetooth LE HW support.
			boolean bleHwSupported = false;
			
			try {
				bleHwSupported = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			} catch (RuntimeException re) {
				Log.e(TAG, "LSDeviceSession - PackageManager crash while checking for BLE HW with the following message: " + re.getMessage());
			}

			// A PackageManager failure leaves bleHwSupported false, so the toast also appears
			// then.
			if (!bleHwSupported) {
				Toast.makeText(
						this.context,
						"BLE NOT supported by this device.",
						Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	/**
	 * Asks the SDK service to abort the firmware upload to the smartpen.
	 */
	public void abortFirmwareUploadToSmartpen() {
		if (sdkApi != null) {
			try {
				sdkApi.abortFirmwareUploadToSmartpen(appId);
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
	}

	/**
	 * Archive notebook method to call through the LSDeviceSession.
	 * @param documentGuid - The notebook's Globally Unique Identifier.
	 * @param copyIndex - Current copy number of the notebook.
	 * @throws RemoteException
	 *             throws a RemoteException
	 **/
	public void archiveNotebook(String documentGuid, int copyIndex) throws RemoteException {
		if (sdkApi != null) {
			sdkApi.archiveNotebook(appId, documentGuid, copyIndex);
		}
	}

	/**
	 * Check to see if the pen can support features specified.
	 * @param features - The features you want to check support for.
	 * @return bit flagged features that the pen can support among the list, or -99 if the SDK service is not bound. 
	 **/
	public int canSupportFeatures(int[] features) {
		// -99 is also returned when the call throws.
		int featureSupported = SupportFeaturesError.API_NOT_SUPPORTED;
		if (sdkApi != null) {
			try {
				featureSupported = sdkApi.canSupportFeatures(appId, features);
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} 
		return featureSupported;
	}

	/**
	 * Connects to the pen described by the given device record.
	 * @param deviceRecord The device Record.
	 * @return boolean indicates whether the connection was successfully initiated
	 * @throws RemoteException
	 */
	public boolean connectToDeviceUsingRecord(final LSDeviceRecord deviceRecord) throws RemoteException {
		if (sdkApi != null) {
			return sdkApi.connectToDeviceUsingRecord(appId, deviceRecord);
		}
		
		return false;
	}

	/**
	 * Describe the kinds of special objects contained in this Parcelable's
	 * marshaled representation.
	 * @return the default bitmask describing the kinds of special object ->
	 *         'zero'
	 **/
	@Override
	public int describeContents() {
		// Return default.
		return 0;
	}

	public void disconnectFromBleDevice() {
		if (sdkApi != null) {
			try {
				sdkApi.disconnectFromBleDevice(appId);
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
	}

	/**
	 * Returns the active Transport type.
	 * @return LSTransportType, or null if the SDK service is not bound
	 * @throws RemoteException
	 */
	public LSTransportType getActiveTransportType() throws RemoteException {
		if (sdkApi != null) {
			return (sdkApi.getActiveTransportType(appId));
		}

		return null;
	}

	/**
	 * Returns the number of transports that are connected.
	 * @return number of transports connected
	 * @throws RemoteException
	 */
	public int getAllTransportsCount() throws RemoteException {
		if (sdkApi != null) {
			return (sdkApi.getAllTransportsCount(appId));
		}

		return 0;
	}

	public LSDeviceSessionCallback getApplicationCallback() {
		return callback;
	}

	public LSSessionConnectionDataListener getApplicationDataListener() {
		return dataListener;
	}

	public void getArchiveCounter(String guid, int copyIndex) throws RemoteException {
		if (sdkApi != null) {
			sdkApi.getArchiveCounter(appId, guid, copyIndex);
		}
	}

	public void getArchiveTable(long offset) throws RemoteException {
		if (sdkApi != null) {
			sdkApi.getArchiveTable(appId, offset);
		}
	}

	public ICommandTransport getCommandTransport() {
		return commandTransport;
	}

	public LSSessionConnectionResultListener getConnectionResultListener() {
		return connectionResultListener;
	}

	/**
	 * Returns the current device scan duration value.
	 * @return duration in seconds
	 */
	public long getDeviceScanDuration() {
		return deviceScanDuration;
	}

	public int getMaxActiveConnections() {
		return maxActiveConnections;
	}

	/**
	 * Returns the pen name of the last connected pen for the Service.
	 * @return the penName
	 * @throws RemoteException
	 *             throws a RemoteException
	 */
	public String getPenName() throws RemoteException {
		// There is no binding check here: call this only after the service is bound.
		return sdkApi.getPenName(this.appId);
	}

	/**
	 * Returns the current state of the {@link LSDeviceSession}.
	 * @return
	 */
	public LSDeviceSessionState getState() {
		return state;
	}

	/**
	 * Indicates whether or not the {@link LSDeviceSession} is currently
	 * connected to the SDK service.
	 * @return connectedToSdk
	 */
	public boolean isConnectedToSdk() {
		return connectedToSdk;
	}

	public boolean isListenForNewConnections() {
		return listenForNewConnections;
	}

	/**
	 * Returns a flag indicating whether or not we're currently connected to a
	 * pen.
	 * @return
	 */
	public boolean isPenConnected() {
		return penConnected;
	}

	public boolean isPromptForAllPairingRequests() {
		return promptForAllPairingRequests;
	}

	public boolean isScanning() {
		return isScanning;
	}

	/**
	 * Indicates whether or not the {@link LSDeviceSession} is started and has
	 * an {@link LSDeviceSessionCallback}, an
	 * {@link LSSessionConnectionDataListener} and an
	 * {@link LSSessionConnectionResultListener} set.
	 * @return true if the {@link LSDeviceSession} is fully started.
	 */
	public boolean isStarted() {
		// Clearing any listener, as onSessionStopped does, makes this false even while
		// sessionStarted holds.
		return sessionStarted && callback != null && dataListener != null && connectionResultListener != null;
	}

	/**
	 * Launches the scan-and-connect activity of the SDK service as a manual
	 * scan, unless a scan started within the device scan duration.
	 */
	public void manualScanAndConnect() {
		// Milliseconds elapsed since last scan started.
		long elapsed = new Date().getTime() - lastScanStartTime;

		// Only initiate if not already scanning.
		if (0 != lastScanStartTime && elapsed <= deviceScanDuration * 1000) {
			// Example: with a duration of 30 s a new scan is allowed 30000 ms after the last
			// start, so a call 12000 ms later is refused. A lastScanStartTime of 0 means no scan
			// is pending.
			Log.e(TAG, "scanning going on, don't start a new one.");
		} else {
			// Stamped before the task runs, so a second call made before the activity appears is
			// refused.
			lastScanStartTime = new Date().getTime();
			new StartScanAndConnectPen(true).execute();
		}
	}

	public void pauseSession() {
		// Only pause the session if the SDK is not displaying one of its
		// utility applications.
		if (showingServiceAppUI == false) {
			if (sdkApi != null) {
				try {
					sdkApi.pauseSession(appId);
				} catch (RemoteException e) {
					e.printStackTrace();

					// Notify the listener that the session failed to pause.
					if (connectionResultListener != null) {
						try {
							// A failure is reported straight to the app's listener, not through
							// the local one, so state stays as it was.
							connectionResultListener.onSessionPaused(false, this,
									"RemoteException thrown while pausing session.");
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					} else {
						Log.w(TAG,
								"pauseSession() - connectionResultListener"
										+ " is 'null'.  Unable to notify that device session was paused.");
					}
				}
			}
		}
	}

	public void removePairedDevice(final byte[] deviceId) throws RemoteException {
		// Like getPenName and unpairThePen, this needs a bound service.
		sdkApi.removePairedDevice(appId, deviceId);
	}

	public void removePairedDeviceByPos(final int position) throws RemoteException {
		sdkApi.removePairedDeviceByPos(appId, position);
	}

	public void resumeSession() {
		// A resume that follows a screen of the SDK service only consumes the flag, matching the
		// pause that pauseSession skipped.
		if (showingServiceAppUI) {
			showingServiceAppUI = false;
		} else if (sdkApi != null) {
			try {
				sdkApi.resumeSession(appId);
			} catch (RemoteException e) {
				e.printStackTrace();

				if (connectionResultListener != null) {
					try {
						connectionResultListener.onSessionResumed(false, this,
								"RemoteException thrown while resuming session.  " + e.getMessage());
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				} else {
					Log.w(TAG,
							"resumeSession() - connectionResultListener"
									+ " is 'null'.  Unable to notify that device session was resumed.");
				}
			}
		}
	}

	/**
	 * Launches the scan-and-connect activity of the SDK service, unless a scan
	 * started within the device scan duration.
	 */
	public void scanAndConnect() {
		// Milliseconds elapsed since last scan started.
		long elapsed = new Date().getTime() - lastScanStartTime;

		// Only initiate if not already scanning.
		if (0 == lastScanStartTime || elapsed > deviceScanDuration * 1000) {
			// Same window as manualScanAndConnect, but a throttled call returns silently and the
			// scan is launched as not manual.
			lastScanStartTime = new Date().getTime();
			new StartScanAndConnectPen(false).execute();
		}
	}

	/**
	 * Sets the time value, in seconds, to scan for devices and passes it on
	 * to the SDK service.
	 * @param duration
	 *            in seconds.
	 */
	public void setDeviceScanDuration(final long duration) {
		// Stored even when unbound; onSessionStarted sends the stored value once the session
		// starts.
		this.deviceScanDuration = duration;

		if (sdkApi != null) {
			try {
				sdkApi.setDeviceScanDuration(appId, deviceScanDuration);
			} catch (RemoteException e) {
				Log.w(TAG, "setDeviceScanDuration() - ex=" + e.getMessage());
			}
		}
	}

	/**
	 * Sets the hand-orientation.
	 * @param isRightHanded
	 * @return true if the SDK service was bound and the command was issued.
	 **/
	public boolean setHandOrientation(final boolean isRightHanded) {
		boolean success = false;

		if (sdkApi != null) {
			// true means the command was issued, even if the call then threw; setPenName and
			// setSoundOnSetting behave the same.
			success = true;

			try {
				sdkApi.setHandOrientation(appId, !isRightHanded);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * 
	 * @param listen
	 */
	public void setListenForNewConnections(final boolean listen) {
		// Like the scan duration, onSessionStarted sends this value again; the same holds for the
		// maximum connections and the pairing prompt.
		this.listenForNewConnections = listen;

		if (sdkApi != null) {
			try {
				sdkApi.setListenForNewConnections(appId, listenForNewConnections);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the maximum number of active connections and passes it on to the
	 * SDK service.
	 * @param max
	 */
	public void setMaxActiveConnections(final int max) {
		maxActiveConnections = max;

		if (sdkApi != null) {
			try {
				sdkApi.setMaxActiveConnections(appId, maxActiveConnections);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set the pen name of the connected pen.
	 * @param penName
	 *            the penName to set
	 * @return true if the SDK service was bound and the command was issued.
	 */
	public boolean setPenName(final String penName) {
		boolean success = false;

		if (sdkApi != null) {
			success = true;

			try {
				sdkApi.setConnectedPenName(this.appId, penName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * 
	 * @param prompt
	 */
	public void setPromptForAllPairingRequests(final boolean prompt) {
		this.promptForAllPairingRequests = prompt;

		if (sdkApi != null) {
			try {
				sdkApi.setPromptForAllPairingRequests(appId, promptForAllPairingRequests);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggle the pen event sound(s).
	 * @param enable
	 * @return true if the SDK service was bound and the command was issued.
	 **/
	public boolean setSoundOnSetting(final boolean enable) {
		boolean success = false;

		if (sdkApi != null) {
			success = true;

			try {
				sdkApi.setSoundOnSetting(appId, enable);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	public void showPenList() {
		// Set before launching, even when no activity resolves, so the next pauseSession is
		// skipped and the next resumeSession only clears the flag.
		showingServiceAppUI = true;

		Intent intent = new Intent();
		intent.setAction(ACTION_SHOW_PEN_LIST);
		intent.putExtra(Intent.EXTRA_TEXT, appId); // Package name of the calling app.
		intent.setType("text/plain");

		PackageManager packageManager = context.getPackageManager();
		try {
		// The cast to Activity is inside the try, so a non-Activity context is only logged. 42 is
		// the request code the activity's onActivityResult receives.
		if (intent.resolveActivity(packageManager) != null) {

			((Activity) context).startActivityForResult(intent, 42);
		}
		} catch (RuntimeException re) {
			Log.e(TAG, "LSDeviceSession - showPenList PackageManager crash with the following message: " + re.getMessage());
		}
		
	}

	public void showPenRegistration(String currPenName) {

		showingServiceAppUI = true;
		Intent intent = new Intent();
		intent.setAction(ACTION_SHOW_PEN_REGISTRATION);
		// Unlike the other screens, this one receives the current pen name instead of the package
		// name.
		intent.putExtra("currPenName", currPenName);

		intent.setType("text/plain");

		PackageManager packageManager = context.getPackageManager();
		
		try {
			if (intent.resolveActivity(packageManager) != null) {
				context.startActivity(intent);
			}
		} catch (RuntimeException re) {
			Log.e(TAG, "LSDeviceSession - showPenRegistration PackageManager crash with the following message: " + re.getMessage());
		}

	}

	public void showPenSettings() {
		showingServiceAppUI = true;

		Intent intent = new Intent();
		intent.setAction(ACTION_SHOW_PEN_SETTINGS);
		intent.putExtra(Intent.EXTRA_TEXT, appId); // Package name of the calling app.
		intent.setType("text/plain");

		PackageManager packageManager = context.getPackageManager();
		try {
		if (intent.resolveActivity(packageManager) != null) {
			
			context.startActivity(intent);
		}
		} catch (RuntimeException re) {
			Log.e(TAG, "LSDeviceSession - showPenRegistration PackageManager crash with the following message: " + re.getMessage());
		}
	}

	/**
	 * Marks the updates check as triggered and asks the SDK service to skip
	 * the firmware upload to the smartpen.
	 **/
	public void skipFirmwareUploadToSmartpen() {
		if (sdkApi != null) {
			try {
				// The check flag is set before the skip request and carries no appId.
				sdkApi.setUpdatesCheckTriggered(true);
				sdkApi.skipFirmwareUploadToSmartpen(appId);
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
	}

	public void startDeviceScanning() {
		if (sdkApi != null) {
			try {
				// Set before the call and left set if the call throws; only onScanningStopped
				// clears it.
				setScanning(true);
				sdkApi.startBleScan(appId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Indicates to the SDK service that the session should start to
	 * transfer the fw to the smartpen.
	 **/
	public void startFirmwareUploadToSmartpen() {
		if (sdkApi != null) {
			try {
				sdkApi.startFirmwareUploadToSmartpen(appId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * Method called to start an {@link LSDeviceSession} with the desired
	 * {@link LSDeviceSessionCallback} object AS the data listener and
	 * connection result listener. Feel free to use the overloaded method where
	 * the {@link LSDeviceSessionCallback} and
	 * {@link LSSessionConnectionDataListener} and
	 * {@link LSSessionConnectionResultListener} are all passed in 
	 * to the start session call.
	 * @param callback
	 *            - A reference to an object that implements the
	 *            LSDeviceSessionCallback, LSSessionConnectionDataListener and
	 *            LSSessionConnectionResultListener methods.
	 * @return true if the SDK service was started and bound.
	 */
	public boolean startSession(final LSDeviceSessionCallback callback) {
		this.callback = callback;
		// IF this method was called - assume that the callback has been
		// implemented with all listeners.
		try {
			// Casting a null callback succeeds and leaves all three listeners null. callback is
			// already assigned when the ClassCastException is thrown.
			dataListener = (LSSessionConnectionDataListener) callback;
			connectionResultListener = (LSSessionConnectionResultListener) callback;

		} catch (final ClassCastException e) {
			// Not fully implemented throw exception.
			throw new ClassCastException(callback.toString() + " must implement LSDeviceSessionCallback, "
					+ "LSSessionConnectionDataListener, " + "and LSSessionConnectionResultListener");
		}

		// Start session and callback.
		return startAndBindToSDK();
	}

	/**
	 * 
	 * Method called to start an {@link LSDeviceSession} with the desired
	 * {@link LSDeviceSessionCallback},
	 * {@link LSSessionConnectionDataListener}, and
	 * {@link LSSessionConnectionResultListener}.
	 * @param sessionCallback
	 *            - A reference to an object that implements the
	 *            LSDeviceSessionCallback methods.
	 * @param sessionDataListener
	 *            - A reference to an object that implements the
	 *            LSSessionConnectionDataListener methods.
	 * @param sessionResultListener
	 *            - A reference to an object that implements the
	 *            LSSessionConnectionResultListener methods.
	 * @return true if the SDK service was started and bound.
	 */
	public boolean startSession(LSDeviceSessionCallback sessionCallback,
			LSSessionConnectionDataListener sessionDataListener,
			LSSessionConnectionResultListener sessionResultListener) {

		this.callback = sessionCallback;
		this.dataListener = sessionDataListener;
		this.connectionResultListener = sessionResultListener;

		return startAndBindToSDK();
	}

	public void stopDeviceScanning() {
		if (sdkApi != null) {
			try {
				sdkApi.stopBleScan(appId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	public boolean stopSession() {
		boolean success = false;

		if (sdkApi != null) {
			try {
				sdkApi.stopSession(appId);
				// true only means the command was sent; the stop itself arrives in
				// onSessionStopped.
				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
				postStopSessionErrorToApp("RemoteException thrown when attempting to stop session.  " + e.getMessage());
			}
		} else {
			postStopSessionErrorToApp("Already disconnected from SDK Service.  Unable to issue command.");
		}

		return success;
	}

	public void unpairThePen() throws RemoteException {
		sdkApi.unpairThePen(appId);
	}

	// ---------------------------------- //
	// PRIVATE METHODS SECTION
	// ---------------------------------- //

	/**
	 * AsyncTask implementation for launching the ScanAndConnect Activity of
	 * the SDK service.
	 */
	private class StartScanAndConnectPen extends AsyncTask<Void, Void, Void> {

		private boolean isManualScan = false;

		public StartScanAndConnectPen(boolean manualScan) {
			isManualScan = manualScan;
		}

		@Override
		protected Void doInBackground(Void... dummy) {
			Intent intent = new Intent();
			intent.setAction(ACTION_SCAN_AND_CONNECT);
			intent.putExtra(Intent.EXTRA_TEXT, appId); // Package name of the
														// calling app.
			intent.putExtra("isManualScan", isManualScan);
			intent.setType("text/plain");

			PackageManager packageManager = context.getPackageManager();
			try {
			if (intent.resolveActivity(packageManager) != null) {
				context.startActivity(intent);
			}
			} catch (RuntimeException re) {
				Log.e(TAG, "LSDeviceSession - StartScanAndConnectPen PackageManager crash with the following message: " + re.getMessage());
			}
			
			
			return null;
		}
	}

	/**
	 * Posts a message to the registered connection result listener that the
	 * session failed to stop.
	 * @param errorMessage
	 */
	private void postStopSessionErrorToApp(String errorMessage) {
		if (connectionResultListener != null) {
			try {
				// Goes straight to the app's listener, so the local state is not reset.
				connectionResultListener.onSessionStopped(false, this, errorMessage);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void setScanning(boolean isScanning) {
		this.isScanning = isScanning;
	}

	private boolean startAndBindToSDK() {
		boolean success = false;
		// Needs the context given to the Context constructor. A session built from the token alone
		// or from a parcel has none.
		if (isIntentAvailable(context, ACTION_START_SDK_SERVICE)) {

			Intent serviceIntent = new Intent(ACTION_START_SDK_SERVICE);
			String packageName = context.getPackageName();
			// The service is addressed by class name inside the app's own package, so it must be
			// declared in the app's manifest. isIntentAvailable checks the same component.
			serviceIntent.setClassName(packageName, SDK_SERVICE_CLASSNAME);
			serviceIntent.putExtra("appId", packageName);
			serviceIntent.putExtra("authToken", authToken);

			// The service is started before binding so it keeps running beyond this binding, and
			// binding is tried only when the start found the service. true means the bind was
			// requested; the session itself starts later, in onServiceConnected and then
			// onSessionStarted.
			if (context.startService(serviceIntent) != null) {
				success = context.bindService(serviceIntent, pluginServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		return success;

	}

	private boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		intent.setClassName(context.getPackageName(), SDK_SERVICE_CLASSNAME);
		List<ResolveInfo> resolveInfo = null;
		try {
		 resolveInfo = packageManager.queryIntentServices(intent, 0);
		} catch (RuntimeException re) {
			Log.e(TAG, "isIntentAvailable - PackageManager crash while checking for intents with the following message: " + re.getMessage());
		}
		
		// false both when no service matches and when the PackageManager query threw.
		return (resolveInfo != null && resolveInfo.size() > 0);
	}

	// ---------------------------------- //
	// PARCELABLE SECTION
	// ---------------------------------- //
	/**
	 * Writes the session in the order in which
	 * {@link #LSDeviceSession(Parcel)} reads it.
	 * @param dataToWrite
	 *            The parcel to write to
	 * @param flags
	 *            additional flags about how the object should be written
	 */
	@Override
	public final void writeToParcel(Parcel dataToWrite, int flags) {
		// Write our parcelized primitives.
		dataToWrite.writeInt(this.authToken.length);
		// The explicit length lets LSDeviceSession(Parcel) size its array before readByteArray;
		// keep it and the order below in step with that constructor.
		dataToWrite.writeByteArray(this.authToken);

		if (this.appId == null) {
			dataToWrite.writeString("null");
		} else {
			dataToWrite.writeString(this.appId);
		}
		dataToWrite.writeInt(state.getDeviceSessionState());
		// Booleans are written as one byte, 1 or 0; the reader treats any non-zero byte as true.
		dataToWrite.writeByte((byte) (trackObservedDevices ? 1 : 0));
		dataToWrite.writeInt(maxActiveConnections);
		dataToWrite.writeByte((byte) (listenForNewConnections ? 1 : 0));
		dataToWrite.writeByte((byte) (promptForAllPairingRequests ? 1 : 0));
	}
}
