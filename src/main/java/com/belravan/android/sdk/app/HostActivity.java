package com.belravan.android.sdk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;

import com.belravan.android.sdk.app.analytics.LsCaeMessage;
import com.belravan.android.sdk.app.onboarding.PenDetailsFragment;
import com.belravan.android.sdk.app.onboarding.PenInfoFragment;
import com.belravan.android.sdk.app.onboarding.RegistrationFragment;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.service.R;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;

import org.json.JSONObject;

/**
 * Base of the Belravan Link screens. It shows the screens in main_frame, owns the options menu,
 * keeps PenSessionManager connected to the SDK service while it lives, and answers the location
 * permission request PenSessionManager makes before scanning.
 */
public class HostActivity extends SessionActivity {
    private static final String logTag = HostActivity.class.getSimpleName();

    /**
     * The request code PenSessionManager asks for the location permission with.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 0x34;

    /**
     * Where RegistrationTask posts the form. The system property belravan.registration.url points
     * it at another server; an empty value turns registration off.
     */
    private static final String REGISTRATION_URL = "http://www.vendor.example/registration";

    private static boolean inForeground = false;

    public boolean launchedExternally = false;
    /**
     * Mirrors the preference "req-registration".
     */
    public boolean reqRegistration = true;
    /**
     * -1 unknown, 0 or 1 not registered, 2 and up registered.
     */
    public int registrationState = -1;
    public LSDeviceRecord orphanDevice = null;
    public PenInfoFragment penInfoFragment = null;
    public PenDetailsFragment penDetailsFragment = null;
    public boolean locationPermissionRequested = false;
    public boolean updateRequired = false;
    public boolean startedFromService = false;

    private int connectionState = 0;
    private boolean penInfoShown = false;
    private UserActivationInfo userActivationInfo = new UserActivationInfo();
    /**
     * A pen screen asked for before the pen info arrived; updatePenInfo shows it.
     */
    private Runnable pendingScreen = null;

    public static boolean isInForeground() {
        return inForeground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pen_link_activity);
        reqRegistration = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("req-registration", true);

        // 0 compatible, 1 OS version or native library unsupported, 2 no Bluetooth LE
        connectionState = new OsCompatibilityChecker(this).checkCompatibility();
        if (connectionState == 0) {
            // LSDeviceSession's scan-and-connect: the service scans once bound, and the screen
            // closes when the pen picked is connected.
            if ("com.belravan.android.sdk.service.SCAN_AND_CONNECT".equals(getIntent().getAction())) {
                PenSessionManager.getInstance().startScanAndConnect(true);
            }
            PenSessionManager.getInstance().connect(this);
        } else {
            startActivity(new Intent(this, connectionState == 1 ? IncompatibleSoftwareActivity.class : IncompatibleDeviceActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        PenSessionManager.getInstance().disconnect(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pen_link_menu, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PenSessionManager.getInstance().startBleScan();
        }
    }

    public boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void updateMenu() {
        updateActionBar();
    }

    /**
     * Takes the pen info PenSessionManager holds, the connected pen's (none once a pen
     * disconnects). Without any it is asked for (once bound), and false is returned.
     */
    private boolean hasPenInfo() {
        PenSessionManager manager = PenSessionManager.getInstance();
        setPenInfo(manager.getPenInfo());
        if (getPenInfo() == null && !manager.requestPenInfo()) {
            // Not bound yet: getPenName() marks the pen info to be requested on binding.
            manager.getPenName();
        }
        return getPenInfo() != null;
    }

    private void showScreen(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment, tag)
                .addToBackStack(tag).commit();
    }

    public void showPenRegistration(final String penName) {
        if (!needsRegistration) {
            return;
        }
        if (!hasPenInfo()) {
            pendingScreen = new Runnable() {
                @Override
                public void run() {
                    showPenRegistration(penName);
                }
            };
            return;
        }
        fromService = startedFromService = launchedExternally;
        showScreen(RegistrationFragment.newInstance(penName), "registrationFragment");
    }

    public void showPenDetails() {
        if (!hasPenInfo()) {
            pendingScreen = new Runnable() {
                @Override
                public void run() {
                    showPenDetails();
                }
            };
            return;
        }
        penDetailsFragment = PenDetailsFragment.newInstance(getPenInfo());
        showScreen(penDetailsFragment, "penDetailsFragment");
    }

    /**
     * Tapping the connected pen in the list passes R.id.action_settings: open its settings.
     */
    @Override
    public void onPenStateChanged(int newState) {
        if (newState == R.id.action_settings) {
            showPenDetails();
        }
    }

    public void updatePenInfo(PenInfo penInfo, boolean isConnected) {
        setPenInfo(penInfo);
        if (penInfoFragment != null && penInfoFragment.getView() != null) {
            penInfoFragment.onConnectionChanged(penInfo.getLabel());
        }
        if (pendingScreen != null) {
            Runnable screen = pendingScreen;
            pendingScreen = null;
            screen.run();
        }
    }

    public void refreshPenDetails(PenInfo penInfo, boolean isConnected) {
        if (penDetailsFragment != null) {
            penDetailsFragment.onPenStatusChanged(penInfo, isConnected);
        }
    }

    /**
     * A pen has connected: its info is asked for, for the list and the settings screen.
     */
    public void updatePenLabel(String deviceId, String label) {
        LSDeviceRecord device = getCurrentDevice();
        if (device != null) {
            device.setLabel(label);
        }
        PenSessionManager.getInstance().requestPenInfo();
    }

    public LSDeviceRecord getCurrentDevice() {
        return PenSessionManager.getInstance().getCurrentDevice();
    }

    @Override
    public boolean isPenConnected() {
        return PenSessionManager.getInstance().getPenName() != null;
    }

    public PenInfo getConnectedPen() {
        return isPenConnected() ? PenSessionManager.getInstance().getPenInfo() : null;
    }

    public String getConnectedPenName() {
        return PenSessionManager.getInstance().getPenName();
    }

    public String getPenTitle() {
        return PenSessionManager.getInstance().getPenName();
    }

    public int getRegistrationState(String displayId, String penTitle) {
        return PenSessionManager.getInstance().getPenActivationState();
    }

    /**
     * The device still being paired while the store has a pairing open, otherwise null.
     */
    public LSDeviceRecord getDeviceRecord(String displayId, String penTitle) {
        return PairedDeviceStore.getInstance().isActive() ? getCurrentDevice() : null;
    }

    private String registrationUrl() {
        return System.getProperty("belravan.registration.url", REGISTRATION_URL);
    }

    /**
     * Off once the registration screen was skipped here: it would build no view again.
     */
    public boolean isRegistrationEnabled() {
        return needsRegistration && registrationUrl().length() > 0;
    }

    /** Scans in companion mode: found pens come to these screens, and the pen picked connects for the app's session. */
    public void startConnectMode() {
        PenSessionManager.getInstance().startScanAndConnect(false);
    }

    public void showScanPenScreen() {
        setStarted(true);
        startConnectMode();
    }

    /**
     * Each pen found is offered in a queued dialog; choosing it connects to it.
     */
    public void addDiscoveredDevice(final LSDeviceRecord deviceRecord, boolean showAll) {
        if (isActive()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.action_connect_to_smartpen)
                    .setMessage(deviceRecord.getLabel())
                    .setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PenSessionManager.getInstance().connectToDevice(deviceRecord);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            getActivityHelper().enqueue(dialog, deviceRecord.getDeviceID());
        }
    }

