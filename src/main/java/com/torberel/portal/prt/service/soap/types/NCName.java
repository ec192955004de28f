/*
 * Validates an NCName, which must be non-empty. The first character must be a letter or '_', and
 * the rest must be NCName characters as classified by CharTypeSolver. Name differs in also
 * allowing ':' as the first character.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.CharTypeSolver;

public class NCName {
	private  String mm_content = null;

	private  String mm_ncName = null;

	public NCName(String s) {
		mm_content = s;
		if ((s != null) && (s.length() != 0)) {
			// The first character must pass isLetter or be '_'. The characters after it are
			// checked only with isNCNameChar, and the first one that fails throws.
			if (!CharTypeSolver.isLetter(s.charAt(0)) && (s.charAt(0) != '_'))
				throw new IllegalArgumentException(
						"Lexical Representation Error: First char must be (Letter | '_')");
			if (s.length() > 1)
				for (int i = 1; i < s.length(); i++)
					if (!CharTypeSolver.isNCNameChar(s.charAt(i)))
						throw new IllegalArgumentException(
								"Lexical Representation Error: All the following chars  must be of type NCNameChar");
			mm_ncName = s;
		}
		else {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Representation of NCName cannot be empty");
		}
	}

	public String getRepresentation() {
		String res = "";
		if (mm_ncName != null)
			res = res + mm_ncName;
		return res;
	}

	public String getContent() {
		return mm_content;
	}

	public String getNCName() {
		return mm_ncName;
	}

	public void setContent(String content) {
		mm_content = content;
	}

	public void setNCName(String ncName) {
		mm_ncName = ncName;
	}

}
