/*
 * Parses a decimal string into an int that must be zero or more. It keeps the text in mm_content,
 * and toString prints the parsed value.
 */
package com.torberel.portal.prt.service.soap.types;

public class NonNegativeInteger {
	private String mm_content = null;

	private int mm_value;

	public NonNegativeInteger(String s) {
		if ((s != null) && (s.length() != 0)) {
			// The text is stored before parsing. On any failure the constructor throws, so no
			// caller ever sees the stored text.
			mm_content = s;

			try {
				// parseInt accepts a leading '+' or '-' but rejects hex and trailing text, so
				// 120xFF1263 throws. -5 parses, but the sign check below then rejects it.
				mm_value = Integer.parseInt(s);
			}
			catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(
						"Lexical Representation Error: cannot convert representation into integer with radix 10");
			}
			if (mm_value < 0)
				throw new IllegalArgumentException(
						"Lexical Representation Error: the value of minInclusive must be zero");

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
			NonNegativeInteger npi = new NonNegativeInteger("120xFF1263");
			System.out.println(npi.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
