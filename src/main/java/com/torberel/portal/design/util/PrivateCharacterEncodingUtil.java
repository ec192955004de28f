package com.torberel.portal.design.util;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Finds the character encoding of an XML document from its byte order mark or its XML
 * declaration. The bytes read are pushed back, so the stream starts again at the document's
 * beginning.
 */
public class PrivateCharacterEncodingUtil {

	private static final int PEEK_SIZE = 512;

	public static String getEncoding(PushbackInputStream is) throws IOException {
		byte[] head = new byte[PEEK_SIZE];
		int length = 0;
		int read;
		// A single read may return fewer bytes than asked, so the loop keeps reading until 512
		// bytes or end of stream. The stream's pushback buffer must hold everything read, or
		// unread throws IOException.
		while (length < PEEK_SIZE && (read = is.read(head, length, PEEK_SIZE - length)) != -1) {
			length += read;
		}
		if (length > 0) {
			is.unread(head, 0, length);
		}
		if (length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		if (length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
			return "UTF-16BE";
		}
		if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
			return "UTF-16LE";
		}
		// The declaration is plain ASCII in every ASCII-compatible encoding.
		String text = new String(head, 0, length, "ISO-8859-1");
		int end = text.indexOf("?>");
		if (text.startsWith("<?xml") && end > 0) {
			String declaration = text.substring(0, end);
			int index = declaration.indexOf("encoding");
			if (index > 0) {
				int eq = declaration.indexOf('=', index);
				if (eq > 0) {
					String rest = declaration.substring(eq + 1).trim();
					if (rest.length() > 1) {
						// The first character after '=' is taken as the quote, and the next
						// occurrence of it closes the value. For example, encoding='ISO-8859-1'
						// gives ISO-8859-1.
						int close = rest.indexOf(rest.charAt(0), 1);
						if (close > 0) {
							return rest.substring(1, close);
						}
					}
				}
			}
		}
		// Input with neither a byte order mark nor a readable declaration is treated as UTF-8.
		return "UTF-8";
	}
}
