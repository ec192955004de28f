/*
 * Parses a decimal string into an int and rejects input that is empty, non-numeric or below one,
 * keeping the original text alongside the parsed value.
 */
package com.torberel.portal.prt.service.soap.types;

import java.math.BigInteger;

public class PositiveInteger {

	private String mm_content = null;

	private int mm_value;

	public PositiveInteger(String s) {

		if ((s == null) || (s.length() == 0)) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: String to be analyzed cannot be empty");
		}

		mm_content = s;

		try {

			// Integer.parseInt bounds the accepted range: "2147483648" throws
			// NumberFormatException and is reported with the radix message, not as a range error.
			mm_value = Integer.parseInt(s);

		} catch (NumberFormatException nfe) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: cannot convert representation into integer with radix 10");
		}

		if (mm_value < 1) {

			throw new IllegalArgumentException(
					"Lexical Representation Error: the value of minInclusive must be 1");
		}

	}

	/**
	 * Prints the parsed value, not the stored text, so "+007" gives "7".
	 */
	public String toString() {

		return Integer.toString(mm_value);
	}

	public String getContent() {

		return mm_content;
	}

	public int getValue() {

		return mm_value;
	}

	public void setContent(String content) {

		mm_content = content;
	}

	/**
	 * Stores the value without the checks the constructor applies.
	 */
	public void setValue(int value) {

		mm_value = value;
	}

	/**
	 * Demo run that prints one parsed value, then 2^64 and 2^64 - 1 computed with BigInteger.
	 */
	public static void main(String[] args) {

		try {

			PositiveInteger npi = new PositiveInteger("1561465");

			System.out.println(npi.toString());
		    
			System.out.println("TEST");
			
			BigInteger b = new BigInteger("2");
			
			System.out.println("Res :"+ b.pow(64).toString());
			
			BigInteger bi = new BigInteger("2");
			
			System.out.println("Res :"+ bi.pow(64).add(new BigInteger("-1")).toString());
			
		} catch (Exception e) {

			e.printStackTrace();

		}
	}
}
