package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.pl.PlAttributes;

/**
 * Lets a caller substitute attributes on read without changing the stored ones.
 */
public interface IXfsAttributesFilter {

  /**
   * Returns the attributes to be used in place of the given ones.
   *
   * @param attributes The original XfsObject attributes.
   * @return The attributes to be returned. These can be equal to the given ones, or represent modified attributes.
   */
  public PlAttributes getFilteredAttributes (PlAttributes attributes);
}
