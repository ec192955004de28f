/*
 * Checks that a decimal string lies in 0..2^32-1, parsing it through Long and keeping both the
 * text and the value; the setters skip these checks.
 */
package com.torberel.portal.prt.service.soap.types;

public class UnsignedInt {

	/**
	 * Math.pow(2, 32) - 1 is exact in a double, so the bound is 4294967295.
	 */
	public static Long MAX_VALUE = new Long(
			(long) (Math.pow(2, 32) - 1));

	public static Long MIN_VALUE = new Long(0);

	private String mm_content = null;

	private Long mm_value = null;

	public UnsignedInt(String s) {

		if ((s == null) || (s.length() == 0)) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: String to be analyzed cannot be empty");
		}

		mm_content = s;

		try {

			// Input beyond the long range throws NumberFormatException and is reported as a bad
			// representation, not as an out-of-range value.
			mm_value = new Long(s);

		} catch (NumberFormatException nfe) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: bad representation of Unsigned int  ");
		}

		if (mm_value.compareTo(MAX_VALUE) > 0) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Unsigned int value of maxInclusive is 2^32-1");

		}

		if (mm_value.compareTo(MIN_VALUE) < 0) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Unsigned int value of +minInclusive+ is 0 ");
		}

	}

	public String toString() {

		return mm_value.toString();
	}

	public String getContent() {

		return mm_content;
	}

	public Long getValue() {

		return mm_value;
	}

	public void setContent(String content) {

		mm_content = content;
	}

	public void setValue(Long value) {

		mm_value = value;
	}

	public static void main(String[] args) {

		try {

			// 4294967296 is one above the maximum, so this demo prints a stack trace.
			UnsignedInt i = new UnsignedInt("4294967296");

			System.out.println(i.toString());

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
