/*
 * Declares what a PCD search result offers: its attributes, its full name and path permission
 * checks. It also has setters through which the search code fills it with a PcdGlObject,
 * attributes and a name, adjusted against a PcdFilterContext within a transaction.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * A search result of the PCD.
 */
public interface IPcdSearchResult {

  public String toString();

  public boolean hasPathPermission();

  /**
   * Only the context-taking permission check can throw NamingException.
   */
  public boolean hasPathPermission(String context) throws NamingException;

  public Attributes getAttributes();

  public String getNameInNamespace();

  public void setNameInNamespace(String fullName);

  public void setGlObject(PcdGlObject persistencyObject);

  public void adjustNames(TransactionHandle transactionHandle, PcdFilterContext parentContext, boolean rValue);

  public void setRelative(boolean rValue);

  public void setAttributes(Attributes attrs, boolean attributesAreClonedAlready);

  public void markAttributesAsUnCloned(boolean attributesAreUnCloned);

  public boolean areAttributesFilled();
}
