/*
 * Contract for reaching view storages by id, as one pumped storage with a separate count, or as an
 * enumeration over all of them.
 */
package com.torberel.portal.pb;

import java.util.Enumeration;

public abstract interface IContentStorage
{
  public abstract IiViewStorage getIViewStorage(String iviewId);

  public abstract IiViewStorage getPumpediViewStorages();

  public abstract int getPumpediViewsNumber();

  public abstract Enumeration getAlliViewStorages();
}
