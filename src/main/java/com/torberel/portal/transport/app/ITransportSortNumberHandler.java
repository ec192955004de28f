package com.torberel.portal.transport.app;

/**
 * Supplies a sort number for each export object, used to order objects on import.
 */
public interface ITransportSortNumberHandler {

  /**
   * Gets the SortNumber for the function import of a list
   *
   * @param exportObject this object transport object to analyze 
   * @return   the SortNumber
   */
  public int getSortNumber(IExportObject exportObject);
}
