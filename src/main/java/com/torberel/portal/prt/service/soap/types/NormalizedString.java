/*
 * Wraps a string together with its normalized form, which DOMUtils.normalize fills in at
 * construction or the setters fill in lazily. Optional validation rejects carriage return, line
 * feed and tab first. equals and hashCode use the same concatenation of both forms, so the two
 * methods agree.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.wsdlImpl.util.xml.DOMUtils;

public class NormalizedString {

	private String mm_content = null;
	private String mm_contentNormalized = null;

	public NormalizedString() {

	}

	public NormalizedString(String content) {
		mm_content = content;
		mm_contentNormalized = DOMUtils.normalize(content);
	}

	
	/**
	 * When validate is true the check runs first, so input holding char 13, 10 or 9 throws
	 * IllegalArgumentException before any normalized form is stored.
	 */
	public NormalizedString(String content , boolean validate) {
		mm_content = content;

		if (validate) {
			validateNormalizedStringRepresentation(content);
			mm_contentNormalized = DOMUtils.normalize(content);
		} else {
			mm_contentNormalized = DOMUtils.normalize(content);
		}
	}

	public String getContentNoNormalized() {
		return mm_content;
	}

	public String getContentNormalized() {
		return mm_contentNormalized;
	}

	/**
	 * The normalized form is derived only while it is still null; once it is set, replacing the
	 * raw content leaves it unchanged.
	 */
	public void setContentNoNormalized(String content) {
		mm_content = content;
		if (mm_contentNormalized == null) {
			mm_contentNormalized = DOMUtils.normalize(mm_content);
		}
	}

	/**
	 * The raw content is rebuilt with DOMUtils.denormalize only if no raw content was stored yet.
	 */
	public void setContentNormalized(String content) {
		mm_contentNormalized = content;
		if (mm_content == null) {
			mm_content = DOMUtils.denormalize(mm_contentNormalized);
		}
	}
	
	public String toString(){
		return ("[BASE] " + mm_content + "\n[NORMALIZED] " + mm_contentNormalized);
		
	}
	
	public boolean equals(Object obj){
		if(!(obj instanceof NormalizedString)) return false;
		NormalizedString valueToCompare = (NormalizedString)obj;
		// The "" prefix turns null fields into the text "null", so comparing empty instances does
		// not throw.
		return ((""+getContentNoNormalized()+getContentNormalized()).equals(""+valueToCompare.getContentNoNormalized()+valueToCompare.getContentNormalized()));
	}
	
	public int hashCode() {
		return (""+getContentNoNormalized()+getContentNormalized()).hashCode();
	}
	
	public static boolean validateNormalizedStringRepresentation(String s)
			throws IllegalArgumentException {

		for (int i = 0; i < s.length(); i++) {

			if (s.charAt(i) == 13 || s.charAt(i) == 10 || s.charAt(i) == 9) {
				throw new IllegalArgumentException(
						"Lexical Representation Error: string to be normalized may not contain carriage return, line feed nor tab characters");
			}
		}

		return true;

	}
}
