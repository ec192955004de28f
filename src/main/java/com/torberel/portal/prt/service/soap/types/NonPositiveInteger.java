/*
 * Parses a decimal string into an int that is zero or less. Input without a leading '-' is allowed
 * only when every character is '0'. All input is then parsed with Integer.parseInt, and the value
 * is checked once more.
 */
package com.torberel.portal.prt.service.soap.types;

public class NonPositiveInteger {
	private String mm_content = null;

	private int mm_value;

	/**
	 * Starts as true and becomes false only for unsigned input, which must be all zeros to get
	 * past the check.
	 */
	private boolean mm_hasMinusSign = true;

	public NonPositiveInteger(String s) {
		if ((s != null) && (s.length() != 0)) {
			mm_content = s;

			if (s.charAt(0) != '-') {
				mm_hasMinusSign = false;
				int i = 0;
				// The loop stops at the first character that is not '0'. If i reaches the length,
				// every character was '0', so 000 passes while 15611 stops at i = 0 and throws.
				for (; i < s.length(); i++) {
					if (s.charAt(i) != '0')
						break;
				}
				if (i != s.length())
					throw new IllegalArgumentException("Lexical Representation"
							+ " Error: sign is optionnal only if"
							+ " followed by a sequence of all zero,"
							+ " NonPositiveInteger is integer with"
							+ " maxinclusive value of zero");
			} // end if
			try {
				mm_value = Integer.parseInt(s);
			}
			catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Lexical Representation"
						+ " Error: cannot convert representation into"
						+ " integer with radix 10");
			}
			if (mm_value > 0)
				throw new IllegalArgumentException("Lexical Representation"
						+ " Error: the value of maxInclusive must be 0");

		}
		else {
			throw new IllegalArgumentException("Lexical Representation"
					+ " Error: String to be analyzed cannot be empty");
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
		try {
			NonPositiveInteger npi = new NonPositiveInteger("15611");
			System.out.println(npi.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
