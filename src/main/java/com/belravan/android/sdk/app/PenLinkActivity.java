/*
 * Drives the pen link screens of an Android activity, choosing among onboarding (welcome, app
 * intro, pen info), pen details and pen registration in the main frame, and setting the action bar
 * title, icon and up button to match. Menu choices lead to pen details or registration, based on a
 * registration state held by the base class and a stored "req-registration" preference. A full
 * paired table raises a dialog that either pairs the pending device or cancels pairing, then posts
 * a task that stops the scan. A static receiver, registered in onResume and unregistered in
 * onPause, forwards pen disconnect broadcasts to the PenSessionManager singleton.
 */
package com.belravan.android.sdk.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.belravan.android.sdk.app.analytics.LsCaeMessage;
import com.belravan.android.sdk.app.analytics.LsCaeParameter;
import com.belravan.android.sdk.app.onboarding.AppIntroFragment;
import com.belravan.android.sdk.app.onboarding.FirmwareUpdateDialogFragment;
import com.belravan.android.sdk.app.onboarding.PenInfoFragment;
import com.belravan.android.sdk.app.onboarding.WelcomeFragment;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.service.R;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Hosts the Belravan Link screens. onCreate picks pen registration, pen details or onboarding
 * from the launching intent action, and does so only when getConnectionState() returns 0.
 */
public class PenLinkActivity extends HostActivity implements ExpandableListView.OnChildClickListener, FirmwareUpdateDialogFragment.OnFragmentInteractionListener {
    private static final String logTag = PenLinkActivity.class.getSimpleName();

