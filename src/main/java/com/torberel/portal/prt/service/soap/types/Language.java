/*
 * Splits a language tag into a two-character primary tag and an optional subtag. The constructor
 * takes the first two characters as the main tag. For longer input it takes the second
 * '-'-separated token as the subtag. getRepresentation joins the two parts with a '-'.
 */
package com.torberel.portal.prt.service.soap.types;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Language {
	private String mm_content = null;

	private String mm_mainTag = null;

	private String mm_subTag = null;

	public Language(String s) {
		mm_content = s;
		if (mm_content.length() < 2)
			throw new IllegalArgumentException(
					"Lexical Representation Error: there must be at least the primary tag composed of two letters");
		mm_mainTag = s.substring(0, 2);
		if (mm_content.length() > 2) {
			StringTokenizer stk = new StringTokenizer(
					mm_content, "-");
			try {
				// The first token is skipped because the main tag was already taken with
				// substring, so en-US leaves US as the subtag. Input with no '-', such as english,
				// has only one token, so the second call throws. Any tokens after the second are
				// ignored.
				stk.nextToken();
				mm_subTag = stk.nextToken();
			}
			catch (NoSuchElementException nsee) {
				throw new IllegalArgumentException(
						"Lexical Representation Error: Language Format must be Primary-tag *( - Subtag )");
			}
		}

	}

	public String getRepresentation() {
		String res = "";
		if (mm_mainTag != null)
			res = res + mm_mainTag;
		if (mm_subTag != null)
			res = res + "-" + mm_subTag;
		return res;
	}

	public String getContent() {
		return mm_content;
	}

	public String getMm_mainTag() {
		return mm_mainTag;
	}

	public String getSubTag() {
		return mm_subTag;
	}

	public void setContent(String content) {
		mm_content = content;
	}

	public void setMainTag(String mainTag) {
		mm_mainTag = mainTag;
	}

	public void setSubTag(String subTag) {
		mm_subTag = subTag;
	}

	public static void main(String[] args) {
		try {
			Language md1 = new Language("en-US");
			System.out.println("main tag: " + md1.getMm_mainTag());
			System.out.println("sub tag : " + md1.getSubTag());

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
}
