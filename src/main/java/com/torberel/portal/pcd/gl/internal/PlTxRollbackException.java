/*
 * Checked exception thrown by IPlTxManager.required, commitLevel and leaveLevel; its four
 * constructors match the four forms of Exception.
 */
package com.torberel.portal.pcd.gl.internal;

public class PlTxRollbackException extends Exception {

	public PlTxRollbackException() {
		super();
	}

	public PlTxRollbackException(String message) {
		super(message);
	}

	public PlTxRollbackException(Throwable cause) {
		super(cause);
	}

	public PlTxRollbackException(String message, Throwable cause) {
		super(message, cause);
	}
}
