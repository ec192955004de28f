/*
 * Transports link-reference objects between the content directory and XML. On export,
 * getXmlAttributes adds the link target's node name to the identifying attributes that the base
 * class writes. On import, the base class calls initPcdObject once the start tag has been parsed.
 * That method reads the target back, lets the import modifier rewrite it, and creates the link
 * under the parent context.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.xfs.XfsLinkRef;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xml.PcdXmlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ITransportDataInput;

import javax.naming.NamingException;

/**
 * Class that supports the persistence of a {@link XfsLinkRef} for
 * import/export operations.
 */
public class PcdLinkRefTransportAdapter extends PcdObjectTransportAdapter {

	public PcdLinkRefTransportAdapter(TransactionHandle transactionHandle, XfsObject root, XfsLinkRef linkRef) throws NamingException {
		super(transactionHandle, root, linkRef);
		// The base field initializer sets the object tag, so this must run after super; serialize
		// uses TAG_NAME for both the start and end element.
		TAG_NAME = PcdGlTransportManager.LINKREF_TAG;
	}
	
	public PcdLinkRefTransportAdapter(TransactionHandle transactionHandle, ITransportDataInput aDataInput, IImportDescriptor aImportDescriptor, PcdTransportTextData aTextData, PcdTransportVersion aVersion, UnitAttributesCollector aUnitAttributesCollector, IImportModifier importModifier) {
		super(transactionHandle, aDataInput, aImportDescriptor, aTextData, aVersion, aUnitAttributesCollector, importModifier);
		TAG_NAME = PcdGlTransportManager.LINKREF_TAG;
	}
	
	
	protected PcdXmlAttributes getXmlAttributes(PcdTransportData binaryData) throws NamingException {
		PcdXmlAttributes xmlAttributes = super.getXmlAttributes(binaryData);
		XfsLinkRef linkRef = (XfsLinkRef)pcdObject;
		// Only the target's node name is written, under the same attribute that initPcdObject
		// reads on import.
		String linkTarget = linkRef.getTarget().getNodeName(); 
		xmlAttributes.addAttribute(PcdGlTransportManager.TARGET_ATTRIBUTE_TAG, linkTarget);
		return xmlAttributes;
	}
	
	
	protected void initPcdObject() throws NamingException {
		// startTagXmlAttributes is filled by startContentHandler, so this needs the start tag to
		// have been handled first.
		String targetName = startTagXmlAttributes.getValue(PcdGlTransportManager.TARGET_ATTRIBUTE_TAG);
		if(importModifier != null) { // adapt target name via the import modifier:
			targetName = importModifier.updateLinkRefTargetName(targetName, nameInNamespaceString);
		}
		RelationAnchor targetAnchor = new RelationAnchor(targetName, 1);
		// The attributes array is null if no attributes tag was parsed. The unit option applies
		// only to new objects whose asunit attribute was true.
		pcdObject = parentContext.createChildAndNotifyAtomicName(transactionHandle, atomicName, (byte) 4, objectClass, getPlAttributesArray(), Integer.MAX_VALUE, null, targetAnchor, asUnit && !isUpdated(), null, false);
		// register changed object at transaction handle:
		putObjectIntoTransactionHandleCache();
		// Uses the start tag's delta-link state if present, otherwise the attributes handler's
		// value, otherwise 0.
		pcdObject.transportSetDeltaLinkState(transactionHandle, getDeltaLinkStateForPersistence());
	}
}
