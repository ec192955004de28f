/*
 * Records the units touched by a transaction into change recording just before the transaction
 * completes. As tree-1 objects join the transaction, addModifiedUnit maps each to its unit and
 * ignores units the proxy does not record. It snapshots a unit's current version once, unless that
 * version is checked out, and keeps one RecordingInfo per unit. At beforeCompletion,
 * updateModifiedUnitsMap sets each unit's modification type and drops unchanged units with their
 * snapshots. recordTransaction then checks out or saves each remaining unit in one lazily created
 * session. addingParameterToTransaction freezes the changelist, operation and reporting user once
 * set.
 */
package com.torberel.portal.pcd.gl.cr;

import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.sap.portal.pcd.cr.IChangeRecordingSession;
import com.sap.portal.pcd.cr.IPcdChangeList;
import com.sap.portal.pcd.cr.IPcdObjectVersion;
import com.sap.portal.pcd.cr.TextLocalePair;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.version.VersionStorageManager;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionModificationEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkLoopException;
import javax.naming.LinkRef;
import javax.naming.MalformedLinkException;
import javax.naming.NamingException;

/**
 * This class provides recording capabilities for a transaction handle.
 */
public class RecordedTransactionHandle extends AbstractTransactionListener {
	
	/**
	 * Per-unit data handed to the change-recording session; modifType stays 0 until
	 * updateModifiedUnitsMap sets 1, 2 or 3, and a unit left at 0 is skipped by recordTransaction.
	 */
	private class RecordingInfo{
		
		private Locale masterLocale = null;
		private String title = null;
		private String oclass = null;
		private int modifType;
		/**
		 * True once storeCurrentVersion saved a snapshot, so the snapshot can be deleted if the
		 * unit ends up unmodified.
		 */
		private boolean storedCurrentVersion = false;
		/**
		 * Set whenever a modification type is assigned; units where it stays false are removed
		 * from the map and not recorded.
		 */
		private boolean isModifiedInTx = false;
		
		public RecordingInfo(){
			
		}
		
		public void setMasterLocale(Locale masterLocale){
			this.masterLocale = masterLocale;
		}

		public void setTitle(String title){
			this.title = title;
		}
		
		public void setOclass(String oclass){
			this.oclass = oclass;
		}
		
		public Locale getMasterLocale(){
			return masterLocale;
		}
		
		public String getTitle(){
			return title;
		}
		
		public String getOclass(){
			return oclass;
		}
		
		public void setModifType(int modifType){
			this.modifType = modifType;
		}
		
		public void setStoredCurrentVersion(boolean storedCurrentVersion){
			this.storedCurrentVersion = storedCurrentVersion;
		}
		
		public int getModifType(){
			return modifType;
		}
		
	}

    /**
     * Created on first use by getCrSession for the reporting user of that transaction and reused
     * for every later call on this listener.
     */
    private IChangeRecordingSession changeRecordingSession = null;
    /**
     * Keyed by unit name, so several objects of one unit share a single entry and a single stored
     * version.
     */
    private Map<PcdName,RecordingInfo> modifiedRecordedUnits = new HashMap<PcdName,RecordingInfo>();

    public void beforeCompletion(TransactionHandle transactionHandle) throws Exception {
	    recordTransaction(transactionHandle);
    }
    
    public void addingObjectToTransaction(TransactionHandle transactionHandle, XfsObject xfsObject, boolean deleted ){
    	// Objects with any other tree id are ignored and never reach the recording map.
    	if (xfsObject.getTreeId()==1){
    		addModifiedUnit(transactionHandle,xfsObject,deleted);
    	}
    }
    
