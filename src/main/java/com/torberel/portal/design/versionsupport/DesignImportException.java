package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.PortalDesignException;

/**
 * The <code>DesignImportException</code> is a root exception for all kinds of exception that can occur while
 * importing a design.
 */
public abstract class DesignImportException extends PortalDesignException
{
	public DesignImportException()
	{
		super();
	}

	/**
	 * Package-private, unlike the no-argument constructor, so direct subclasses passing a message
	 * must be in this package.
	 */
	DesignImportException(String message)
	{
		super(message);
	}

	DesignImportException(String message, Exception cause)
	{
		super(message, cause);
	}
}
