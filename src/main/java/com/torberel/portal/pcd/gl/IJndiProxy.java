/*
 * Declares JNDI provider hooks for PCD bindings. getObjectInstance and getStateToBind have the
 * same parameter lists as the DirObjectFactory and DirStateFactory methods of those names.
 * getContinuationContext takes a CannotProceedException.
 */
package com.torberel.portal.pcd.gl;

import java.util.Hashtable;
import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.DirStateFactory;

/**
 * Object and state factories and the initial contexts of the JNDI, as the application server resolves them.
 */
public interface IJndiProxy {

  public Object getObjectInstance(Object pcdBinding, Name lookupName, Context nameCtx, Hashtable environment, Attributes attrs) throws NamingException;

  public DirStateFactory.Result getStateToBind(Object pcdBinding, Name name, Context nameCtx, Hashtable environment, Attributes attrs) throws NamingException;

  /**
   * Returns a DirContext, not a plain Context.
   */
  public DirContext getInitialContext(Hashtable environment) throws NamingException;

  public Context getContinuationContext(CannotProceedException cpe) throws NamingException;

  /**
   * Unlike the other methods here, this one returns Object and declares no NamingException.
   */
  public Object getDirOperationsWrapper(IPcdContext context, IPcdContext parent, Name lookupName);
}
