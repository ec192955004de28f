package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.runtime.PortalException;

/**
 * Used for exceptional states in a connection.
 */
public class PortalConnectionException extends PortalException
{

  /**
   * Constructor with String extension.
   * 
   * @param extension
   */
  public PortalConnectionException(String extension)
  {
    // Message only, no cause.
    super(extension);
  }

  /**
   * Constructor with Throwable extension.
   * 
   * @param e
   */
  public PortalConnectionException(Throwable e)
  {
    // Wraps the cause; PortalException decides the message.
    super(e);
  }

	/**
	 * Constructor with Throwable e extension and message text.
	 * @param txt
	 * @param e
	 */
	public PortalConnectionException(String txt, Throwable e) {
		// Passes both message and cause to PortalException.
		super(txt, e);
	}

}
