/*
 * Declares one conversion: narrow returns this object viewed as the type named by aType, and may
 * throw ClassCastException.
 */
package com.torberel.portal.prt.registry.runtime;

public abstract interface IPortalAbstraction
{
  public abstract Object narrow(String aType) throws ClassCastException;
}
