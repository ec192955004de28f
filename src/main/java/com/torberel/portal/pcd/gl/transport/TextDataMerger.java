package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.internal.ITextResource;
import com.torberel.portal.pcd.gl.xfs.IXfsVisitor;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 *	This class merges the content of a PcdTransportTextData object into
 *  a XfsObject tree.
 *  Only the text attributes found in the text data will be updated.
 *  Visited objects that are not inner parts of a unit are put to the transaction handle cache. 
 *
 */
public class TextDataMerger extends PcdGlTransportVisitorBase implements IXfsVisitor {
    
    private ITrace trace = PcdGlTransportManager.getTrace();
    private ILocation loc = PcdGlTransportManager.getTraceLocation();
    
    private TransactionHandle transactionHandle;
    
    private XfsObject unitRootObject;  
    private String unitName;  
    private PcdTransportTextData textData;
    private List<XfsDeltaLink> dlList;
    
    /**
     * Create a new TextDataMerger on the basis of a transport text data object.
     * @param aTransactionHandle the transaction handle
     * @param aUnitRootObject the root of the xfs object tree to merge into
     * @param aTextData the text data object to read from
     */
    public TextDataMerger(TransactionHandle aTransactionHandle, XfsObject aUnitRootObject, PcdTransportTextData aTextData) {        
        this.transactionHandle = aTransactionHandle;            
        this.unitRootObject = aUnitRootObject;
        // The unit name is computed once and reused for every text resource key generated during
        // the traversal.
        this.unitName = aUnitRootObject.getName().toString();
        this.textData = aTextData;
        dlList = new ArrayList<>(); 
    }
    
    /**
     * This call executes the merge by traversing the tree from the unit root.
     */
    public void doMerge() throws NamingException {
        // traverse the subtree
        unitRootObject.traverseSubtree(transactionHandle, this, 2);
        // reinitialize deltalinks in reverse order of discovery
        reInitializeDeltaLinks();
    }
    
    /**
     * @see com.torberel.portal.pcd.gl.xfs.IXfsVisitor#evaluate
     * @see com.torberel.portal.pcd.pl.PlAttribute
     * method is used to merge text data into the given xfs object (use object 
     * parameter)according to transport text data object (use textData variable)
     */
    @Override
    public int evaluate(XfsObject xfsObject, int scope) {
        try {
            if (trace.levelIsActive(4, loc)) {
                trace.message(4, loc, "TextDataMerger.evaluate called for object ", xfsObject, " (", xfsObject.getName().toString(), ")");
            }
            
            IPcdAttributes plAttrs = null;
            IPcdAttribute plAttribute = null;
            String textId = null;
            ITextResource textResource = null;
            // One slot per attribute section 0..2; a slot stays null when that section has no
            // matching text, and getModItems is then called with null.
            PlAttributes[] modAttrsArray = new PlAttributes[3];
            
            // loop on all attribute sections of the xfsObject
            for (int i = 0; i < 3; i++) {
                // Sections are read through the delta-link aware accessor, so inherited attributes
                // are included in the scan.
                plAttrs = xfsObject.getAttributesDL(i);
                // if there are attributes
                if(plAttrs != null && plAttrs.size() > 0) {

                    // loop on all attributes
                    NamingEnumeration attrsEnum = plAttrs.getAll();
                    while (attrsEnum.hasMore()) {
                        plAttribute = (IPcdAttribute) attrsEnum.next();
                        // if it is a text attribute
                        if (PcdAttributeValueType.TEXT.equals(plAttribute.getType())) {
                            // get the unique text ID of the text attribute
                            textId = PcdTransportTextData.generateTextResourceKey(unitName, xfsObject, plAttribute, i);
                            // lookup the text in the textData object
                            NamingEnumeration textResEnum = textData.getTextResources(textId);
                            // Attributes with no resources in the text data are left untouched; an
                            // attribute is rebuilt only when at least one text is found.
                            if (textResEnum.hasMoreElements()) {
                                // create the modified attribute with the ID and ordering of "plAttribute"
                                PlAttribute modAttribute = PlFactory.getInstance().getAttributeFactory().createPlAttribute(plAttribute.getID(), PcdAttributeValueType.TEXT, plAttribute.isOrdered(), false);
                                // loop over text resources of the text attribute
                                while (textResEnum.hasMoreElements()) {
                                    // Each resource adds one locale to the new attribute; if two
                                    // resources share a locale, the later set for that locale
                                    // takes its place.
                                    textResource = (ITextResource) textResEnum.next();
                                    // insert the text into the modified attribute
                                    modAttribute.set(textResource.getLocale(), textResource.getText());
                                }
                                // The section container is created lazily, on the first text
                                // attribute found in that section.
                                if (modAttrsArray[i] == null)
                                    modAttrsArray[i] = new PlAttributes();
                                // put attribute value into modifiable attributes array                            
                                modAttrsArray[i].put(modAttribute);                                  
                            }//if (textResEnum.hasMoreElements())
                        }// if
                    }// while (attrsEnum.hasMore())
                }
            }// for (int i = 0; i < 3; i++)
            
            // modify the attributes
            xfsObject.modifyAttributesDL(transactionHandle,
                    XfsObject.getModItems(1, modAttrsArray[0]),
                    XfsObject.getModItems(1, modAttrsArray[1]),
                    XfsObject.getModItems(1, modAttrsArray[2]),
                    null,
                    false);

            // Caching happens even when nothing was modified; inner parts of a unit are never put
            // into the cache.
            putObjectIntoTransactionHandleCache(xfsObject);

            // if object is a deltalink
            if(xfsObject.getXfsType() == 3)
                //put it into the delta link list
                dlList.add((XfsDeltaLink)xfsObject);
            // The delta link is recorded after its own attributes are merged, so discovery order
            // follows the traversal order.
            return super.evaluate(xfsObject, scope);
            
        } catch (NamingException ne) {
            // Any NamingException during the visit is rethrown unchecked, because evaluate cannot
            // declare checked exceptions; the traversal is aborted.
            throw new PcdRuntimeException("PcdTransportDependenciesDescriptor.evaluate(): catched NamingException", ne);
        }
    }
    
    /**
     * Invoke deltalink reinitialization for the deltalinks that have been found during traversal.
     * The deltalinks are reinitialized in the reverse order in which they were found.
     * 
     * @throws NamingException
     */
    public void reInitializeDeltaLinks() throws NamingException {
        // Start the iterator at the end so the delta links are rebuilt from the last one
        // discovered back to the first.
        ListIterator<XfsDeltaLink> li = dlList.listIterator(dlList.size());
        while(li.hasPrevious()) {
            XfsDeltaLink xfsDeltaLink = li.previous();
            if (trace.levelIsActive(4, loc)) {
                trace.message(4, loc, "TextDataMerger.reInitializeDeltaLinks(): reinitializing  ", xfsDeltaLink.getName());
            }
            // The delta link's virtual tree is rebuilt only after the whole subtree has had its
            // text attributes modified, so each rebuild sees the merged texts.
            xfsDeltaLink.dlRebuildVirtualTree(transactionHandle);
        }
    }
    
    protected void putObjectIntoTransactionHandleCache(XfsObject xfsObjext) throws NamingException {
        // A null object is ignored rather than rejected.
        if (xfsObjext != null && !xfsObjext.isInnerPartOfUnit()) {
            transactionHandle.putIntoCache(xfsObjext);
        }
    }

}
