package com.torberel.portal.css.stylesheet;

/**
 * Class to handle both comment types (before & after an element) for
 * StyleSheet-Elements.
 * 
 */
public abstract class CommentHandler extends StyleSheetElementImpl
		implements ICommentableStyleSheetElement {

	// Private - Variables
    /**
     * The array of two comments.
     */
	private ICSSComment[] comments = new ICSSComment[2];

	// Private - Constants
	/**
     * Position in the array for the comment before the element
	 */
	private static final int COMMENT_BEFORE = 0;

    /**
     * Position in the array for the comment after the element
	 */
	private static final int COMMENT_AFTER = 1;

	// Public - Methods
	/**
	 * Constructor
	 */
	protected CommentHandler() {
	}

	/**
     * Sets the comment before the CSS element
     * @param comment The comment to set
	 */
	public final void setCommentBefore(ICSSComment comment) {
		// The value is stored as given, and null clears the slot.
		comments[COMMENT_BEFORE] = comment;
		return;
	}

	/**
     * Sets the comment before the CSS element
     * @param commentText The comment's text
     */		
	public final void setCommentBefore(String commentText) {
		// A comment is created through the owner style sheet even when the text is null.
		setCommentBefore(getOwnerStyleSheet().createComment(commentText));
	}

	/**
     * Sets the comment after the CSS element
     * @param comment The comment to set
	 */		
	public final void setCommentAfter(ICSSComment comment) {
		comments[COMMENT_AFTER] = comment;
		return;
	}

	/**
     * Sets the comment after the CSS element
     * @param commentText The comment's text
	 */		
	public final void setCommentAfter(String commentText) {
		setCommentAfter(getOwnerStyleSheet().createComment(commentText));
	}

	/**
     * Returns the comment before the CSS element
     * @return The comment before the CSS element or null,
     * if there is no
	 */		
	public final ICSSComment getCommentBefore() {
		return comments[COMMENT_BEFORE];
	}

	/**
     * Returns the comment after the CSS element
     * @return the comment after the CSS element or null,
     * if there is no
	 */	
	public final ICSSComment getCommentAfter() {
		return comments[COMMENT_AFTER];
	}

	/**
     * Removes the comment before the CSS element and returns it
     * @return The comment before the CSS element or null, if there isn't
	 */
	public final ICSSComment removeCommentBefore() {
		ICSSComment commentBefore = getCommentBefore();
		// Clearing happens after reading, so the returned value is the comment that was removed.
		deleteCommentBefore();	
		return commentBefore;
	}

	/**
     * Removes the comment after the CSS element and returns it
     * @return the comment after the CSS element or null, if there isn't
	 */
	public final ICSSComment removeCommentAfter() {
		ICSSComment commentAfter = getCommentAfter();
		deleteCommentAfter();
		return commentAfter;
	}

	/**
     * Deletes the comment before the css element
     * @return true if the comment was deleted, otherwise false
	 */
	public final boolean deleteCommentBefore() {
		comments[COMMENT_BEFORE] = null;
		// This always returns true, because the slot was just set to null.
		return getCommentBefore() == null;
	}

	/**
     * Deletes the comment after the css element
     * @return true if the comment was deleted, otherwise false
	 */
	public final boolean deleteCommentAfter() {
		comments[COMMENT_AFTER] = null;
		return getCommentAfter() == null;
	}

	/**
     * Replaces the comment before the css element
     * @param newComment The new comment
     * @return The old comment
     * @see #setCommentBefore(ICSSComment)
	 */
	public final ICSSComment replaceCommentBefore(ICSSComment newComment) {
		ICSSComment oldComment = getCommentBefore();
		// This never fails; replacing with null is the same as removing.
		setCommentBefore(newComment);
		return oldComment;
	}

	/**
     * Replaces the comment after the css element
     * @param newComment The new comment to replace th old one
     * @return The old comment
     * @see #setCommentAfter(ICSSComment)
	 */
	public final ICSSComment replaceCommentAfter(ICSSComment newComment) {
		ICSSComment oldComment = getCommentAfter();
		setCommentAfter(newComment);
		return oldComment;
	}
}
