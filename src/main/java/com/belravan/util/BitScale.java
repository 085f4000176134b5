package com.belravan.util;

public class BitScale {

	// Divides the value by 8 and scales the result by 0.3.
	public static double scaleBitCount(double bits) {

		// Example: 16 bits gives 2, then 0.6.
		double bitsPercent = (bits / 8);
		bitsPercent = bitsPercent * .3;

		return bitsPercent;
	}

}
