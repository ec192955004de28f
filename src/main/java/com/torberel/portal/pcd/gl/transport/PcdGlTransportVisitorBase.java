package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.xfs.IXfsVisitor;
import com.torberel.portal.pcd.gl.xfs.XfsObject;

/**
 * 
 * Base implementation of visitor logic for the transport visitor interface.
 * 
 *  
 */
public abstract class PcdGlTransportVisitorBase implements IXfsVisitor {

  /**
   * Constructor.
   */
  protected PcdGlTransportVisitorBase() {
    super();
  }

  /**
   * Evaluates whether the export process should process an Xfs object and/or
   * proceed to its children. If the object is a proper subobject of another
   * 'unit object', then neither should be done.
   * 
   * @param xfsObject
   *          the Xfs object that the visitor is dealing with.
   * @param aScope
   *          the scope for which the visitor is evaluating an object (@see
   *          IXfsVisitor#evaluate).
   * 
   * @see com.torberel.portal.pcd.gl.xfs.IXfsVisitor#evaluate(com.torberel.portal.pcd.gl.xfs.XfsObject,
   *      int)
   */
  public int evaluate(XfsObject xfsObject, int aScope) {
    // Returning 0 skips both the object and its children, because a unit is exported whole from
    // its root object.
    if (xfsObject.isPartOfUnit()) {
      // object is proper subobject of unit object: neither visit object nor
      // proceed to children
      return 0;
    }

    /*
     * the scope flag is not used here: the scope only determines for which
     * objects the visitor is called, so objects outside of the scope need not
     * be reevaluated.
     */

    // object is not proper subobject of another object: process object
    return 2;
  }

  /**
   * Whether to process only physically existing or also virtually existing
   * subobjects. In this case, only physical objects shall be exported!
   * 
   * @see com.torberel.portal.pcd.gl.xfs.IXfsVisitor#isPhysical
   */
  public boolean isPhysical() {
    // Virtual subobjects are never exported.
    return true;
  }
}