    private void addModifiedUnit(TransactionHandle transactionHandle, XfsObject xfsObject, boolean deleted){
    	
    	XfsObject xfsObj = xfsObject;
    	PcdName actParent = xfsObject.getName().getParentName();
    	
		// Boolean.valueOf is false for null or any text other than "true" in any case, so
		// recording stays on unless this parameter is set to true.
		if (Boolean.valueOf((String)transactionHandle.getParameter("com.sap.portal.pcd.cr.disableRecording")).booleanValue()) {
			return;
		}
    	
    	Context ctx = null;
    	PcdName unitName = null;
    	try {
			try{
				// An object with no parent name is skipped before any lookup.
				if (actParent == null){
					return;
				}
				unitName = xfsObj.getUnit().getPcdNameInNamespace(transactionHandle);
				IChangeRecordingProxy crProxy = PlFactory.getInstance().getCrProxy();
	   			// Units that are not recorded stop here, so they get neither a snapshot nor a map
	   			// entry.
	   			if (!crProxy.isRecorded(unitName)) {
	   				return;
	   			}
				// The lookup goes through a fresh root context opened as the service user;
				// ordinary units resolve to a context.
				ctx = (Context)getPcdRoot().lookup(unitName);
			}catch(LinkLoopException exLL){
				
			}catch(MalformedLinkException exML){
				ctx = null;
			}
			// After a link loop or a malformed link, ctx is null and the unit is described as a
			// LinkRef.
			RecordingInfo recInfo = null;
			if (ctx != null && ctx instanceof IPcdContext){
				recInfo = getRecordingInfo((IPcdContext)ctx,unitName);
				// Deleted objects are filled at once, because updateModifiedUnitsMap later refills
				// only units whose type is not 3.
				if (deleted){
					fillRecordingInfo(recInfo,xfsObj,transactionHandle);
				}
			}else{
				recInfo = getLinkRefRecordingInfo(unitName);
			}
			
			// Only the first object of a unit triggers the snapshot; later objects of the same
			// unit find the existing entry.
			if (modifiedRecordedUnits.get(unitName)==null){
				storeCurrentVersion(transactionHandle, unitName, recInfo);
				modifiedRecordedUnits.put(unitName,recInfo);
			}
		} catch (NamingException e) {
			throw new PcdRuntimeException("RecordedTransactionHandle#addModifiedUnit failed", e);
		}
   	
    }
    
	private RecordingInfo getLinkRefRecordingInfo(PcdName unitName){
		RecordingInfo recInfo = modifiedRecordedUnits.get(unitName);
		if (recInfo==null){
			recInfo = new RecordingInfo();
			
			recInfo.setMasterLocale(null);
			recInfo.setOclass(LinkRef.class.getName());
			// The last name segment serves as title, with the LinkRef class name and no master
			// locale.
			recInfo.setTitle(unitName.get((unitName.size() - 1)));
			
		}
		return recInfo;
	}

    
	/**
	 * The object class attribute is read unconditionally. The locale falls back from the unit's
	 * OriginalLocale to the PCD default and then to an empty locale. The title falls back from the
	 * master-locale value to the neutral value and then to the atomic name.
	 */
	private void fillRecordingInfo(RecordingInfo recInfo, XfsObject xfsObj, TransactionHandle transactionHandle) throws NamingException{
		IPcdAttributes attrs = xfsObj.getAttributes(transactionHandle, true);
		IPcdAttribute oclassAttr = (IPcdAttribute) attrs.get("com.sap.portal.pcd.gl.ObjectClass");
		String oclass = (String) oclassAttr.get();
		
		/* master locale */
		Locale origLocale = null;
		IBasicUnit unit = xfsObj.getUnit();
		IPcdAttributes unitAttrs = unit.getUnitAttributes(transactionHandle, true);
		IPcdAttribute origLocaleAttr = (IPcdAttribute) unitAttrs.get("com.sap.portal.pcd.unit.OriginalLocale");
		if (origLocaleAttr != null) {
			origLocale = (Locale) origLocaleAttr.get();
		}
		if (origLocale == null) {
			origLocale = Pcd.getInstance().getPcdUtils().getDefaultLocale();
		}
		if (origLocale == null) {
			origLocale = new Locale("", "");
		}
		
		/* title */
		String title = null;
		IPcdAttribute titleAttr = (IPcdAttribute) attrs.get("com.sap.portal.pcm.Title");
		if (titleAttr != null) {
			title = titleAttr.get(origLocale);
			if (title == null || title.trim().length() == 0) {
				title = titleAttr.get(new Locale("")); // fall back to the language-neutral title
			}
		}
		// A title made only of spaces counts as missing, just like null.
		if (title == null || title.trim().length() == 0) {
			title = xfsObj.getAtomicName();
		}
		
		recInfo.setMasterLocale(origLocale);
		recInfo.setOclass(oclass);
		recInfo.setTitle(title);
		}

    private RecordingInfo getRecordingInfo(IPcdContext pcdCtx,PcdName unitName) throws NamingException{
    	RecordingInfo recInfo = modifiedRecordedUnits.get(unitName);
    	if (recInfo == null){
    		recInfo = new RecordingInfo();
    	}
		return recInfo;	
    }
    
