/*
 * URL context for the ucdroot scheme, pairing a UcdRootInitialContextFactory with the prefix held
 * in UCDROOT_SCHEMA_PREFIX.
 */
package com.torberel.jndi.providers.ucdroot;

import com.torberel.portal.pcd.gl.ucd.UcdRootInitialContextFactory;
import com.torberel.portal.pcd.gl.url.BaseURLContext;

import java.util.Hashtable;

import javax.naming.spi.InitialContextFactory;

public class UcdRootURLContext extends BaseURLContext
{

  public UcdRootURLContext(Hashtable environment)
  {
    super(environment);
  }

  /**
   * getSchemaPrefix reads this field on each call, so the prefix it returns is whatever value the
   * field holds at that moment.
   */
  static public String UCDROOT_SCHEMA_PREFIX = "ucdroot:";
  protected InitialContextFactory getInitialContextFactory()
  {
    return new UcdRootInitialContextFactory();
  }

  protected String getSchemaPrefix()
  {
    return UCDROOT_SCHEMA_PREFIX;
  }
}
