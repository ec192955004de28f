/*
 * Splits a string on spaces and turns each token into an IDRef, so any invalid token makes the
 * whole constructor throw. getRepresentation joins the tokens back together and puts one space
 * after each, including the last.
 */
package com.torberel.portal.prt.service.soap.types;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class IDRefs {
	private String mm_content = null;

	private ArrayList mm_idRefList = null;

	public IDRefs(String s) {
		mm_content = s;
		StringTokenizer stk = new StringTokenizer(s, " ");
		// StringTokenizer skips runs of spaces. Input made only of spaces therefore yields zero
		// tokens and is rejected here, while "a  b" gives two tokens.
		if (stk.countTokens() == 0)
			throw new IllegalArgumentException(
					"Lexical Representation Error: IDREFS  must have at least one IDREF");
		mm_idRefList = new ArrayList();
		while (stk.hasMoreTokens()) {
			mm_idRefList.add(new IDRef(stk.nextToken()));
		}
	}

	public String getRepresentation() {
		String res = "";
		if (mm_idRefList.size() > 0) {
			for (int i = 0; i < mm_idRefList.size(); i++) {
				res = res + ((IDRef) mm_idRefList.get(i)).getRepresentation()
						+ " ";
			}
		}
		return res;
	}

	public String getContent() {
		return mm_content;
	}

	public ArrayList getIdRefList() {
		return mm_idRefList;
	}

	public void setContent(String content) {
		mm_content = content;
	}

	public void setIdRefList(ArrayList idRefList) {
		mm_idRefList = idRefList;
	}

}
