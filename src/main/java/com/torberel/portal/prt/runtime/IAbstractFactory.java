/*
 * Factory that names the key under which AbstractFactoryManager.put stores it.
 */
package com.torberel.portal.prt.runtime;

public abstract interface IAbstractFactory
{
  public abstract String getKey();
}
