/*
 * Computes the MD5 of a text as a hex string.
 */
package com.pj.song.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/** 32 lowercase hex digits of the MD5 of the UTF-8 bytes; null is hashed as the text "null". */
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as positive, and %032x pads leading zeros, so a
			// digest that starts with byte 0x0a still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
