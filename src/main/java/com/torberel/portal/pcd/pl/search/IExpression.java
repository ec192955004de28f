package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.pl.PlAttributes;

import java.util.Collection;

/**
 * IExpression interface defines the basic expression methods.
 *
 */
public interface IExpression
{
  /**
   * Checks one entry against this node, using its atomic name, class, delta-link target and both
   * attribute sets.
   */
  public boolean evaluate(
      String atomicName,
      String objectClass,
      String deltalinkTarget,
      PlAttributes origAttributes,
      PlAttributes unitAttributes);

  /**
   * Inline layout of this node, for example (cn=abc) or (sn=A*).
   *
   * @param sb instance of the StringBuffer to append a text.
   */
  public void toString (StringBuffer sb);

  /**
   * It caches and returns toString().
   * @return Full String represented by this node and all its children
   */
  public String getStringBuffered();


  /**
   * Adds this node's attribute names to the passed ids collection.
   * @param ids all previous attribute names.
   */
  public void addAttributeIds(Collection<Object> ids);
  
  }