    private void recordTransaction(TransactionHandle transactionHandle) throws NamingException {

		// Even when nothing was collected, clearStoredVersions runs so that no snapshot of an
		// unmodified unit survives the transaction.
		if (Boolean.valueOf((String)transactionHandle.getParameter("com.sap.portal.pcd.cr.disableRecording")).booleanValue()
			|| modifiedRecordedUnits.size()==0) {
			clearStoredVersions();
			return;
		}
		
		// Must run before the loop: it sets modification types, removes unmodified units and
		// refreshes the info of the rest.
		updateModifiedUnitsMap(transactionHandle);
		
		IChangeRecordingSession crSession = getCrSession(transactionHandle);
		IPcdChangeList changelist = null;
		String changeListId = (String) transactionHandle.getParameter("com.sap.portal.pcd.cr.changelistId");
		if (changeListId != null) {
            // Without a changelistId parameter the changelist stays null and is passed as null to
            // every checkout.
            changelist = crSession.getChangeList(changeListId);
		}
		
		// A change operation groups entries only when more than one unit remains; its id is stored
		// on the transaction, where addingParameterToTransaction then rejects any different id.
		if (modifiedRecordedUnits.size() > 1){ 
			String operationId = (String)transactionHandle.getParameter("com.sap.portal.pcd.cr.changeOperationId");
			if (operationId == null) {
				operationId = crSession.createChangeOperation(new TextLocalePair[] { new TextLocalePair("PCD Transaction Operation", Locale.ENGLISH ) });
				transactionHandle.addParameter("com.sap.portal.pcd.cr.changeOperationId", operationId);
			}
		}
		for (PcdName name : modifiedRecordedUnits.keySet()) {
			try {
				RecordingInfo recInfo = modifiedRecordedUnits.get(name);
				Integer modifType = recInfo.getModifType();
                switch(modifType){
                case 1: // addition
                	crSession.checkoutForAdd(name, recInfo.getTitle(), recInfo.getMasterLocale(), recInfo.getOclass(), changelist,
							transactionHandle.getParameters());
                	break;
                case 2: // modification
					IPcdObjectVersion objVersion = crSession.getObjectVersion(name);
					IPcdObjectVersion.ModificationType objVersionModifType;
					// A unit with no version yet counts as NONE and is checked out for edit; a
					// version with any other modification type is saved instead of checked out
					// again.
					if(objVersion != null){
						objVersionModifType = objVersion.getModificationType(); 
					}else{
						objVersionModifType = IPcdObjectVersion.ModificationType.NONE;
					}
					if (objVersionModifType.equals(IPcdObjectVersion.ModificationType.NONE)) {
						crSession.checkoutForEdit(name, recInfo.getTitle(), recInfo.getMasterLocale(), recInfo.getOclass(), changelist,
								transactionHandle.getParameters());
					}else{
						crSession.saveObjectVersion(name, recInfo.getTitle(), recInfo.getMasterLocale(), recInfo.getOclass(), changelist,
							transactionHandle.getParameters());
					}
                	break;
                case 3: // deletion
                    crSession.checkoutForDelete(name, recInfo.getTitle(), recInfo.getMasterLocale(), recInfo.getOclass(), changelist,
						        					transactionHandle.getParameters());
                	break;
                // Units still at type 0 are passed over without any change-recording call.
                default:
                	break;
                }
   		     	} catch (PcdChangeRecordingException e) {
				// The first failing unit aborts the loop, so the units after it are not recorded.
				throw new PcdRuntimeException("beforeCompletion failed: " + e.getMessage(), e);
			}
		}
    }
    
    private PcdName getUnitName(PlObject plObj, TransactionHandle transactionHandle) throws NamingException {
		XfsObject xfsObj = null;

		PcdName unitName = null;

		// Cloned because the loop below removes segments from parentName and must not alter the
		// object's own parent name.
		PcdName parentName = (PcdName) plObj.getParentName().clone();
		String atomicName = plObj.getAtomicName();

		Object cachedObject = transactionHandle.getFromCache(1, parentName, atomicName);

		// A cached entry that is not an XfsObject makes the object's own name the unit name.
		if (cachedObject != null && (!(cachedObject instanceof XfsObject))) {
			unitName = plObj.getName();
		} else {
			xfsObj = (XfsObject) cachedObject;

			// walk up the parent chain until a cached object is found
			while (xfsObj == null) {
				// Each pass moves up one level: for a/b/c with c not cached, the next lookup is
				// parent a with atomic name b.
				atomicName = (String) parentName.remove(parentName.size() - 1);
				xfsObj = (XfsObject) transactionHandle.getFromCache(1, parentName, atomicName);
			}

			unitName = xfsObj.getUnit().getPcdNameInNamespace(transactionHandle);
		}
		return unitName;
    }
    
