/*
 * Holds a non-empty entity representation in two fields that both start as the constructor
 * argument and can then be changed separately through setters.
 */
package com.torberel.portal.prt.service.soap.types;

public class Notation {

	private String mm_content = null;
	private String mm_notation = null;
	
	public Notation(String s) {

	
		mm_content = s;
		
		if ((s==null) || (s.length() == 0)) {
					throw new IllegalArgumentException(
						"Lexical Representation Error: Representation of Entity cannot be empty");
				}
				
			mm_content = s;
			mm_notation = s;
	}
	
	/**
	 * Returns the notation field, or an empty string once setNotation(null) has cleared it.
	 */
	public String getRepresentation() {
		
		String res = "";
		
		if ( mm_notation != null) res = res + mm_notation;
		
		
		return res;
		
	}
	
	public String getContent() {
		return mm_content;
	}
	
	public String getNotation() {
		return mm_notation;
	}
	
	public void setContent(String content) {
		mm_content = content;
	}
	
	public void setNotation(String notation) {
		mm_notation = notation;
	}
	
}
