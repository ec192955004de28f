package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdNamingException;

/**
 * This exception signals that there's something wrong with the repository.
 */
public class XfsNamingException extends PcdNamingException {
	/**
	 * XfsNamingException constructor with two
	 * parameters field: a string message and a exception.
	 *
	 * @param s     the detailed message.    
	 */
	public XfsNamingException(String s, Throwable exception) {
        super (s, exception);
 	}
 	
 	/**
	 * XfsNamingException constructor with one
	 * parameters field: a string message.
	 */
 	public XfsNamingException(String s) {
 		// No cause is recorded when only a message is given.
 		this(s, null);
 	}

}