    private void updateModifiedUnitsMap(TransactionHandle transactionHandle) throws NamingException{
    	if (modifiedRecordedUnits.size()>0){
    		// With no modification entries, only the snapshots are cleaned up; the method returns
    		// before unmodified units are removed from the map.
    		if (!transactionHandle.hasModificationEntries()){
    			clearStoredVersions();
    			return;
    		}
    		for (TransactionModificationEntry modifEntry : transactionHandle.getModificationEntries()) {
				PlObject plObj = modifEntry.getPlObject();

				// Entries whose namespace value is not 0 are skipped.
				if (plObj.getNamespaceIntVal() != 0) {
					continue;
				}

				PcdName unitName = getUnitName (plObj, transactionHandle);
			
				if (unitName == null) {
					throw new PcdRuntimeException(
							"recordTransaction: unit name not found for object: " + modifEntry.getPlObject().getNameForTrace());
				}
		
				RecordingInfo unitRecordingInfo = modifiedRecordedUnits.get(unitName);
				// Objects of units that addModifiedUnit did not collect are ignored.
				if (unitRecordingInfo == null) {
					continue;
				}
				
				// derive the unit's modification type (1 addition, 2 modification, 3 deletion) from the entry
				int modOp = modifEntry.getHeaderModOp();
				// A whole-unit deletion sets type 3 whatever was set before, unless the header
				// operation is 4.
				if (modOp != 4 && modifEntry.isDeleteWholeUnit()) {
					unitRecordingInfo.setModifType(3);
					unitRecordingInfo.isModifiedInTx = true;
				} else if (plObj.isSubtreeSegmentRoot()) {
					if (modOp == 1) {
						unitRecordingInfo.setModifType(1);
						unitRecordingInfo.isModifiedInTx = true;
					} else if (unitRecordingInfo.getModifType() == 0) {
						if (modOp == 2 || modOp == 4) {
							unitRecordingInfo.setModifType(2);
							unitRecordingInfo.isModifiedInTx = true;
						} else if (modOp == 0 && hasAttributeModifications(modifEntry)) {
							unitRecordingInfo.setModifType(2);
							unitRecordingInfo.isModifiedInTx = true;
						}
					}
				} else if (!plObj.isSubtreeSegmentRoot() && !plObj.isInSubtreeSegment()) {
					if (modOp == 1) {
						unitRecordingInfo.setModifType(1);
						unitRecordingInfo.isModifiedInTx = true;
					} else if (modOp == 3) {
						unitRecordingInfo.setModifType(3);
						unitRecordingInfo.isModifiedInTx = true;
	    			} else if (unitRecordingInfo.getModifType() == 0) {
						if (modOp == 2
								|| modOp == 4) {
							unitRecordingInfo.setModifType(2);
							unitRecordingInfo.isModifiedInTx = true;
						} else if (modOp == 0 && hasAttributeModifications(modifEntry)) {
							unitRecordingInfo.setModifType(2);
							unitRecordingInfo.isModifiedInTx = true;
						}
					}
				} else if (unitRecordingInfo.getModifType() == 0) {
					unitRecordingInfo.setModifType(2);
					unitRecordingInfo.isModifiedInTx = true;
				}
			}
    	}
    	
    	// versions stored for units that were not modified in the transaction are deleted
    	List<PcdName> unmodifiedUnits = new ArrayList<PcdName>();
    	VersionStorageManager versionStorageManager = VersionStorageManager.getInstance();
		for (PcdName name : modifiedRecordedUnits.keySet()) {
			RecordingInfo recInfo = modifiedRecordedUnits.get(name);
			if (!recInfo.isModifiedInTx){
            	unmodifiedUnits.add(name);
            	if (recInfo.storedCurrentVersion){
    	    		versionStorageManager.deleteObjectVersion(name.toString());
            	}
    			continue;
    		}
			// Deleted units keep the info filled in addModifiedUnit; all others are refilled from
			// the object as the transaction now holds it.
			if (recInfo.getModifType() == 3){
				continue;
			}
	    	// The unit object is read from the tree-1 cache by its parent prefix and last segment.
	    	XfsObject xfsObj = (XfsObject)transactionHandle.getFromCache(1, (PcdName)name.getPrefix(name.size() -1), name.get(name.size() -1));
	    	RecordingInfo unitRecordingInfo = modifiedRecordedUnits.get(name);
			if (unitRecordingInfo == null) {
				continue;
			}	
	    	fillRecordingInfo( unitRecordingInfo,  xfsObj,  transactionHandle);
		}	
		// Removal is done after the loop because removing keys while iterating the HashMap's
		// keySet would make the iterator fail.
		for (PcdName pcdName : unmodifiedUnits){
			modifiedRecordedUnits.remove(pcdName);
		}
	}
    
