/*
 * URL context factory for the ucdroot scheme that traces each getObjectInstance request at level
 * 4, then passes the same four arguments unchanged to the base factory.
 */
package com.torberel.jndi.providers.ucdroot;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.url.BaseURLContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class ucdrootURLContextFactory extends BaseURLContextFactory
{

  public Object getObjectInstance(Object urlInfo, Name name, Context nameCtx,
      Hashtable env) throws Exception
  {
    // The trace goes to the same UCD location the ucd factory uses, so requests for both schemes
    // appear together.
    Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance()
        .getUcdLocation(), "Ucd root url context requested...");

    return super.getObjectInstance(urlInfo, name, nameCtx, env);
  }


  protected Context createURLContext(Hashtable env)
  {
    // Each call builds a new UcdRootURLContext over the given environment.
    return new UcdRootURLContext(env);
  }
}
