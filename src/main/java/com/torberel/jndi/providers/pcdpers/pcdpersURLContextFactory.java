/*
 * JNDI URL context factory whose createURLContext override returns a fresh PcdPersURLContext
 * wrapping the given environment table on every call.
 */
package com.torberel.jndi.providers.pcdpers;

import com.torberel.portal.pcd.gl.pers.PcdPersURLContext;
import com.torberel.portal.pcd.gl.url.BaseURLContextFactory;

import java.util.Hashtable;

import javax.naming.Context;

public class pcdpersURLContextFactory extends BaseURLContextFactory
{

  protected Context createURLContext(Hashtable env)
  {
    return new PcdPersURLContext(env);
  }
}
