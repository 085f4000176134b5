package com.belravan.util;

/**
 * Static helpers that test single low bits of a long and extract fixed-width fields from it by
 * shift and mask.
 */
public final class BitFlags {

	public static boolean isFlag1Set(long value) {
		return hasMask(value, 0x01);
	}

	public static boolean isFlag2Set(long value) {
		return hasMask(value, 0x02);
	}

	public static boolean isFlag64Set(long value) {
		return hasMask(value, 0x40);
	}

	public static boolean isFlag128Set(long value) {
		return hasMask(value, 0x80);
	}
	
	public static int getBits48To62(long value) {
		return extractBits(value, 0x7FFF, 48);
	}

	public static int getBits24To39(long value) {
		return extractBits(value, 0xFFFF, 24);
	}

	public static int getBits8To23(long value) {
		return extractBits(value, 0xFFFF, 8);
	}
	
	private static int extractBits(long value, int mask, int shift) {
		// The shift happens on the long before the int cast, so high bits survive, and the mask
		// then drops sign-extended bits, e.g. getBits8To23(0x123456) gives 0x1234.
		return ((int) (value >> shift)) & mask;
	}
	
	private static boolean hasMask(long value, long mask) {
		return (value & mask) != 0;
	}
	
}
