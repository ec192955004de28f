/*
 * JNDI URL context factory whose createURLContext override returns a fresh PcdShortURLContext
 * wrapping the given environment table on every call.
 */
package com.torberel.jndi.providers.pcdshort;

import com.torberel.portal.pcd.gl.shortname.PcdShortURLContext;
import com.torberel.portal.pcd.gl.url.BaseURLContextFactory;

import java.util.Hashtable;

import javax.naming.Context;

public class pcdshortURLContextFactory extends BaseURLContextFactory
{

  protected Context createURLContext(Hashtable env)
  {
    return new PcdShortURLContext(env);
  }
}
