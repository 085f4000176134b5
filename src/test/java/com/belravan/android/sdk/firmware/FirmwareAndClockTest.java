/*
 * Drives a DeviceSession against StandInPen through PenHost: a paired record is connected, an
 * offered firmware update is accepted or not, the app id is sent, and then a pen-info request plus
 * main-looper time lets the upload and install run. Callback turns session events into strings in
 * the shared log, whose order the tests assert, while pen.received and pen.files show what reached
 * the pen. The fields pen, session and transport are shared by the helpers, so connect must run
 * before upload or the @After disconnect. The clock test points clock sync at a local ClockServer
 * through a system property and waits for the pen's offset to shrink.
 */
package com.belravan.android.sdk.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belravan.android.sdk.bleconnectivity.BleFileService;
import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.FileInfo;
import com.belravan.android.sdk.bleconnectivity.FileOperationListener;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdk.device.DeviceRef;
import com.belravan.android.sdk.dispatch.BaseTransport;
import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.session.DeviceSession;
import com.belravan.android.sdk.standin.PenHost;
import com.belravan.android.sdk.standin.StandInPen;
import com.belravan.stubs.ClockServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipInputStream;

/** S7 firmware update from the shipped package to the stand-in pen, and S6 pen clock sync. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAndClockTest {

    /**
     * Written by Callback and read by the asserts; JUnit makes a new instance per test, so each
     * test starts with an empty log.
     */
    final List<String> log = new ArrayList<>();
    final StandInPen pen = new StandInPen("00:11:22:33:44:55", "Stand-in pen", 0x1234567890L);
    BleTransport transport;
    DeviceSession session;

    /** The pen goes away, so this test's transport hears no later test's broadcasts. */
    @After
    public void disconnect() {
        // Disconnecting and idling lets the drop finish before the next test installs its pen.
        transport.disconnect();
        PenHost.idle();
    }

    class Callback implements DeviceSession.SessionCallback, DeviceSession.SessionListener, DeviceSession.SessionMarker {
        public void onFirmwareInstallStart(DeviceSession s) { log.add("install started"); }
        public void onFirmwareUpdateComplete(DeviceSession s) { log.add("upload complete"); }
        public void onFirmwareInstallComplete(DeviceSession s) { log.add("install complete"); }
        public void onFirmwareUpdateDisconnect(DeviceSession s) { }
        public void onFirmwareUpdateFailed(DeviceSession s, String d) { log.add("failed"); }
        public void onDeviceAttached(DeviceSession s, DeviceRef d) { log.add("attached"); }
        public void onDeviceDetached(DeviceSession s, DeviceRef d) { }
        public void onForgottenDevice(DeviceSession s, DeviceRef d) { }
        public void onScanningStopped(DeviceSession s, DeviceRef d) { }
        public void onFirmwareUpdateProgress(DeviceSession s, int file, int files, float part) { log.add("progress " + file + "/" + files); }
        public boolean onConnectedDevice(DeviceSession s, DeviceRef d) { return true; }
        public boolean onDeviceObserved(DeviceSession s, DeviceRecord r, BaseTransport t) { return false; }
        public boolean onPairingTableFull(DeviceSession s, DeviceRecord d, List<String> o) { return false; }
        public void onFirmwareUpdateStart(boolean required, DeviceSession s, String pen, String app) { log.add("update dialog"); }
        public void onFirmwareVersionUpdate(boolean required, DeviceSession s, String pen, String app) { log.add("update " + pen + " -> " + app); }
        public boolean onDeviceAutoPaired(DeviceSession s, DeviceRecord r) { return true; }
        public void onConnected(DeviceSession s, Event2 e) { }
        public void onCommandResponse(DeviceSession s, Event2 e) { }
    }

    /** Connects the paired pen; past the LICENSE handshake the stand-in cannot pass, the app id goes out as it would next. */
    private BleTransport connect(boolean acceptUpdate) {
        // Set before PenHost.install, so the pen accepts the session key on this connect.
        pen.refusesLicence = false;
        PenHost.install(pen);
        session = new DeviceSession(RuntimeEnvironment.getApplication(), "key-1234567890".getBytes());
        session.attachCallback(new Callback());
        DeviceRecord record = new DeviceRecord(pen.address, pen.getName());
        // The record is marked paired before connectDevice, so the connect goes ahead without a
        // pairing step.
        record.setPaired(true);
        session.connectDevice(record);
        // Each idle lets the pending pen exchange run before the next step depends on it.
        PenHost.idle();
        if (acceptUpdate) {
            session.startFirmwareUpdate(); // what the service runs for startFirmwareUploadToSmartpen
            PenHost.idle();
        }
        // The session's device is taken as a BleTransport, for the commands sent here and in later
        // steps.
        transport = (BleTransport) session.getDevice();
        new PenCommands().sendAppId(session.getPackageName(), transport);
        PenHost.idle();
        return transport;
    }

    /** The pen has older firmware (4.5.0.0) than the shipped package; the user accepts the offered update, and the reply after the session opens starts the upload. */
    private void update() {
        connect(true);
        upload();
    }

    private void upload() {
        // Twenty steps of 600 ms advance the main looper 12 s in all, giving delayed upload and
        // install steps time to run.
        new PenCommands().getAllPenInfo(transport);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    private static byte[] shippedFile() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Firmware/smartpen-4.6.0.0.bnd");
        ZipInputStream zip = new ZipInputStream(in);
        // The package's first entry must be Files/smartpen.bin; only that entry's bytes are read
        // and returned.
        assertEquals("Files/smartpen.bin", zip.getNextEntry().getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reading stops at the first result that is not positive, which is -1 at the end of the
        // entry.
        for (int n; (n = zip.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private List<String> putModes() {
        List<String> modes = new ArrayList<>();
        // Only requests carrying "mod" are file puts; their modes in order, e.g. ["res"] for a
        // resumed upload.
        for (Hashtable<String, Object> rq : pen.received) {
            if (rq.containsKey("mod")) {
                modes.add((String) rq.get("mod"));
            }
        }
        return modes;
    }

    @Test
    public void updateFromShippedPackageResumesOnThePenAndInstalls() throws Exception {
        byte[] file = shippedFile();
        // a part of the file left on the pen by an earlier upload
        pen.files.put("smartpen.bin", Arrays.copyOf(file, 900));
        update();
        // The version offer comes first, before the update dialog and any progress.
        assertEquals("update 4.5.0.0 -> 4.6.0(0)", log.get(0));
        assertTrue(log.toString(), log.containsAll(Arrays.asList("update dialog", "progress 1/1")));
        assertEquals(Arrays.asList("upload complete", "install started", "install complete"),
                log.subList(log.size() - 3, log.size()));
        assertEquals(Arrays.asList("res"), putModes());
        assertArrayEquals(file, pen.files.get("smartpen.bin"));
        assertEquals(Arrays.asList("smartpen.bin"), pen.installed);
    }

    @Test
    public void interruptedUploadFailsAndCleansThePen() {
        // With only 1000 bytes of pen memory the put goes out in mode "cne" and the update fails,
        // before any install starts.
        pen.memorySize = 1000;
        update();
        assertEquals(Arrays.asList("cne"), putModes());
        assertEquals("failed", log.get(log.size() - 1));
        assertTrue(log.toString(), !log.contains("install started"));
        assertTrue(pen.files.isEmpty());
        // The pen is left with no files, and the last request it got is a delete.
        assertEquals("del", pen.received.get(pen.received.size() - 1).get("cmd"));

        // accepted again on the same link, with room on the pen: it uploads again, and the pen runs the installed version
        pen.memorySize = 64L << 20;
        // The update is restarted on the same session and transport, with no new connect, and has
        // to install 4.6.0.0.
        session.startFirmwareUpdate();
        new PenCommands().sendAppId(session.getPackageName(), transport);
        upload();
        assertEquals("install complete", log.get(log.size() - 1));
        assertEquals("4.6.0.0", pen.firmware);
    }

    /** A pen that answers the file list with an error fails the update; a file put from a stream read in pieces arrives whole. */
    @Test
    public void listErrorFailsAndPutSendsWholeParts() throws Exception {
        // A non-zero list result, 3, is enough to fail the update.
        pen.listRet = 3;
        update();
        assertEquals("failed", log.get(log.size() - 1));
        assertTrue(log.toString(), !log.contains("install started"));

        byte[] file = shippedFile();
        final List<Boolean> done = new ArrayList<>();
        // Each read returns at most 100 bytes, so putFile has to keep reading until the stream
        // ends to send the whole file.
        InputStream pieces = new ByteArrayInputStream(file) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        BleFileService.getInstance().putFile(transport, "pieces.bin", pieces, 0, new FileOperationListener() {
            public void onComplete(boolean ok, int code) { }
            public void onCompleteWithCount(boolean ok, int code, int count) { done.add(ok); }
            public void onListResult(boolean ok, int code, ArrayList<FileInfo> files) { }
            public void onDeleteComplete(boolean ok, int code, int count) { }
            public void onUpdateComplete(boolean ok, int code) { }
            // Returning true lets every part go out without holding back.
            public boolean canSendPart(int sent, int total) { return true; }
        });
        upload();
        // One completion with ok true, and the stored bytes equal the package file.
        assertEquals(Arrays.asList(true), done);
        assertArrayEquals(file, pen.files.get("pieces.bin"));
    }

    @Test
    public void clockSyncSetsThePenTime() throws Exception {
        ClockServer server = new ClockServer(0).start();
        // The clock sync URL is pointed at the local server, and the finally block clears it and
        // stops the server whatever the outcome.
        System.setProperty("belravan.clocksync.url", server.getUrl());
        try {
            pen.firmware = "4.6.0.0";
            // The pen starts with a clock offset of -60000 ms, i.e. one minute.
            pen.clockOffset = -60000;
            connect(false);
            // what the service does once the pen is attached
            new PenCommands().getPenTime(transport);
            transport.pause();
            // Polls up to 100 times at 50 ms, about 5 s, and stops early once the offset is within
            // 2000 ms either way.
            for (int i = 0; i < 100 && Math.abs(pen.clockOffset) > 2000; i++) {
                Thread.sleep(50);
                PenHost.idle();
            }
            assertTrue("pen clock off by " + pen.clockOffset, Math.abs(pen.clockOffset) <= 2000);
        } finally {
            System.clearProperty("belravan.clocksync.url");
            server.stop();
        }
    }
}
