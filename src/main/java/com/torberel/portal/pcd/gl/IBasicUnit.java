/*
 * Declares the unit-level data behind a PCD unit: an observer set, its name in the namespace,
 * object class, responsible, collection, domain, original locale, descriptions, unit attributes,
 * version-control info, tree id and a deep clone. Most getters and setters take a
 * TransactionHandle as their first argument. The observer, version-control, name, tree-id and
 * clone members take none.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.internal.ICachableVersionControlInfoHandle;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.gl.xfs.BasicUnitBase;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import java.util.Locale;
import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

/**
 * The unit header of the xfs layer behind a unit.
 */
public interface IBasicUnit {

  public WeakSet getBasicObservers();

  public void setBasicObservers(WeakSet basicObservers);

  public PcdName getPcdNameInNamespace(TransactionHandle transactionHandle) throws NamingException;

  public String getObjectClass(TransactionHandle transactionHandle) throws NamingException;

  public String getResponsible(TransactionHandle transactionHandle);

  public String getCollection(TransactionHandle transactionHandle);

  public void setCollection(TransactionHandle transactionHandle, String collection) throws NamingException;

  public String getDomain(TransactionHandle transactionHandle);

  public void setDomain(TransactionHandle transactionHandle, String domain) throws NamingException;

  public Locale getOriginalLocale(TransactionHandle transactionHandle);

  /**
   * The original locale can be set as a whole or through its language and country parts. Each of
   * these setters declares NamingException.
   */
  public void setOriginalLocale(TransactionHandle transactionHandle, Locale locale) throws NamingException;

  public void setOriginalLanguage(TransactionHandle transactionHandle, String language) throws NamingException;

  public void setOriginalCountry(TransactionHandle transactionHandle, String country) throws NamingException;

  public String getDescription(TransactionHandle transactionHandle, Locale locale);

  /**
   * The result is an IPcdAttributes, which reports its read-only state through its own isReadOnly.
   */
  public IPcdAttributes getUnitAttributes(TransactionHandle transactionHandle, boolean readOnly) throws NamingException;

  public void modifyUnitAttributes(TransactionHandle transactionHandle, ModificationItem[] mods) throws NamingException;

  /**
   * Adds a notify flag to the two-argument form.
   */
  public void modifyUnitAttributes(TransactionHandle transactionHandle, ModificationItem[] mods, boolean notify) throws NamingException;

  public void setVersionControlInfo(ICachableVersionControlInfoHandle versionControlInfoHandle);

  public void setVersionControlInfoAndNotify(ICachableVersionControlInfoHandle versionControlInfoHandle);

  public ICachableVersionControlInfoHandle getVersionControlInfo();

  public String getAtomicName();

  public PcdName getParentName();

  public int getTreeId();

  public void setTreeId(int treeId);

  /**
   * Returns the concrete BasicUnitBase type, not an interface.
   */
  public BasicUnitBase deepClone();
}
