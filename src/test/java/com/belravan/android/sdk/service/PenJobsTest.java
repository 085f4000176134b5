package com.belravan.android.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belravan.android.sdk.afds.cache.AfdsUtils;
import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.standin.PenHost;
import com.belravan.android.sdk.standin.StandInPen;
import com.belravan.android.sdkservice.SdkApi;
import com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener;
import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.BatteryInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.DocumentListItem;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.data.PenTime;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.data.Stroke;
import com.belravan.android.sdkservice.lsdatastore.data.events.ArchiveEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.EventType;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.VESButtonType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** S2-S5: the pen jobs through the SDK service, with the stand-in pen. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class PenJobsTest {

    private static final long PAGE = 2189L << 40;

    private final List<Object[]> got = new ArrayList<>();
    private Application app;
    private String pkg;
    private StandInPen pen;
    private SdkApi api;

    /** The client's callbacks, each call recorded as its name followed by its arguments. */
    private Object client() {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LSDeviceSessionCallback.class,
                LSSessionConnectionDataListener.class, LSSessionConnectionResultListener.class}, (proxy, m, args) -> {
            Object[] call = new Object[(args == null ? 0 : args.length) + 1];
            call[0] = m.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            got.add(call);
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
    }

    /** The last call of the named callback, or null. */
    private Object[] last(String name) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i)[0].equals(name)) {
                return got.get(i);
            }
        }
        return null;
    }

    @Before
    public void startSession() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        pen = new StandInPen("00:11:22:33:44:55", "Stand-in pen", 0x123456789AL);
        PenHost.install(pen);
        // the clock sync that follows a connection stays on this machine
        System.setProperty("belravan.clocksync.url", "http://127.0.0.1:9/");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SDKService.deviceSession = null;
        SDKService.scanInProgress = false;
        Intent bind = new Intent("com.belravan.android.sdk.service.START")
                .putExtra("appId", pkg).putExtra("authToken", "session-key-0123456789".getBytes());
        SDKService service = Robolectric.buildService(SDKService.class, bind).create().get();
        api = SdkApi.Stub.asInterface(service.onBind(bind));
        Object client = client();
        api.startSession(pkg, "session-key-0123456789".getBytes(), (LSDeviceSessionCallback) client,
                (LSSessionConnectionDataListener) client, (LSSessionConnectionResultListener) client);
        api.canSupportFeatures(pkg, new int[] {3, 4, 5});
        PenHost.idle();
    }

    /** Drops the pen, so this test's receivers leave the shared broadcast manager, and the service's session. */
    @After
    public void disconnect() {
        SDKService.deviceSession.reset();
        PenHost.idle();
        SDKService.deviceSession = null;
    }

    /** Scans, finds the pen and connects to it: the pen refuses the session key and the link drops. */
    private LSDeviceRecord connect() throws Exception {
        api.startBleScan(pkg);
        PenHost.advertise(pen);
        LSDeviceRecord record = (LSDeviceRecord) last("onDeviceObserved")[2];
        api.connectToDeviceUsingRecord(pkg, record);
        PenHost.idle();
        return record;
    }

    /**
     * Connects behind the LICENSE handshake: the pen leaves the session key unanswered, and the
     * code a verified echo runs is called here.
     */
    private BleTransport connectBehindHandshake() throws Exception {
        pen.refusesLicence = false;
        connect();
        PenHost.behindHandshake(pkg);
        return (BleTransport) SDKService.deviceSession.getDevice();
    }

    /** Connects behind the handshake, which pairs the pen, drops the link, and lets the pen, out of pairing mode, be connected again without asking. */
    private void reconnectPaired() throws Exception {
        connectBehindHandshake();
        api.disconnectFromBleDevice(pkg);
        PenHost.idle();
        pen.pairingMode = false;
        SDKService.scanInProgress = false;
        api.startBleScan(pkg);
        PenHost.advertise(pen);
    }

    @Test
    public void findAndConnect() throws Exception {
        LSDeviceRecord record = connect();
        assertEquals(pen.address, record.getDeviceID());
        assertEquals("Stand-in pen", record.getLabel());
        // the pen got the session key, refused it, and the SDK dropped the connection
        assertNotNull(last("onDisconnectedDevice"));
        assertFalse(SDKService.deviceSession.isBleActive());

        got.clear();
        reconnectPaired();
        // S2: pairing put this phone in the pen's table, which the pen advertises
        assertEquals(PairedDeviceStore.getInstance().getDeviceModel(), pen.pairings.get(0)[1]);
        assertNotNull(last("onOpenedDeviceEvent"));
        assertNotNull(last("onDisconnectedDevice"));
        assertTrue(PairedDeviceStore.getInstance().getDevices(app).toString().contains(pen.address));
        assertNotNull(last("onDeviceAutoPaired"));
        assertTrue(SDKService.deviceSession.isBleActive());

        // S1: the app's session stopped and started again, the service kept bound (by the pen screens), finds and connects the pen again
        api.stopSession(pkg);
        Object client = client();
        api.startSession(pkg, "session-key-0123456789".getBytes(), (LSDeviceSessionCallback) client,
                (LSSessionConnectionDataListener) client, (LSSessionConnectionResultListener) client);
        SDKService.scanInProgress = false;
        api.startBleScan(pkg);
        PenHost.advertise(pen);
        assertTrue(SDKService.deviceSession.isBleActive());
    }

    /** S7 through the service: the paired pen's older firmware is offered, and the accepted update reports its course to the client. */
    @Test
    public void firmwareUpdateReachesTheClient() throws Exception {
        reconnectPaired();
        assertArrayEquals(new Object[] {"onFirmwareVersionUpdate", "4.6.0(0)", "4.5.0.0", false}, last("onFirmwareVersionUpdate"));
        got.clear();
        api.startFirmwareUploadToSmartpen(pkg);
        PenHost.behindHandshake(pkg);
        for (int i = 0; i < 20; i++) {
            PenHost.idle();
        }
        assertArrayEquals(new Object[] {"onFirmwareUpdateStart", false, "4.5.0.0", "4.6.0(0)"}, got.get(0));
        assertArrayEquals(new Object[] {"onFirmwareUpdateUpdate", 1, 1, 1.0f}, last("onFirmwareUpdateUpdate"));
        assertEquals("onFirmwareUpdateComplete onFirmwareInstallStart onFirmwareInstallComplete",
                got.subList(got.size() - 3, got.size()).stream().map(c -> (String) c[0]).collect(Collectors.joining(" ")));
    }

    @Test
    public void liveDataReachesTheClient() throws Exception {
        connectBehindHandshake();
        pen.write(PAGE, 10, 20, 30, 40, 50, 60);
        pen.press(0x0102, PAGE);
        pen.tap(PAGE, 200, 300, false);
        PenHost.idle();
        assertEquals(PAGE, ((PageEvent) last("onPageEvent")[2]).getPage().getPageAddress());
        Stroke stroke = ((StrokeEvent) last("onStrokeEvent")[2]).getStroke();
        assertEquals(3, stroke.getCoordinates().size());
        assertEquals(PAGE, stroke.getPageAddress());
        ButtonEvent button = (ButtonEvent) last("onButtonEvent")[2];
        assertEquals(VESButtonType.VES_RECORDBUTTON, button.getButtonType());
        assertEquals(PAGE, button.getPageAddress());
        Event tap = (Event) last("onDataEvent")[2];
        assertEquals(EventType.PEN_TAP, tap.getEventType());
        assertTrue(tap.getEventData().toString().contains("x=200, y=300"));
    }

    /** S1: a resume after a pause brings the same pen back to the app that paused, and its strokes reach it again. */
    @Test
    public void resumedSessionGetsItsPenBack() throws Exception {
        connectBehindHandshake();
        api.pauseSession(pkg);
        PenHost.idle();
        assertFalse(SDKService.deviceSession.isBleActive());
        got.clear();
        api.resumeSession(pkg);
        PenHost.idle();
        // connected again as any connect of the paired pen: its older firmware is offered, and skipped here
        assertNotNull(last("onFirmwareVersionUpdate"));
        api.skipFirmwareUploadToSmartpen(pkg);
        PenHost.idle();
        PenHost.behindHandshake(pkg);
        pen.write(PAGE, 10, 20, 30, 40);
        PenHost.idle();
        assertNotNull(last("onSessionResumed"));
        assertTrue(SDKService.deviceSession.isActive() && SDKService.deviceSession.isBleActive());
        assertEquals(PAGE, ((StrokeEvent) last("onStrokeEvent")[2]).getStroke().getPageAddress());
    }

    @Test
    public void penInfoAndSettings() throws Exception {
        connectBehindHandshake();
        api.getAllPenInfo(pkg);
        api.getBatteryInfo(pkg);
        api.getPenTime(pkg);
        api.setConnectedPenName(pkg, "Order pen");
        api.getConnectedPenName(pkg);
        api.setSoundOnSetting(pkg, false);
        api.setHandOrientation(pkg, true);
        api.startFindingConnectedPen(pkg);
        PenHost.idle();
        PenInfo info = (PenInfo) last("onPenInfo")[1];
        assertEquals(pen.serial, info.getSerialNumber());
        assertEquals("Stand-in pen", info.getLabel());
        assertEquals("0040500", info.getVersionInfo().getFirmwareVersion());
        assertEquals(64L << 20, info.getMemoryInfo().getSize());
        assertEquals(Integer.valueOf(87), ((BatteryInfo) last("onBatteryInfo")[1]).getLevel());
        assertTrue(Math.abs(((PenTime) last("onPenTime")[1]).getRtcTime() - System.currentTimeMillis()) < 60000);
        assertEquals("Order pen", pen.getName());
        assertArrayEquals(new Object[] {"onPenProperty", "pp8011", "Order pen"}, last("onPenProperty"));
        assertEquals(0, pen.sound);
        assertEquals(1, pen.handedness);
        assertEquals(1, pen.feedback.size());
        // pen info without version, memory or battery still describes itself
        assertTrue(new PenInfo(0, 1L, "--", null, 0, null, null, null).toString().contains("edition = 0, null, null, null"));
    }

    /** S2: the pairing of a pen with no label is found again for this app. */
    @Test
    public void pairingOfUnlabelledPenIsFound() {
        DeviceRecord unlabelled = new DeviceRecord("00:11:22:33:44:77", "");
        PairedDeviceStore.getInstance().pairDevice(app, unlabelled, pkg);
        assertTrue(PairedDeviceStore.getInstance().updateAddressIfChanged(app, unlabelled, pkg));
    }

    @Test
    public void storedData() throws Exception {
        connectBehindHandshake();
        String guid = "com.example.sample";
        pen.write(PAGE, 1, 1, 2, 2);
        pen.write(PAGE + 1, 3, 3, 4, 4);
        PenHost.idle();
        got.clear();
        api.archiveNotebook(pkg, guid, 1);
        PenHost.idle();
        api.getArchiveCounter(pkg, guid, 1);
        api.getArchiveTable(pkg, 0);
        api.getDocumentList(pkg);
        api.getDocumentInfo(pkg, guid);
        PenHost.idle();
        ArchiveEvent archived = (ArchiveEvent) last("onArchiveEvent")[2];
        assertEquals(guid + " 1 1", archived.getNotebookGuid() + " " + archived.getCopyIndex() + " " + archived.getArchivingCounter());
        assertArrayEquals(new Object[] {"onArchiveCounter", 1}, last("onArchiveCounter"));
        ArchiveInfo row = ((List<ArchiveInfo>) last("onArchiveTable")[1]).get(0);
        assertEquals(guid + " 1 1", row.getDocumentGuid() + " " + row.getCopy() + " " + row.getArchiveCounter());
        assertEquals(PAGE + 1, ((List<DocumentListItem>) last("onDocumentList")[1]).get(0).getHighAddress());
        assertEquals(2, ((DocumentInfo) last("onDocumentInfo")[1]).getCopyCount());

        // page info and strokes of the second copy's page, from the pen
        api.getPageInfo(pkg, PAGE + 1);
        api.queryStrokesOnPage(pkg, PAGE + 1);
        PenHost.idle();
        assertEquals(1, ((DocumentInfo) last("onDocumentInfo")[1]).getCopy());
        assertEquals(PAGE + 1, ((StrokeEvent) last("onStrokeEvent")[2]).getStroke().getPageAddress());
        assertEquals(1, got.stream().filter(c -> c[0].equals("onStrokeEvent")).count());
        assertNotNull(last("onDataQueryEndEvent"));
        got.clear();
        api.queryStrokesAfterTimestamp(pkg, 0);
        PenHost.idle();
        assertEquals(2, got.stream().filter(c -> c[0].equals("onStrokeEvent")).count());

        // cover and background come from the notebook's AFD document
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(AfdsUtils.getAfdsDir(app), "sample.afd")))) {
            for (String name : new String[] {"main.document", "main.info", "main.pattern", "p/areas.xml", "p/gfx.xml", "p/bg.dat"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith(".dat") ? png.toByteArray()
                        : Files.readAllBytes(Paths.get(getClass().getResource("/afd/" + name).toURI())));
            }
        }
        // the cover as LSDeviceSession asks for it, by copy and screen density: the 20 px image at 320 dpi
        assertEquals(40, api.getNotebookCoverImage(pkg, guid, 0, 320).getWidth());
        assertEquals(new File(AfdsUtils.getAfdsDir(app), "sample.afd").getPath(), api.getPageAfdLocation(PAGE));
        assertEquals(new Rect(10, 20, 60, 80), api.getPaperBackground(pkg, PAGE).getCropRect());
    }
}
