/*
 * URL context for names under the "ucd:" scheme, which gives BaseURLContext a
 * UcdInitialContextFactory and that prefix.
 */
package com.torberel.jndi.providers.ucd;

import com.torberel.portal.pcd.gl.ucd.UcdInitialContextFactory;
import com.torberel.portal.pcd.gl.url.BaseURLContext;

import java.util.Hashtable;

import javax.naming.spi.InitialContextFactory;

public class UcdURLContext extends BaseURLContext
{

  public UcdURLContext(Hashtable environment)
  {
    super(environment);
  }

  protected InitialContextFactory getInitialContextFactory()
  {
    // A new factory instance is returned on each call; none is kept here.
    return new UcdInitialContextFactory();
  }

  protected String getSchemaPrefix()
  {
    return "ucd:";
  }
}
