/*
 * Checked design exception for a lock that could not be taken; it wraps the underlying exception
 * and keeps the design, user and session identifiers so a catcher can read back who tried to lock
 * what.
 */
package com.torberel.portal.design;

public class CannotLockDesignException extends DesignException {

	private final String designId;
	private final String userId;
	private final String sessionId;

	public CannotLockDesignException(Exception ex, String designId, String userId, String sessionId) {
		super(ex);
		this.designId = designId;
		this.userId = userId;
		this.sessionId = sessionId;
	}

	public String getDesignId() {
		return designId;
	}

	public String getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}

}
