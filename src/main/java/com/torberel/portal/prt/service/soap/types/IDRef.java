/*
 * Validates an IDREF string with the same character rules as ID: a letter or '_' first, then
 * NCName characters as judged by CharTypeSolver. IDRefs builds one of these for each
 * space-separated token.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.CharTypeSolver;

public class IDRef {
	private String mm_content = null;

	private String mm_idRef = null;

	public IDRef(String s) {
		mm_content = s;
		// Null and empty input both take the else branch and throw. A one-character string such as
		// _ passes on the first-character check alone.
		if ((s != null) && (s.length() != 0)) {
			if (!CharTypeSolver.isLetter(s.charAt(0)) && (s.charAt(0) != '_'))
				throw new IllegalArgumentException(
						"Lexical Representation Error: First char must be (Letter | '_')");
			if (s.length() > 1)
				for (int i = 1; i < s.length(); i++)
					if (!CharTypeSolver.isNCNameChar(s.charAt(i)))
						throw new IllegalArgumentException(
								"Lexical Representation Error: All the following chars  must be of type NCNameChar");
			mm_idRef = s;
		}
		else {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Representation of IDRef cannot be empty");
		}
	}

	public String getRepresentation() {
		String res = "";
		if (mm_idRef != null)
			res = res + mm_idRef;
		return res;
	}

	public String getContent() {
		return mm_content;
	}

	public String getIdRef() {
		return mm_idRef;
	}

	public void setContent(String content) {
		mm_content = content;
	}

	public void setIdRef(String idRef) {
		mm_idRef = idRef;
	}
}
