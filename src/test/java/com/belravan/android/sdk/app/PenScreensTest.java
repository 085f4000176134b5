/*
 * Drives the pen screens end to end under Robolectric: PenLinkActivity is opened either directly
 * from an intent or through MainActivity's options menu, while PenSessionManager, the SDK service
 * and a StandInPen installed through PenHost carry the Bluetooth side. Most tests follow one path:
 * withPen installs the pen and dismisses the welcome, fromAppMenu clicks a menu item and opens the
 * screen it starts, connectOffered advertises the pen, accepts the offer and passes the handshake,
 * and assertions then read dialogs, toasts, visible texts, the pen's received commands or
 * preferences. Other tests skip the pen and call PenSessionManager's callbacks such as onPenInfo
 * directly to put the screens in a state. Time moves on two clocks: idle advances the main looper,
 * while the wait loops also sleep in real time for background tasks. Static fields of SDKService,
 * PenSessionManager and RequestManager are reset around each test.
 */
package com.belravan.android.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belravan.android.sdk.bleconnectivity.BleRawService;
import com.belravan.android.sdk.dispatch.RequestManager;
import com.belravan.android.sdk.service.R;
import com.belravan.android.sdk.service.SDKService;
import com.belravan.android.sdk.standin.PenHost;
import com.belravan.android.sdk.standin.StandInPen;
import com.belravan.android.sdkservice.data.BatteryInfo;
import com.belravan.android.sdkservice.data.MemoryInfo;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.data.PenProperty;
import com.belravan.android.sdkservice.data.VersionInfo;
import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.stubs.RegistrationServer;
import com.example.pgbleex.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/** The pen screens U1-U5, through PenLinkActivity and its fragments. */
@RunWith(RobolectricTestRunner.class)
public class PenScreensTest {

    /**
     * Every controller a test opens, in opening order; tearDown closes them all, and tests that
     * close a screen early remove the last entry, which is always the screen opened most recently.
     */
    private Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Taken when JUnit builds the test instance, before setUp runs.
     */
    private final PenSessionManager psm = PenSessionManager.getInstance();
    /**
     * Its name "Pen A" is what the expected offer messages, toasts and list texts quote.
     */
    private final StandInPen pen = new StandInPen("00:11:22:33:44:55", "Pen A", 1234);

    /** PenSessionManager binds the SDK service as the app does; the host hands it the service's binder. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the service's static session and scan flag, which would otherwise carry over from
        // an earlier test in the same process.
        ReflectionHelpers.setStaticField(SDKService.class, "deviceSession", null);
        ReflectionHelpers.setStaticField(SDKService.class, "scanInProgress", false);
        // Reports Bluetooth LE present; the incompatible-device test turns it off to reach that
        // screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the phone's id, which its fingerprint for pens is made from when the service starts
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        PenHost.bindSdkService();
        // Any bindService for BleRawService receives the binder of a freshly created instance of
        // that service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleRawService.class),
                Robolectric.buildService(BleRawService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        // Destroys every screen still open, then clears the singletons so no later test sees their
        // state.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        ReflectionHelpers.setStaticField(PenSessionManager.class, "instance", null);
        // requests the pen never answered stay queued; other test classes start with none
        ReflectionHelpers.setStaticField(RequestManager.class, "instance", null);
        // withPen sets this property; it is cleared so it does not reach later tests.
        System.clearProperty("belravan.clocksync.url");
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs whatever falls due, with no real
        // time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private PenLinkActivity open(String action, String penName) {
        Intent intent = new Intent(app, PenLinkActivity.class);
        // The extra is set only with an action, which is the service's package prefix plus a short
        // name such as SHOW_PEN_REGISTRATION.
        if (action != null) intent.setAction("com.belravan.android.sdk.service." + action).putExtra("currPenName", penName);
        return open(intent);
    }

    /** The pen screen that the app's options menu item opens. */
    private PenLinkActivity fromAppMenu(int item) throws InterruptedException {
        // setup takes MainActivity through create, start and resume so its options menu can be
        // clicked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        shadowOf(main.get()).clickMenuItem(item);
        Intent intent = null;
        // scan-and-connect starts the screen from a background task; the SDK's other requests are passed over
        for (int i = 0; i < 40 && (intent == null || intent.resolveActivity(app.getPackageManager()) == null); i++) {
            intent = shadowOf(main.get()).getNextStartedActivity();
            if (intent == null) { Thread.sleep(25); idle(50); }
        }
        assertEquals(PenLinkActivity.class.getName(), intent.resolveActivity(app.getPackageManager()).getClassName());
        return open(intent);
    }

