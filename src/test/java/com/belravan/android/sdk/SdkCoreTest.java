/*
 * Exercises the SDK core piece by piece: the MessagePack encoder and reply decoder, the parser
 * that turns raw pen data into strokes and notification events, stroke ordering, and the
 * RequestManager that routes replies to pending requests by id. The last two tests drive whole
 * DeviceSession connections against StandInPen devices installed through PenHost, and call
 * PenHost.idle between steps before checking results. Byte layouts are built by hand with the
 * helpers reply, le, strokeRecord and frame, so each assertion can be traced to a known offset.
 * RequestManager is a shared instance that is not reset here, so request ids are always taken from
 * what submit returns rather than assumed.
 */
package com.belravan.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.belravan.android.sdk.bleconnectivity.BleNotificationListener;
import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.bleconnectivity.EventStoreNative;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackByte;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackLong;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackMap;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackRaw;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackString;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPacker;
import com.belravan.android.sdk.data.raw.events.RawStrokeEvent;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdk.dispatch.RequestManager;
import com.belravan.android.sdk.dispatch.ResponseCallback;
import com.belravan.android.sdk.dispatch.ResponseDispatcher;
import com.belravan.android.sdk.events.CommandResponseEvent;
import com.belravan.android.sdk.point.Coordinate2;
import com.belravan.android.sdk.session.DeviceSession;
import com.belravan.android.sdk.standin.PenHost;
import com.belravan.android.sdk.standin.StandInPen;
import com.belravan.android.sdk.stroke.Stroke2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/** The SDK core's codec, pen data parser and reply routing (issue 4: S2-S7 groundwork). */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    /** A reply map as the pen sends it: ret, a small int64, bin, nested map, array of maps, nil. */
    private static byte[] reply(int ret) throws Exception {
        // Keys are written in a fixed order that the truncation test relies on: with a ret below
        // 128, the map header and the whole ret entry take 6 bytes (1 header byte, 4 for the
        // fixstr "ret", 1 for the value), so the "ser" key starts at byte 7.
        MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
        p.packMapHeader(6);
        p.packString("ret").packInt(ret);
        // Long.MAX_VALUE fits no smaller MessagePack integer form, so it goes out as a full 8-byte
        // int64 and must come back as a Long, not an Integer.
        p.packString("ser").packLong(Long.MAX_VALUE);
        // The first payload byte 0x80 has its top bit set, which checks that the decoded binary
        // value yields 128 and not the signed byte -128.
        p.packString("dis").packBinaryHeader(2).writePayload(new byte[] {(byte) 0x80, 1});
        p.packString("bat").packMapHeader(2).packString("lev").packInt(80).packString("vol").packString("3.9");
        p.packString("lid").packArrayHeader(2);
        p.packMapHeader(1).packString("gui").packString("A");
        p.packMapHeader(1).packString("lck").packBoolean(true);
        // A nil value: decoded values are held in a Hashtable, which cannot store null, so this
        // key is expected to be missing rather than mapped to null.
        p.packString("gone").packNil();
        return p.toByteArray();
    }

    /**
     * Packs a command map with MsgPackMap and reads it back token by token with msgpack-core,
     * which pins both key order and the wire form of each value. It then decodes the reply above
     * through CommandResponseEvent and checks the Java type produced for each MessagePack type.
     */
    @Test
    public void commandFramePackedAndReplyUnpacked() throws Exception {
        // As PenCommands.setTimeStamp/setPenValue build them: pcl and cmd first, tim always int64.
        MsgPackMap map = new MsgPackMap(true);
        map.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
        map.addToMap(new MsgPackString("cmd"), new MsgPackString("gat"));
        map.addToMap("tim", new MsgPackLong(5));
        map.addToMap("dur", new MsgPackByte((byte) -3));
        map.addToMap("val", new MsgPackRaw(new byte[] {1, 2}));
        byte[] packed = map.pack();
        MessageUnpacker u = MessagePack.newDefaultUnpacker(packed);
        assertEquals(5, u.unpackMapHeader());
        assertEquals("pcl", u.unpackString());
        assertEquals("pcp", u.unpackString());
        assertEquals("cmd", u.unpackString());
        assertEquals("gat", u.unpackString());
        assertEquals("tim", u.unpackString());
        // 0xd3 is the MessagePack int64 marker: even the small value 5 takes 9 bytes, the marker
        // followed by 8 big-endian bytes, which readPayloadAsReference(8).getLong(0) reads back as
        // 5.
        assertEquals((byte) 0xd3, u.readPayload(1)[0]);
        assertEquals(5L, u.readPayloadAsReference(8).getLong(0));
        assertEquals("dur", u.unpackString());
        assertEquals(-3, u.unpackInt());
        assertEquals("val", u.unpackString());
        assertEquals(2, u.unpackBinaryHeader());

        CommandResponseEvent event = new CommandResponseEvent("gpi", "all", reply(0));
        // Nested maps come back as Hashtable, arrays as ArrayList and binary data as a
        // ByteArrayInputStream, as the casts below expect.
        Hashtable<String, Object> values = event.getValues();
        assertEquals(0, event.getReturnCode());
        assertEquals(Long.MAX_VALUE, values.get("ser"));
        // InputStream.read returns the byte unsigned, so the first byte 0x80 compares equal to
        // 128.
        assertEquals(0x80, ((ByteArrayInputStream) values.get("dis")).read());
        assertEquals(80, ((Hashtable) values.get("bat")).get("lev"));
        assertEquals("3.9", ((Hashtable) values.get("bat")).get("vol"));
        ArrayList<?> lid = (ArrayList<?>) values.get("lid");
        assertEquals("A", ((Hashtable) lid.get(0)).get("gui"));
        assertEquals(Boolean.TRUE, ((Hashtable) lid.get(1)).get("lck"));
        assertFalse(values.containsKey("gone"));
    }

    /** MsgPacker's map header and ints read back with msgpack-core as they were written. */
    @Test
    public void packerMapHeaderAndIntsReadBack() throws Exception {
        // msgpack-core reads one token at a time, so the four ints can be read right after a
        // header announcing 16 entries without the other entries being present.
        MsgPacker packer = new MsgPacker();
        assertTrue(packer.init(16));
        // Each value lies in the range of a different smallest MessagePack integer form (negative
        // fixint, int8, uint8, uint16), so every width the packer may pick is read back with
        // unpackInt.
        int[] values = {-1, -98, 200, 40000};
        for (int value : values) {
            assertTrue(packer.append(value));
        }
        MessageUnpacker u = MessagePack.newDefaultUnpacker(packer.getBytes());
        assertEquals(16, u.unpackMapHeader());
        for (int value : values) {
            assertEquals(value, u.unpackInt());
        }
    }

    @Test
    public void truncatedReplyKeepsWhatWasRead() throws Exception {
        byte[] whole = reply(0);
        // Keeps the first 8 bytes: 6 hold the map header and the complete ret entry, the last 2
        // are the start of the "ser" key. Decoding stops mid-key with the return code already read
        // and no later entry such as lid present.
        CommandResponseEvent event = new CommandResponseEvent("gpi", "all", java.util.Arrays.copyOf(whole, 8));
        assertEquals(0, event.getReturnCode());
        assertNull(event.getValue("lid"));
    }

    /**
     * Pen data records are built little-endian, unlike the big-endian MessagePack fields above.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Layout: a type byte (0x02 for a stroke), a 16-bit length counting the bytes after it, the
     * 8-byte page address, then 20 bytes per point (int x, int y, long time). Point i is (100+i,
     * 200+i) at time 1000+10i, so 3 points make 3+8+60 = 71 bytes and 1 point makes 31.
     */
    private static byte[] strokeRecord(long page, int points) {
        ByteBuffer b = le(3 + 8 + 20 * points).put((byte) 0x02).putShort((short) (8 + 20 * points)).putLong(page);
        for (int i = 0; i < points; i++) {
            b.putInt(100 + i).putInt(200 + i).putLong(1000L + 10 * i);
        }
        return b.array();
    }

    /**
     * Feeds one buffer holding, in order, a 3-point stroke, a notification event, a 1-point
     * stroke, a lone 0xE0 byte and the first 5 bytes of a 2-point stroke, then checks what reaches
     * the listener and how many bytes the parser reports as consumed.
     */
    @Test
    public void penDataRecordsParsedIntoStrokesAndEvents() {
        final List<Stroke2> strokes = new ArrayList<Stroke2>();
        final List<Object[]> events = new ArrayList<Object[]>();
        // The listener only records: onNotification keeps the code, the data and the first two
        // long arguments, which the event record below carries as 77 and 5000.
        EventStoreNative store = new EventStoreNative(new BleNotificationListener() {
            public void onNotification(int code, byte[] data, long a3, long a4, int a5, int a6) {
                events.add(new Object[] {code, data, a3, a4});
            }
            public void onStroke(Stroke2 stroke) {
                strokes.add(stroke);
            }
        });
        // single tap (system code 0x0101) at x 0x90, y 0x0102, then a one-point stroke (dropped)
        byte[] tap = {0x01, 0x01, (byte) 0x90, 0, 0x02, 0x01};
        // Event record: type 0x01, a length of 17 + 6 = 23, code byte 4, two longs and the tap
        // bytes, 26 bytes in all.
        byte[] event = le(3 + 17 + tap.length).put((byte) 0x01).putShort((short) (17 + tap.length))
                .put((byte) 4).putLong(77L).putLong(5000L).put(tap).array();
        byte[] stroke = strokeRecord(0x1234L, 3);
        // 71 for the 3-point stroke + 26 for the event + 31 for the 1-point stroke + 1 lone byte +
        // 5 bytes of a cut record = 134 bytes.
        ByteBuffer all = ByteBuffer.allocate(stroke.length + event.length + 31 + 1 + 5);
        all.put(stroke).put(event).put(strokeRecord(9L, 1)).put((byte) 0xE0).put(strokeRecord(9L, 2), 0, 5);

        // 134 - 5 = 129 bytes are consumed: everything up to the incomplete trailing record,
        // including the lone 0xE0 byte, which yields neither a stroke nor an event.
        assertEquals(all.capacity() - 5, store.parsePendingData(all.array()));
        // Only the 3-point stroke is reported; the 1-point stroke on page 9 is not.
        assertEquals(1, strokes.size());
        Stroke2 s = strokes.get(0);
        assertEquals(0x1234L, s.getPageAddress());
        assertEquals(3, s.getCoordinateCount());
        // Point index 2 was written as x 102, y 202 and time 1000 + 2*10 = 1020.
        assertEquals(102, s.getCoordinates().get(2).x);
        assertEquals(202, s.getCoordinates().get(2).y);
        assertEquals(1020L, s.getCoordinates().get(2).getTime());
        assertEquals(1, events.size());
        assertEquals(4, events.get(0)[0]);
        assertArrayEquals(tap, (byte[]) events.get(0)[1]);
        assertEquals(77L, events.get(0)[2]);
        assertEquals(5000L, events.get(0)[3]);
    }

    /** A tap, a stroke of one timed point, has a range at its time, so strokes with taps sort by start. */
    @Test
    public void tapStrokeSortsByItsTime() {
        // The tap gets the single point at 1000, the line the points at 2000 and 2013; the list
        // starts with the line, so sorting has to move the tap ahead of it.
        Stroke2 tap = new Stroke2();
        Stroke2 line = new Stroke2();
        for (long time : new long[] {1000L, 2000L, 2013L}) {
            Coordinate2 point = new Coordinate2();
            point.setTime(time);
            (time == 1000L ? tap : line).addCoordinate(point);
        }
        List<Stroke2> strokes = new ArrayList<Stroke2>(java.util.Arrays.asList(line, tap));
        Collections.sort(strokes);
        assertEquals(tap, strokes.get(0));
        // A one-point stroke's range prints as its only time followed by 0.
        assertEquals("(1000, 0)", tap.getTimeRange().toString());
    }

    /**
     * Wraps a map in a 4-byte header: 0x80, then 0x40 with the top 4 bits of a 12-bit length, then
     * the length's low byte, then the request id. A 300-byte map (0x12C) gives 0x41 and 0x2C.
     */
    private static byte[] frame(byte id, byte[] map) {
        byte[] f = new byte[4 + map.length];
        f[0] = (byte) 0x80;
        f[1] = (byte) (0x40 | (map.length >> 8 & 0x0F));
        f[2] = (byte) map.length;
        f[3] = id;
        System.arraycopy(map, 0, f, 4, map.length);
        return f;
    }

    /**
     * Two requests are submitted, then replies are framed with an id nobody waits for and with the
     * first request's id; only the second is accepted and delivered to the callback.
     */
    @Test
    public void replyRoutedToItsRequestById() throws Exception {
        final List<Object[]> got = new ArrayList<Object[]>();
        ResponseCallback callback = new ResponseCallback() {
            public void onResponse(ResponseDispatcher dispatcher, Hashtable<String, Object> params) {
                got.add(new Object[] {dispatcher.getCommandCode(), params.get("ret")});
            }
        };
        // The session serves only as the argument dispatchResponse needs; its key bytes play no
        // part in the checks.
        DeviceSession session = new DeviceSession(RuntimeEnvironment.getApplication(), new byte[] {1});
        RequestManager rm = RequestManager.getInstance();
        byte first = rm.submit("fxp", "lis", callback);
        byte second = rm.submit("fxp", "del", callback);

        // A reply naming an id nobody waits for is dropped and leaves nothing behind.
        byte unknown = (byte) (second + 1);
        assertFalse(rm.onPacketReceived(frame(unknown, reply(9))));
        // The reply for the first request is accepted and made the current request; its ret of 3
        // reaches the callback only once dispatchResponse is called.
        assertTrue(rm.onPacketReceived(frame(first, reply(3))));
        ResponseDispatcher request = rm.currentRequest();
        assertEquals(first, request.getCommandCode());
        request.dispatchResponse(session);
        assertEquals(1, got.size());
        // getCommandCode gives back the request id, compared here as a boxed Byte.
        assertEquals(first, got.get(0)[0]);
        assertEquals(3, got.get(0)[1]);
    }

    /** The service resumes the session when its app starts it again; a pen still connected is not linked twice. */
    @Test
    public void resumeWhileConnectedHearsEachEventOnce() {
        // A paired pen is connected, the app id is sent, and the session is resumed while the link
        // is still up; one stroke then written on the pen must reach onConnected as exactly one
        // PageAddressEvent and one RawStrokeEvent, so a second link or listener would show up as
        // duplicates.
        StandInPen pen = new StandInPen("00:11:22:33:44:66", "Stand-in pen", 1L);
        pen.refusesLicence = false;
        pen.firmware = "4.6.0.0";
        PenHost.install(pen);
        final List<String> events = new ArrayList<String>();
        // One dynamic proxy serves all three session interfaces: it logs the class name of the
        // second argument of each onConnected call and answers false to boolean methods and null
        // to every other method.
        Object callback = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DeviceSession.SessionCallback.class,
                DeviceSession.SessionListener.class, DeviceSession.SessionMarker.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onConnected")) {
                        events.add(args[1].getClass().getSimpleName());
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        DeviceSession session = new DeviceSession(RuntimeEnvironment.getApplication(), "key".getBytes());
        session.attachCallback((DeviceSession.SessionCallback) callback);
        DeviceRecord record = new DeviceRecord(pen.address, pen.getName());
        record.setPaired(true);
        session.connectDevice(record);
        PenHost.idle();
        // past the LICENSE handshake the stand-in cannot pass, the app id goes out as it would next
        BleTransport transport = (BleTransport) session.getDevice();
        new PenCommands().sendAppId(session.getPackageName(), transport);
        PenHost.idle();

        // resume reports true while the pen is still connected.
        assertTrue(session.resume());
        PenHost.idle();
        pen.write(0x1234L, 10, 20, 30, 40);
        PenHost.idle();
        assertEquals(java.util.Arrays.asList("PageAddressEvent", "RawStrokeEvent"), events);
        assertTrue(session.isBleActive());
        // The link is closed and the pending work run before the test ends.
        transport.disconnect();
        PenHost.idle();
    }

    /** Choosing another pen while one is connected releases the first pen's link. */
    @Test
    public void connectingAnotherPenClosesTheFirstLink() {
        StandInPen first = new StandInPen("00:11:22:33:44:77", "Stand-in pen", 2L);
        StandInPen second = new StandInPen("00:11:22:33:44:88", "Stand-in pen", 3L);
        first.refusesLicence = false;
        second.refusesLicence = false;
        // install returns the pen's BluetoothDevice, whose shadow lists the GATT connections
        // opened on it; the first of them is checked open after the first connect and closed after
        // the second.
        BluetoothDevice firstDevice = PenHost.install(first);
        PenHost.install(second);
        DeviceSession session = new DeviceSession(RuntimeEnvironment.getApplication(), "key".getBytes());
        session.connectDevice(new DeviceRecord(first.address, first.getName()));
        PenHost.idle();
        assertFalse(shadowOf(shadowOf(firstDevice).getBluetoothGatts().get(0)).isClosed());

        session.connectDevice(new DeviceRecord(second.address, second.getName()));
        PenHost.idle();
        assertTrue(shadowOf(shadowOf(firstDevice).getBluetoothGatts().get(0)).isClosed());
        ((BleTransport) session.getDevice()).disconnect();
        PenHost.idle();
    }
}
