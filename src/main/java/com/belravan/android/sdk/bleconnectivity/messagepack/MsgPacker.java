/*
 * Writes a MessagePack map by hand into a growing byte buffer. init opens the buffer and writes a
 * map header for a given entry count. Each append call then writes one key or value with its type
 * prefix, getBytes copies out what has been written so far, and clear drops the buffer. Calls must
 * come in that order: before init, or after clear, every append returns false and getBytes returns
 * null. The entry count is fixed at init, so callers must append matching key and value pairs.
 */
package com.belravan.android.sdk.bleconnectivity.messagepack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MsgPacker {
    /**
     * Null means no map is open; init creates the buffer and clear resets it to null.
     */
    private ByteArrayOutputStream out = null;

    public void clear() {
        if (this.out != null) {
            try {
                this.out.close();
            } catch (IOException e) {
            }
            this.out = null;
        }
    }

    public boolean init(int size) {
        boolean result = false;

        // Under 16 the header is 0x80 plus size, so a size of 3 gives 0x83; from 16 on it is 0xDE
        // and a 2-byte big-endian size. Sizes outside 1 to 126 return false and leave the buffer
        // unchanged.
        if(0 < size && size < 127) {
            this.out = new ByteArrayOutputStream();
            if(size < 16) {
                // fixmap header
                byte b = (byte) 0x80;
                b += size;
                this.out.write(b);
            }
            else {
                // map 16 header
                this.out.write((byte) 0xDE);
                this.out.write(intTo2ByteArray(size), 0, 2);
            }
            result = true;
        }

        return result;
    }


    /**
     * Big-endian low 16 bits, so 300 gives 0x01, 0x2C; any higher bits are dropped.
     */
    private byte[] intTo2ByteArray(int val) {
        byte[] result = new byte[2];
        result[0] = (byte)(val >>> 8);
        result[1] = (byte)(val);

        return result;
    }

    /**
     * Big-endian 32 bits, so -33 gives 0xFF, 0xFF, 0xFF, 0xDF.
     */
    private byte[] intTo4ByteArray(int val) {
        byte[] result = new byte[4];
        result[0] = (byte)(val >>> 24);
        result[1] = (byte)(val >>> 16);
        result[2] = (byte)(val >>> 8);
        result[3] = (byte)(val);

        return result;
    }

    public byte[] getBytes() {
        byte[] result = null;

        if(this.out != null) {
            result = this.out.toByteArray();
        }

        return result;
    }

    /**
     * Only null is written, as 0xC0; any other object writes nothing and returns false.
     */
    public boolean append(Object obj) {
        boolean result = false;
        if(this.out != null) {
            if(obj == null) {
                // nil
                this.out.write((byte) 0xC0);
                result = true;
            }
        }

        return result;
    }

    public boolean append(boolean b) {
        boolean result = false;
        if(this.out != null) {
            this.out.write(b ? (byte) 0xC3 : (byte) 0xC2);
            result = true;
        }

        return result;
    }

    /**
     * Always uses the two-byte 0xCC form, even for values that would fit a single byte. The byte
     * goes out as its raw bits, so -1 becomes 0xCC 0xFF.
     */
    public boolean append(byte b) {
        boolean result = false;
        if(this.out != null) {
            this.out.write((byte) 0xCC);
            this.out.write(b);
            result = true;
        }

        return result;
    }

    /**
     * Always writes 0xD1 followed by two big-endian bytes, whatever the value.
     */
    public boolean append(short s) {
        boolean result = false;
        if(this.out != null) {
            this.out.write((byte) 0xD1);
            this.out.write(intTo2ByteArray(s), 0, 2);
            result = true;
        }

        return result;
    }

    /**
     * Picks the shortest form by range. For example, 5 gives 0x05, 200 gives 0xCC 0xC8, 1000 gives
     * 0xCD 0x03 0xE8, and -33 gives 0xD2 followed by four bytes.
     */
    public boolean append(int val) {
        boolean result = false;
        if(this.out != null) {
            if(val < 0) {
                if(val >= -32) {
                    // negative fixint: the value's own low byte, 0xE0 to 0xFF
                    out.write((byte) val);
                }
                else {
                    out.write((byte) 0xD2);
                    out.write(intTo4ByteArray(val), 0, 4);
                }
            }
            else if(val < 128) {
                out.write((byte)val);
            }
            else if(val < 256) {
                out.write((byte) 0xCC);
                out.write((byte) val);
            }
            else if(val < 65536) {
                out.write((byte) 0xCD);
                out.write(intTo2ByteArray(val), 0, 2);
            }
            else {
                out.write((byte) 0xD2);
                out.write(intTo4ByteArray(val), 0, 4);
            }

            result = true;
        }

        return result;
    }

    /**
     * Always nine bytes: 0xD3 followed by the value in big-endian order.
     */
    public boolean append(long val) {
        return append(val, ByteOrder.BIG_ENDIAN);
    }

    public boolean append(long val, ByteOrder byteOrder) {
        boolean result = false;
        if(this.out != null) {
            this.out.write((byte) 0xD3);
            // The byte order changes only how the eight value bytes are laid out; the 0xD3 prefix
            // stays the same. The absolute putLong leaves the buffer position untouched, which is
            // fine because array() is read directly.
            ByteBuffer bb = ByteBuffer.allocate(8).order(byteOrder);

            bb.putLong(0, val);
            byte[] buf = bb.array();

            out.write(buf, 0, buf.length);
            result = true;
        }

        return result;
    }

    public boolean append(String val) {
        boolean result = false;
        if(this.out != null) {
            // getBytes uses the platform default charset, and the header counts encoded bytes, not
            // characters.
            byte[] bytes = val.getBytes();
            int len = bytes.length;
            // For example, "abc" gives 0xA3 followed by its three bytes. Lengths from 32 to 65535
            // use 0xDA with a two-byte length, and larger ones use 0xDB with a four-byte length.
            if(len < 32) {
                byte b = (byte) 0xA0;
                b += (byte)len;
                this.out.write(b);
            }
            else if(len < 65536) {
                this.out.write((byte) 0xDA);
                this.out.write(intTo2ByteArray(len), 0, 2);
            }
            else {
                this.out.write((byte) 0xDB);
                this.out.write(intTo4ByteArray(len), 0, 4);
            }
            this.out.write(bytes, 0, len);

            result = true;
        }

        return result;
    }

    /**
     * Uses the same length headers as append(String), so the raw bytes are written under a string
     * type code.
     */
    public boolean append(byte[] val) {
        boolean result = false;
        if(this.out != null) {
            int len = val.length;

            if(len < 32) {
                byte b = (byte) 0xA0;
                b += (byte)len;
                this.out.write(b);
            }
            else if(len < 65536) {
                this.out.write((byte) 0xDA);
                this.out.write(intTo2ByteArray(len), 0, 2);
            }
            else {
                this.out.write((byte) 0xDB);
                this.out.write(intTo4ByteArray(len), 0, 4);
            }
            this.out.write(val, 0, val.length);

            result = true;
        }

        return result;
    }
}
