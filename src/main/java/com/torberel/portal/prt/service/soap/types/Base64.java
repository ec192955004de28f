package com.torberel.portal.prt.service.soap.types;

/**
 * Holds a byte array and converts it to and from its Base64 text (xsd:base64Binary), as Hex does
 * for hexadecimal text.
 */
public class Base64 {
	private byte[] mm_bytes;

	public Base64() {
		mm_bytes = null;
	}

	/**
	 * @throws IllegalArgumentException if the text is no valid Base64
	 */
	public Base64(String text) {
		// The MIME decoder skips line breaks, so text wrapped across lines decodes. Null text
		// throws NullPointerException.
		mm_bytes = java.util.Base64.getMimeDecoder().decode(text);
	}

	public Base64(byte[] bytes) {
		// The array is stored, not copied; later changes to it change this value.
		mm_bytes = bytes;
	}

	public byte[] getBytes() {
		return mm_bytes;
	}

	public String toString() {
		return java.util.Base64.getEncoder().encodeToString(mm_bytes);
	}

	public boolean equals(Object object) {
		return object instanceof Base64 && java.util.Arrays.equals(mm_bytes, ((Base64) object).mm_bytes);
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(mm_bytes);
	}
}
