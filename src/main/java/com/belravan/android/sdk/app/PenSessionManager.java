/*
 * Keeps one shared link between the pen screens and a background pen service: it binds to the
 * service, starts a device session, and turns the service's session, scan, connection and firmware
 * callbacks into updates on the hosting activity. The activity given to connect is stored and cast
 * to PenLinkActivity or HostActivity throughout, and most screen work is posted through Handlers
 * with short delays so the activity can settle first. The service proxy, the stored activity and
 * the app id are shared by every method; connect must come first, and methods that use the proxy
 * do nothing, or return a default, until the bind has completed. disconnect, or the service going
 * away, clears the activity and app id, so later callbacks skip their screen work. A flag set by
 * startScanAndConnect decides whether the screen closes by itself once a pen is opened,
 * auto-paired or the scan times out.
 */
package com.belravan.android.sdk.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.belravan.android.sdk.app.analytics.LsCaeMessage;
import com.belravan.android.sdk.app.onboarding.FirmwareUpdateDialogFragment;
import com.belravan.android.sdk.app.onboarding.PenDetailsFragment;
import com.belravan.android.sdk.app.onboarding.PenInfoFragment;
import com.belravan.android.sdk.bleconnectivity.ByteUtils;
import com.belravan.android.sdk.service.R;
import com.belravan.android.sdk.service.util.Utils;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdkservice.SdkApi;
import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.BatteryInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.DocumentListItem;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.data.PenProperty;
import com.belravan.android.sdkservice.data.PenTime;
import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.data.events.ArchiveEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.DataQueryEndEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;
import com.belravan.android.sdkservice.transport.LSTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One object serves as all three session listeners: onServiceConnected and requestPenInfo hand the
 * shared instance to the service, so every session, data and result callback below lands on this
 * singleton.
 */
public class PenSessionManager implements LSDeviceSessionCallback, LSSessionConnectionDataListener, LSSessionConnectionResultListener {
    private static final String TAG = PenSessionManager.class.getSimpleName();
    /**
     * Request code that tags the location permission request, so the activity's permission result
     * can be matched to it.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 0x34;

    /**
     * Created lazily by getInstance; the service callbacks are registered with this same
     * reference.
     */
    private static PenSessionManager instance = null;

    /**
     * The activity passed to connect; it is cast to PenLinkActivity or HostActivity in most
     * methods, so connect must receive one of those. It is null before connect and after
     * disconnect or service loss, and nearly every screen update checks that first.
     */
    private Context context;
    /**
     * Identifies this client on every service call; set in connect and cleared together with the
     * context.
     */
    private String appPackageName = null;
    /**
     * Service proxy, set in onServiceConnected; until then it is null and the guarded methods skip
     * their service calls.
     */
    private SdkApi sdkApi = null;
    /**
     * Set by getPenName when it is called before the bind completes; onServiceConnected then
     * retries requestPenInfo and leaves this true only if that retry also fails.
     */
    private boolean penInfoPending = false;
    /**
     * When true, the screen finishes itself once the service opens or auto-pairs a pen or the scan
     * stops; each of those paths resets it to false and turns service auto-connect off.
     */
    public boolean scanAndConnect = false;
    /**
     * Read when a pen disconnects while the details screen shows: true finishes the activity after
     * 500 ms instead of going back, and that delayed task clears it again.
     */
    private boolean stayOnDisconnect = false;
    /**
     * Set true when the service connection arrives and false on disconnect or service loss;
     * connect skips binding while it is true.
     */
    private boolean serviceBound = false;
    /**
     * True when the service already reported a pen name at bind time; in that case no session is
     * started, and disconnect likewise skips stopSession.
     */
    private boolean penNamed = false;

    private PenInfo penInfo;
    /**
     * Pens seen in the current scan, one per device ID (case ignored); cleared at the start of
     * each scan so pens from an earlier scan are reported again.
     */
    private List<LSDeviceRecord> deviceRecords = new ArrayList<LSDeviceRecord>();
    /**
     * Last record from a connected or opened event; its label feeds the disconnect toast and the
     * firmware dialog text. It is not cleared when the pen disconnects.
     */
    private LSDeviceRecord currentDevice = null;
    /**
     * Set to the current device when a firmware install completes, and cleared after the
     * post-update rescan when the host is in the background.
     */
    private LSDeviceRecord firmwareDevice = null;

    /**
     * Passed to the activity with each discovered pen; nothing in this class changes it.
     */
    private boolean showAllDevices = true;
    /**
     * Set true when the service opens a pen and false in disconnect before the session stops, so
     * only disconnects after a successful open produce a toast.
     */
    private boolean showDisconnectToast = false;
    /**
     * Time in milliseconds when finding the pen was last started, or 0 when it is not running;
     * toggleFindPen compares it with a 5-second window.
     */
    private long lastFindTime = 0L;
    /**
     * Created on each firmware update start; the progress, error and completion callbacks update
     * it only when it is non-null.
     */
    private FirmwareUpdateDialogFragment firmwareDialog = null;
    /**
     * Fallback pen name for the firmware dialog text when no current device is known.
     */
    private String defaultPenName = "";

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private PenSessionManager() { }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PenSessionManager getInstance() {
        if (instance == null) {
            instance = new PenSessionManager();
        }
        return instance;
    }



