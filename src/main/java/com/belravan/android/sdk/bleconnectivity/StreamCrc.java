/*
 * Computes a 32-bit CRC over up to length bytes of a stream, one bit at a time with the most
 * significant bit first, using the standard CRC-32 polynomial 0x04C11DB7. It starts from all ones,
 * applies no final inversion, and then resets the stream. A length of 0 returns 0xFFFFFFFF.
 */
package com.belravan.android.sdk.bleconnectivity;

import java.io.IOException;
import java.io.InputStream;

public class StreamCrc {
	public static int computeCrc(InputStream s, int length) throws IOException {
		byte[] buf = new byte[32768];
		int cnt = length;
		int tot = 0;
		int crc = 0xffffffff;
		int cur_len;
		
		if (cnt > buf.length)
			cur_len = buf.length;
		else cur_len = cnt;

		// Reads in blocks of up to 32768 bytes and stops early if the stream ends before length
		// bytes.
		while (cnt > 0 && (tot = s.read(buf, 0, cur_len)) > 0) {
			int cur_pos = 0;
			int cur_left = tot;
			while (cur_left-- > 0) {
				byte cur = buf[cur_pos++];
				// Sign extension of the byte is shifted out by the 24-bit shift, leaving the byte
				// in the top 8 bits.
				int tbl_idx = (crc) ^ (cur << 24);
				// Eight identical steps process one bit each: shift left, and XOR in the
				// polynomial when the top bit was set.
				tbl_idx = (tbl_idx & 0x80000000) != 0 ? (tbl_idx << 1) ^ 0x4c11db7 : (tbl_idx << 1);
				tbl_idx = (tbl_idx & 0x80000000) != 0 ? (tbl_idx << 1) ^ 0x4c11db7 : (tbl_idx << 1);
				tbl_idx = (tbl_idx & 0x80000000) != 0 ? (tbl_idx << 1) ^ 0x4c11db7 : (tbl_idx << 1);
				tbl_idx = (tbl_idx & 0x80000000) != 0 ? (tbl_idx << 1) ^ 0x4c11db7 : (tbl_idx << 1);
				tbl_idx = (tbl_idx & 0x80000000) != 0 ? (tbl_idx << 1) ^ 0x4c11db7 : (tbl_idx << 1);
				tbl_idx = (tbl_idx & 0x80000000) != 0 ? (tbl_idx << 1) ^ 0x4c11db7 : (tbl_idx << 1);
				tbl_idx = (tbl_idx & 0x80000000) != 0 ? (tbl_idx << 1) ^ 0x4c11db7 : (tbl_idx << 1);
				tbl_idx = (tbl_idx & 0x80000000) != 0 ? (tbl_idx << 1) ^ 0x4c11db7 : (tbl_idx << 1);
				crc = tbl_idx;
			}
			cnt -= tot;
			if (cnt > buf.length)
				cur_len = buf.length;
			else cur_len = cnt;
		}
		// Returns the stream to its mark so the caller can read the same bytes again.
		s.reset();
		return crc;
	}
}
