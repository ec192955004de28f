/*
 * Checks that a decimal string lies in 0..2^64-1 using BigInteger, so the size of the number does
 * not stop parsing before the range checks run. The original text and the value are both kept, and
 * the setters skip these checks.
 */
package com.torberel.portal.prt.service.soap.types;

import java.math.BigInteger;

public class UnsignedLong {

	/**
	 * 2^64 - 1 = 18446744073709551615, which lies beyond the signed long range.
	 */
	public static BigInteger MAX_VALUE = new BigInteger("2").pow(64).add(
			new BigInteger("-1"));

	public static BigInteger MIN_VALUE = new BigInteger("0");

	private String mm_content = null;

	private BigInteger mm_value = null;

	public UnsignedLong(String s) {

		if ((s == null) || (s.length() == 0)) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: String to be analyzed cannot be empty");
		}

		mm_content = s;

		try {

			mm_value = new BigInteger(s);

		} catch (NumberFormatException nfe) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: bad representation of UnsignedLong ");
		}

		// BigInteger.compareTo returns -1, 0 or 1, so this catches every value above the maximum.
		if (mm_value.compareTo(MAX_VALUE) == 1) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: Unsigned long value of maxInclusive is 2^64-1");

		}

		if (mm_value.compareTo(MIN_VALUE) < 0) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Unsigned Long value of +minInclusive+ is 0 ");
		}

	}

	/**
	 * Prints the value, not the stored text, so "+5" or "005" come back as "5".
	 */
	public String toString() {

		return mm_value.toString();
	}

	public String getContent() {

		return mm_content;
	}

	public BigInteger getValue() {

		return mm_value;
	}

	public void setContent(String content) {

		mm_content = content;
	}

	public void setValue(BigInteger value) {

		mm_value = value;
	}

	public static void main(String[] args) {

		try {

			UnsignedLong ul = new UnsignedLong("1");

			System.out.println(ul.toString());

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
