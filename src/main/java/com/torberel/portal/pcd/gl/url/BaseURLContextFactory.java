/*
 * Resolves JNDI URL information into objects, using a context that the subclass creates from the
 * environment. A null urlInfo returns a new context itself. A String is looked up in a temporary
 * context that is closed afterwards. A String array is tried in order, and the first lookup that
 * succeeds is returned.
 */
package com.torberel.portal.pcd.gl.url;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * @see javax.naming.spi.ObjectFactory
 */
public abstract class BaseURLContextFactory implements ObjectFactory
{
	public Object getObjectInstance (Object urlInfo, Name name, Context nameCtx, Hashtable env)
		throws Exception
	{
		if (urlInfo == null) {
			return createURLContext(env);
		}
		else if (urlInfo instanceof String) {
			Context urlCtx = createURLContext(env);
			try {
				return urlCtx.lookup((String)urlInfo);
			}
			finally {
				// Runs even when the lookup throws, so the temporary context is closed on every
				// path.
				urlCtx.close();
			}
		}
		else if (urlInfo instanceof String[]) {
			String[] urls = (String[])urlInfo;
			// Without this check the loop would not run, and throw on a null ne would raise
			// NullPointerException.
			if (urls.length == 0) {
				throw new ConfigurationException("Empty URL array");
			}
			Context urlCtx = createURLContext(env);
			try {
				NamingException ne = null;
				for (int i = 0; i < urls.length; i++) {
					try {
						return urlCtx.lookup(urls[i]);
					}
					catch (NamingException nex) {
						// Lookup failed - try next location.
						ne = nex;
					}
				}
				// Reached only when every URL failed; only the last NamingException is rethrown.
				throw ne;
			}
			finally {
				urlCtx.close();
			}
		}
		else {
			throw new IllegalArgumentException("Unknown URL type!");
		}
	}
	
	protected abstract Context createURLContext(Hashtable env);

}
