package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.XfsRelation;
import com.torberel.portal.pcd.gl.xml.PcdXmlAttributes;
import com.torberel.portal.pcd.pl.PlRelation;
import com.torberel.portal.pcd.pl.PlRelationLinkType;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ITransportDataInput;

import javax.naming.NamingException;

/**
 * Transport adapter for relations: exports source and target names and, on import, creates the
 * relation or reuses a delta-link's target bone.
 */
public class PcdRelationTransportAdapter extends PcdContextTransportAdapter {

    public PcdRelationTransportAdapter(TransactionHandle trasactionHandle, XfsObject root, XfsRelation relation) throws NamingException {
        super(trasactionHandle, root, relation);
        TAG_NAME = PcdGlTransportManager.RELATION_TAG;
    }

    public PcdRelationTransportAdapter(TransactionHandle transactionHandle, ITransportDataInput aDataInput, IImportDescriptor aImportDescriptor, PcdTransportTextData aTextData, PcdTransportVersion aVersion, UnitAttributesCollector aUnitAttributesCollector, IImportModifier importModifier) {
        super(transactionHandle, aDataInput, aImportDescriptor, aTextData, aVersion, aUnitAttributesCollector, importModifier);
        TAG_NAME = PcdGlTransportManager.RELATION_TAG;
    }

    protected PcdXmlAttributes getXmlAttributes(PcdTransportData binaryData) throws NamingException {
        PcdXmlAttributes xmlAttributes = super.getXmlAttributes(binaryData);
        XfsRelation relation = (XfsRelation)pcdObject;
        RelationAnchor ra = relation.getSource();
        // Either end may be missing; its XML attribute is then left out.
        if (ra != null) {
            String linkSource = ra.getNodeName();
            xmlAttributes.addAttribute(PcdGlTransportManager.SOURCE_ATTRIBUTE_TAG, linkSource);
        }
        ra = relation.getTarget();
        if (ra != null) {
            String linkTarget = ra.getNodeName(); 
            xmlAttributes.addAttribute(PcdGlTransportManager.TARGET_ATTRIBUTE_TAG, linkTarget);
        }
        
        return xmlAttributes;
    }

    protected void createPcdObject() throws NamingException {
        String targetName = startTagXmlAttributes.getValue(PcdGlTransportManager.TARGET_ATTRIBUTE_TAG);
        if(importModifier != null) { // adapt target name via the import modifier:
            // Target and source are passed through the modifier separately, each with the object's
            // own name.
            targetName = importModifier.updateRelationTargetName(targetName, nameInNamespaceString);
        }
        RelationAnchor targetAnchor = new RelationAnchor(targetName, 1);

        String sourceName = startTagXmlAttributes.getValue(PcdGlTransportManager.SOURCE_ATTRIBUTE_TAG);
        if(importModifier != null) { // adapt source name via the import modifier:
            sourceName = importModifier.updateRelationSourceName(sourceName, nameInNamespaceString);
        }
        RelationAnchor sourceAnchor = new RelationAnchor(sourceName, 1);

        // Unlike the link reference, the relation is created with asUnit false and is not cached
        // here; initPcdObject caches it afterwards.
        pcdObject = parentContext.createChildAndNotifyAtomicName(transactionHandle, atomicName, (byte) 2, objectClass, getPlAttributesArray(), Integer.MAX_VALUE, sourceAnchor, targetAnchor, false, null);
        pcdObject.transportSetDeltaLinkState(transactionHandle, getDeltaLinkStateForPersistence());
    }

    /* Sets the source and target anchors from the start tag attributes
	  * for each end of this relation that is not a hard link.
	  */
    protected void setObjectAttributes() throws NamingException{
        XfsRelation xfsRelation = (XfsRelation)pcdObject;
        PlRelation plRelation = xfsRelation.getPlRelation();
        // Hard-linked ends keep their anchors; only soft ends are reset from the document, after
        // passing them through the import modifier.
        if (! PlRelationLinkType.HARD_LINK.equals(plRelation.getSourceLinkType()) ) {
            String sourceName = startTagXmlAttributes.getValue(PcdGlTransportManager.SOURCE_ATTRIBUTE_TAG);
            if(importModifier != null) { // adapt source name via the import modifier:
                sourceName = importModifier.updateRelationSourceName(sourceName, nameInNamespaceString);
            }
            RelationAnchor sourceAnchor = new RelationAnchor(sourceName, 1);
            xfsRelation.setSourceSoft(transactionHandle,sourceAnchor,false);
        }
        if (! PlRelationLinkType.HARD_LINK.equals(plRelation.getTargetLinkType())) {
            String targetName = startTagXmlAttributes.getValue(PcdGlTransportManager.TARGET_ATTRIBUTE_TAG);
            if(importModifier != null) { // adapt target name via the import modifier:
                targetName = importModifier.updateRelationTargetName(targetName, nameInNamespaceString);
            }
            RelationAnchor targetAnchor = new RelationAnchor(targetName, 1);
            xfsRelation.setTargetSoft(transactionHandle,targetAnchor,false);
        }
    }

    /**
     * @see com.torberel.portal.pcd.gl.transport.PcdObjectTransportAdapter#initPcdObject()
     *
     * Creates the relation object, unless it is the target relation of the parent
     * delta-link; in that case the existing target bone of the delta-link is used
     * and its soft anchors are updated.
     */
    protected void initPcdObject() throws NamingException {

    /* this is not the target relation of a delta-link,
     * so the relation object is created now
     */
        if( !atomicName.equals("com.sap.portal.pcd.gl.xfs.dl.Target")) {
            // Only the child named as the delta-link target is treated specially; every other
            // relation is created.
            createPcdObject();
        }
        else {
        /* get the delta-link that is parent of this relation object
         * and use its target bone if it exists
         */
            XfsDeltaLink parentDl = (XfsDeltaLink)parentContext;
            if (parentDl.dlHasBone("com.sap.portal.pcd.gl.xfs.dl.Target")) {
                pcdObject = parentDl.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Target");
                // If no bone exists, pcdObject stays null and endContentHandler will call this
                // method again.
                if (pcdObject != null) {
                    setObjectAttributes();
                }
            }
        }

        // register changed object at transaction handle:
        putObjectIntoTransactionHandleCache();
    }

}
