package com.soltaria.encoding;

import android.util.Base64;

/**
 * Base64 with the standard alphabet, '=' padding and no line breaks, and a prime search used by
 * the encoding algorithms.
 */
public class EncodingUtils {

	private EncodingUtils() {
	}

	public static String base64Encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static byte[] base64Decode(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}

	/**
	 * Smallest prime that is not less than n.
	 */
	public static long getPrimeEqualOrGreater(int n) {
		long candidate = n < 2 ? 2 : n;
		while (!isPrime(candidate)) {
			candidate++;
		}
		return candidate;
	}

	private static boolean isPrime(long n) {
		if (n < 2) {
			return false;
		}
		if (n % 2 == 0) {
			return n == 2;
		}
		for (long d = 3; d * d <= n; d += 2) {
			if (n % d == 0) {
				return false;
			}
		}
		return true;
	}
}
