/*
 * Checks that a string is a legal ID and keeps it for getRepresentation. The first character must
 * be a letter or '_', and every following character must be an NCName character, as classified by
 * CharTypeSolver.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.CharTypeSolver;

public class ID {
	private String mm_content = null;

	private String mm_id = null;

	public ID(String s) {
		// The raw input is stored before validation. If any check fails the constructor throws, so
		// on success mm_content and mm_id hold the same string until a setter changes one of them.
		mm_content = s;
		if ((s != null) && (s.length() != 0)) {
			if (!CharTypeSolver.isLetter(s.charAt(0)) && (s.charAt(0) != '_'))
				throw new IllegalArgumentException(
						"Lexical Representation Error: First char must be (Letter | '_')");
			if (s.length() > 1)
				for (int i = 1; i < s.length(); i++)
					if (!CharTypeSolver.isNCNameChar(s.charAt(i)))
						throw new IllegalArgumentException(
								"Lexical Representation Error: All the following chars  must be of type NCNameChar");
			mm_id = s;
		}
		else {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Representation of ID cannot be empty");
		}
	}

	public String getRepresentation() {
		String res = "";
		if (mm_id != null)
			res = res + mm_id;
		return res;
	}

	public String getContent() {
		return mm_content;
	}

	public String getId() {
		return mm_id;
	}

	public void setContent(String content) {
		mm_content = content;
	}

	public void setId(String id) {
		mm_id = id;
	}
}
