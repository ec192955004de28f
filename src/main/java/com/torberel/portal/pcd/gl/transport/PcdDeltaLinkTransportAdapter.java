package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer;
import com.torberel.portal.pcd.gl.xml.PcdXMLException;
import com.torberel.portal.pcd.gl.xml.PcdXmlAttributes;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ITransportDataInput;

import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * Transport adapter for delta links. On export it writes the link (or, in flatten mode, its
 * virtual tree) together with its bones; on import it creates the link against its target and then
 * writes the imported Modif attributes with the link state.
 */
public class PcdDeltaLinkTransportAdapter extends PcdObjectTransportAdapter
{

	/**
	 * The name of the target bone of the underlying delta link.
	 */
	final static String DL_TARGETRELATION_NAME = "com.sap.portal.pcd.gl.xfs.dl.Target";

	/**
	 * The name of the attribute holding the modification sort string of the underlying delta link.
	 */
	final static String DL_MODIFIED_SORT_STRING_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.ModifSortString";

	/**
	 * Construct a transport adapter for exporting a delta link with <code>rootObject</code> as root
	 * object and <code>deltaLink</code> as the delta link.
	 * 
	 * @param environment
	 *            the transaction handle
	 * @param rootObject
	 *            the root object of the underlying delta link
	 * @param deltaLink
	 *            the delta link to be transported
	 * @throws NamingException
	 */
	public PcdDeltaLinkTransportAdapter(TransactionHandle environment, XfsObject rootObject, XfsDeltaLink deltaLink)
			throws NamingException
	{
		super(environment, rootObject, deltaLink);
		// TAG_NAME is set after the super constructor returns, so the superclass constructor
		// cannot see the delta link tag.
		TAG_NAME = PcdGlTransportManager.DELTALINK_TAG;
	}

	/**
	 * Construct a transport adapter for importing a delta link.
	 * 
	 * @param environment
	 *            the transaction handle
	 */
	public PcdDeltaLinkTransportAdapter(TransactionHandle environment, ITransportDataInput aDataInput,
			IImportDescriptor aImportDescriptor, PcdTransportTextData aTextData, PcdTransportVersion aVersion,
			UnitAttributesCollector aUnitAttributesCollector, IImportModifier importModifier)
	{

		super(environment, aDataInput, aImportDescriptor, aTextData, aVersion, aUnitAttributesCollector, importModifier);
		TAG_NAME = PcdGlTransportManager.DELTALINK_TAG;

	}

	protected PcdXmlAttributes getXmlAttributes(PcdTransportData binaryData) throws NamingException
	{
		// The delta link is exported with its target node name instead of an object class; the
		// class is looked up again from the target on import.
		PcdXmlAttributes xmlAttributes = super.getXmlAttributes(binaryData);
		XfsDeltaLink deltaLink = (XfsDeltaLink) pcdObject;
		RelationAnchor linkAnchor = deltaLink.dlGetTargetAnchor();
		// A link without a target anchor is written without a target attribute.
		if (linkAnchor != null)
		{
			String linkTarget = linkAnchor.getNodeName();
			xmlAttributes.addAttribute(PcdGlTransportManager.TARGET_ATTRIBUTE_TAG, linkTarget);
		}
		// The object class is dropped because initPcdObject derives it from the target rather than
		// reading it from XML.
		xmlAttributes.removeAttribute(PcdGlTransportManager.OBJECTCLASS_ATTRIBUTE_TAG);
		return xmlAttributes;
	}

