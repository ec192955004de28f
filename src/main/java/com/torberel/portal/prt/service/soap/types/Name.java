/*
 * Validates an XML Name. It must be non-empty, its first character must be a letter, '_' or ':',
 * every remaining character must pass CharTypeSolver.isNameChar, and it must not start with xml in
 * any letter case. The fields have package access, and the setters skip every check.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.CharTypeSolver;

public class Name {
	String mm_content = null;

	String mm_name = null;

	public Name(String s) {
		if ((s != null) && (s.length() != 0)) {
			mm_content = s;
			int c = s.charAt(0);
			if (!CharTypeSolver.isLetter(c) && (c != '_')
					&& (c != ':'))
				throw new IllegalArgumentException(
						"Lexical Representation Error: First character must be Letter or '_' or ':'");
			if (s.length() > 1)
				for (int i = 1; i < s.length(); i++)
					if (!CharTypeSolver.isNameChar(s.charAt(i)))
						throw new IllegalArgumentException(
								"Lexical Representation Error: All the chars except first one must be of type NameChar");
			// This test runs only after the character tests pass. A name such as XMLdata or
			// xml:lang throws here, while XM is only two characters long and so passes this test.
			if ((s.length() >= 3)
					&& (((s.charAt(0) == 'X') || (s.charAt(0) == 'x'))
							&& ((s.charAt(1) == 'M') || (s.charAt(1) == 'm')) && ((s
							.charAt(2) == 'L') || (s.charAt(2) == 'l'))))
				throw new IllegalArgumentException(
						"Lexical Representation Error: Representation that matches"
								+ " (('X'|'x') ('M'|'m') ('L'|'l')) , are reserved for standardization.");
			mm_name = s;

		}
		else {
			throw new IllegalArgumentException(
					"Lexical Representation Error: Empty representation for Name is not allowed");
		}
	}

	public String getRepresentation() {
		String res = "";
		// This assigns rather than appends, which gives the same result as the other types'
		// concatenation onto an empty string.
		if (mm_name != null)
			res = mm_name;
		return res;
	}

	public String getContent() {
		return mm_content;
	}

	public String getName() {
		return mm_name;
	}

	public void setContent(String content) {
		mm_content = content;
	}

	public void setName(String name) {
		mm_name = name;
	}

	public static void main(String[] args) {
		try{
			CharTypeSolver.initCharTypes();
			Name n = new Name("XM");
			System.out.println(n.getRepresentation());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
