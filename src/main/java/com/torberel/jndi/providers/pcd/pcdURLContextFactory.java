/*
 * JNDI URL context factory whose createURLContext override returns a new PcdURLContext over the
 * caller's environment on every call.
 */
package com.torberel.jndi.providers.pcd;

import com.torberel.portal.pcd.gl.PcdURLContext;
import com.torberel.portal.pcd.gl.url.BaseURLContextFactory;

import java.util.Hashtable;

import javax.naming.Context;

public class pcdURLContextFactory extends BaseURLContextFactory
{

  protected Context createURLContext(Hashtable env)
  {
    return new PcdURLContext(env);
  }
}