    /**
     * Reads the paired pen names from the local paired device store rather than the service, so it
     * works even before the bind completes; it is posted after connect, renames, disconnects and
     * opens.
     */
    private Runnable pairedPensRunnable = new Runnable() {
        @Override
        public void run() {
            // A null set or a missing activity leaves the list on screen unchanged.
            Set<String> deviceNames = getPairedPenNames();
            if (deviceNames != null && context != null) {
                ((PenLinkActivity) context).setPairedDevices(deviceNames);
            }
        }
    };

    /**
     * Shows the service's pen name in the activity, or an empty label when the service has none or
     * is not bound yet, so a stale name is cleared.
     */
    private Runnable refreshPenNameRunnable = new Runnable() {
        @Override
        public void run() {
            if (context != null) {
                String name = getPenName();
                if (name != null) {
                    ((PenLinkActivity) context).setPenName(name);
                } else {
                    ((PenLinkActivity) context).setPenName("");
                }
            }
        }
    };

    /**
     * Shows a long toast naming the connected pen, shortening long names: a 20-character name
     * becomes its first 14 characters plus "...", 17 in all. No toast appears when the service has
     * no name.
     */
    private Runnable connectedToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (context != null) {
                String name = getPenName();
                if (name != null) {
                    if (name.length() > 14) {
                        name = name.substring(0, 14) + "...";
                    }

                    String msg = context.getResources().getString(R.string.toast_connected_to_pen, name);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Clears the pen label in the activity; posted 100 ms after a disconnect toast.
     */
    private Runnable clearLabelRunnable = new Runnable() {
        @Override
        public void run() {
            if (context != null) {
                ((PenLinkActivity) context).setPenName("");
            }
        }
    };

    /**
     * Starts a scan only once location access exists. On Android 6.0 and later that permission is
     * granted at runtime, so without fine location it marks the activity and asks for both fine
     * and coarse location instead of scanning; older versions grant it at install and scan
     * directly.
     */
    private Runnable requestLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (context != null) {
                PenLinkActivity activity = (PenLinkActivity) context;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if ((Utils.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        startBleScan();
                    } else {
                        // Location access is required to find nearby Bluetooth smartpens
                        activity.locationPermissionRequested = true;
                        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_REQUEST);
                    }
                } else {
                    startBleScan();
                }
            }
        }
    };

    /**
     * Implements the asBinder method declared by the listener interfaces; this object returns no
     * binder of its own.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Receives the result of bindService in connect; Android calls these methods on the main
     * thread, after bindService has returned.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceBound = true;

            // Wraps the raw binder in the generated interface proxy used by every service call
            // below.
            sdkApi = SdkApi.Stub.asInterface(iBinder);

            if (sdkApi != null) {
                try {
                    // A non-null name means the service already holds a pen for this app, so only
                    // the label is refreshed after 500 ms; otherwise a new session is started.
                    String penname = sdkApi.getPenName(appPackageName);

                    // Stored for disconnect, which only stops a session when one was started here.
                    penNamed = (penname != null) ? true : false;

                    if (penNamed) {
                        Handler handler = new Handler();
                        handler.postDelayed(refreshPenNameRunnable, 500);
                    } else {
                        // Establish a device session!
                        LSDeviceSessionCallback sessionCallback = instance;
                        LSSessionConnectionDataListener dataListener = instance;
                        LSSessionConnectionResultListener resultListener = instance;
                        sdkApi.startSession(appPackageName, ByteUtils.fromHexString("2ed6d9d895dfd3e1cce6cdddd0d5cf99dae0cbdddbe3cfd9dce7d3d7d0e7e397979f9a97989fe5e8"), sessionCallback, dataListener, resultListener);

                        // In auto-connect mode the location prompt and scan are skipped here;
                        // otherwise the permission check runs 100 ms later and scans once location
                        // is allowed.
                        if (!scanAndConnect) {
                            Handler handler = new Handler();
                            handler.postDelayed(requestLocationRunnable, 100);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Runs whichever branch ran above, and also after a RemoteException, so a pen info
                // request made before the bind is always retried once.
                if (penInfoPending) {
                    // Retry the pen info request made before the service was bound
                    penInfoPending = !requestPenInfo();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service connection is lost, not after unbindService, so
            // the screen state is dropped here as well as in disconnect.
            serviceBound = false;

            // Cleanup after yourself
            context = null;
            appPackageName = null;
        }
    };

    /**
     * Binds only when not yet bound; while a bind is in progress, serviceBound is still false
     * until onServiceConnected runs.
     */
    public void connect(Context ctx) {
        if (ctx != null) {
            String packageName = ctx.getPackageName();

            if (!serviceBound) {
                // Stored before binding so the connection callbacks and the delayed tasks can
                // reach the activity.
                context = ctx;

                // The pen screens are the companion client of the service, which routes found
                // pens and pairing to that id; the service itself lives in this app's package.
                appPackageName = com.belravan.companion.BuildConfig.APPLICATION_ID;
                // Explicit component in the app's own package, so the intent goes to one known
                // service class.
                Intent msgIntent = new Intent("com.belravan.android.sdk.service.START");
                // Explicit target class in the app's own package, matching the comment above.
                msgIntent.setClassName(packageName, "com.belravan.android.sdk.service.SDKService");

                // Decode the auth token
                byte[] token = ByteUtils.fromHexString("2ed6d9d895dfd3e1cce6cdddd0d5cf99dae0cbdddbe3cfd9dce7d3d7d0e7e397979f9a97989fe5e8");

                msgIntent.putExtra("appId", appPackageName);
                msgIntent.putExtra("authToken", token);

                // bind to the background service
                ctx.bindService(msgIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                // The paired list comes from local storage, so it can be shown 250 ms later
                // without waiting for the bind.
                Handler handler = new Handler();
                handler.postDelayed(pairedPensRunnable,250);
            }
        }
    }


    /**
     * Acts only on a real rename: both names must be non-empty and differ, so "Pen" to "Pen", a
     * null or an empty name changes nothing. The title bar uses the name read back from the
     * service rather than newName.
     */
    private void updatePenName(String oldName, String newName) {
        if ((oldName != null) && (!oldName.isEmpty()) && (newName != null) && (!newName.isEmpty()) && (!oldName.equals(newName))) {
            if (context != null) {
                PenLinkActivity activity = (PenLinkActivity) context;
                if (activity != null) {
                    activity.getSupportActionBar().setTitle(getPenName());
                    // With the pen list present, the stored paired entry is moved from the old
                    // name to the new one, the cached label is updated and both the list and label
                    // are reposted; the callers only pass a non-empty old name from a non-null
                    // penInfo.
                    if (activity.penInfoFragment != null) {
                        PairedDeviceStore.getInstance().updateDeviceAddress(context, oldName, newName);
                        penInfo.setLabel(newName);
                        Handler handler = new Handler();
                        handler.post(pairedPensRunnable);
                        handler.post(refreshPenNameRunnable);
                    }
                    // The details screen gets the updated penInfo whether or not the list screen
                    // is present.
                    if (activity.penDetailsFragment != null) {
                        activity.penDetailsFragment.onPenStatusChanged(penInfo, true);
                    }
                }
            }
        }
    }

    /**
     * Runs the connect request on the UI thread of the stored activity; only a true result from
     * the service clears the queued dialogs and dismisses the one showing.
     */
    public void connectToDevice(final LSDeviceRecord record) {
        if ((null != record) && (null != context)) {
            ((PenLinkActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (sdkApi.connectToDeviceUsingRecord(appPackageName, record)) {
                            String name = getPenName();

                            if (context != null) {
                                if ((context instanceof PenLinkActivity)) {
                                    DialogQueue helper = ((PenLinkActivity) context).getActivityHelper();
                                    if (helper != null) {
                                        helper.clearQueue();
                                        helper.dismissCurrent();
                                    }
                                }
                            }

                            boolean autoConnect = scanAndConnect;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Asks the service to drop the Bluetooth link to the current pen; does nothing while unbound.
     */
    public void disconnectBle() {
        if (sdkApi != null) {
            try {
                sdkApi.disconnectFromBleDevice(appPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start a scan.
     *
     * @param autoConnect let the service connect and close the activity when done
     */
    public void startScanAndConnect(boolean autoConnect) {
        // Stored even when the service is not bound yet, so restartScan and the resume, auto-pair,
        // open and scan-stopped paths use this mode later.
        scanAndConnect = autoConnect;

        if (sdkApi != null) {
            try {
                // Emptying the list resets the duplicate check in onDeviceObserved for the new
                // scan.
                deviceRecords.clear();

                // Companion mode in either case, as in startBleScan: the found pens come to these
                // screens. autoConnect only decides whether the screen closes when done.
                sdkApi.setScanAndConnectByService(true);

                // Begin scanning devices.
                sdkApi.startBleScan(appPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pen settings for the connected pen. Each returns true only when the service is bound and
     * the call did not throw.
     */
    public boolean setPenName(String name) {
        boolean success = false;
        if (null != sdkApi) {
            try {
                // Renames the connected pen through the service; the screens pick up the change
                // through onPropertySet and onPenProperty, which pass it to updatePenName.
                sdkApi.setConnectedPenName(appPackageName, name);
                success = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public boolean setHandOrientation(boolean leftHand) {
        boolean success = false;
        if (null != sdkApi) {
            try {
                sdkApi.setHandOrientation(appPackageName, leftHand);
                success = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public boolean setSoundOnSetting(boolean soundOn) {
        boolean success = false;
        if (null != sdkApi) {
            try {
                sdkApi.setSoundOnSetting(appPackageName, soundOn);
                success = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Asks the service to unpair the connected pen for this app id.
     */
    public boolean unpairThePen() {
        boolean success = false;
        if (null != sdkApi) {
            try {
                sdkApi.unpairThePen(appPackageName);
                success = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * The record from the latest connected or opened event, or whatever setCurrentDevice stored.
     */
    public LSDeviceRecord getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Removes a paired pen by its ID bytes through the service; nothing happens while unbound.
     */
    public void removePairedDevice(byte[] id) {
        if (sdkApi != null) {
            try {
                sdkApi.removePairedDevice(appPackageName, id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set the activation state of the pen
     *
     * @param state Activate/Deactivate pen
     * @return Activate command dispatched successfully
     */
    public boolean setPenActivationState(int state) {
        boolean success = false;
        if (null != sdkApi) {
            try {
                sdkApi.setPenActivationState(appPackageName, state);
                success = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public boolean setPenActivationToken(String token) {
        boolean success = false;
        if (null != sdkApi) {
            success = true;
            try {
                sdkApi.setPenActivationToken(appPackageName, token);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Returns -1 when the service is not bound or the call throws, so callers can tell that case
     * apart from a state the service reports.
     */
    public int getPenActivationState() {
        int state = -1;
        if (null != sdkApi) {
            try {
                state = sdkApi.getPenActivationState(appPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return state;
    }

    /**
     * Retrieve the activation token of the currently active pen
     *
     * @return activation token
     */
    public String getPenActivationToken() {
        // Stays null when the service is not bound or the call throws.
        String token = null;

        if (null != sdkApi) {
            try {
                token = sdkApi.getPenActivationToken(appPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        return token;
    }

    /**
     * Reads the name from the service on each call. When unbound it returns null and marks the pen
     * info request as pending, so the later bind fetches the pen info.
     */
    public String getPenName() {
        String penName = null;

        if (sdkApi != null) {
            try {
                penName = sdkApi.getPenName(appPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Request the pen info once the service is bound
            penInfoPending = true;
        }
        return penName;
    }

    /**
     * Acts only when given the same activity that connect stored and the service is bound; any
     * other activity, or a second call, leaves the binding alone.
     */
    public void disconnect(Context ctx) {
        if (ctx != null) {
            // Stop propagating updates to the activity/connect flow
            if ((context == ctx) && (serviceBound)) {
                try {
                    if (!penNamed) {
                        if (null != sdkApi) {
                            // Cleared before the session stops so a disconnect reported after this
                            // point shows no toast.
                            showDisconnectToast = false;

                            // Refreshes the pen list before the session stops; this cast requires
                            // the stored activity to be a HostActivity.
                            PenInfoFragment nameListFrag = ((HostActivity) context).penInfoFragment;
                            if (nameListFrag != null) {
                                nameListFrag.notifyAdapter();
                            }

                            sdkApi.stopSession(appPackageName);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Unbind from the background service
                ctx.unbindService(serviceConnection);

                serviceBound = false;

                context = null;
                appPackageName = null;
            }
        }
    }

    /**
     * Overrides the device that toasts and firmware dialogs name, until the next connected or
     * opened event.
     */
    public void setCurrentDevice(LSDeviceRecord deviceRecord){
        currentDevice = deviceRecord;
    }

    /**
     * Chooses, for the next disconnect seen while the details screen shows, between closing the
     * activity and going back.
     */
    public void setStayOnDisconnect(boolean stay) {
        stayOnDisconnect = stay;
    }

    private boolean isStayOnDisconnect() {
        return stayOnDisconnect;
    }

    /**
     * The flag lives in the service, so it is shared with whatever else reads it there; nothing is
     * stored while unbound.
     */
    public void setUpdatesCheckTriggered(boolean triggered) {
        if (sdkApi != null) {
            try {
                sdkApi.setUpdatesCheckTriggered(triggered);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false while unbound or when the call throws.
     */
    public boolean getUpdatesCheckTriggered() {
        boolean triggered = false;

        if (sdkApi != null) {
            try {
                triggered = sdkApi.getUpdatesCheckTriggered();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return triggered;
    }

    /**
     * Sends the request with this instance as the callback; the answer arrives later in onPenInfo.
     * True only means the request was sent without a RemoteException.
     */
    public boolean requestPenInfo() {
        if (sdkApi != null) {
            try {
                sdkApi.getPenInfo(appPackageName, instance);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs four steps in order: clear the found list, ask for feature support again, switch the
     * service to connect-by-service mode, then start the scan, so the mode is set before any pen
     * can be reported.
     */
    public void startBleScan() {
        if (sdkApi != null) {
            try {
                deviceRecords.clear();

                // These screens scan as the companion: the service reports found pens to them and
                // connects the one picked for the app whose session it is. The feature support is
                // asked again, as location may have been granted since the session started.
                sdkApi.canSupportFeatures(appPackageName, Constants.REQUIRED_SDK_LEVELS);
                sdkApi.setScanAndConnectByService(true);
                sdkApi.startBleScan(appPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a scan again in the mode that was last requested.
     */
    public void restartScan() {
        startScanAndConnect(scanAndConnect);
    }

    /**
     * Names come from the local paired device store, looked up with the stored activity.
     */
    public Set<String> getPairedPenNames() {
        return PairedDeviceStore.getInstance().getDevices(context);
    }

    /**
     * Linear, case-insensitive match on device ID, so "AA:BB" matches "aa:bb"; a null address is
     * never found.
     */
    private boolean hasDevice(String address) {
        boolean isFound = false;
        if (address != null) {
            for (int i = 0; i < deviceRecords.size(); i++) {
                if (deviceRecords.get(i).getDeviceID().equalsIgnoreCase(address)) {
                    isFound = true;
                    break;
                }
            }
        }
        return isFound;
    }

    /**
     * Toggles the pen's find signal: a call within 5 seconds of starting it stops it, and any
     * later call starts it again. Started at t=0, a call at t=3000 stops it; with no call until
     * t=7000, that call starts it again.
     */
    public void toggleFindPen() {
        if (sdkApi != null) {
            try {
                // The 0 check makes the first call, and the first call after a stop, always start.
                if ((0 != lastFindTime) && ((System.currentTimeMillis() - lastFindTime) <= 5000L)) {
                    sdkApi.stopFindingConnectedPen(appPackageName);
                    lastFindTime = 0L;
                } else {
                    sdkApi.startFindingConnectedPen(appPackageName);
                    lastFindTime = System.currentTimeMillis();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public PenInfo getPenInfo() {
        return penInfo;
    }

    /**
     * Always clears the dialog queue and dismisses the current dialog; only in auto-connect mode
     * does it also end the mode in the service and finish the activity. RemoteException goes to
     * the caller.
     */
    public void stopScanAndFinish() throws RemoteException {
        if (context != null) {
            if ((context instanceof PenLinkActivity)) {
                DialogQueue helper = ((PenLinkActivity) context).getActivityHelper();
                if (helper != null) {
                    helper.clearQueue();
                    helper.dismissCurrent();
                }
            }
        }

        if (scanAndConnect) {
            scanAndConnect = false;
            sdkApi.setScanAndConnectByService(false);
            if (context != null) {
                if ((context instanceof PenLinkActivity)) {
                    if (!((PenLinkActivity) context).isFinishing()) {
                        ((PenLinkActivity) context).finish();
                    }
                }
            }
        }
    }

    /**
     * Reports false when unbound or when the call throws.
     */
    public boolean isScanning() {
        boolean scanning = false;
        try {
            if (sdkApi != null) {
                scanning = sdkApi.isScanning();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return scanning;
    }

    @Override
    public boolean onAttemptedConnection(LSDeviceSession deviceSession, LSDeviceRecord deviceRecord, LSTransport lsTransport) throws RemoteException {
        return false;
    }

    @Override
    public boolean onConnectedDevice(LSDeviceSession deviceSession, LSDeviceConnection deviceConnection) throws RemoteException {
        return false;
    }

    /**
     * Drops the cached pen info, optionally shows a toast, records the disconnect, then reacts
     * according to which screen is visible.
     */
    @Override
    public void onDisconnectedDevice(LSDeviceSession deviceSession, final LSDeviceConnection deviceConnection) throws RemoteException {
        // The pen's info goes with it; the screens ask the next pen for its own
        penInfo = null;
        if (context != null ) {
            if (showDisconnectToast) {
                // Alert the user
                String msg = (currentDevice == null) ? context.getResources().getString(R.string.title_pen_disconnected) :
                        context.getResources().getString(R.string.toast_disconnected_from_pen, currentDevice.getLabel());
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                // Force the title bar state to clear too.
                Handler handler = new Handler();
                // The label is cleared 100 ms later, after the toast is already up.
                handler.postDelayed(clearLabelRunnable, 100);
            }

            // Track the pen disconnect
            ((PenLinkActivity) context).trackEvent(LsCaeMessage.kLSCAE_Pen_Disconnect);

            // The behavior depends on which screens are visible.
            if (((HostActivity) context).isPenDetailsShowing()) {
                // The details screen either closes the whole activity 500 ms later, when
                // stayOnDisconnect is set, or steps back once if its fragment is visible.
                if (isStayOnDisconnect()) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Close the activity after the delay
                            if (context != null) {
                                if (!((PenLinkActivity) context).isFinishing()) {
                                    PenSessionManager.getInstance().setStayOnDisconnect(false);
                                    ((PenLinkActivity) context).finish();
                                }
                            }
                        }
                    }, 500);
                } else {
                    PenDetailsFragment details = ((HostActivity) context).penDetailsFragment;
                    if ((details != null) && (!details.isHidden())) {
                        ((PenLinkActivity) context).onBackPressed();
                    }
                }
            } else if (((HostActivity) context).isPenInfoShowing()) {
                // On the pen list screen the list is refreshed and the paired names are reposted
                // instead.
                PenInfoFragment nameListFrag = ((HostActivity) context).penInfoFragment;
                if (nameListFrag != null) {
                    nameListFrag.notifyAdapter();
                    Handler handler = new Handler();
                    handler.post(pairedPensRunnable);
                }
            }
        }
    }

    /**
     * In auto-connect mode, opening a pen ends the mode and closes the screen; otherwise nothing
     * happens here.
     */
    @Override
    public void onOpenedDevice(LSDeviceSession deviceSession, LSDeviceConnection deviceConnection) throws RemoteException {
        if (scanAndConnect) {
            scanAndConnect = false;
            sdkApi.setScanAndConnectByService(false);
            if (context != null) {
                if ((context instanceof PenLinkActivity)) {
                    if (!((PenLinkActivity) context).isFinishing()) {
                        ((PenLinkActivity) context).finish();
                    }
                }
            }
        }
    }

    @Override
    public void onSessionInitialized(boolean isInitialized, LSDeviceSession deviceSession, String resultDescription) throws RemoteException {
    }

    /**
     * A successful start asks for feature support again, but the result is only logged; a failed
     * start is only logged.
     */
    @Override
    public void onSessionStarted(boolean successful, LSDeviceSession deviceSession, String resultDescription) throws RemoteException {
        if (successful == true) {
            try {
                if (sdkApi != null) {
                    int codeVersion = sdkApi.canSupportFeatures(appPackageName, Constants.REQUIRED_SDK_LEVELS);
                    Log.i(TAG, "onSessionStarted() - Device Session STARTED successfully! support=" + codeVersion);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "onSessionStarted() - Device Session did NOT start successfully!");
        }
    }

    @Override
    public void onSessionPaused(boolean isInitialized, LSDeviceSession deviceSession, String resultDescription) throws RemoteException {
    }

    /**
     * A resumed session restarts the scan only in auto-connect mode.
     */
    @Override
    public void onSessionResumed(boolean isInitialized, LSDeviceSession deviceSession, String resultDescription) throws RemoteException {
        if (scanAndConnect) {
            restartScan();
        }
    }

    /**
     * Refreshes the label, which becomes empty when the service no longer reports a name.
     */
    @Override
    public void onSessionStopped(boolean isInitialized, LSDeviceSession deviceSession, String resultDescription) throws RemoteException {
        Handler handler = new Handler();
        handler.post(refreshPenNameRunnable);
    }

    /**
     * Returns true only when an activity is attached; it then records the device, updates the
     * title and list label, and copies the label and serial number into any cached pen info.
     */
    @Override
    public boolean onConnectedDeviceEvent(LSDeviceSession deviceSession, LSDeviceRecord deviceRecord, LSDeviceConnection deviceConnection) throws RemoteException {
        boolean success = false;
        if (context != null) {
            currentDevice = deviceRecord;

            String newName = deviceRecord.getLabel();
            // Update the title bar's pen label
            ((PenLinkActivity) context).setPenName(newName);
            ((PenLinkActivity) context).updatePenLabel(deviceRecord.getDeviceID(), newName);

            if (penInfo != null) {
                penInfo.setLabel(newName);
                penInfo.setSerialNumber(deviceRecord.getSerialNumber());
            }
            success = true;
        }
        return success;
    }

    /**
     * A null record is ignored entirely; otherwise the device becomes current and later
     * disconnects show a toast.
     */
    @Override
    public void onOpenedDeviceEvent(LSDeviceSession deviceSession, LSDeviceRecord deviceRecord, LSDeviceConnection deviceConnection) throws RemoteException {
        // if the service opened the device
        if (deviceRecord != null) {
            showDisconnectToast = true;
            // Update the currently connected device
            currentDevice = deviceRecord;

            if ((context != null) && (context instanceof PenLinkActivity)) {
                PenLinkActivity activity = (PenLinkActivity) context;
                // Track the pen connection
                ((PenLinkActivity) context).trackEvent(LsCaeMessage.kLSCAE_Pen_Connect);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                // The "welcome-dismissed" preference marks the first pen connection: the first
                // time it is recorded, the flag is saved, and the intro screen is shown instead of
                // the main screen.
                if (!prefs.getBoolean("welcome-dismissed", false)) {
                    // Track the first pen connection
                    ((PenLinkActivity) context).trackEvent(LsCaeMessage.kLSCAE_OOBE_ConnectedPen);

                    // Note that welcome page is dismissed
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("welcome-dismissed", true);
                    // apply writes the preference in the background; the in-memory value is
                    // updated at once, so the next connection already takes the other branch.
                    editor.apply();

                    // Show the app intro like when the app first starts if it has not already been opened
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (context != null) {
                                ((PenLinkActivity) context).showAppIntroFragment();
                            }
                        }
                    });

                    // Both branches stage the same follow-ups: label at 250 ms, connected toast at
                    // 300 ms and paired names at 1000 ms, after the screen switch posted first.
                    handler.postDelayed(refreshPenNameRunnable, 250);
                    handler.postDelayed(connectedToastRunnable, 300);
                    // Update the paired pen names
                    handler.postDelayed(pairedPensRunnable, 1000);

                } else {
                    Handler handler = new Handler();
                    // Since the app intro was previously seen by the user, return to the main presentation
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (context != null) {
                                ((PenLinkActivity) context).showMainFragment();
                            }
                        }
                    });

                    handler.postDelayed(refreshPenNameRunnable, 250);
                    handler.postDelayed(connectedToastRunnable, 300);
                    // Update the paired pen names
                    handler.postDelayed(pairedPensRunnable, 1000);
                }
            } else {
                // Logged when the stored context is missing or is not a PenLinkActivity, so no
                // screen updates happen.
                Log.e(TAG, "onOpenedDeviceEvent() - Invalid Context, app=" + appPackageName + ", device=" + deviceRecord.getLabel()
                        + ", context=" + (context != null ? ", context=" + context.getClass().getName() : "null"));
            }
        }
    }

    @Override
    public void onClosedDevice(LSDeviceSession deviceSession, LSDeviceConnection deviceConnection) throws RemoteException {
    }

    @Override
    public boolean onPresentingModalAlert(LSDeviceSession deviceSession, String title) throws RemoteException {
        return false;
    }

    @Override
    public void onStateChanged(LSDeviceSession deviceSession, LSTransport lsTransport, boolean isInitialized) throws RemoteException {
    }

    /**
     * Reports each device ID once per scan: duplicates are dropped by hasDevice, and new ones are
     * listed here and passed to the activity when one is attached.
     */
    @Override
    public void onDeviceObserved(LSDeviceSession deviceSession, LSDeviceRecord deviceRecord, LSTransport lsTransport) throws RemoteException {
        if (!this.hasDevice(deviceRecord.getDeviceID())) {
            // We have not seen this device before, add to the found list
            this.deviceRecords.add(deviceRecord);
            // Add the device to the activity list
            if (null != context) {
                ((HostActivity) context).addDiscoveredDevice(deviceRecord, this.showAllDevices);
            }
        }
    }

    /**
     * required false offers an optional update with Cancel, which skips it. required true means
     * there is no Cancel. The dialog cannot be dismissed without choosing a
     * button.
     */
    @Override
    public void onFirmwareVersionUpdate(String appVersion, final String penVersion, boolean required) {
        String penName = null;
        // A null context casts to null here; the checks below and in the button handlers cover
        // that case.
        final Activity activity = (Activity) context;

        // The dialog only appears on a HostActivity that is neither finishing nor destroyed.
        if (context != null && context instanceof HostActivity
                && !((HostActivity) context).isFinishing() && !((HostActivity) context).isDestroyed()) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Continue dismisses the dialog while the activity is still alive, and starts the
            // upload in either case.
            builder.setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }

                    try {
                        sdkApi.startFirmwareUploadToSmartpen(appPackageName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Learn more tries to open the firmware help page in a browser, logging any failure,
            // and then disconnects the pen either way.
            builder.setNeutralButton(R.string.btn_firmware_learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent learnFirmwareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.smartpen-vendor.example/firmware-update"));
                        context.startActivity(learnFirmwareIntent);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error: openFirmwareInstructions");
                        ex.printStackTrace();
                    }

                    try {
                        sdkApi.disconnectFromBleDevice(appPackageName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Only an optional update gets a Cancel button, which tells the service to skip the
            // upload.
            if (!required){
                // Message and title for Firmware Update option
                builder.setNegativeButton(context.getResources().getString(android.R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            dialog.dismiss();
                        }

                        try {
                            sdkApi.skipFirmwareUploadToSmartpen(appPackageName);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                });

                // The message names the current device, or uses defaultPenName when none is known.
                if (currentDevice != null) {
                    penName = currentDevice.getLabel();
                    builder.setMessage(context.getResources().getString(R.string.label_firmware_update_option, penName)).setTitle(R.string.title_firmware_update_option);
                } else {
                    builder.setMessage(context.getResources().getString(R.string.label_firmware_update_option, defaultPenName)).setTitle(R.string.title_firmware_update_option);
                }
            } else {
                // Message and title for Firmware Update Required
                ((HostActivity)context).updateRequired = false;

                if (currentDevice != null) {
                    penName = currentDevice.getLabel();
                    builder.setMessage(context.getResources().getString(R.string.label_firmware_update_reqd, penName)).setTitle(R.string.title_firmware_update_reqd);
                } else {
                    builder.setMessage(context.getResources().getString(R.string.label_firmware_update_reqd, defaultPenName)).setTitle(R.string.title_firmware_update_reqd);
                }
            }

            AlertDialog alert = builder.create();
            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Each start builds a new dialog that replaces the previous one in the field and shares the
     * service proxy; a required update cannot be cancelled.
     */
    @Override
    public void onFirmwareUpdateStart(boolean required, String updateVersion, String previousVersion) {
        if (context != null) {
            firmwareDialog = FirmwareUpdateDialogFragment.newInstance(required, updateVersion, previousVersion);
            firmwareDialog.smartpenApi = sdkApi;
            if (required) {
                firmwareDialog.setCancelable(false);
            }
            firmwareDialog.show(((HostActivity)context).getFragmentManager(),
                    "fwu_modal");

            Handler handler = new Handler();
            // The abort option appears 500 ms after the dialog is shown, on whatever dialog the
            // field holds by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firmwareDialog.showAbortOption();
                }
            }, 500);
        }
    }

    /**
     * Forwards progress as received, for example 30 of 120 sectors at 25.0 percent; nothing
     * happens without a dialog.
     */
    @Override
    public void onFirmwareUpdateUpdate(int numSectors, int totalSectors, float percentComplete) {
        if (firmwareDialog != null) {
            firmwareDialog.showProgress(numSectors, totalSectors, percentComplete);
        }
    }

    @Override
    public void onFirmwareUpdateFailed(String reason) {
        if (firmwareDialog != null) {
            firmwareDialog.showError(reason);
        }
    }

    @Override
    public void onFirmwareUpdateComplete() {
        if (firmwareDialog != null) {
            firmwareDialog.onUploadComplete();
        }
    }

    /**
     * Closes the update dialog; if the host activity is not in the foreground afterwards, it
     * rescans in the last mode and forgets the updated device.
     */
    @Override
    public void onFirmwareUpdateDisconnect() {
        if (firmwareDialog != null) {
            firmwareDialog.exitAfterUpdate();

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!HostActivity.isInForeground()) {
                        restartScan();
                        firmwareDevice = null;
                    }
                }
            });
        }
    }

    @Override
    public void onFirmwareInstallStart() {
        if (firmwareDialog != null) {
            firmwareDialog.showInstallWait();
        }
    }

    /**
     * Remembers which device received the installed firmware before showing the installed state.
     */
    @Override
    public void onFirmwareInstallComplete() {
        firmwareDevice = currentDevice;
        if (firmwareDialog != null) {
            firmwareDialog.showInstalled();
        }
    }


    /**
     * Acts only when no queued dialog is showing. Auto-connect mode treats the stop as a timeout
     * and closes the screen; otherwise a started activity is marked stopped, and a toast appears
     * when the service reports no pen name.
     */
    @Override
    public void onScanningStopped(LSDeviceSession deviceSession, LSDeviceConnection deviceConnection) throws RemoteException {
        if (context != null) {
            if ((context instanceof PenLinkActivity)) {
                PenLinkActivity activity = ((PenLinkActivity) context);
                DialogQueue helper = activity.getActivityHelper();
                if (helper != null) {
                    if (helper.getCurrentTag() ==  null) {
                        if (scanAndConnect) {
                            scanAndConnect = false;
                            sdkApi.setScanAndConnectByService(false);
                            // Stop the PenLinkActivity from within the callback. Closing
                            // activity on timeout.
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        } else if (activity.isStarted()) {
                            activity.setStarted(false);

                            // Update UI to indicate scanning has stopped.
                            String name = getPenName();
                            if (name == null) {
                                String msg = context.getResources().getString(R.string.toast_scan_stopped_no_pen_found);
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the PIN dialog first when the pen needs one, then calls stopScanAndFinish, which
     * clears the dialog queue and, in auto-connect mode, closes the screen.
     */
    @Override
    public void onDeviceAutoPaired(LSDeviceSession deviceSession, LSDeviceRecord deviceRecord) throws RemoteException {
        if (deviceRecord.needPinCode() && context != null) {
            ((HostActivity) context).showPinDialog(deviceRecord);
        }

        stopScanAndFinish();
    }

    /**
     * The parameter shadows the field, hence the explicit this; the cached info is then pushed to
     * both the status and details screens.
     */
    @Override
    public void onPenInfo(final PenInfo penInfo) throws RemoteException {
        this.penInfo = penInfo;

        if (context != null && (context instanceof PenLinkActivity)) {
            // Update the PenLinkActivity's UI state and refresh visible fragments
            PenLinkActivity activity = (PenLinkActivity) context;
            activity.updatePenInfo(penInfo, true);
            activity.refreshPenDetails(penInfo, true);
        }
    }

    /**
     * An activation state value is parsed as an int and shown with the cached pen's ID and label;
     * a non-numeric value is only logged. A name property goes through updatePenName from the
     * cached label.
     */
    @Override
    public void onPenProperty(String name, String value) throws RemoteException {
        if (name.equals(PenProperty.PEN_ACTIVATION_STATE.getName())) {
            try {
                int state = Integer.parseInt(value);
                if (penInfo != null) {
                    if (context != null) {
                        if (context instanceof PenLinkActivity) {
                            ((PenLinkActivity)context).updatePenLabel(penInfo.getDisplayId(), penInfo.getLabel(), state);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "onPenProperty() - failed due a number fromat exception with the folloiwng message: " + e.getMessage());
            }
        } else if (name.equals(PenProperty.PEN_NAME.getName())) {
            if (penInfo != null) {
                updatePenName(penInfo.getLabel(), value);
            }
        }
    }

    @Override
    public void onArchive(int percent) {
    }

    @Override
    public void onArchiveCounter(int percent) {
    }

    @Override
    public void onArchiveEvent(LSDeviceSession deviceSession, ArchiveEvent archiveEvent) throws RemoteException {

    }

    @Override
    public void onArchiveTable(List<ArchiveInfo> list) {
    }

    @Override
    public void onBatteryInfo(BatteryInfo batteryInfo) throws RemoteException {
    }

    @Override
    public void onButtonEvent(LSDeviceSession deviceSession, ButtonEvent buttonEvent) throws RemoteException {
    }

    @Override
    public void onCommandResponse(LSDeviceSession deviceSession, Event event) throws RemoteException {
    }

    @Override
    public void onDataEvent(LSDeviceSession deviceSession, Event event) throws RemoteException {
    }

    @Override
    public void onDataQueryEndEvent(LSDeviceSession deviceSession, DataQueryEndEvent dataQueryEndEvent) throws RemoteException {
    }

    @Override
    public void onDocumentInfo(DocumentInfo documentInfo) throws RemoteException {
    }

    @Override
    public void onDocumentList(List<DocumentListItem> list) throws RemoteException {
    }

    @Override
    public void onPageEvent(LSDeviceSession deviceSession, PageEvent pageEvent) throws RemoteException {
    }

    /**
     * Shows the full-pairing-table dialog for the rejected record while the activity is not
     * finishing.
     */
    @Override
    public void onPairingTableFull(LSDeviceSession deviceSession, LSDeviceRecord deviceRecord) throws RemoteException {
        if (context != null) {
            if ((context instanceof PenLinkActivity)) {
                PenLinkActivity activity = (PenLinkActivity) context;
                if (!activity.isFinishing()) {
                    activity.showPairedTableFullDialog(deviceRecord);
                }
            }
        }
    }

    @Override
    public void onPenTime(PenTime penTime) throws RemoteException {
    }

    /**
     * After any property is set the name is read back from the service; with no cached pen info
     * the old name is null, so updatePenName does nothing.
     */
    @Override
    public void onPropertySet(boolean propertySet) {
        // Refresh this
        String penName = getPenName();
        updatePenName(penInfo != null ? penInfo.getLabel() : null, penName);
    }

    @Override
    public void onStrokeEvent(LSDeviceSession deviceSession, StrokeEvent strokeEvent) throws RemoteException {
    }

    @Override
    public void onUpdatedDeviceRecordsDeviceSession(LSDeviceSession deviceSession, LSDeviceRecord deviceRecord, LSDeviceConnection deviceConnection) throws RemoteException {
    }

    @Override
    public void onSessionConnectionResult(boolean connectionResult, LSDeviceConnection deviceConnection, String statusReason) throws RemoteException {
    }

}
