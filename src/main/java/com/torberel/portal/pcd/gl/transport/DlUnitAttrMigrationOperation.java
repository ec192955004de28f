package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * This {@link IPostImportOperation} checks whether the unit attributes listed in {@link #MIGRATION_UNIT_ATTR_IDS}
 * are set for a delta-link. If some of them are missing, it follows the chain of delta-link targets until all of
 * them are found or a dangling delta-link is reached, and copies the attributes found in the chain to the
 * delta-links it passed.
 */
public class DlUnitAttrMigrationOperation implements IPostImportOperation {


    /**
     * The unit attribute IDs for which this {@link IPostImportOperation} should check the target DLs.
     */
    public final static String[] MIGRATION_UNIT_ATTR_IDS = {"com.sap.portal.pcd.unit.OriginalLocale", "com.sap.portal.pcd.unit.Domain", "com.sap.portal.pcd.unit.Collection"};

    private XfsDeltaLink xfsDeltaLink = null;

    private String processId = null;

    /**
     * Creates an instance of {@link DlUnitAttrMigrationOperation}.
     * 
     * @param aProcessId The processId of the {@link ITransportProcess} for which this {@link IPostImportOperation} is executed.
     * @param anXfsDeltaLink The delta-link for which this {@link DlUnitAttrMigrationOperation} should be executed.
     */
    public DlUnitAttrMigrationOperation(String aProcessId, XfsDeltaLink anXfsDeltaLink) {
        super();
        this.processId = aProcessId;
        this.xfsDeltaLink = anXfsDeltaLink;
    }
    
    
    /**
     * @see com.torberel.portal.pcd.gl.transport.IPostImportOperation#getProcessId()
     */
    public String getProcessId() {
        return this.processId;
    }

    
    /**
     * @see com.torberel.portal.pcd.gl.transport.IPostImportOperation#execute
     */
    public void execute(TransactionHandle aTxHandle, int anXfsTxOperation) throws NamingException {
        //check value of tagged unit attributes
        Set<String>attrIdsToMigrate = new HashSet<String>();
        // Collects the IDs that are absent on the delta-link itself; only these are looked up
        // along the target chain.
        PlAttributes unitAttrs = this.xfsDeltaLink.getUnitAttributes(aTxHandle, true);
        for (int i = 0; i < MIGRATION_UNIT_ATTR_IDS.length; i++) {
            Attribute attr = unitAttrs.get(MIGRATION_UNIT_ATTR_IDS[i]);
            if (attr == null) {
                attrIdsToMigrate.add(MIGRATION_UNIT_ATTR_IDS[i]);
            }
        }
        //start recursion if any of these unit attributes are missing
        if (!attrIdsToMigrate.isEmpty()) {
            XfsDeltaLink recursionDl = this.xfsDeltaLink;
            // This list collects the items for the delta-link itself; see
            // migrateDlUnitAttrsRecursively for how it accumulates.
            List<ModificationItem> modItemList = new ArrayList<ModificationItem>();
            this.migrateDlUnitAttrsRecursively(aTxHandle, recursionDl, attrIdsToMigrate, modItemList);
        } else if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {
            PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(), this.getClass().getName() + ".execute: DL unit" +
                                                                                                           " attribute migration not necessary for " + this.xfsDeltaLink.getName());
        }
    }
    
    private void migrateDlUnitAttrsRecursively(TransactionHandle aTxHandle, XfsDeltaLink aMigrationDl, Set<String> anAttrIdsToMigrate, List<ModificationItem> aModItemList) throws NamingException {
        // A null unit root means the delta-link is dangling, so nothing is written for this link
        // and the trace at level 4 records it.
        XfsContext directTarget = aMigrationDl.dlGetUnitRootOfTarget(aTxHandle);
        //is this delta-link dangling?
        if (directTarget != null) {
            //search for the unit attributes on the direct target
            PlAttributes unitAttrs = directTarget.getUnitAttributes(aTxHandle, true);
            Iterator<String> attrIdIter = anAttrIdsToMigrate.iterator();
            while (attrIdIter.hasNext()) {
                String attrId = attrIdIter.next();
                Attribute attribute = unitAttrs.get(attrId);
                if (attribute != null) {
                    // REPLACE_ATTRIBUTE overwrites any value the source link might hold, so the
                    // same item can be applied to every link passed in the chain.
                    aModItemList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
                    // Removing the ID here shrinks the shared set, so deeper links are only
                    // searched for attributes still missing and the nearest target in the chain
                    // wins.
                    attrIdIter.remove();
                    if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {
                        PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(), this.getClass().getName() + 
                                                                                                                        ".migrateDlUnitAttrsRecursively:" + 
                                                                                                                        " found attribute for source DL " +
                                                                                                                        aMigrationDl.getName() +
                                                                                                                        " in target DL " + directTarget.getName() +
                                                                                                                        ": \"" + attribute + "\"");
                    }
                }
            }
            //continue with the target if it is a delta-link itself
            if (!anAttrIdsToMigrate.isEmpty() && directTarget.getXfsType() == 3) {
                List<ModificationItem> targetModItemList = new ArrayList<ModificationItem>();
                this.migrateDlUnitAttrsRecursively(aTxHandle, (XfsDeltaLink) directTarget, anAttrIdsToMigrate, targetModItemList);
                aModItemList.addAll(targetModItemList);
            }
            // The write goes into a transaction copy of the link, not the object that was read.
            // This runs after the recursion returns, so the deepest link is modified first and
            // each link gets every item gathered from its own target downwards.
            XfsObject persistentMigrationDl = aTxHandle.cloneAndPutIntoTransactionCache(aMigrationDl);
            // Each link has its own list, into which the items found for the links it leads to
            // are merged, so an outer link also receives them. An empty array is passed when
            // nothing was found.
            persistentMigrationDl.modifyUnitAttributes(aTxHandle, aModItemList.toArray(new ModificationItem[0]), true);
            // The set is shared as well, so the attributes reported here are the ones missing in
            // the whole remaining chain, not just at this link.
            if (!anAttrIdsToMigrate.isEmpty() && PcdGlTransportManager.getTrace().levelIsActive(2, PcdGlTransportManager.getTraceLocation())) {
                StringBuffer traceText = new StringBuffer(100 + anAttrIdsToMigrate.size()*20);
                traceText.append(this.getClass().getName()).append(".migrateDlUnitAttrsRecursively: the following unit attributes could not be migrated for delta-link ");
                traceText.append(aMigrationDl.getName()).append(", because they were not set in the delta-link chain: ");
                Iterator<String> missingAttrsIter = anAttrIdsToMigrate.iterator();
                while (missingAttrsIter.hasNext()) {
                    String attrID = missingAttrsIter.next();
                    traceText.append(attrID);
                    if (missingAttrsIter.hasNext()) {
                        traceText.append(", ");
                    }
                }
                PcdGlTransportManager.getTrace().message(2, PcdGlTransportManager.getTraceLocation(), traceText.toString());
            }
        } else if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {
            PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(), this.getClass().getName() + 
                                                                                                            ".migrateDlUnitAttrsRecursively: delta-link is" +
                                                                                                            " dangling: " + aMigrationDl.getName());
        }
        
    }

   
    /** 
     * Returns a string representation of this {@link DlUnitAttrMigrationOperation}.
     */
    public String toString() {
        return this.getClass().getName() + ": " + this.processId + ": " + this.xfsDeltaLink.getName();
    }



}
