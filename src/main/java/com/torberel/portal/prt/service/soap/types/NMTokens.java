/*
 * Splits a space-separated string into NMToken objects, so one invalid token makes the constructor
 * throw. getRepresentation joins them back together with a space after each one.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.CharTypeSolver;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class NMTokens {
	/**
	 * Holds the NMToken objects in input order. Unlike IDRefs, this class does not keep the raw
	 * input string.
	 */
	private ArrayList nmTokenList = null;

	public NMTokens(String s) {

		StringTokenizer stk = new StringTokenizer(s, " ");
		// Runs of spaces collapse into one break, so blank input gives zero tokens and throws
		// here, while "a  b" yields two tokens.
		if (stk.countTokens() == 0)
			throw new IllegalArgumentException(
					"Lexical Representation Error: NMTokens must have at least one token");
		nmTokenList = new ArrayList();
		while (stk.hasMoreTokens()) {
			NMToken nmt = new NMToken(stk.nextToken());
			nmTokenList.add(nmt);
		}
	}

	public String getRepresentation() {
		String res = "";
		if (nmTokenList.size() > 0) {
			for (int i = 0; i < nmTokenList.size(); i++) {
				res = res + ((NMToken) nmTokenList.get(i)).getRepresentation()
						+ " ";
			}
		}
		return res;
	}

	public static void main(String[] args) {
		try {
			System.out.println("Initializing char types ....");
			// initializing the char types used for NMToken, Name,
			// ID, IDRef and
			// the IDREF and IDREFS
			CharTypeSolver.initCharTypes();
			System.out.println("Initializing done");
			NMTokens nmt = new NMTokens("vbjnisdrgbv mvkifds");
			System.out.println(nmt.getRepresentation());

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
