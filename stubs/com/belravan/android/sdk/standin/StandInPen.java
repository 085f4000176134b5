package com.belravan.android.sdk.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.belravan.android.sdk.bleconnectivity.StreamCrc;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackArray;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackInteger;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackLong;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackMap;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackRaw;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the smartpen, the Bluetooth LE device the SDK's Bluetooth code (BleTransport,
 * BleRawService) finds, connects to and talks with; no such device can be had here. Hosted by
 * Robolectric: the host hands scanRecord() to the scan callback, services() to the GATT of the
 * pen's device, and routes that GATT's callback through link(), which gives the pen every write
 * and acknowledges it later on the main looper, as a device does.
 *
 * The pen reassembles the chunks written to it ([index, 0x80 on the last][data]), answers each
 * command frame ([0xC0|len hi][len lo][id][MessagePack map]) from its own state on the response
 * characteristic, and sends what is written with it (strokes, buttons, taps, page changes) as
 * pen data records in the format EventStoreNative parses. It keeps the strokes it wrote for the
 * stored-data queries, and the files a firmware update sends it (list, put in parts, delete,
 * install; once installed it runs the version the package names).
 *
 * It holds no licence key, so it cannot echo the session key written to its LICENSE
 * characteristic: it answers with a refusal, or, with refusesLicence false, leaves the write
 * unanswered (runs of the later jobs then start behind the handshake themselves).
 */
public class StandInPen {

    public static final UUID EVENT_SERVICE = UUID.fromString("e03e78a0-cf4a-11e1-8ffc-0002a5d5c51b");
    public static final UUID RAW = UUID.fromString("e53e78a0-cf4a-11e1-8ffc-0002a5d5c51b");
    public static final UUID COORD = UUID.fromString("e23e78a0-cf4a-11e1-8ffc-0002a5d5c51b");
    public static final UUID PAGEADDR = UUID.fromString("e33e78a0-cf4a-11e1-8ffc-0002a5d5c51b");
    public static final UUID INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_SERVICE = UUID.fromString("0049c5f4-e4ab-4afe-9486-1c9b278f0c15");
    public static final UUID CMD = UUID.fromString("0149c5f4-e4ab-4afe-9486-1c9b278f0c15");
    public static final UUID RESP = UUID.fromString("0249c5f4-e4ab-4afe-9486-1c9b278f0c15");
    public static final UUID LICENSE_SERVICE = UUID.fromString("00beefa0-cf4a-11e1-8ffc-0002a5d5c51b");
    public static final UUID LICENSE = UUID.fromString("01beefa0-cf4a-11e1-8ffc-0002a5d5c51b");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A notebook the pen knows: copies of pagesPerCopy pages from firstPage on. */
    public static class Notebook {
        public String guid, name, version = "1.0", fileName, category = "notebook", group = "", groupVersion = "1";
        public long firstPage;
        public int copies, pagesPerCopy, width = 100, height = 100, bundle = 1;

        public Notebook(String guid, String name, long firstPage, int copies, int pagesPerCopy) {
            this.guid = guid;
            this.name = name;
            this.fileName = guid + ".afd";
            this.firstPage = firstPage;
            this.copies = copies;
            this.pagesPerCopy = pagesPerCopy;
        }

        long lastPage() {
            return firstPage + (long) copies * pagesPerCopy - 1;
        }
    }

    public final String address;
    public final long serial;
    public String firmware = "4.5.0.0";
    public int battery = 87, temperature = 31, edition = 1;
    public String voltage = "3.9";
    public long memorySize = 64L << 20;
    /** The ret a file list request gets; 0 lists the files, another code answers with that error alone. */
    public int listRet = 0;
    public long clockOffset = 0;
    public int userOffset = 0, handedness = 0, sound = 1;
    public boolean pairingMode = true, refusesLicence = true;
    public final Hashtable<String, Object> properties = new Hashtable<String, Object>();
    public final List<Notebook> notebooks = new ArrayList<Notebook>();
    /** Archive table rows: guid, copy, archive counter, time. */
    public final List<Object[]> archives = new ArrayList<Object[]>();
    /** Pairing table (four rows at most): phone fingerprint (6 bytes) and the name it paired under. */
    public final List<Object[]> pairings = new ArrayList<Object[]>();
    /** The feedback requests (find pen, flashes) the pen has shown. */
    public final List<Hashtable<String, Object>> feedback = new ArrayList<Hashtable<String, Object>>();
    /** Files kept on the pen (a firmware upload) by name, and the names the last install took. */
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    public final List<String> installed = new ArrayList<String>();
    /** Every command map the pen received, in order. */
    public final List<Hashtable<String, Object>> received = new ArrayList<Hashtable<String, Object>>();

