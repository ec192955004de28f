/*
 * Picks the transport adapter for one kind of XFS object: context, delta link, relation or link
 * ref. The first overload chooses by the tag name read during import and passes every import input
 * to the adapter's constructor. It returns null for an unknown tag, so callers must check the
 * result. The second overload chooses by the type byte of an existing object and throws
 * NamingException for an unknown type. It then sets the given environment on the adapter before
 * returning it.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsLinkRef;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.XfsRelation;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ITransportDataInput;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Creates transport adapters for XFS objects.
 */
public class PcdTransportAdapterFactory
{
  /**
   * A private constructor keeps the class from being instantiated; its methods are used only
   * statically.
   */
  private PcdTransportAdapterFactory()
  {
    // nop
  }

  /**
   * Compares aTagName with four tag constants of PcdGlTransportManager in turn, and the first
   * match wins. Because equals is called on the constant, a null aTagName matches none of them and
   * yields null rather than an exception.
   */
  public static PcdObjectTransportAdapter getObjectTransportAdapter(
    TransactionHandle transactionHandle,
    String aTagName,
    ITransportDataInput aDataInput,
    IImportDescriptor aImportDescriptor,
    PcdTransportTextData aTextData,
    PcdTransportVersion aVersion,
    UnitAttributesCollector aUnitAttributesCollector,
    IImportModifier importModifier)
    throws NamingException
  {
    if (PcdGlTransportManager.CONTEXT_TAG.equals(aTagName))
    {
      return new PcdContextTransportAdapter(transactionHandle, aDataInput, aImportDescriptor, aTextData, aVersion,
        aUnitAttributesCollector, importModifier);
    }
    else if (PcdGlTransportManager.DELTALINK_TAG.equals(aTagName))
    {
      return new PcdDeltaLinkTransportAdapter(transactionHandle, aDataInput, aImportDescriptor, aTextData, aVersion,
        aUnitAttributesCollector, importModifier);
    }
    else if (PcdGlTransportManager.RELATION_TAG.equals(aTagName))
    {
      return new PcdRelationTransportAdapter(transactionHandle, aDataInput, aImportDescriptor, aTextData, aVersion,
        aUnitAttributesCollector, importModifier);
    }
    else if (PcdGlTransportManager.LINKREF_TAG.equals(aTagName))
    {
      return new PcdLinkRefTransportAdapter(transactionHandle, aDataInput, aImportDescriptor, aTextData, aVersion,
        aUnitAttributesCollector, importModifier);
    }
    else
    {
      // An unrecognised tag creates no adapter, and no environment is set on any adapter in this
      // overload.
      return null;
    }
  }

  public static PcdObjectTransportAdapter getObjectTransportAdapter(
    TransactionHandle trasactionHandle,
    Hashtable          environment,
    XfsObject          rootXfsObject,
    XfsObject          xfsObject )
    throws NamingException
  {
    PcdObjectTransportAdapter result = null;
    // Each case casts the object to the class that matches its type code, so an object whose type
    // byte disagrees with its class fails with ClassCastException.
    byte xfsType = xfsObject.getXfsType();
    switch ( xfsType )
    {
      case 1: // context
      {
        result = new PcdContextTransportAdapter( trasactionHandle, rootXfsObject, (XfsContext)xfsObject );
        break;
      }
      case 2: // relation
      {
        result = new PcdRelationTransportAdapter( trasactionHandle, rootXfsObject, (XfsRelation)xfsObject );
        break;
      }
      case 3: // delta link
      {
        result = new PcdDeltaLinkTransportAdapter( trasactionHandle, rootXfsObject, (XfsDeltaLink)xfsObject );
        break;
      }
      case 4: // link ref
      {
        result = new PcdLinkRefTransportAdapter( trasactionHandle, rootXfsObject, (XfsLinkRef)xfsObject );
        break;
      }
      default:
      {
        // For example, type 5 ends here with the message "...unknown XFS type: 5" and no adapter
        // is created.
        throw new NamingException( "PcdTransportAdapterFactory.getObjectTransportAdapter(): unknown XFS type: "+xfsType );
      }
    }

    // This is reached only after a case has assigned result, so result is never null here.
    result.setEnvironment( environment );

    return result;
  }
}
