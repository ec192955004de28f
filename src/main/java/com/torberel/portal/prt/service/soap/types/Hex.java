package com.torberel.portal.prt.service.soap.types;

import java.io.ByteArrayOutputStream;

/**
 * Holds a byte array and converts it to and from a two-characters-per-byte hexadecimal string.
 */
public class Hex {
	private byte[] mm_number;
	private String WRONG_NUMBER_OF_BYTES = "Wrong number of bytes in the array";
	private String WRONG_CHARACTER_IN_STRING = "Wrong character in the string";

	/**
	 * Creates a new, empty Hex object.
	 */
	public Hex() {
		mm_number = null;
	}

	/**
	 * Transforms the input string contains only hexadecimal characters into an
	 * Hex object.
	 * 
	 * @param stringNumber
	 *            A string representing a valid hexadecimal number.
	 */
	public Hex(String stringNumber) {
		mm_number = decode(stringNumber);
	}

	/**
	 * Creates a new Hex object from the byte array bytes
	 * 
	 * @param arrayNumber
	 *            Array of bytes to initialize the Hex object.
	 */
	public Hex(byte[] arrayNumber) {
		mm_number = arrayNumber;
	}

	/**
	 * Returns the byte array representation of the Hex object.
	 * 
	 * @return Byte array representation of the Hex object.
	 */
	public byte[] getBytes() {
		return mm_number;
	}

	/**
	 * Returns the string representation of the Hex object.
	 * 
	 * @return String representation of the Hex object.
	 */
	public String toString() {
		return encode(mm_number);
	}

	/**
	 * Returns the hash code of the Hex object.
	 * 
	 * @return The hash code of the Hex object.
	 */
	public int hashCode() {
		return java.util.Arrays.hashCode(mm_number);
	}

	/**
	 * Returns true if the string representation of the Hex calling object is
	 * equal to the string representation of the given object.
	 * 
	 * @return True if the string representation of the Hex calling object is
	 *         equal to the string representation of the given Object.
	 */
	public boolean equals(java.lang.Object object) {
		// Compares against the other object's toString, so any object whose text matches this
		// lowercase hex counts as equal.
		String otherString = object.toString();
		String thisString = toString();
		return otherString.equals(thisString);
	}

	/**
	 * Reads characters in pairs; an odd length is rejected once the last lone character is
	 * reached, and an empty string yields an empty array.
	 */
	private byte[] decode(String stringNumber) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		for (int i = 0; i < stringNumber.length(); i = i + 2) {
			char char1 = stringNumber.charAt(i);
			if ((i + 1) < stringNumber.length()) {
				char char2 = stringNumber.charAt(i + 1);
				byte myByte = 0;
				if ((char1 >= '0') && (char1 <= '9')) {
					// The high nibble is placed first; the byte cast lets values 128 to 255 wrap
					// to negatives, e.g. "ff" becomes -1.
					myByte = (byte) ((char1 - '0') * 16);
				}
				else if ((char1 >= 'a') && (char1 <= 'f')) {
					myByte = (byte) ((char1 - 'a' + 10) * 16);
				}
				else if ((char1 >= 'A') && (char1 <= 'F')) {
					myByte = (byte) ((char1 - 'A' + 10) * 16);
				}
				else {
					throw new IllegalArgumentException(
							WRONG_CHARACTER_IN_STRING);
				}
				if ((char2 >= '0') && (char2 <= '9')) {
					myByte = (byte) (myByte + char2 - '0');
				}
				else if ((char2 >= 'a') && (char2 <= 'f')) {
					myByte = (byte) (myByte + char2 - 'a' + 10);
				}
				else if ((char2 >= 'A') && (char2 <= 'F')) {
					myByte = (byte) (myByte + char2 - 'A' + 10);
				}
				else {
					throw new IllegalArgumentException(
							WRONG_CHARACTER_IN_STRING);
				}
				byteArrayOutputStream.write(myByte);
			}
			else {
				throw new IllegalArgumentException(WRONG_NUMBER_OF_BYTES);
			}
		}
		return byteArrayOutputStream.toByteArray();
	}

	public static String encode(byte[] bytes) {
		StringBuffer stringBuffer = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {
			// The shift keeps the sign, but convertDigit masks to four bits, so -1 still gives
			// "ff".
			stringBuffer.append(convertDigit(bytes[i] >> 4));
			stringBuffer.append(convertDigit(bytes[i] & 0xf));
		}

		return stringBuffer.toString();
	}

	private static char convertDigit(int value) {
		// Masking keeps only the low nibble; digits 10 to 15 map to lowercase 'a' to 'f'.
		value &= 0x0f;
		if (value >= 10) {
			return (char) (value - 10 + 'a');
		}
		else {
			return (char) (value + '0');
		}
	}
}
