package com.torberel.portal.navigation;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HashingUtil class encapsulates the message digest functionality for hasing
 * data
 */
public class HashingUtil {
	private static final PPLogger logger = new PPLogger(
			"/Server",
			"com.sap.portal.navigation"
			);
	/**
	 * Stays null if MD5 is unavailable, and then getHashedValue always returns null.
	 */
	private static MessageDigest messageDigest = null;

	static final byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

	/**
	 * Initialize the message digest engine - message digest is not thread safe
	 * so it will be cloned for hashing functionality
	 * 
	 */
	static {
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			logger.traceThrowableT(
					TracingConsts.DEBUG,
					"Failed to initialize mesage digest for hashing.",
					nsae);
		}
	}

	/**
	 * Hashes the original string (supplied parameter) and returns as value the
	 * hash of the string. The hash function is using the MessageDigest
	 * functionality for hashing the String and converting the results to a
	 * hex string. The method is thread safe.
	 *
	 * @return A hashed value of the supplied string
	 */
	public static String getHashedValue(String originalValue) {
		byte[] res = null;
		MessageDigest clonedDigest;
		if (originalValue == null) {
			return null;
		}

		// Uses the platform default charset, so the same string can hash differently on platforms
		// with different defaults.
		byte[] bytes = originalValue.getBytes();
		if (messageDigest != null) {
			try {
				// A clone is used for each call because the shared MessageDigest keeps state and
				// is not thread safe.
				clonedDigest = (MessageDigest) messageDigest.clone();
				clonedDigest.update(bytes);
				// MD5 yields 16 bytes, which become a 32-character lowercase hex string.
				res = clonedDigest.digest();
				// Return the byte array created as a hashed string
				return _byteArrayToString(res);
			} catch (CloneNotSupportedException e) {
				logger.traceThrowableT(
						TracingConsts.DEBUG,
						"Failed to hash value: " + originalValue,
						e);
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * This method converts the byte array to String representation of the byte
	 * array - it is used internally for hashing only. The method translates
	 * each byte into 2 hex characters, so the result is twice as long as the
	 * byte array.
	 *
	 * @return The result string.
	 */
	private static String _byteArrayToString(byte[] raw) {
		byte[] hex = new byte[2 * raw.length];
		int index = 0;

		for (byte b : raw) {
			// Masking turns a negative byte into 0..255; for example, byte -1 becomes 255, giving
			// "ff".
			int iValue = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[iValue >>> 4];
			hex[index++] = HEX_CHAR_TABLE[iValue & 0xF];
		}

		String result = null;
		try {
			// Only the characters 0-9 and a-f occur, so ASCII decoding loses nothing.
			result = new String(hex, "ASCII");
		} catch (UnsupportedEncodingException e) {
			logger.traceThrowableT(
					TracingConsts.DEBUG,
					"Failed to conver hashed value to hex",
					e);
		}
		return result;
	}
}
