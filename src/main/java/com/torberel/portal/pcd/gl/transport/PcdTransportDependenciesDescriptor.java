/*
 * Collects transport dependencies for XFS objects while a tree walk visits them as an IXfsVisitor.
 * For each object, evaluate adds the explicit dependencies listed in a dependencies attribute on
 * the object's attribute layers. It also adds implicit dependencies on the targets of delta links
 * and link refs, unless the target context opts out with a marker attribute. Every dependency name
 * passes through nameToPcdUrl in the addDependency overrides before the base class stores it. The
 * result of evaluate tells the walk whether to visit children; only contexts of the given object
 * class that are not part of a unit are descended into.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.xfs.IXfsVisitor;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsLinkRef;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.transport.BasicDependenciesDescriptor;
import com.torberel.portal.transport.IDependenciesDescriptor;

import java.util.Enumeration;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class PcdTransportDependenciesDescriptor extends BasicDependenciesDescriptor
  implements IDependenciesDescriptor, IXfsVisitor
{
  /**
   * This property marks entries which should not be added as implicit dependencies.
   */
  protected static final String RESOLVE_IMPLICIT_DEPENDENCIES =
    "com.sap.portal.pcd.transport.resolveImplicitDependencies";

  /**
   * Adds explicit and implicit dependencies to the receiver.
   * Explicit dependencies are evaluated depending on Dependencies attribute of
   * specified object.
   *
   * @see IXfsVisitor#evaluate(XfsObject, int)
   */
  public int evaluate( XfsObject xfsObject, int scope )
  {
    try
    {
      // Explicit dependencies are added before implicit ones, and both are added for every visited
      // object, including objects whose children are not visited.
      resolveExplicit(xfsObject);
      resolveImplicit(xfsObject);

      // A context that is part of a unit is treated as a leaf: its own dependencies are added, but
      // its children are not visited.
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
      // evaluate declares no checked exceptions, so lookup failures are wrapped in the unchecked
      // PcdRuntimeException.
      throw new PcdRuntimeException( "PcdTransportDependenciesDescriptor.evaluate(): catched " +
                                     "NamingException", ne );
    }
  }

  protected void resolveImplicit( XfsObject xfsObject ) throws NamingException
  {
    RelationAnchor ra;
    // Only delta links (3) and link refs (4) contribute here; contexts and relations add nothing,
    // and any other type code throws.
    switch ( xfsObject.getXfsType() )
    {
      case 1: // context
      case 2: // relation
        // do nothing
        break;
      case 3: // delta link
        XfsDeltaLink deltaLink = (XfsDeltaLink)xfsObject;
        // A delta link without a target anchor adds no dependency.
        ra = deltaLink.dlGetTargetAnchor();
        if ( ( ra != null ) && shouldAddRelation( ra ) )
        {
          // The anchor's node name is passed as is; addDependency converts it to a pcd url.
          addDependency( ra.getNodeName() );
        }
        break;
      case 4: // link ref
        XfsLinkRef linkRef = (XfsLinkRef)xfsObject;
        ra = linkRef.getTarget();
        if ( shouldAddRelation( ra ) )
        {
          addDependency( ra.getNodeName() );
        }
        break;
      default:
        throw new PcdRuntimeException( "PcdTransportDependenciesDescriptor.evaluate(): " +
                                       "Unknown XFS type: " + xfsObject.getXfsType() );
    }
  }

  /**
   * Follows the anchor's node name from the root of the anchor's tree down to a context and reads
   * the marker attribute there. It returns false only when that context carries the marker set to
   * "false". If the path cannot be followed to a context, or any lookup throws NamingException, it
   * returns true, so the dependency is kept by default.
   */
  protected boolean shouldAddRelation( RelationAnchor ra )
  {
    try
    {
      XfsContext rootXfsContext = XfsFactory.getInstance().getRoot(ra.getTreeId());

      String nodeNameStr = ra.getNodeName();

      if (nodeNameStr != null)
      {
        // Drops everything up to and including the first colon. Example: "a:b/c" becomes "b/c";
        // with no colon, indexOf gives -1, so the index is 0 and the whole name is kept.
        int colonIndex = nodeNameStr.indexOf(':') + 1;
        nodeNameStr = nodeNameStr.substring(colonIndex);

        // CompositeName splits on '/', so "b/c" is walked as "b" and then "c" from the root. An
        // empty name has no components, so the root's own attributes are checked.
        Name nodeName = new CompositeName(nodeNameStr);

        XfsContext  xfsContext = rootXfsContext;
        for (Enumeration nodeNameEnumeration = nodeName.getAll(); nodeNameEnumeration.hasMoreElements(); )
        {
          String atomicName = (String)nodeNameEnumeration.nextElement();
          Object  child     = xfsContext.getChildAtomicName(null, atomicName, false);
          // A missing child or a child that is not a context ends the walk with true, because the
          // marker is read only from contexts.
          if ( ! (child instanceof XfsContext) )
          {
            return true;
          }
          xfsContext = (XfsContext)child;
        }

        PlAttributes attributes = xfsContext.getAttributes(null, true);
        Attribute    attribute  = attributes.get(RESOLVE_IMPLICIT_DEPENDENCIES);
        if(attribute != null)
        {
          Object value = attribute.get();
          if (value instanceof String && Boolean.FALSE.toString().equalsIgnoreCase((String)value))
          {
            return false;
          }
          return true;
        }
      }
      return true;
    }
    catch ( NamingException ex )
    {
      // the target could not be resolved; then just return true
      return true;
    }
  }

  protected void resolveExplicit( XfsObject xfsObject )
      throws NamingException
  {
    PlAttributes         plAttrs           = null;
    Attribute            dependenciesAttribute = null;
    NamingEnumeration    allValues = null;
    String               nextValue = null;

    // Checks attribute layers 0, 1 and 2 through getAttributesDL, so a dependency listed on
    // several layers is passed to addDependency once per layer.
    for ( int i = 0; i < 3; i++ )
    {
      plAttrs = xfsObject.getAttributesDL( i );
      // A null or empty layer is skipped.
      if ( ( plAttrs != null ) && ( plAttrs.size() > 0 ) )
      {
        dependenciesAttribute = plAttrs.get( "com.sap.portal.pcd.gl.TransportDependencies" );
        if ( dependenciesAttribute != null )
        {
          allValues = dependenciesAttribute.getAll();
          while ( allValues.hasMore() )
          {
            // Each attribute value is cast to String, so a value of any other type fails here.
            nextValue = (String)allValues.next();
            addDependency( nextValue );
          }
        }
      }
    }
  }

  public boolean isPhysical()
  {
    return true;
  }

  /**
   * Adds the given dependency to the receiver.
   * Transforms object urls to pcd urls.
   * @see BasicDependenciesDescriptor#addDependency(String, int, String)
   */
  public boolean addDependency( String aUrl, int aDependencyType, String aObjectClass )
  {
    return super.addDependency( PcdGlTextTransportManager.nameToPcdUrl( aUrl ), aDependencyType, aObjectClass );
  }

  /**
   * Adds the given dependency to the receiver.
   * Transforms object urls to pcd urls.
   * @see BasicDependenciesDescriptor#addDependency(String, int)
   */
  public boolean addDependency( String aUrl, int aDependencyType )
  {
    return super.addDependency( PcdGlTextTransportManager.nameToPcdUrl( aUrl ), aDependencyType );
  }

  /**
   * Adds the given dependency to the receiver.
   * Transforms object urls to pcd urls.
   * @see BasicDependenciesDescriptor#addDependency(String)
   */
  public boolean addDependency( String aUrl )
  {
    return super.addDependency( PcdGlTextTransportManager.nameToPcdUrl( aUrl ) );
  }
}