    /**
     * Held in a static field, so one receiver instance is shared by every instance of the
     * activity; it passes two nulls to onDisconnectedDevice, and a RemoteException from that call
     * is only logged.
     */
    private static final BroadcastReceiver penDisconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Comparing with the literal first means a broadcast without an action just fails the
            // check instead of throwing.
            if ("com.belravan.sdkservice.PEN_DISCONNECTED".equals(action)) {
                try {
                    PenSessionManager.getInstance().onDisconnectedDevice(null, null);
                } catch (RemoteException rExcep) {
                    Log.e(logTag, "onReceive event=com.belravan.sdkservice.PEN_DISCONNECTED, err=" + rExcep.getMessage());
                }
            }

        }
    };

    private String androidId = null;

    private String penName = null;

    private boolean reqRegistrationShown = false;
    private boolean welcomeDismissed = false;

    private boolean unusedFlag = false;
    /**
     * When true, onDestroy opens the companion package and then clears the flag; it is set from
     * outside through setLaunchCompanionOnDestroy.
     */
    private boolean launchCompanionOnDestroy = false;

    /**
     * Posted to a Handler from both buttons of the paired-table-full dialog, so it runs after the
     * click handler returns; it stops scanning through the session manager, and a RemoteException
     * is dropped.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                PenSessionManager.getInstance().stopScanAndFinish();
            } catch (RemoteException rExcep) {
            }
        }
    };

    /**
     * Logs an analytics event marking this open as not coming from onboarding, then starts the
     * launch intent for the companion package; each step has its own try, so a failed event log
     * does not stop the launch, and a failed launch, such as a missing package, is logged instead
     * of thrown.
     */
    private void launchLSPlus() {
        try {
            JSONObject infoWithJson = new JSONObject();
            infoWithJson.put(LsCaeParameter.kLSCAE_From_OOBE.getKey(), false);
            logEvent(LsCaeMessage.kLSCAE_LSLink_Open_LSPlus, infoWithJson);
        } catch (Exception e) {
        }
        try {
            Intent i = getPackageManager().getLaunchIntentForPackage(
                    "com.belravan.companion");
            startActivity(i);
        } catch (Exception err) {
            Log.e(logTag, "launchLSPlus - failed with the following "
                    + "exception message: " + err.getMessage());
        }
    }

    /**
     * Built fresh on each onResume with the single disconnect action the receiver checks for.
     */
    private static IntentFilter createDisconnectFilter() {
        final IntentFilter aDisconnectFilter = new IntentFilter();
        aDisconnectFilter.addAction("com.belravan.sdkservice.PEN_DISCONNECTED");
        return aDisconnectFilter;
    } //createDisconnectFilter

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Bundle recBundle = data.getExtras();
        if ((recBundle == null) == false) {
            Set<String> keys = recBundle.keySet();
            StringBuilder aStringBuilder = new StringBuilder();
            for (String aString : keys) {
                aStringBuilder.append(aString).append(", ");
            }
        }
    } //onActivityResult

    /**
     * Does nothing unless the activity is active. With an action bar, finish may be called and the
     * method still goes on to reset the bar and pop the back stack. Without one, the default back
     * handling runs and, if a scan is in progress, a BACK_PRESSED broadcast is sent and the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (isActive()) {
            String label = getResources().getString(R.string.title_pen_details);
            if (getSupportActionBar() != null) {
                // finish when started from an external intent or when on the pen details screen
                if (launchedExternally | label.equals(getSupportActionBar().getTitle())) {
                    finish();
                }

                // Resets the bar to the main title unless the screen is pen registration and
                // registration is not required, so back on an optional registration screen leaves
                // the screen and bar as they are.
                if (!getResources().getString(R.string.title_pen_registration).equals(getSupportActionBar().getTitle())
                        || reqRegistration) {
                    // The arrow icon is cleared and then a transparent drawable replaces it, so no
                    // arrow shows while the home button is off.
                    getSupportActionBar().setIcon(null);
                    getSupportActionBar().setTitle(R.string.title_belravan_link);

                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                    updateMenu();
                    FragmentManager fm = getSupportFragmentManager();
                    // With more than one back stack entry the top one is popped; at one entry or
                    // fewer the default back handling runs, which may leave the activity.
                    if (fm.getBackStackEntryCount() > 1) {
                        fm.popBackStack();
                        fm.beginTransaction().commit();
                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                super.onBackPressed();
                if (PenSessionManager.getInstance().isScanning()) {
                    // Receivers read the isBackPressed extra from this broadcast; a
                    // RuntimeException from sending is logged and the activity still finishes.
                    Intent backPressedIntent = new Intent("com.belravan.android.sdk.app.BACK_PRESSED");
                    backPressedIntent.putExtra("isBackPressed", true);

                    try {
                        sendBroadcast(backPressedIntent);
                    } catch (RuntimeException rExcep) {
                        Log.e(logTag, "onBackPressed(): RuntimeException thrown on sending the intent", rExcep);
                    }

                    finish();
                }

            }
        }
    } //onBackPressed()

    /**
     * Returns false, so the list's own child click handling still runs.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        View aPenInfoChildView = parent.getChildAt(childPosition);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // For any state other than 0 no screen is chosen here, though the menu key change below
        // still runs.
        if (getConnectionState() == 0) {
            // A placeholder that matches neither known action, so a missing intent falls through
            // to onboarding.
            String intentAction = "Action not defined!";
            if (getIntent() != null) {
                intentAction = getIntent().getAction();
            }

            //Pen Registration
            if ("com.belravan.android.sdk.service.SHOW_PEN_REGISTRATION".equals(intentAction)) {
                launchedExternally = true;
                Bundle extras = this.getIntent().getExtras();
                // Without extras the registration screen is not shown at all, even though
                // launchedExternally is already true.
                if (null != extras) {
                    String aName = extras.getString("currPenName");
                    Log.d(logTag, "onCreate() - intentAction = " + intentAction);
                    showPenRegistration(aName);
                }
            }
            //Pen Details
            else if ("com.belravan.android.sdk.service.SHOW_PEN_SETTINGS".equals(intentAction)) {
                launchedExternally = true;
                Log.d(logTag, "called from onCreate====");
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(R.string.title_pen_details);
                    getSupportActionBar().setIcon(R.drawable.link_ic_arrow_left);

                    getSupportActionBar().setHomeButtonEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                // Tells the session manager to keep this screen on disconnect; picking the
                // settings menu item turns it back off.
                PenSessionManager.getInstance().setStayOnDisconnect(true);
                showPenDetails();
            }
            //OnBoarding
            else {
                launchedExternally = false;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(R.string.title_belravan_link);
                    getSupportActionBar().setIcon(null);
                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                showMainFragment();
            }
        }

        try {
            /* Force the overflow menu to show even on devices with a hardware menu key. */
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private framework field; if the field is missing or can't be
            // written, the exception is ignored and the device default stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // The launch happens before super.onDestroy, and the flag is reset after the attempt.
        if (launchCompanionOnDestroy){
            launchLSPlus();
            launchCompanionOnDestroy = false;
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Settings first turns off stay-on-disconnect, then picks registration or details for the
        // connected pen; with no connected pen nothing more happens.
        if (itemId == R.id.action_settings) {
            PenSessionManager.getInstance().setStayOnDisconnect(false);

            PenInfo aPairedPen = getConnectedPen();
            if (aPairedPen != null) {
                this.registrationState = getRegistrationState(aPairedPen.getDisplayId(), this.getPenTitle());
                this.orphanDevice = getDeviceRecord(aPairedPen.getDisplayId(), this.getPenTitle());
                // The preference defaults to true, so registration counts as required until
                // updatePenLabel stores false for a state of 2 or more.
                reqRegistration = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean("req-registration", true);

                boolean showRegistration = false;

                Log.d(logTag, "robin: _reqRegistration = " + reqRegistration);
                // showRegistration ends true only when registration is enabled, required and the
                // state is below 2; for example state 1 with both flags true shows registration,
                // while state 2 never does.
                if (isRegistrationEnabled()) {
                    showRegistration = true;
                }
                if (this.registrationState < 2) {
                    if (reqRegistration && showRegistration) {
                        showRegistration = true;
                    } else {
                        showRegistration = false;
                    }
                } else {
                    showRegistration = false;
                }
                // State 2 with an orphan record means the paired table is full: the dialog is
                // shown, and the details screen below is shown as well.
                if (this.registrationState == 2) {
                    if (orphanDevice != null) {
                        this.showPairedTableFullDialog(orphanDevice);
                        showRegistration = false;
                    }

                }
                if (showRegistration) {
                    showPenRegistration(aPairedPen.getLabel());
                } else {
                    getSupportActionBar().setTitle(getPenTitle());
                    getSupportActionBar().setIcon(null);
                    showPenDetails();
                    // When connected, the item stays in the bar and the title becomes the pen's
                    // label, replacing the title set just above; otherwise the item is hidden.
                    if (isPenConnected()) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        if (getConnectedPen() != null) {
                            String penName = getConnectedPen().getLabel();
                            getSupportActionBar().setTitle(penName);
                        }
                        getSupportActionBar().setHomeButtonEnabled(true);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    } else {
                        item.setVisible(false);
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }
            }
        } else if (itemId == R.id.action_connect_to_smartpen) {
            // Connect mode starts only when no pen is connected, and the activity is marked
            // started first.
            if (!isPenConnected()) {
                setStarted(true);
                startConnectMode();
            }
        } else if (itemId == R.id.action_support) {
            showSupportActivity();
        } else if (itemId == R.id.action_about) {
            showAboutDialog();
        } else if (itemId == android.R.id.home) {
            // Home acts as back, so the up arrow follows the same screen rules.
            onBackPressed();
        }
        // Every branch reaches the superclass call and returns its result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The receiver is registered only while resumed; unregistering one that isn't
            // registered throws IllegalArgumentException, which is logged rather than rethrown.
            unregisterReceiver(penDisconnectReceiver);
        } catch (IllegalArgumentException iaExcep) {
            Log.e(logTag, "onPause - exception while try to unregister a pen event receiver with the following message: " + iaExcep.getMessage());
        }
    } // onPause

    @Override
    protected void onResume() {
        super.onResume();
        try {
            registerReceiver(penDisconnectReceiver, createDisconnectFilter());
        } catch (IllegalArgumentException iaExcep) {
            Log.e(logTag, "onPause - exception while try to register a pen event receiver with the following message: " + iaExcep.getMessage());
        }
    } // onResume

    public void setLaunchCompanionOnDestroy(boolean aLaunchFlag) {
        launchCompanionOnDestroy = aLaunchFlag;
    }

    public void setPairedDevices(Set<String> pairedDevices) {
        // Forwards only after showMainFragment has created the pen info fragment; before that the
        // call is dropped.
        if (penInfoFragment != null) {
            penInfoFragment.onPairedPensChanged(pairedDevices);
        }
    }

    public void setPenName(String penName) {
        if (penInfoFragment != null) {
            penInfoFragment.onConnectionChanged(penName);
        }
    }

    public void setReqRegistrationShown(boolean value) {
        reqRegistrationShown = value;
    }

    public void setWelcomeDismissed(boolean value) {
        welcomeDismissed = value;
    }

    public void showAboutDialog() {

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException excep) {
            excep.printStackTrace();
        } catch (RuntimeException re) {
            Log.e(logTag, "showAboutDialog - PackageManager crash with the following message: " + re.getMessage());
        }

        String title = getResources().getString(R.string.app_name);
        String version = (pInfo == null ? getResources().getString(R.string.text_version_not_found)
                : pInfo.versionName + " (" + pInfo.versionCode + ")");

        StringBuilder message = new StringBuilder();
        message.append("\n").append(getResources().getString(R.string.label_version)).append(version).append("\n");
        Calendar currentYear = Calendar.getInstance();
        message.append("\u00a9").append(currentYear.get(Calendar.YEAR)).append(" ").append(
                getResources().getString(R.string.company_name)).append("\n");
        message.append(getResources().getString(R.string.text_all_rights_reserved));

        // The message text is built either way, but the dialog only while active.
        if (isActive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message.toString());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alert = builder.show();
        }
    }

    public void showAppIntroFragment() {
        if (isActive()) {
            FragmentManager fm = getSupportFragmentManager();
            // Both welcome variants are removed in one transaction before the intro is added in a
            // second, so neither welcome fragment stays beside the intro.
            FragmentTransaction removeTransaction = fm.beginTransaction();
            if (fm.findFragmentByTag("welcomeFragment") != null) {
                removeTransaction.remove(fm.findFragmentByTag("welcomeFragment"));
            }
            if (fm.findFragmentByTag("WelcomeNotConnectedFragment") != null) {
                removeTransaction.remove(fm.findFragmentByTag("WelcomeNotConnectedFragment"));
            }
            removeTransaction.commit();
            FragmentTransaction replaceTransaction = fm.beginTransaction();
            AppIntroFragment appIntro = AppIntroFragment.newInstance();
            replaceTransaction.add(R.id.main_frame, appIntro, "AppIntroFragment");
            replaceTransaction.show(appIntro);
            replaceTransaction.commit();
        }
    }

    /* Shows the pen info screen, or the welcome screen until it has been dismissed. */
    public void showMainFragment() {
        if (isActive()) {


            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction addTransaction = fm.beginTransaction();
            // The pen info fragment is created once and kept in the field, so later calls reuse
            // it.
            if (penInfoFragment == null) {
                penInfoFragment = PenInfoFragment.newInstance();
                addTransaction.add(R.id.main_frame, penInfoFragment, "penInfoFragment");
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            boolean welcome_dismissed = settings.getBoolean("welcome-dismissed", false);
            // first-start records the time of the first launch; 0 means it isn't recorded yet, so
            // it is written only once.
            Long firstStart = settings.getLong("first-start", 0L);
            if (welcome_dismissed == false) {
                if (firstStart == 0L) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("first-start", Calendar.getInstance().getTimeInMillis());
                    editor.apply();
                }
                // While welcome isn't dismissed: with no pen connected, pen info is hidden under a
                // new welcome fragment; with a pen connected, welcome is marked dismissed but pen
                // info is not explicitly shown in this call.
                if (isPenConnected() == false) {
                    addTransaction.hide(penInfoFragment);
                    WelcomeFragment welcomeFragment = WelcomeFragment.newInstance();
                    addTransaction.add(R.id.main_frame, welcomeFragment, "welcomeFragment");
                    addTransaction.show(welcomeFragment);
                } else {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("welcome-dismissed", true);
                    editor.apply();
                }
            } else {
                if (isPenConnected()) {
                    getConnectedPen();
                }
                // Once dismissed, any leftover welcome fragment is removed and pen info is shown.
                if (fm.findFragmentByTag("welcomeFragment") != null) {
                    addTransaction.remove(fm.findFragmentByTag("welcomeFragment"));
                }

                addTransaction.show(penInfoFragment);
            }
            addTransaction.commit();
        }
    }


    /**
     * Offers to replace the pen in the orphan record with the pending pen in slot 0 of
     * PairedDeviceStore. Continue pairs the pending bytes only when the orphan lists at least one
     * paired device. Cancel deactivates the store and cancels pairing. Both buttons post
     * refreshRunnable, and back or an outside tap can't dismiss the dialog.
     */
    public void showPairedTableFullDialog(final LSDeviceRecord orphan) {
        if (isActive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_paired_table_full);
            String newPenName = (PairedDeviceStore.getInstance().getPendingName(0));
            builder.setMessage(this.getResources().getString(R.string.prompt_paired_table_full, orphan.getLabel(), newPenName));
            builder.setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissal is skipped when the activity is no longer active, but the pairing
                    // work below still runs.
                    if (PenLinkActivity.this.isActive()) {
                        dialog.dismiss();
                    }
                    List<String> pairedDevices = orphan.getPairedDevices();

                    if (pairedDevices.size() > 0) {
                        String lastdevice = pairedDevices.get(pairedDevices.size() - 1);
                        byte[] pendingBytes = PairedDeviceStore.getInstance().getPendingBytes(0);
                        pairDevice(pendingBytes);
                        new android.os.Handler().post(refreshRunnable);
                    }
                }

            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (PenLinkActivity.this.isActive()) {
                        dialog.dismiss();
                    }
                    PairedDeviceStore.getInstance().setActive(false);
                    cancelPairing();
                    new android.os.Handler().post(refreshRunnable);

                }
            });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }


    }

    /**
     * Records an analytics event, then opens the support URL in a viewer; a failure to start, such
     * as no app to handle it, is logged.
     */
    public void showSupportActivity() {
        logEvent(LsCaeMessage.kLSCAE_LSLink_Support_Link);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url))));
        } catch (Exception err) {
            Log.e(logTag, "showSupportActivity() failed with the following exception message: "
                    + err.getMessage());
        }
    }

    /**
     * Applies a new label and registration state to the current device only while active. A state
     * of 2 or more stores req-registration as false, so registration is not asked again; states 0
     * and 1 show registration if it is still required; -1 and any other value change nothing more.
     */
    public void updatePenLabel(String displayId, String label, int penState) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        if (this.isActive()) {
            PenLinkActivity.this.getCurrentDevice().setLabel(label);
            PenLinkActivity.this.registrationState = penState;

            if (registrationState != -1) {
                if (registrationState >= 2) {
                    editor.putBoolean("req-registration", false);
                    editor.apply();
                    reqRegistration = false;
                } else if (registrationState == 0 || registrationState == 1) {
                    if (reqRegistration) {
                        PenLinkActivity.this.showPenRegistration(label);
                    }
                }
            }
        }
    }
}
