package com.belravan.lspdf;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native stroke encoder library (not in the tree): encodeStroke writes the stroke
 * in Java as a plain big-endian record, [id i64][n i32] then n points of (x i64, y i32, pen i32).
 */
public class LSStrokeEncoder {

    public static byte[] encodeStroke(long[] x, int[] y, int[] pen, long id) {
        ByteBuffer out = ByteBuffer.allocate(12 + 16 * x.length).putLong(id).putInt(x.length);
        for (int i = 0; i < x.length; i++) {
            out.putLong(x[i]).putInt(y[i]).putInt(pen[i]);
        }
        return out.array();
    }
}
