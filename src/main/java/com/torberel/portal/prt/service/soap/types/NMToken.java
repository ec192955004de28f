/*
 * Validates an NMTOKEN: a non-empty string in which every character, the first one included,
 * passes CharTypeSolver.isNameChar. NMTokens builds a list of these from space-separated input.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.CharTypeSolver;

public class NMToken {
	private String mm_content = null;

	private String mm_nmToken = null;

	public NMToken(String s) {
		// Unlike Name and NCName, there is no separate rule for the first character, so every
		// position gets the same isNameChar check.
		if ((s != null) && (s.length() != 0)) {
			mm_content = s;
			for (int i = 0; i < s.length(); i++) {
				if (!CharTypeSolver.isNameChar(s.charAt(i)))
					throw new IllegalArgumentException(
							"Lexical Representation Error: For a NMToken all the chars  must be of type NameChar");
			}
			mm_nmToken = s;
		}
		else {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Empty NMToken representation is not allowed");
		}

	}

	public String getRepresentation() {
		String res = "";
		if (mm_nmToken != null)
			res = res + mm_nmToken;
		return res;
	}

	public String getContent() {
		return mm_content;
	}

	public String getToken() {
		return mm_nmToken;
	}

	public void setContent(String content) {
		mm_content = content;
	}

	public void setToken(String token) {
		mm_nmToken = token;
	}

	/**
	 * This demo calls CharTypeSolver.initCharTypes before it builds a token, then prints the
	 * sample token. Any exception is printed as a stack trace.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("Initializing char types ....");
			// initializing the char types used for NMToken, Name,
			// ID, IDRef and
			// the IDREF and IDREFS
			CharTypeSolver.initCharTypes();
			System.out.println("Initializing done");
			NMToken nmt = new NMToken("b.2:nbjk");
			System.out.println(nmt.getRepresentation());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
