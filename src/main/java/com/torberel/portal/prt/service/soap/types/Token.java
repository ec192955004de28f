/*
 * Keeps a string together with a collapsed form. DOMUtils.normalize runs first, then tokenize
 * drops leading and trailing spaces and shrinks each run of spaces to one. The optional validation
 * throws on a string that is not already in that form.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.wsdlImpl.util.xml.DOMUtils;

public class Token {

	private String mm_content = null;

	private String mm_contentTokenized = null;

	public Token() {

	}

	public Token(String content) {
		mm_content = content;

		String normalized = DOMUtils.normalize(content);
		mm_contentTokenized = tokenize(normalized);
	}

	public Token(String content , boolean validate) {
		mm_content = content;
		
		if(validate){
			validateTokenRepresentation(content);
			String normalized = DOMUtils.normalize(content);
			mm_contentTokenized = tokenize(normalized);
		} else {
			String normalized = DOMUtils.normalize(content);
			mm_contentTokenized = tokenize(normalized);
		}
	}

	public static boolean validateTokenRepresentation(String s)
			throws IllegalArgumentException {

		// An empty string makes charAt(0) throw StringIndexOutOfBoundsException rather than
		// IllegalArgumentException.
		if (s.charAt(0) == 32 || s.charAt(s.length() - 1) == 32) {
			throw new IllegalArgumentException(
					"Lexical Representation Error: string to be tokenized may not contain leading nor trailing spaces");
		}

		for (int i = 0; i < s.length(); i++) {

			// The lookahead i + 1 < length keeps the pair check inside the string; "a  b" fails at
			// the first of its two spaces.
			if (s.charAt(i) == 10 || s.charAt(i) == 9
					|| (s.charAt(i) == 32 && i + 1 < s.length() && s
							.charAt(i + 1) == 32)) {
				throw new IllegalArgumentException(
						"Lexical Representation Error: string to be tokenized may not contain line feed,tab characters nor internal set of two or more spaces ");
			}
		}

		return true;
	}

	/**
	 * Only char 32 is treated as a space. For " a  b ", the leading space is skipped while
	 * isFirstChar holds, the pair after 'a' emits one space, and 'b' is copied. The trailing space
	 * is emitted and then cut, giving "a b".
	 */
	public String tokenize(String s) {

		if (s == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();

		boolean isFirstChar = true;

		boolean isFirstSpace = true;

		for (int i = 0; i < s.length(); i++) {

			char c = s.charAt(i);

			switch (c) {

			case 32:
				if (!isFirstChar && isFirstSpace) {
					sb.append(c);
					isFirstSpace = false;
				}
				break;

			default:
				if (isFirstChar) {
					isFirstChar = false;
				}

				sb.append(c);

				isFirstSpace = true;

			}

		}

		// A trailing run always leaves exactly one space in the buffer, so removing one character
		// is enough.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == 32) {

			return sb.substring(0, sb.length() - 1).toString();
		}

		return sb.toString();
	}

	public static void main(String[] args) {

		try {

			Token t = new Token(
					"   < component name= \"ACLMappingComponent\">   <\t\tcomponent-config >   ",false);
			System.out.println(t.getContentTokenized());
		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	public String getContent() {
		return mm_content;
	}

	public String getContentTokenized() {
		return mm_contentTokenized;
	}

	public void setContent(String content) {
		mm_content = content;
	}

	public void setContentTokenized(String contentTokenized) {
		mm_contentTokenized = contentTokenized;
	}

}
