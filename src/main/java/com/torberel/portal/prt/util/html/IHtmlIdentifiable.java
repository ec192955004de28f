package com.torberel.portal.prt.util.html;

/**
 * An element that can carry an id attribute.
 */
public interface IHtmlIdentifiable {

	/**
	 * The id is the value this element carries as its id attribute.
	 */
	public void setID(String id);
}
