/*
 * Declares the utility services that applications reach through PcdAccess.getPcdUtils. These are
 * factories for attributes, attribute ids and names; limits on text, atomic name and attribute id
 * lengths; conversion between URLs and short names; locale settings; cache removal; recreation of
 * subcontexts and schema entries; lock handles; and write-protect info.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.acl.IExternalPermissionHandler;
import java.util.Locale;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * PCD utilities for the applications: attribute factories, short names, cache and schema maintenance.
 */
public interface IPcdUtils {

  public String getUrlSchemePrefix();

  /**
   * Attributes can be made from a plain string id or from an IPcdAttributeId, and both forms have
   * a variant with an ordering flag.
   */
  public IPcdAttribute createPcdAttribute(PcdAttributeValueType valueType, String localAttrId);

  public IPcdAttribute createPcdAttribute(PcdAttributeValueType valueType, String localAttrId, boolean isOrdered);

  public IPcdAttributes createPcdAttributes();

  public int getMaxLengthTextType();

  public int getMaxLengthAtomicName();

  public int getMaxLengthAttributeId();

  /**
   * The only method here whose signature declares IllegalArgumentException.
   */
  public String convertUrlToShortName(String longName) throws IllegalArgumentException;

  public String convertShortNameToUrl(String shortName);

  public String escapeShortName(String shortName);

  public String unescapeShortName(String escapedShortName);

  public boolean storesLongString(String longStr);

  public Locale getDefaultLocale();

  public boolean originalLocaleTextsOnly();

  public void publishChanges();

  /**
   * Both cache removals and both recreate methods declare NamingException; the other methods
   * declare no checked exception.
   */
  public void removeObjectFromCacheClusterWide(String nameInNamespace) throws NamingException;

  public void removeObjectFromCache(String name) throws NamingException;

  public DirContext recreateSubcontext(IPcdContext context, String name, Attributes anAttrs) throws NamingException;

  public DirContext recreateSchemaEntry(String name, Attributes attrs, Object securityPrincipal) throws NamingException;

  public ILockHandle getLockHandle(String nameInNamespace);

  public WriteProtectInfo getWriteProtectInfo();

  public IPcdAttribute createPcdAttribute(PcdAttributeValueType valueType, IPcdAttributeId attrId, boolean isOrdered);

  public IPcdAttribute createPcdAttribute(PcdAttributeValueType valueType, IPcdAttributeId attrId);

  public IPcdAttributeId createPcdAttributeId(String[] attributeNameElements);

  public IPcdNameFactory getPcdNameFactory();

  public IExternalPermissionHandler getExternalPermissionHandler(Name contextName);
}