    private PenLinkActivity open(Intent intent) {
        // Each screen is recorded for tearDown, then given 50 ms of looper time for its posted
        // work.
        ActivityController<PenLinkActivity> c = Robolectric.buildActivity(PenLinkActivity.class, intent).setup();
        opened.add(c);
        idle(50);
        return c.get();
    }

    private static PenInfo pen(String label, long serial, boolean soundOn) {
        // Fixed details: the settings test expects them to show as 80% battery and version
        // 1.2.3.7. A serial of 0 is shown as not connected and is refused by registration.
        PenInfo info = new PenInfo(0, serial, "0A1B2C3D4E5F", label, 0, new VersionInfo("0010203", "", "", "", "7"),
                new MemoryInfo(1, 2, 3), new BatteryInfo(80, 4.1f, 20));
        info.setSoundOn(soundOn);
        return info;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // isShown needs the view and all its ancestors to be visible, so hidden rows and fragments
        // add no text.
        if (v.isShown() && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Each ConfigItem adds its name and then its value as text, so a row's value follows
            // its name; any other adapter item adds nothing.
            if (item instanceof ConfigItem) out.addAll(List.of(((ConfigItem) item).getName(), String.valueOf(((ConfigItem) item).getValue())));
        }
        return out;
    }

    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ConfigItem && ((ConfigItem) item).getName().equals(name)) {
                // Clicks by position with no row view, which reaches the list's item click
                // listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Flips the switch on the settings row that reads one of names. */
    private static void flip(ListView list, String... names) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds the row afresh from the adapter, so rows need
            // not be laid out; the first row whose label is one of names has its switch toggled.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.tv_field_name);
            if (label != null && List.of(names).contains(label.getText().toString())) {
                ((Switch) row.findViewById(R.id.item_switch)).toggle();
                return;
            }
        }
        throw new AssertionError("no switch " + List.of(names));
    }

    private static void rename(String name) {
        // Works on the most recent dialog, which must be the rename dialog opened by clicking the
        // Name row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.body)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
    }

    @Test
    public void onboardingWelcomeIntroCompanionStepAndPenList() throws Exception {
        // From the pen list menu item the welcome shows first; the no-pen path leads to the
        // companion install step, whose continue opens the store page and whose skip lands on the
        // pen list, after which the welcome is recorded as dismissed.
        PenLinkActivity a = fromAppMenu(com.tratagroup.irxretailerdemo.R.id.action_pen_list);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("welcomeFragment").isVisible());
        a.findViewById(R.id.no_pen_button).performClick();
        idle(50);
        a.findViewById(R.id.continue_button).performClick();
        idle(50);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("LSPlusInstallFragment"));
        a.findViewById(R.id.continue_button).performClick();
        assertEquals("market://details?id=com.belravan.companion", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.skip_button).performClick();
        idle(50);
        assertTrue(a.penInfoFragment.isVisible());
        assertTrue(texts(a.findViewById(R.id.exp_list_view)).contains("No smartpen paired"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("welcome-dismissed", false));
    }

    /** Through the service as the companion client: scan and connect from the app's menu offers the pen, connects it for the app's session, which the screens joined, and closes; disconnect drops the pen. */
    @Test
    public void foundPenIsOfferedAndConnectedForTheAppSession() throws Exception {
        // After the accepted offer the service's session is active for this app's package and the
        // connect screen finishes.
        PenLinkActivity a = withPen(com.tratagroup.irxretailerdemo.R.id.action_scan_and_connect);
        connectOffered();
        assertTrue(PenHost.session().isBleActive());
        assertEquals(app.getPackageName(), PenHost.session().getPackageName());
        assertTrue(a.isFinishing());

        // S4: the app asks for right-handed use through its session
        pen.handedness = 1;
        ((LSDeviceSession) ReflectionHelpers.getField(opened.get(0).get(), "deviceSession")).setHandOrientation(true);
        PenHost.idle();
        assertEquals(0, pen.handedness);

        psm.disconnectBle();
        PenHost.idle();
        assertFalse(PenHost.session().isBleActive());
    }

    /** A8: the record and stop buttons of the pen connected for the app reach the main screen, which tells the pen of each step. */
    @Test
    public void penButtonsReachTheAppWhichTellsThePen() throws Exception {
        withPen(com.tratagroup.irxretailerdemo.R.id.action_scan_and_connect);
        connectOffered();
        // Each of the two button presses on the first notebook's first page must add exactly one
        // feedback entry on the pen.
        int shown = pen.feedback.size();
        pen.press(0x0102, pen.notebooks.get(0).firstPage);
        pen.press(0x0104, pen.notebooks.get(0).firstPage);
        PenHost.idle();
        assertEquals(shown + 2, pen.feedback.size());
    }

    /** The pen screens opened from the app's menu, past the welcome, with the stand-in pen about; its clock sync stays on this machine. */
    private PenLinkActivity withPen(int menuItem) throws Exception {
        return withPen(menuItem, true);
    }

    private PenLinkActivity withPen(int menuItem, boolean located) throws Exception {
        pen.refusesLicence = false;
        PenHost.install(pen);
        // With located false, location stays ungranted, so the screens have to ask for it.
        if (located) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Marking the welcome dismissed lets the menu item land directly on its pen screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("welcome-dismissed", true).commit();
        System.setProperty("belravan.clocksync.url", "http://127.0.0.1:9/");
        PenLinkActivity a = fromAppMenu(menuItem);
        PenHost.idle();
        return a;
    }

    private void connectOffered() throws Exception {
        connectOffered(pen);
    }

    /** The pen comes into range of the screens' scan, is offered, picked, and connected behind the handshake. */
    private void connectOffered(StandInPen pen) throws Exception {
        PenHost.advertise(pen);
        // Waits up to 40 rounds of real and looper time for the offer dialog; a dialog left from
        // earlier returns at once, which is why some tests reset ShadowDialog first.
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) { Thread.sleep(25); idle(50); }
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pen.getName(), shadowOf(offer).getMessage().toString());
        // Accepting starts the connection; behindHandshake then carries it past the handshake for
        // this app's package, and a second of looper time lets the screens react.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PenHost.idle();
        PenHost.behindHandshake(app.getPackageName());
        idle(1000);
    }

    /** U2: with the connect screen closed, the settings opened next from the app's menu reach the pen. */
    @Test
    public void penSettingsReachThePenAfterTheConnectScreenClosed() throws Exception {
        withPen(com.tratagroup.irxretailerdemo.R.id.action_scan_and_connect);
        connectOffered();
        // The connect screen, the last opened, is destroyed so the settings are reached only
        // through a newly opened screen.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        PenLinkActivity a = fromAppMenu(com.tratagroup.irxretailerdemo.R.id.action_pen_settings);
        PenHost.idle();
        // Commands are counted from here, so only those sent by the settings actions below are
        // checked.
        int before = pen.received.size();
        ListView rows = a.findViewById(R.id.lv_sp_info);
        flip(rows, "Sound on");
        // The handedness row reads either label, depending on the pen's current setting.
        flip(rows, "Left-handed", "Right-handed");
        clickRow(rows, "Find my smartpen");
        a.findViewById(R.id.rl_forget_this_device).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PenHost.idle();
        List<Object> sent = new ArrayList<>();
        for (Hashtable<String, Object> rq : pen.received.subList(before, pen.received.size())) sent.add(rq.get("cmd"));
        // The four codes must all appear among the new commands, in any order and alongside any
        // others.
        assertTrue(sent.toString(), sent.containsAll(List.of("avs", "shs", "fmp", "drm")));
    }

    /** U1: the pen the pen list connects is announced there, listed as connected, and its drop told. */
    @Test
    public void connectedPenIsAnnouncedListedAndItsDropTold() throws Exception {
        PenLinkActivity a = withPen(com.tratagroup.irxretailerdemo.R.id.action_pen_list);
        connectOffered();
        assertEquals("Connected to Pen A", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(a.findViewById(R.id.exp_list_view)).containsAll(List.of("Pen A", "Connected")));
        psm.disconnectBle();
        PenHost.idle();
        assertEquals("Disconnected from Pen A", ShadowToast.getTextOfLatestToast());
    }

    /** U1: location granted when the pen screens ask for it starts their scan. */
    @Test
    public void grantedLocationStartsTheScan() throws Exception {
        PenLinkActivity a = withPen(com.tratagroup.irxretailerdemo.R.id.action_pen_list, false);
        // The screen asked for permissions on opening; granting what it asked and answering with
        // GRANTED results starts the scan that connectOffered waits on.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        connectOffered();
        assertTrue(PenHost.session().isBleActive());
    }

    /** U3: the older firmware of the pen connected again is offered on the open pen screens; accepted, the update dialog follows it to the install. */
    @Test
    public void firmwareUpdateIsOfferedAndFollowedOnThePenScreens() throws Exception {
        PenLinkActivity a = withPen(com.tratagroup.irxretailerdemo.R.id.action_pen_list);
        connectOffered();
        psm.disconnectBle();
        PenHost.idle();
        pen.pairingMode = false;
        // The service's scan flag is cleared before a new scan is started by hand.
        ReflectionHelpers.setStaticField(SDKService.class, "scanInProgress", false);
        psm.startBleScan();
        PenHost.advertise(pen);
        // No wait loop here: the update offer must be the latest dialog as soon as the pen is
        // advertised.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.title_firmware_update_option), shadowOf(offer).getTitle().toString());
        assertEquals(a.getString(R.string.label_firmware_update_option, "Pen A"), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PenHost.behindHandshake(app.getPackageName());
        // Twenty rounds of PenHost.idle give the update enough steps to reach the install.
        for (int i = 0; i < 20; i++) PenHost.idle();
        // The update dialog is a framework fragment, so it is looked up in getFragmentManager
        // rather than the support manager.
        assertNotNull(a.getFragmentManager().findFragmentByTag("fwu_modal"));
        assertEquals(List.of("smartpen.bin"), pen.installed);
    }

    /** U3: scan and connect keeps the screen open for the update offer of the pen picked, a paired one with older firmware; skipped, the main screen started again uploads nothing. */
    @Test
    public void scanAndConnectKeepsTheScreenForTheUpdateOffer() throws Exception {
        withPen(com.tratagroup.irxretailerdemo.R.id.action_scan_and_connect);
        connectOffered();
        psm.disconnectBle();
        PenHost.idle();
        // Closes the first connect screen before opening scan-and-connect again, so the screen
        // checked is the new one.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        ReflectionHelpers.setStaticField(SDKService.class, "scanInProgress", false);
        PenLinkActivity a = fromAppMenu(com.tratagroup.irxretailerdemo.R.id.action_scan_and_connect);
        // Forgets the first offer dialog so connectOffered waits for the new one.
        ShadowDialog.reset();
        connectOffered();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.label_firmware_update_option, "Pen A"), shadowOf(offer).getMessage().toString());
        // Unlike the first connect, the screen stays open while the update offer is pending.
        assertFalse(a.isFinishing());

        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PenHost.behindHandshake(app.getPackageName());
        fromAppMenu(com.tratagroup.irxretailerdemo.R.id.action_pen_settings);
        for (int i = 0; i < 10; i++) PenHost.idle();
        // Checks every request the pen received during the whole test, not only those after the
        // skip.
        for (Hashtable<String, Object> rq : pen.received) assertFalse(rq.toString(), List.of("lis", "put").contains(rq.get("cmd")));
    }

    /** U1: a pen whose pairing table is full is asked about on the pen screens; continued, this phone takes the oldest pairing's place. */
    @Test
    public void fullPairingTableIsAskedAboutOnThePenScreens() throws Exception {
        // Fills the pairing table with four phones whose ids end in 1 to 4; Phone 1, the first
        // entry, is the oldest and the one the prompt names.
        for (int i = 1; i <= 4; i++) pen.pairings.add(new Object[] {new byte[] {0, 0, 0, 0, 0, (byte) i}, "Phone " + i});
        PenLinkActivity a = withPen(com.tratagroup.irxretailerdemo.R.id.action_pen_list);
        connectOffered();
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.prompt_paired_table_full, "Pen A", "Phone 1"), shadowOf(full).getMessage().toString());
        full.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PenHost.idle();
        // Continuing removes Phone 1 and moves the others forward; the size stays 4 because this
        // phone takes the fourth place.
        assertEquals(List.of("Phone 2", "Phone 3", "Phone 4"), List.of(pen.pairings.get(0)[1], pen.pairings.get(1)[1], pen.pairings.get(2)[1]));
        assertEquals(4, pen.pairings.size());
    }

    /** U4: a pen connected after another was dropped gets the registration form for itself. */
    @Test
    public void registrationFormIsForThePenNowConnected() throws Exception {
        PenLinkActivity a = withPen(com.tratagroup.irxretailerdemo.R.id.action_pen_list);
        connectOffered();
        // Pen A's info is fetched before it is dropped, so there are older details the form must
        // not show for Pen B.
        psm.requestPenInfo();
        PenHost.idle();
        psm.disconnectBle();
        PenHost.idle();
        StandInPen second = new StandInPen("66:77:88:99:AA:BB", "Pen B", 5678);
        second.refusesLicence = false;
        PenHost.install(second);
        ReflectionHelpers.setStaticField(SDKService.class, "scanInProgress", false);
        psm.startBleScan();
        // Forgets Pen A's dialogs so connectOffered waits for Pen B's offer.
        ShadowDialog.reset();
        connectOffered(second);
        a.showPenRegistration("Pen B");
        PenHost.idle();
        assertEquals("Pen B", ((TextView) a.findViewById(R.id.tv_your_pen_name)).getText().toString());
        assertEquals(5678, a.getPenInfo().getSerialNumber());
    }

    @Test
    public void penSettingsRenameAndSoundFollowThePen() throws Exception {
        PenLinkActivity a = fromAppMenu(com.tratagroup.irxretailerdemo.R.id.action_pen_settings);
        // A property-set callback arriving before any pen info must not break the screen.
        psm.onPropertySet(true); // before any pen info
        psm.onPenInfo(pen("Pen A", 1234, true));
        idle(50);
        assertTrue(a.isPenDetailsShowing());
        ListView rows = a.findViewById(R.id.lv_sp_info);
        // Expected from pen(): the name, sound on, battery 80% and the version info shown as
        // 1.2.3.7.
        assertTrue(items(rows).toString(), items(rows).containsAll(List.of("Pen A", "Sound on", "80%", "1.2.3.7")));

        clickRow(rows, "Name");
        // A blank name is refused silently: the row keeps Pen A and no toast appears.
        rename("   ");
        assertTrue(items(rows).contains("Pen A"));
        assertNull(ShadowToast.getLatestToast());
        clickRow(rows, "Name");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.body)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        rename("Pen B");
        assertTrue(items(rows).contains("Pen B"));

        // New pen info with sound off updates the settings already open.
        psm.onPenInfo(pen("Pen A", 1234, false));
        idle(50);
        assertTrue(items(rows).contains("Sound off"));

        a.findViewById(R.id.rl_forget_this_device).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(a.isFinishing());
    }

    /** A pen that reported no serial number shows as not connected on its settings. */
    @Test
    public void penSettingsOfPenWithoutSerialShowItNotConnected() throws Exception {
        PenLinkActivity a = fromAppMenu(com.tratagroup.irxretailerdemo.R.id.action_pen_settings);
        psm.onPenInfo(pen("Pen A", 0, true));
        idle(50);
        assertEquals("Not connected", ((TextView) a.findViewById(R.id.tv_pen_connect_status)).getText().toString());
    }

    @Test
    public void penListHighlightsConnectedPenWhichOpensItsSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("welcome-dismissed", true).commit();
        // Seeds the saved pairings with one entry for Pen A, so the list knows it before any
        // connection.
        app.getSharedPreferences("LSSmartpensPairedInfo", 0).edit()
                .putStringSet("Devices", Collections.singleton("0A1B2C3D4E5F;;Pen A;;com.belravan.smartpenutility")).commit();
        PenLinkActivity a = open(null, null);
        assertTrue(texts(a.findViewById(R.id.exp_list_view)).contains("No smartpen connected"));
        // a pen found and paired at once: its offer, still in the show delay, is not shown
        psm.onDeviceObserved(null, new LSDeviceRecord("66:77:88:99:AA:BB", "Pen B"), null);
        psm.onDeviceAutoPaired(null, new LSDeviceRecord("66:77:88:99:AA:BB", "Pen B"));
        Thread.sleep(300);
        psm.onConnectedDeviceEvent(null, new LSDeviceRecord("0A1B2C3D4E5F", "Pen A"), null);
        psm.onPenInfo(pen("Pen A", 1234, true));
        idle(300);
        // Pen B's pending offer stays unshown even after the looper has run for 300 ms.
        assertNull(ShadowDialog.getLatestDialog());
        ExpandableListView list = a.findViewById(R.id.exp_list_view);
        List<String> shown = texts(list);
        assertTrue(shown.containsAll(List.of("Pen A", "Connected")));
        // Clicking position 1 opens the connected pen's settings, titled with its name.
        list.performItemClick(null, 1, 1);
        idle(50);
        assertTrue(a.isPenDetailsShowing());
        assertEquals("Pen A", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void firmwareUpdateDialogShowsVersionsAndProgress() {
        open(null, null);
        // idle(600) lets the dialog appear before the progress update; step 1 of 2 at 0.5 shows as
        // "1/2" and "50%".
        psm.onFirmwareUpdateStart(false, "1.2.0", "1.3.0");
        idle(600);
        psm.onFirmwareUpdateUpdate(1, 2, 0.5f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Installed: 1.2.0", "Available: 1.3.0", "1/2", "50%", "Abort")));
    }

    private PenLinkActivity register(String email, long serial) throws Exception {
        // Opens the registration screen straight from its action with Pen A's info; a screen that
        // finishes on submit is destroyed at once and removed from opened.
        PenLinkActivity a = open("SHOW_PEN_REGISTRATION", "Pen A");
        psm.onPenInfo(pen("Pen A", serial, true));
        idle(50);
        ((EditText) a.findViewById(R.id.tv_email)).setText(email);
        a.findViewById(R.id.reg_activation_btn).performClick();
        if (a.isFinishing()) opened.remove(opened.size() - 1).pause().stop().destroy();
        return a;
    }

    private boolean registered() throws InterruptedException {
        // Polls up to 120 rounds until the req-registration preference turns false; it reads as
        // true when unset, so a missing value counts as not registered.
        for (int i = 0; i < 120 && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("req-registration", true); i++) { Thread.sleep(25); idle(50); }
        return !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("req-registration", true);
    }

    @Test
    public void registrationIsPostedRefusedForUnknownSerialAndSkippable() throws Exception {
        // Port 0 lets the server pick a free port; its URL reaches the app through a system
        // property.
        RegistrationServer server = new RegistrationServer(0).start();
        System.setProperty("belravan.registration.url", server.getUrl());
        try {
            // Serial 0 finishes the screen without any registration being recorded.
            assertTrue(register("ann@example.com", 0).isFinishing());
            assertFalse(registered());

            register("ann@example.com", 1234);
            assertTrue(registered());
            // The server keeps what was posted by serial, so the form sent for 1234 can be read
            // back field by field.
            assertEquals("ann@example.com", server.getRegistration(1234).get("email"));
            assertEquals("AU", server.getRegistration(1234).get("country"));
            assertTrue(register("bob@example.travel", 5678).isFinishing());

            PenLinkActivity a = open("SHOW_PEN_REGISTRATION", "Pen A");
            psm.onPenInfo(pen("Pen A", 1234, true));
            idle(50);
            a.findViewById(R.id.reg_skip_btn).performClick();
            assertTrue(a.isFinishing());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("last-skip-reg-time", 0) > 0);
        } finally {
            // Cleared and stopped even when an assertion fails, so no later test posts to this
            // server.
            System.clearProperty("belravan.registration.url");
            server.stop();
        }
    }

    /** Once skipped here, registration is not shown again (as an empty screen) when the pen reports itself unregistered. */
    @Test
    public void skippedRegistrationIsNotAskedAgain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("welcome-dismissed", true).commit();
        PenLinkActivity a = open(null, null);
        psm.onConnectedDeviceEvent(null, new LSDeviceRecord("0A1B2C3D4E5F", "Pen A"), null);
        psm.onPenInfo(pen("Pen A", 1234, true));
        // With Pen A connected and reporting activation state 0, the registration screen shows;
        // after the skip, a second report of 0 must leave the pen info fragment in view.
        psm.onPenProperty(PenProperty.PEN_ACTIVATION_STATE.getName(), "0");
        idle(50);
        a.findViewById(R.id.reg_skip_btn).performClick();
        idle(50);
        psm.onPenProperty(PenProperty.PEN_ACTIVATION_STATE.getName(), "0");
        idle(50);
        assertTrue(a.penInfoFragment.isVisible());
    }

    @Test
    public void incompatibleDeviceAndSoftwareScreens() {
        // Without Bluetooth LE the screen finishes at once and starts the incompatible-device
        // screen, which shows the app version and opens a device list page.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        PenLinkActivity a = open(null, null);
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(IncompatibleDeviceActivity.class.getName(), next.getComponent().getClassName());
        IncompatibleDeviceActivity device = Robolectric.buildActivity(IncompatibleDeviceActivity.class, next).setup().get();
        assertEquals("1.0.6 (6)", ((TextView) device.findViewById(R.id.version_number)).getText().toString());
        device.findViewById(R.id.devices).performClick();
        assertEquals("http://www.vendor.example/android_devices", shadowOf(device).getNextStartedActivity().getDataString());

        // With LE still off and release 4.4.1, the next screen started is the
        // incompatible-software one.
        ShadowBuild.setVersionRelease("4.4.1");
        a = open(null, null);
        assertEquals(IncompatibleSoftwareActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
