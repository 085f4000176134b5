/*
 * Static helpers that convert between bytes and hex text and read values out of in-memory byte
 * streams.
 */
package com.belravan.android.sdk.bleconnectivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ByteUtils {

    public static long readLongFromStream(ByteArrayInputStream byteIn) throws IOException {

        DataInputStream dataInputStream = new DataInputStream(byteIn);
        // readLong reads eight bytes, big-endian. A stream with fewer left throws EOFException.
        long readLongValue = dataInputStream.readLong();

        // Closing the wrapper also closes byteIn.
        dataInputStream.close();

        return readLongValue;
    }

    private static final String HEX_CHAR_MAP = "0123456789ABCDEF";

    public static String toHexString(final byte[] bytes) {
        return toHexString(bytes, true);
    }

    public static String toHexString(final byte[] bytes, final boolean formatSpacing) {
        if(bytes == null) return null;
        StringBuilder buf = new StringBuilder(bytes.length*2);
        for(byte b : bytes) {
            // Masking keeps only bits 4 to 7 of the sign-extended byte. For 0xA5 the digits are 10
            // ('A') then 5 ('5'). With spacing, every byte, including the last, is followed by a
            // space, giving "A5 ".
            buf.append(HEX_CHAR_MAP.charAt((b&0xF0)>>4))
               .append(HEX_CHAR_MAP.charAt(b&0x0F));
            if(formatSpacing)
                buf.append(' ');
        }
        return buf.toString();
    }

    public static byte[] fromHexString(final String hexString) {

        int hexStringLength = hexString.length();
        // The length must be even, since each pass reads charAt(i+1). For example, "1F" gives (1
        // << 4) + 15 = 31.
        byte[] data = new byte[hexStringLength / 2];
        
        for (int i = 0; i < hexStringLength; i += 2) {
            data[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                                + Character.digit(hexString.charAt(i+1), 16));
        }
        
        return data;
    }

    public static byte[] readAllBytes(ByteArrayInputStream byteIn) {

        byte[] allBytes = null;

        try {

            DataInputStream dataInputStream = new DataInputStream(byteIn);
            // For a ByteArrayInputStream, available() is the count of bytes not yet read, so the
            // array holds exactly the rest of the stream.
            allBytes = new byte[dataInputStream.available()];
            dataInputStream.read(allBytes, 0, dataInputStream.available());

        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                byteIn.close();
            } catch (IOException e) {
            }
        }
        return allBytes;
    }
}
