package com.torberel.portal.css.stylesheet;

/**
 * A stylesheet element that can carry a comment before and after it.
 */
public interface ICommentableStyleSheetElement extends IStyleSheetElement {

	/**
	 * The comment after is set from text, while both comments are read back as comment objects.
	 */
	void setCommentAfter(String commentText);

	ICSSComment getCommentBefore();

	ICSSComment getCommentAfter();
}
