/*
 * Declares a unit's view: its full name as a PcdName or a string, its lock handle, unit attributes
 * and version control state. It also covers collection, domain, the parts of the original locale,
 * development component data, text resources per locale and a transportable flag. Getters for
 * collection, domain, locale and the transportable flag throw no checked exceptions, while their
 * setters may throw NamingException, so reads need no error handling but writes do.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.internal.ICachableVersionControlInfoHandle;
import com.torberel.portal.pcd.gl.transport.PcdTransportTextData;
import com.torberel.portal.pcd.pl.PcdName;
import java.util.Locale;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

/**
 * A unit: the root of a subtree segment with its own unit attributes, lock and version control.
 */
public interface IUnit {

  public PcdName getPcdNameInNamespace() throws NamingException;

  public String getNameInNamespace() throws NamingException;

  public ILockHandle getLockHandle() throws NamingException;

  public IPcdAttributes getUnitAttributes() throws NamingException;

  public void modifyUnitAttributes(ModificationItem[] mods) throws NamingException;

  public IVersionControlInfo getVersionControlInfo() throws NamingException;

  public void setVersionControlInfoAndNotify(ICachableVersionControlInfoHandle actHandle);

  public String getCollection();

  public void setCollection(String collection) throws NamingException;

  public String getDomain();

  public void setDomain(String domain) throws NamingException;

  public Locale getOriginalLocale();

  /**
   * The locale can be set whole or through its language and country parts, each with its own
   * getter and setter.
   */
  public void setOriginalLocale(Locale locale) throws NamingException;

  public String getOriginalLanguage();

  public void setOriginalLanguage(String language) throws NamingException;

  public String getOriginalCountry();

  public void setOriginalCountry(String country) throws NamingException;

  public void checkOutForEdit(Object activity, boolean exclusive) throws NamingException;

  public void setDevelopmentComponent(Object activity, String developmentComponentVendor, String developmentComponentName) throws NamingException;

  public void saveDevelopmentComponentAttributes(String developmentComponentVendor, String developmentComponentName) throws NamingException;

  /**
   * Returns the text resources for the given locale as a NamingEnumeration of the transport's
   * TextResource type.
   */
  public NamingEnumeration<PcdTransportTextData.TextResource> getTextResources(Locale locale) throws NamingException;

  public boolean isTransportable();

  public void setTransportable(boolean isTransportable) throws NamingException;
}
