package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.xfs.XfsObject;

import javax.naming.NamingException;

/**
 * Same walk as the base class, but records only link-target dependencies and ignores the
 * dependencies attribute.
 */
public class PcdTransportImplicitDependenciesDescriptor extends PcdTransportDependenciesDescriptor
{
  /**
   * Adds implicit dependencies to the receiver.
   *
   * @see IXfsVisitor#evaluate(XfsObject, int)
   */
  public int evaluate( XfsObject xfsObject, int scope )
  {
    try
    {
      resolveImplicit(xfsObject);

      // The descend rule must stay in step with the base class so both walks cover the same
      // objects.
      if ( "com.sap.portal.pcd.gl.GlContext".equals(xfsObject.getObjectClass())
        && ( ! xfsObject.isPartOfUnit() ) )
      {
        // causes calling evaluate method on all children
        return 1;
      }

      // Returning 0 will stop the evaluation on actual path
      return 0;
    }
    catch ( NamingException ne )
    {
      throw new PcdRuntimeException( "PcdTransportImplicitDependenciesDescriptor.evaluate(): catched " +
                                     "NamingException", ne );
    }
  }
}
