/*
 * Plain checked exception carrying an optional message and no extra state.
 */
package com.torberel.portal.pcd.gl.xfs;

public class ObjectOutdatedException extends Exception {
	public ObjectOutdatedException() {
		super();
	}
	public ObjectOutdatedException(String s) {
		super(s);
	}
}
