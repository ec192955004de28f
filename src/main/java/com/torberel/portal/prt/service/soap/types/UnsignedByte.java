/*
 * Checks that a decimal string is in 0..255 (2^8 - 1) and stores it as a Short. Parsing goes
 * through Short, so anything outside -32768..32767 fails as a bad representation before the range
 * checks run.
 */
package com.torberel.portal.prt.service.soap.types;

public class UnsignedByte {

	public static Short MAX_VALUE = new Short((short) (Math.pow(2, 8) - 1));

	public static Short MIN_VALUE = new Short("0");

	private String mm_content = null;

	private Short mm_value = null;

	public UnsignedByte(String s) {

		if ((s == null) || (s.length() == 0)) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: String to be analyzed cannot be empty");
		}

		mm_content = s;

		try {

			mm_value = new Short(s);

		} catch (NumberFormatException nfe) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: bad representation of Unsigned byte  ");
		}

		// "300" parses as a Short and is rejected here; "-1" passes this check and fails the next
		// one.
		if (mm_value.compareTo(MAX_VALUE) > 0) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Unsigned byte short of maxInclusive is 2^8-1");

		}

		if (mm_value.compareTo(MIN_VALUE) < 0) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Unsigned byte value of +minInclusive+ is 0 ");
		}

	}

	public String toString() {

		return mm_value.toString();
	}

	public static void main(String[] args) {

		try {

			// The empty string is rejected by the first check, so this prints a stack trace.
			UnsignedByte i = new UnsignedByte("");
			System.out.println(i.toString());
		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