    /** Stroke records kept in the pen's memory: page, time of the first point, record bytes. */
    private final List<Object[]> stored = new ArrayList<Object[]>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, ByteArrayOutputStream> inbound = new HashMap<UUID, ByteArrayOutputStream>();
    private final Set<UUID> notifying = new HashSet<UUID>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private long currentPage = -1;
    private String putName;
    private int putLength, putCrc, putSeq;
    private int rawIndex = 0, sessionId = 0;

    public StandInPen(String address, String name, long serial) {
        this.address = address;
        this.serial = serial;
        properties.put("pp0000", ByteBuffer.allocate(9).put((byte) 1).putLong(serial).array());
        properties.put("pp8007", firmware);
        properties.put("pp8009", ByteBuffer.allocate(4).putInt(edition).array());
        properties.put("pp8011", name);
        // 2189.0.0.0 in page-address fields (segment 2189 at bit 40)
        notebooks.add(new Notebook("com.example.sample", "Sample notes", 2189L << 40, 2, 1));
    }

    public String getName() {
        Object name = properties.get("pp8011");
        return (name instanceof String) ? (String) name : new String((byte[]) name);
    }

    /**
     * Advertising data: the scan service UUID, then service data 0x261F with the flags byte (bit 0
     * pairing mode), then service data 0x271F with the four fingerprints of the pairing table.
     */
    public byte[] scanRecord() {
        ByteBuffer ad = ByteBuffer.allocate(40);
        ad.put(new byte[] {3, 0x03, 0x1F, 0x26});
        ad.put(new byte[] {5, 0x16, 0x1F, 0x26, (byte) (pairingMode ? 1 : 0), 0});
        ad.put(new byte[] {27, 0x16, 0x1F, 0x27});
        for (int i = 0; i < 4; i++) {
            ad.put(i < pairings.size() ? (byte[]) pairings.get(i)[0] : new byte[6]);
        }
        return Arrays.copyOf(ad.array(), ad.position());
    }

    /** The GATT table, built anew for each connection. */
    public List<BluetoothGattService> services() {
        characteristics.clear();
        List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
        list.add(service(EVENT_SERVICE, RAW, COORD, PAGEADDR));
        list.add(service(INFO_SERVICE, VERSION));
        list.add(service(DATA_SERVICE, CMD, RESP));
        list.add(service(LICENSE_SERVICE, LICENSE));
        characteristics.get(VERSION).setValue(firmware.getBytes());
        return list;
    }

