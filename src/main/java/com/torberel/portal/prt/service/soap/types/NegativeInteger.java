/*
 * Parses a decimal string that must start with '-' into an int no greater than -1, and keeps the
 * original text in mm_content. toString prints the parsed value rather than the text, so -007 is
 * shown as -7.
 */
package com.torberel.portal.prt.service.soap.types;

public class NegativeInteger {
	private String mm_content = null;

	private int mm_value;

	/**
	 * Creates a negative integer from the supplied String representation.
	 * 
	 * @param s
	 */
	public NegativeInteger(String s) {
		if ((s != null) && (s.length() != 0)) {
			if (s.charAt(0) == '-') {
				try {
					// Integer.parseInt rejects trailing text, such as -123njkp, and values below
					// Integer.MIN_VALUE. Both cases are rethrown as IllegalArgumentException.
					mm_value = Integer.parseInt(s);
				}
				catch (NumberFormatException nfe) {
					throw new IllegalArgumentException( "Lexical Representation Error: cannot convert representation into integer with radix 10");
				}
				// A leading '-' can still give zero, as in -0 or -000, and this check rejects that
				// case.
				if (mm_value > -1)
					throw new IllegalArgumentException(
							"Lexical Representation Error: the value of maxInclusive must be -1");
				mm_content = s;
			}
			else {
				throw new IllegalArgumentException(
						"Lexical Representation Error: representation must start with negative sign");
			}
		}
		else {
			throw new IllegalArgumentException(
					"Lexical Representation Error: String to be analyzed cannot be empty");
		}
	}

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

	public void setValue(int value) {
		mm_value = value;
	}

	public static void main(String[] args) {
		try{
			NegativeInteger npi = new NegativeInteger("-123njkp");
			System.out.println(npi.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