	/**
	 * Serialize the delta link in export mode. If <code>{@link #isFlattenExport()}</code> is <code>false</code>, just
	 * serialize this delta link; otherwise serialize the virtual tree of this delta link.
	 * 
	 * @see com.torberel.portal.pcd.gl.transport.PcdObjectTransportAdapter#serialize(com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer,
	 *      com.torberel.portal.pcd.gl.transport.PcdTransportData,
	 *      com.torberel.portal.pcd.gl.transport.PcdTransportTextData)
	 */
	public void serialize(ISimpleXMLSerializer structure, PcdTransportData binaryData, PcdTransportTextData textProperties)
			throws NamingException
	{
		if (!isFlattenExport()) //->regular export mode: serialize just this delta link
		{
			super.serialize(structure, binaryData, textProperties);
		}
		else
		//->flatten export mode: serialize virtual tree
		{
			XfsDeltaLink deltaLink = (XfsDeltaLink) pcdObject;
			// A null virtual tree means it could not be built; the link is then left out of the
			// export entirely, with only a trace message at level 4.
			XfsContext vtree = deltaLink.dlGetVirtualTree(null);
			if (vtree != null)
			{
				if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation()))
				{
					PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(),
							"Flatten export mode: serializing virtual tree of delta-link "
							+ deltaLink.getName());
				}
				// The virtual tree is exported through its own adapter, so it appears in place of
				// the delta link, not nested inside it.
				PcdObjectTransportAdapter transportAdapter = PcdTransportAdapterFactory.getObjectTransportAdapter(transactionHandle,
						environment, rootObject, vtree);
				transportAdapter.serialize(structure, binaryData, textProperties);
			}
			else
			{
				//in case of error in vtree building, skip virtual tree export
				if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation()))
				{
					PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(),
							getClass().getName() + ": skipping export of broken delta-link in flatten mode: "
									+ pcdObject.getName());
				}
			}
		}
	}

	/**
	 * Override <code>PcdObjectTransportAdapter#serializeContent()</code>. For delta links, the <code>Modif</code>,
	 * <code>Plus</code> and <code>Target</code> bones are serialized, if present.
	 * 
	 * @see com.torberel.portal.pcd.gl.transport.PcdObjectTransportAdapter#serializeContent(com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer,
	 *      com.torberel.portal.pcd.gl.transport.PcdTransportData,
	 *      com.torberel.portal.pcd.gl.transport.PcdTransportTextData)
	 */
	protected void serializeContent(ISimpleXMLSerializer structure, PcdTransportData binaryData,
			PcdTransportTextData textProperties) throws NamingException
	{
		XfsDeltaLink deltaLink = (XfsDeltaLink) pcdObject;
		// The bones are written in the fixed order Modif, Plus, Target, and each one only if
		// present.
		if (deltaLink.dlHasBone("com.sap.portal.pcd.gl.xfs.dl.Modif"))
		{
			XfsObject foundObject = deltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Modif");
			PcdObjectTransportAdapter transportAdapter = PcdTransportAdapterFactory.getObjectTransportAdapter(transactionHandle,
					environment, rootObject, foundObject);
			transportAdapter.serialize(structure, binaryData, textProperties);
		}
		if (deltaLink.dlHasBone("com.sap.portal.pcd.gl.xfs.dl.Plus"))
		{
			XfsObject foundObject = deltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
			PcdObjectTransportAdapter transportAdapter = PcdTransportAdapterFactory.getObjectTransportAdapter(transactionHandle,
					environment, rootObject, foundObject);
			transportAdapter.serialize(structure, binaryData, textProperties);
		}
		if (deltaLink.dlHasBone(DL_TARGETRELATION_NAME))
		{
			XfsObject foundObject = deltaLink.dlGetBone(DL_TARGETRELATION_NAME);
			PcdObjectTransportAdapter transportAdapter = PcdTransportAdapterFactory.getObjectTransportAdapter(transactionHandle,
					environment, rootObject, foundObject);
			transportAdapter.serialize(structure, binaryData, textProperties);
		}
	}

	/**
	 * Override <code>PcdObjectTransportAdapter.initPcdObject()</code>: initialize this adapter
	 * by creating a delta link object.
	 */
	protected void initPcdObject() throws NamingException
	{
		// DeltaLink specific: get the target relation anchor
		String targetName = startTagXmlAttributes.getValue(PcdGlTransportManager.TARGET_ATTRIBUTE_TAG);
		// The import modifier may rename the target before the anchor is built, for example to
		// follow a relocated namespace.
		if (importModifier != null)
		{
			targetName = importModifier.updateDeltaLinkTargetName(targetName, nameInNamespaceString);
			
		}
		RelationAnchor targetAnchor = new RelationAnchor(targetName, 1);
		String childClass;

		try
		{
			// The new link gets the object class of its target. If the target cannot be resolved
			// for any reason, the class falls back to an empty string so the import can still go
			// on.
			childClass = XfsFactory.getInstance().getRoot(targetAnchor.getTreeId()).lookup(transactionHandle,
					new PcdName(targetAnchor.getNodeName())).getObjectClass();
		}
		catch (Exception e)
		{
			childClass = "";
		}

		// object type 3: delta link
		pcdObject = parentContext.createChildAndNotifyAtomicName(transactionHandle, atomicName, (byte) 3,
				childClass, new PlAttributes[] { new PlAttributes(), null, null }, Integer.MAX_VALUE, null, targetAnchor, // targetAnchor
				false, // createParents
				null, // extStrId
				false // notifyFailure
				);
		// The created link is cached in the transaction handle so that later steps of this
		// transaction find it.
		putObjectIntoTransactionHandleCache();
	}

	/**
	 * Write the imported attributes to the underlying delta link by calling
	 * <code>transportModifyAttributes(transactionHandle, ModificationItem[][], int)</code> together with the
	 * delta link state. Finally, rebuild the virtual tree of this delta link.
	 * @see com.torberel.portal.pcd.gl.transport.PcdTransportAdapter#endContentHandler()
	 */
	public void endContentHandler(String namespaceURI, String localName, String qName) throws PcdXMLException
	{
		// The superclass finishes its handling first, so the Modif bone content has already been
		// read before its attributes are collected here.
		super.endContentHandler(namespaceURI, localName, qName);

		try
		{
			IPcdAttributes[] pcdAttrs = this.getPlAttributesArray();
			ModificationItem[][] modItems;
			// The modifier path is taken only when there are attributes to hand it; otherwise the
			// Modif bone is read directly.
			if (pcdAttrs != null && importModifier != null)
			{
				// let the import modifier update the set of attributes
				List[] modItemsCol = importModifier.updateAttributes(pcdAttrs, nameInNamespaceString, null);
				modItems = getModificationItemArray(modItemsCol);
			}
			else 
			{
				modItems = getModificationItemArray();
			}

			//modify the attributes of super.pcdObject
			int deltaLinkState = getDeltaLinkStateForPersistence();
			// The delta link state goes in as its own argument and is never one of the
			// ModificationItems.
			pcdObject.transportModifyAttributes(transactionHandle, modItems, deltaLinkState);

			//rebuild the virtual tree
			((XfsDeltaLink) pcdObject).dlRebuildVirtualTree(transactionHandle);
		}
		catch (NamingException e)
		{
			throw new PcdXMLException(this
					+ ".endElement(): failed to save attribute or rebuild virtal tree for object "
					+ nameInNamespaceString, e);
		}

	}

	/**
	 * This method is a specialized version of {@link PcdObjectTransportAdapter#getModificationItemArray()}, which
	 *  fills only the first ModificationItem[] entry with 
	 * all attributes of the <code>Modif</code> bone of the underlying delta link object. (The delta link state is
	 * not a part of the ModificationItem[] array, but is passed as an extra parameter to transportModifyAttributes().) 
	 */
	protected ModificationItem[][] getModificationItemArray() throws NamingException
	{
		// There is nothing to read before initPcdObject has created the link.
		if (pcdObject == null)
		{
			return null;
		}
		// Only slot 0 is filled, with every item; slots 1 and 2 stay null. The array size 3
		// matches the array shape transportModifyAttributes expects.
		ModificationItem[][] modificationItemArray = new ModificationItem[3][];

		// This assumes the Modif bone exists; if dlGetBone returns null, the next line throws.
		XfsObject modifRoot = ((XfsDeltaLink) pcdObject).dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Modif");		

		// 0: replace only, 1: add only, 2: remove only
		PlAttributes replaceAttrs = modifRoot.getAttributesDL(0);
		PlAttributes addAttrs = modifRoot.getAttributesDL(1);
		PlAttributes removeAttrs = modifRoot.getAttributesDL(2);

		// The slot is sized to the combined count, for example 2 replace + 1 add + 0 remove gives
		// 3. Items are then written in the order replace, add, remove.
		int allModItemsSize = ((replaceAttrs != null) ? replaceAttrs.size() : 0)
				+ ((addAttrs != null) ? addAttrs.size() : 0) + ((removeAttrs != null) ? removeAttrs.size() : 0);
		modificationItemArray[0] = new ModificationItem[allModItemsSize];

		NamingEnumeration<Attribute> attrEnum = null;
		Attribute attr = null;
		int i = 0;
		if (replaceAttrs != null)
		{
			attrEnum = replaceAttrs.getAll();
			while (attrEnum.hasMore())
			{
				attr = attrEnum.next();
				modificationItemArray[0][i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
			}
		}
		if (addAttrs != null)
		{
			attrEnum = addAttrs.getAll();
			while (attrEnum.hasMore())
			{
				attr = attrEnum.next();
				modificationItemArray[0][i++] = new ModificationItem(DirContext.ADD_ATTRIBUTE, attr);
			}
		}
		if (removeAttrs != null)
		{
			attrEnum = removeAttrs.getAll();
			while (attrEnum.hasMore())
			{
				attr = attrEnum.next();
				modificationItemArray[0][i++] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr);
			}
		}
		return modificationItemArray;
	}

}