    /**
     * Continue on the pairing-table-full dialog: the pen's oldest pairing is removed so that the
     * current device fits, and the device is connected again.
     */
    public void pairDevice(byte[] pendingBytes) {
        PenSessionManager.getInstance().removePairedDevice(pendingBytes);
        PenSessionManager.getInstance().connectToDevice(getCurrentDevice());
    }

    public void cancelPairing() {
        PairedDeviceStore.getInstance().clearPending();
        PenSessionManager.getInstance().disconnectBle();
    }

    public void showPinDialog(LSDeviceRecord deviceRecord) {
        if (isActive()) {
            new AlertDialog.Builder(this).setTitle(R.string.label_pin_code)
                    .setMessage(deviceRecord.getLabel())
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Analytics events have no destination here; they are logged.
     */
    public void logEvent(LsCaeMessage message, JSONObject params) {
        Log.i(logTag, "event " + message + (params == null ? "" : " " + params));
    }

    public void logEvent(LsCaeMessage message) {
        logEvent(message, null);
    }

    public void trackEvent(LsCaeMessage message) {
        logEvent(message, null);
    }

    public void sendCaeMessage(LsCaeMessage message, JSONObject params) {
        logEvent(message, params);
    }

    public boolean isPenDetailsShowing() {
        return penDetailsFragment != null && penDetailsFragment.isVisible();
    }

    public boolean isPenInfoShowing() {
        return penInfoShown;
    }

    public void setPenInfoShown(boolean shown) {
        penInfoShown = shown;
    }

    @Override
    public UserActivationInfo getUserActivationInfo() {
        return userActivationInfo;
    }

    @Override
    public void setState(int state) {
        registrationState = state;
    }

    @Override
    public void saveRegistrationQuery(String query) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("registration-query", query).apply();
    }

    @Override
    public void processRegistrationQuery(String query) {
        new RegistrationTask(this).execute(registrationUrl(), query);
    }

    /**
     * Step 3: the registration server accepted the pen, so registration is not asked for again.
     */
    public void showStep(int step) {
        if (step == 3) {
            registrationState = step;
            reqRegistration = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("req-registration", false).apply();
            PenSessionManager.getInstance().setPenActivationState(step);
        }
    }
}