    private BluetoothGattService service(UUID uuid, UUID... chars) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : chars) {
            int props = (c == VERSION) ? BluetoothGattCharacteristic.PROPERTY_READ
                    : (c == CMD || c == LICENSE) ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c, props,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (c != VERSION) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
            characteristics.put(c, characteristic);
        }
        return service;
    }

    /**
     * The pen's side of a GATT connection: the returned callback takes the place of the app's on
     * that GATT. Events go on to the app's callback; writes reach the pen and are acknowledged
     * afterwards on the main looper.
     */
    public BluetoothGattCallback link(BluetoothGatt connection, BluetoothGattCallback appCallback) {
        gatt = connection;
        app = appCallback;
        inbound.clear();
        notifying.clear();
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    // a dropped link ends the subscriptions
                    notifying.clear();
                }
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final byte[] chunk = c.getValue().clone();
                handler.post(new Runnable() {
                    public void run() {
                        app.onCharacteristicWrite(g, c, status);
                        onChunk(c.getUuid(), chunk);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(d.getCharacteristic().getUuid());
                }
                handler.post(new Runnable() {
                    public void run() {
                        app.onDescriptorWrite(g, d, status);
                    }
                });
            }
        };
    }

    private void onChunk(UUID uuid, byte[] chunk) {
        if ((chunk[0] & 0x7F) == 0 || !inbound.containsKey(uuid)) {
            inbound.put(uuid, new ByteArrayOutputStream());
        }
        inbound.get(uuid).write(chunk, 1, chunk.length - 1);
        if ((chunk[0] & 0x80) != 0) {
            byte[] frame = inbound.remove(uuid).toByteArray();
            if (LICENSE.equals(uuid)) {
                if (refusesLicence) {
                    notify(LICENSE, new byte[] {(byte) 0x80, 0});
                }
            } else if (CMD.equals(uuid) && frame.length >= 3 && (frame[0] & 0xF0) == 0xC0) {
                int length = ((frame[0] & 0x0F) << 8) | (frame[1] & 0xFF);
                Hashtable<String, Object> request = new MsgPackMap(true).unpack(Arrays.copyOfRange(frame, 3, 3 + length));
                received.add(request);
                answer(frame[2] & 0x7F, request);
            }
        }
    }

    /** Sends a notification on the given characteristic, later on the main looper, if the app subscribed to it. */
    private void notify(final UUID uuid, final byte[] value) {
        if (gatt == null || !notifying.contains(uuid)) {
            return;
        }
        final BluetoothGatt connection = gatt;
        handler.post(new Runnable() {
            public void run() {
                if (connection == gatt) {
                    BluetoothGattCharacteristic c = characteristics.get(uuid);
                    c.setValue(value);
                    app.onCharacteristicChanged(connection, c);
                }
            }
        });
    }

    /** Sends one reply: [segment][0x40|len hi][len lo][id][map], cut into 20-byte notifications. */
    public void reply(int id, MsgPackMap map) {
        byte[] body = map.pack();
        byte[] packet = new byte[body.length + 3];
        packet[0] = (byte) (0x40 | ((body.length >> 8) & 0x0F));
        packet[1] = (byte) body.length;
        packet[2] = (byte) (id & 0x7F);
        System.arraycopy(body, 0, packet, 3, body.length);
        int segments = (packet.length + 18) / 19;
        for (int i = 0; i < segments; i++) {
            byte[] part = new byte[Math.min(19, packet.length - i * 19) + 1];
            part[0] = (byte) ((i == segments - 1) ? (0x80 | i) : i);
            System.arraycopy(packet, i * 19, part, 1, part.length - 1);
            notify(RESP, part);
        }
    }

    private static MsgPackMap map(Object... pairs) {
        MsgPackMap map = new MsgPackMap(true);
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof String) {
                map.addToMap((String) pairs[i], new MsgPackString((String) v));
            } else if (v instanceof Integer) {
                map.addToMap((String) pairs[i], new MsgPackInteger((Integer) v));
            } else if (v instanceof Long) {
                map.addToMap((String) pairs[i], new MsgPackLong((Long) v));
            } else if (v instanceof byte[]) {
                map.addToMap((String) pairs[i], new MsgPackRaw((byte[]) v));
            } else if (v instanceof MsgPackMap) {
                map.addToMap((String) pairs[i], (MsgPackMap) v);
            } else if (v instanceof MsgPackArray) {
                map.addToMap((String) pairs[i], (MsgPackArray) v);
            }
        }
        return map;
    }

    private static long number(Object value, long absent) {
        return (value instanceof Number) ? ((Number) value).longValue() : absent;
    }

    private static byte[] bytes(Object value) {
        ByteArrayInputStream in = (ByteArrayInputStream) value;
        byte[] data = new byte[in.available()];
        in.read(data, 0, data.length);
        return data;
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** The firmware version as the pen info reply carries it: major, minor, patch packed as digits (4.5.0 is "0040500"). */
    private String packedVersion() {
        String[] v = firmware.split("\\.");
        return String.format("%03d%02d%02d", Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
    }

    private long memoryUsed() {
        long used = 0;
        for (Object[] record : stored) {
            used += ((byte[]) record[2]).length;
        }
        for (byte[] file : files.values()) {
            used += file.length;
        }
        return used;
    }

    private Notebook notebook(String guid, long page) {
        for (Notebook nb : notebooks) {
            if ((guid != null) ? guid.equals(nb.guid) : (nb.firstPage <= page && page <= nb.lastPage())) {
                return nb;
            }
        }
        return null;
    }

    private MsgPackMap notebookMap(Notebook nb, boolean listItem) {
        MsgPackMap m = map("gui", nb.guid, "nam", nb.name, "ver", nb.version, "bnu", nb.bundle, "fna", nb.fileName,
                "loa", nb.firstPage, "hia", nb.lastPage());
        if (listItem) {
            m.addToMap("siz", new MsgPackInteger(nb.copies * nb.pagesPerCopy));
            m.addToMap("cat", new MsgPackString(nb.category));
            m.addToMap("gna", new MsgPackString(nb.group));
            m.addToMap("gve", new MsgPackString(nb.groupVersion));
            m.addToMap("lck", new MsgPackInteger(0));
            m.addToMap("pri", new MsgPackInteger(0));
        } else {
            m.addToMap("ncp", new MsgPackInteger(nb.copies));
            m.addToMap("tpg", new MsgPackInteger(nb.pagesPerCopy));
        }
        return m;
    }

    private int archiveCounter(String guid, long copy) {
        int counter = 0;
        for (Object[] row : archives) {
            if (row[0].equals(guid) && ((Integer) row[1]) == copy) {
                counter = Math.max(counter, (Integer) row[2]);
            }
        }
        return counter;
    }

    /** Answers one command from the pen's state. */
    private void answer(int id, Hashtable<String, Object> rq) {
        String cmd = String.valueOf(rq.get("cmd"));
        if ("fmp".equals(cmd)) {
            feedback.add(rq);
            reply(id, map("ret", 0));
        } else if ("gat".equals(cmd)) {
            MsgPackArray list = new MsgPackArray();
            for (Object[] row : archives) {
                if ((Long) row[3] >= number(rq.get("tim"), 0)) {
                    list.addToArray(map("gui", row[0], "cop", row[1], "aco", row[2], "tim", row[3]));
                }
            }
            reply(id, map("ret", 0, "arl", list));
            // tim also sets the pen's clock: the offset (ms) the clock-sync task found is added to it
            clockOffset += number(rq.get("tim"), 0);
        } else if ("gpi".equals(cmd)) {
            MsgPackMap bat = map("lev", battery, "tem", temperature, "vol", voltage);
            if (rq.containsKey("all")) {
                long used = memoryUsed();
                reply(id, map("ret", 0, "ser", serial, "dis", String.format("%012X", serial), "bat", bat,
                        "ver", map("frv", packedVersion(), "svn", "451", "bra", "release", "bsv", firmware, "bnu", firmware.split("\\.")[3]),
                        "mem", map("use", used, "fre", memorySize - used, "siz", memorySize),
                        "ped", map("var", edition)));
            } else {
                reply(id, map("ret", 0, "bat", bat));
            }
        } else if ("gdi".equals(cmd)) {
            long page = number(rq.get("pad"), -1);
            Notebook nb = notebook((String) rq.get("gui"), page);
            if (nb == null) {
                reply(id, map("ret", -1));
            } else if (page < 0) {
                reply(id, map("ret", 0, "doc", notebookMap(nb, false)));
            } else {
                int copy = (int) ((page - nb.firstPage) / nb.pagesPerCopy);
                long low = nb.firstPage + (long) copy * nb.pagesPerCopy;
                int number = (int) (page - low);
                reply(id, map("ret", 0, "doc", notebookMap(nb, false),
                        "copy", map("cpy", copy, "lpa", low, "hpa", low + nb.pagesPerCopy - 1),
                        "page", map("pgh", nb.height, "pgw", nb.width, "pgn", number, "ppn", number + 1,
                                "x0", 0, "y0", 0, "x1", nb.width, "y1", nb.height),
                        "pad", page));
            }
        } else if ("gdl".equals(cmd)) {
            MsgPackArray list = new MsgPackArray();
            for (Notebook nb : notebooks) {
                list.addToArray(notebookMap(nb, true));
            }
            reply(id, map("ret", 0, "lid", list));
        } else if ("pdc".equals(cmd)) {
            reply(id, map("ret", 0, "cnt", stored.size()));
        } else if ("spp".equals(cmd)) {
            properties.put((String) rq.get("key"), bytes(rq.get("val")));
            reply(id, map("ret", 0));
        } else if ("gpp".equals(cmd)) {
            Object value = properties.get(rq.get("key"));
            reply(id, (value == null) ? map("ret", -1) : map("ret", 0, "val", value));
        } else if ("edq".equals(cmd)) {
            sendStored(id, number(rq.get("lpa"), Long.MIN_VALUE), number(rq.get("hpa"), Long.MAX_VALUE),
                    number(rq.get("tlb"), Long.MIN_VALUE));
        } else if ("avs".equals(cmd)) {
            sound = (int) number(rq.get("aen"), sound);
            reply(id, map("ret", 0));
        } else if ("avg".equals(cmd)) {
            reply(id, map("ret", 0, "aen", sound));
        } else if ("shs".equals(cmd)) {
            handedness = (int) number(rq.get("han"), handedness);
            reply(id, map("ret", 0));
        } else if ("ghs".equals(cmd)) {
            reply(id, map("ret", 0, "han", handedness));
        } else if ("arc".equals(cmd)) {
            String guid = (String) rq.get("gui");
            int copy = (int) number(rq.get("cop"), 0);
            int counter = archiveCounter(guid, copy) + 1;
            archives.add(new Object[] {guid, copy, counter, now()});
            reply(id, map("ret", 0));
            byte[] name = Arrays.copyOf(guid.getBytes(), 18);
            sendEvent(4, ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) 0x011D).put((byte) copy).put((byte) counter).put(name).array(), 0);
        } else if ("gac".equals(cmd)) {
            reply(id, map("ret", 0, "aco", archiveCounter((String) rq.get("gui"), number(rq.get("cop"), 0))));
        } else if ("dcn".equals(cmd)) {
            reply(id, map("ret", 0, "sid", ++sessionId));
        } else if ("pda".equals(cmd)) {
            // a phone already in the table keeps its row under the new name; a full table takes no new one
            byte[] fp = bytes(rq.get("fp"));
            int row = 0;
            while (row < pairings.size() && !Arrays.equals(fp, (byte[]) pairings.get(row)[0])) {
                row++;
            }
            if (row == 4) {
                reply(id, map("ret", 3));
            } else {
                if (row == pairings.size()) {
                    pairings.add(null);
                }
                pairings.set(row, new Object[] {fp, rq.get("nm")});
                reply(id, map("ret", 0));
            }
        } else if ("drm".equals(cmd)) {
            byte[] fp = bytes(rq.get("fp"));
            for (int i = pairings.size() - 1; i >= 0; i--) {
                if (Arrays.equals(fp, (byte[]) pairings.get(i)[0])) {
                    pairings.remove(i);
                }
            }
            reply(id, map("ret", 0));
        } else if ("drd".equals(cmd)) {
            int index = (int) number(rq.get("idx"), 0);
            if (index < pairings.size()) {
                Object[] p = pairings.get(index);
                reply(id, map("ret", 0, "fp", p[0], "typ", 1, "nm", p[1], "ls", now()));
            } else {
                // an empty slot: nothing to list
                reply(id, map("ret", -1));
            }
        } else if ("gpt".equals(cmd)) {
            reply(id, map("ret", 0, "rtc", now(), "rof", clockOffset, "uof", userOffset));
        } else if ("puc".equals(cmd)) {
            reply(id, map("ret", 0));
        } else if ("lis".equals(cmd) && listRet != 0) {
            reply(id, map("ret", listRet));
        } else if ("lis".equals(cmd)) {
            MsgPackArray list = new MsgPackArray();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                MsgPackMap m = map("nam", file.getKey());
                if (number(rq.get("crc"), 0) != 0) {
                    m.addToMap("crc", new MsgPackInteger(crc(file.getValue())));
                }
                if (number(rq.get("csi"), 0) != 0) {
                    m.addToMap("csi", new MsgPackInteger(file.getValue().length));
                }
                list.addToArray(m);
            }
            reply(id, map("ret", 0, "lis", list));
        } else if ("put".equals(cmd)) {
            reply(id, map("ret", put(rq), "seq", (int) number(rq.get("seq"), -1)));
        } else if ("del".equals(cmd)) {
            String name = String.valueOf(rq.get("nam"));
            int count = files.size();
            if ("*".equals(name)) {
                files.clear();
            } else {
                count = (files.remove(name) != null) ? 1 : 0;
            }
            reply(id, map("ret", 0, "num", count));
        } else if ("ins".equals(cmd)) {
            installed.clear();
            installed.addAll(files.keySet());
            // the pen then runs the version the installed package names (the placeholder's text carries it)
            for (byte[] file : files.values()) {
                Matcher version = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+").matcher(new String(file, StandardCharsets.ISO_8859_1));
                if (version.find()) {
                    firmware = version.group();
                    properties.put("pp8007", firmware);
                }
            }
            reply(id, map("ret", installed.isEmpty() ? -1 : 0));
        } else if ("lss".equals(cmd)) {
            reply(id, map("ret", 0));
        } else {
            reply(id, map("ret", -1));
        }
    }

    /**
     * One part of a file: part 0 names the file, its length and CRC and starts it anew (cne) or
     * after the bytes already kept (res); the parts follow in order while memory lasts, and the
     * whole file must match the CRC. Returns the reply's ret.
     */
    private int put(Hashtable<String, Object> rq) {
        int seq = (int) number(rq.get("seq"), -1);
        byte[] part = bytes(rq.get("fdp"));
        if (seq == 0) {
            putName = (String) rq.get("fna");
            putLength = (int) number(rq.get("len"), 0);
            putCrc = (int) number(rq.get("crc"), 0);
            if (!"res".equals(rq.get("mod")) || !files.containsKey(putName)) {
                files.put(putName, new byte[0]);
            }
        } else if (seq != putSeq + 1 || putName == null) {
            return -1;
        }
        putSeq = seq;
        byte[] file = files.get(putName);
        if (memoryUsed() + part.length > memorySize || file.length + part.length > putLength) {
            return -1;
        }
        file = Arrays.copyOf(file, file.length + part.length);
        System.arraycopy(part, 0, file, file.length - part.length, part.length);
        files.put(putName, file);
        if (file.length == putLength && crc(file) != putCrc) {
            files.remove(putName);
            return -1;
        }
        return 0;
    }

    private static int crc(byte[] data) {
        try {
            return StreamCrc.computeCrc(new ByteArrayInputStream(data), data.length);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stored strokes in the page range written at or after the time, in replies of at most 256 data bytes. */
    private void sendStored(int id, long low, long high, long from) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object[] record : stored) {
            long page = (Long) record[0];
            if (low <= page && page <= high && (Long) record[1] >= from) {
                byte[] bytes = (byte[]) record[2];
                data.write(bytes, 0, bytes.length);
            }
        }
        byte[] all = data.toByteArray();
        for (int off = 0; off < all.length; off += 256) {
            boolean last = off + 256 >= all.length;
            reply(id, map("ret", 0, "fin", last ? 1 : 0, "dat", Arrays.copyOfRange(all, off, Math.min(all.length, off + 256))));
        }
        if (all.length == 0) {
            reply(id, map("ret", 0, "fin", 1));
        }
    }

    /** Sends records on the RAW characteristic in 20-byte notifications, then the frame end 80 E0. */
    private void sendLive(byte[] records) {
        for (int off = 0; off < records.length; off += 19) {
            byte[] part = new byte[Math.min(19, records.length - off) + 1];
            part[0] = (byte) (rawIndex++ & 0x7F);
            System.arraycopy(records, off, part, 1, part.length - 1);
            notify(RAW, part);
        }
        notify(RAW, new byte[] {(byte) 0x80, (byte) 0xE0});
    }

    /** An EVENT record: [0x01][len][code][arg3][arg4][payload], arg4 the time. */
    private void sendEvent(int code, byte[] payload, long arg3) {
        sendLive(ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1)
                .putShort((short) (17 + payload.length)).put((byte) code).putLong(arg3).putLong(now())
                .put(payload).array());
    }

    /** The pen is put on a page: a page address notification when it changes. */
    public void onPage(long page) {
        if (page != currentPage) {
            currentPage = page;
            notify(PAGEADDR, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(page).array());
        }
    }

    /** Writes a stroke through the points (x, y pairs) on the page, 10 ms apart: kept in memory and sent live. */
    public void write(long page, int... xy) {
        onPage(page);
        long time = now();
        int n = xy.length / 2;
        ByteBuffer record = ByteBuffer.allocate(11 + 20 * n).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).putShort((short) (8 + 20 * n)).putLong(page);
        for (int i = 0; i < n; i++) {
            record.putInt(xy[2 * i]).putInt(xy[2 * i + 1]).putLong(time + 10L * i);
        }
        stored.add(new Object[] {page, time, record.array()});
        sendLive(record.array());
    }

    /** A button (VESButtonType code) pressed on the page: 16 bytes of page and time, then the code. */
    public void press(int buttonCode, long page) {
        long time = now();
        sendEvent(2, ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).putLong(page).putLong(time)
                .putShort((short) buttonCode).array(), page);
    }

    /** A single or double tap at x, y on the page. */
    public void tap(long page, int x, int y, boolean twice) {
        sendEvent(4, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (twice ? 0x0102 : 0x0101))
                .putShort((short) x).putShort((short) y).putShort((short) (twice ? 2 : 1)).array(), page);
    }
}