    private boolean hasAttributeModifications(TransactionModificationEntry modifEntry) {
        boolean attrsModified = false;
        TransactionModificationEntry.AttrOperations generalAttrMap = modifEntry.getUnitAttrOperations();
        // Unit attribute operations are checked first; only when there are none are the general
        // operations for delta link types 0 to 2 examined.
        if (generalAttrMap != null && generalAttrMap.size() > 0) {
            attrsModified = true;
        }
        if(!attrsModified) {
            for (int deltaLinkType = 0; deltaLinkType < 3; deltaLinkType++){
                  generalAttrMap = modifEntry.getGeneralAttrOperations(deltaLinkType);
                  if (generalAttrMap != null && generalAttrMap.size() > 0) {
                    attrsModified = true;
                  }
            }
        }
        return attrsModified;
    }
    private void clearStoredVersions() throws NamingException{
    	VersionStorageManager versionStorageManager = VersionStorageManager.getInstance();
		for (PcdName name : modifiedRecordedUnits.keySet()) {
    		RecordingInfo recInfo = modifiedRecordedUnits.get(name);
    		// Only snapshots of units not marked modified are deleted; marked units keep theirs.
    		if (recInfo.storedCurrentVersion && !recInfo.isModifiedInTx){
	    		versionStorageManager.deleteObjectVersion(name.toString());
    		}
    	}	
    }
    
    private void storeCurrentVersion(TransactionHandle transactionHandle, PcdName name, RecordingInfo recInfo) throws NamingException {
		VersionStorageManager versManager = VersionStorageManager.getInstance();
		IPcdObjectVersion objectVersion = getCrSession(transactionHandle).getObjectVersion(name);
		// A snapshot is taken only when the unit has no version or its version is not checked out,
		// and it is stored under the reporting user.
		if (objectVersion == null || !objectVersion.isCheckedOut()) {
            versManager.storeObjectVersion(name.toString(), transactionHandle.getReportingUserId());
            recInfo.setStoredCurrentVersion(true);
		}
    }

    private IChangeRecordingSession getCrSession(TransactionHandle transactionHandle) throws NamingException {
    	if (changeRecordingSession == null){
	    	IChangeRecordingProxy crProxy = PlFactory.getInstance().getCrProxy();
            // The session is bound to the reporting user of the first transaction that needs it.
            changeRecordingSession = crProxy.getChangeRecordingSession(transactionHandle.getReportingUserId(), Locale.ENGLISH);
    	}
    	return changeRecordingSession;
    }

   	private IPcdContext getPcdRoot() throws NamingException {
   		// Each call builds a new initial context on the PCD root, authenticated as the service
   		// user and requesting the persistency aspect.
   		Hashtable env = new Hashtable();
   		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
   		env.put(Context.SECURITY_PRINCIPAL, getServiceUser());
   		env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcd.gl.PersistencyAspect");
   		
   		InitialContext initCtx = new InitialContext(env);
   		return (IPcdContext) initCtx.lookup("");
   	} 

   	private Object getServiceUser() throws NamingException {
   		Object serviceUser = Pcd.getInstance().getServiceUser();
   		if (serviceUser == null) {
   			// Falls back to the configured system user name when no service user is set.
   			return GlConfiguration.getInstance().getSystemUserName();
   		} else {
   			return serviceUser;
   		}	
   	} 

    public void addingParameterToTransaction(TransactionHandle transactionHandle, String key,
            Object newValue, Object oldValue) {
        // Each of the three keys may be set again only with an equal value; a different value
        // after a non-null one throws IllegalArgumentException, while a first value is accepted.
        if (key != null && key.equals("com.sap.portal.pcd.cr.changeOperationId")) {
            String exisitngValue = (String) oldValue;
            if (exisitngValue != null && !exisitngValue.equals(newValue)) {
                throw new IllegalArgumentException("TransactionHandle#addParameter failed: only one bundle is allowed in a single transaction");
            }
        }
        if (key != null && key.equals("com.sap.portal.pcd.cr.changelistId")) {
        	String exisitngValue = (String) oldValue;
        	if (exisitngValue != null && !exisitngValue.equals(newValue)) {
                throw new IllegalArgumentException("TransactionHandle#addParameter failed: only one changelist is allowed in a single transaction");
        	}
        }
        if (key != null && key.equals("com.torberel.portal.pcd.gl.reporting_principal")) {
        	Object exisitngValue = oldValue;
        	if (exisitngValue != null && !exisitngValue.equals(newValue)) {
                throw new IllegalArgumentException("TransactionHandle#addParameter failed: only one reporting user is allowed in a single transaction");
        	}
        }
    }

}
