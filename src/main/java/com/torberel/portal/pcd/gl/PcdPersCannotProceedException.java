/*
 * A naming CannotProceedException that can also carry a PcdPersContext, which is set and read
 * through two protected accessors.
 */
package com.torberel.portal.pcd.gl;

import javax.naming.CannotProceedException;

public class PcdPersCannotProceedException extends CannotProceedException
{

	/**
	 * Transient, so the context is lost on serialization and is null after deserializing.
	 */
	private transient PcdPersContext persAltCtx;

	public PcdPersCannotProceedException ()
	{
	}

	public PcdPersCannotProceedException (String explanation)
	{
		super (explanation);
	}

	protected PcdPersContext getPcdPersAltNameCtx ()
	{
		return persAltCtx;
	}

	protected void setPcdPersAltNameCtx (PcdPersContext altNameCtx)
	{
		persAltCtx = altNameCtx;
	}

}
