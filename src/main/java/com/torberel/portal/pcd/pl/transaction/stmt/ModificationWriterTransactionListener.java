/*
 * Turns the modification entries recorded in a transaction into batched persistence statements
 * just before the transaction completes. For each modified object, the header operation decides
 * whether the object's rows are deleted, written from scratch or updated piece by piece. Attribute
 * and unit-attribute operations are then mapped onto create, update and delete batches. These
 * batches are held by one TransactionStatements instance, which is the state shared by all helpers
 * during a write pass. Automatic CreatedAt/CreatedBy/LastChangedAt/LastChangedBy values are first
 * put onto the in-memory object and registered as operations, so the later write steps pick them
 * up. Batches are flushed when the largest one exceeds a fixed size and once more at the end, and
 * the statements are closed whether or not the pass throws.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.pl.HierarchyObjectsTable;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlObjectType;
import com.torberel.portal.pcd.pl.PlObjectTypes;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;
import com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionModificationEntry;

import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidAttributesException;

/**
 * Completion listener without instance fields; every call works only on the transaction handle
 * passed in.
 */
public class ModificationWriterTransactionListener extends AbstractTransactionListener {

	/**
	 * Upper bound for the largest pending batch before an intermediate flush: with 100, a flush
	 * happens once some batch holds 101 entries. The check is only reached after header operations
	 * 0 and 2, because the other cases leave the loop body early with continue.
	 */
	private static final int MAX_BATCH_SIZE = 100;

	/**
	 * Transaction parameter controlling the automatically maintained attributes CreatedAt and CreatedBy (on creation)
	 * and LastChangedAt and LastChangedBy (on creation and change). 
	 * If set to "true", such an attribute is only written when it does not exist yet on the object.  
	 */
	public static final String PRP_KEY_SUPPRESS_UNIT_ATTRS = "com.sap.portal.pcd.pl.suppressUnitAttributes";

	/**
	 * @see com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener#beforeCompletion(com.torberel.portal.pcd.pl.transaction.TransactionHandle)
	 */
	@Override
	public void beforeCompletion(TransactionHandle transactionHandle) throws Exception {
		// Any SQL, naming or runtime exception from the write pass propagates out of this callback
		// unchanged.
		writeModifications(transactionHandle);
	}

	public void writeModifications(TransactionHandle transactionHandle) throws Exception {
		// Returns before any TransactionStatements is created, so a transaction without
		// modification entries prepares and closes no statements.
		if (!transactionHandle.hasModificationEntries()) {
			return;
		}
		// Holds the statements by slot index, plus statements per object type, for this pass;
		// every helper below adds to its batches and the finally block closes it.
		TransactionStatements transactionStatements = new TransactionStatements(transactionHandle);
		// One timestamp for the whole pass, so every automatic date attribute written in this
		// transaction gets the same value.
		Date currentTime = new Date(System.currentTimeMillis());
		try {
			PlFactory factory = PlFactory.getInstance();
			boolean suppressTechnicalAttributes = false;
			// Only the exact string "true" enables suppression; null or any other value leaves the
			// flag false.
			if ("true".equals(transactionHandle.getParameter(PRP_KEY_SUPPRESS_UNIT_ATTRS))) {
				suppressTechnicalAttributes = true;
			}
			for (TransactionModificationEntry modEntry : transactionHandle.getModificationEntries()) {
				PlObject plObject = modEntry.getPlObject();
				PlObjectType plObjType = (PlObjectType)plObject.getObjectType();
				byte[] id = plObject.getId();
				// Header operation codes as the case labels note: 0 unchanged, 1 created, 2
				// modified, 3 deleted, 4 recreated; any other value aborts the pass with a runtime
				// exception.
				int headerOperation = modEntry.getHeaderModOp();
				switch (headerOperation) {
				case 0 : // header unchanged
					// Even with an unchanged header a whole-unit delete can be queued; that branch
					// stores no automatic attributes, yet control still falls through to the
					// attribute loops below.
					if (modEntry.isDeleteWholeUnit()) {
						deleteSubtreeSegment(transactionStatements, id);
					} else {
						storeTechnicalNonUnitAttrsForUpdate(transactionHandle, modEntry, currentTime, suppressTechnicalAttributes);
						storeUnitAttrsForUpdate(transactionHandle, modEntry, currentTime, suppressTechnicalAttributes);
					}
					break;
				case 1 : // creation
				case 4 : // recreation
					if (modEntry.isDeleteWholeUnit()) {
						deleteSubtreeSegment(transactionStatements, id);
					}
					// The automatic attributes are put onto the in-memory object first, because
					// createObject reads the object's current attributes and unit attributes when
					// it builds its batches.
					storeTechnicalNonUnitAttrsForCreation(transactionHandle, modEntry, currentTime, suppressTechnicalAttributes);
					storeUnitAttrsForCreation(transactionHandle, modEntry, currentTime, suppressTechnicalAttributes);
					// A delete by id is queued ahead of the insert, so rows left for the same id
					// are removed before the object is written anew. The continue then skips the
					// attribute loops, since createObject already writes every attribute, and it
					// also skips the intermediate flush check.
					deleteObject(transactionStatements, plObject);
					createObject(transactionStatements, plObject);
					continue;
				case 2 : // modification
					if (modEntry.isDeleteWholeUnit()) {
						deleteSubtreeSegment(transactionStatements, id);
					}
					// Storing the automatic attributes before the loops matters: they register
					// recreation operations on the entry, which the general and unit loops below
					// turn into delete and create batches.
					storeTechnicalNonUnitAttrsForUpdate(transactionHandle, modEntry, currentTime, suppressTechnicalAttributes);
					storeUnitAttrsForUpdate(transactionHandle, modEntry, currentTime, suppressTechnicalAttributes);
					// Slot 3 holds the hierarchy update statement; the object's hierarchy row is
					// rewritten for every modification.
					UpdateHierarchyObjStatement updateHierachyObjStatement = (UpdateHierarchyObjStatement)transactionStatements
							.get(3);
					updateHierachyObjStatement.addBatch(plObject.getHierarchyObject());
					break;
				case 3 : // deletion
					// Only one of the two delete paths is queued for a deletion, and in either
					// case all attribute processing is skipped.
					if (modEntry.isDeleteWholeUnit()) {
						deleteSubtreeSegment(transactionStatements, id);
						continue;
					}
					deleteObject(transactionStatements, plObject);
					continue;
				default :
					throw new PlRuntimeException("no such header operation, headerOperation = " + headerOperation);
				}
				// Attribute sets indexed by delta link type; only slots 0 to 2 are read below.
				PlAttributes[] auxAttrsArray = plObject.getAttributesArrayCloned();
				// Attributes defined by a non-standard object type are written together through the object type statement.
				boolean objectTypeAttrsModified = false;
				// Walks delta link types 0, 1 and 2; a type for which the entry returns null
				// operations is skipped.
				for (int deltaLinkType = 0; deltaLinkType < 3; deltaLinkType++) {
					TransactionModificationEntry.AttrOperations generalAttrMap = modEntry.getGeneralAttrOperations(deltaLinkType);
					if (generalAttrMap == null) {
						continue;
					}
					PlAttributes attrs = auxAttrsArray[deltaLinkType];					
					int generalAttrOperation;
					PlAttribute attr;
					byte[] attrBinaryId;
					Attribute attrObj;
					Object[] itAttrIds = generalAttrMap.keys();
					for (int i = 0; i < itAttrIds.length; i++) {
						Object attrId = itAttrIds[i];
						// The condition is an object type id other than 0 and a String attribute
						// id that has a definition in that type. Such an attribute gets no
						// per-attribute statement; instead the flag makes the whole set go through
						// the type statement further down.
						if (plObjType.getId() != 0
								&& attrId instanceof String
								&& plObjType.getAttrDef((String)attrId) != null) {
							objectTypeAttrsModified = true;
							continue;
						}
						attr = null;
						attrObj = attrs.get(attrId);
						// A missing attribute leaves attr null, for example on a deletion where
						// the object no longer holds it. A present but non-persistable attribute
						// produces no statement at all.
						if (attrObj != null) {
							attr = (PlAttribute)attrObj;
							if (!attr.getPersistable()) {
								continue;
							}
						}
						// The binary id is resolved for every operation, though only the delete
						// paths use it.
						attrBinaryId = factory.getAttributeNameCache().getBinaryIdWithRawAttrId(attrId, true);				
						generalAttrOperation = generalAttrMap.getOpr(attrId);
						switch (generalAttrOperation) {
						case 1 : // creation
							createAttribute(transactionStatements, plObject, attr, deltaLinkType);				
							break;
						case 2 : // modification
							UpdateAttrHeaderStatement updateAttrHeaderStatement = (UpdateAttrHeaderStatement)transactionStatements.get(12);
							updateAttrHeaderStatement.addBatch(plObject, attr, deltaLinkType);
							break;
						case 3 : // deletion
							deleteAttribute(transactionStatements, plObject, attrBinaryId, deltaLinkType);
							break;
						// Recreation queues a delete and then a create for the same key; unlike
						// creation, it fails if the object no longer holds the attribute.
						case 4 : // recreation
							deleteAttribute(transactionStatements, plObject, attrBinaryId, deltaLinkType);
							if (attrObj == null) {
								throw new PlRuntimeException("try to store attribute which is not available at PlObject, object name = " 
										+ plObject.getNameForTrace()
										+ ", attrId = " 
										+ attrId);
							}
							attr = (PlAttribute)attrObj;
							createAttribute(transactionStatements, plObject, attr, deltaLinkType);				
							break;
						default :				
							throw new PlRuntimeException("no such operation, generalAttrOperation = " + generalAttrOperation); 
						}						
					}
					// Once set, the flag is never reset inside this loop, so later delta link
					// types with operations queue the type statement again; it always receives the
					// attributes of slot 0.
					if (objectTypeAttrsModified) {
						attrs = auxAttrsArray[0];
						UpdateObjectTypeAttrsStatement updateObjectTypeAttrsStatement = (UpdateObjectTypeAttrsStatement)
								transactionStatements.getObjTypeStatement(plObjType, 3);
						updateObjectTypeAttrsStatement.addBatch(plObject, attrs);
					}
				}
				TransactionModificationEntry.AttrOperations unitAttrMap = modEntry
						.getUnitAttrOperations();
				if (unitAttrMap != null) {
					Object[] ids = unitAttrMap.keys();
					for (int i = 0; i < ids.length; i++) {
						Object attrId = ids[i];
						byte[] attrBinaryId = factory.getAttributeNameCache().getBinaryIdWithRawAttrId(attrId, true);
						PlAttribute attr = null;
						Attribute attrObj = plObject.getUnitAttributesInternal().get(attrId);
						// The assignment inside the condition sets attr only when the unit
						// attribute exists. A missing one is still processed with attr null, while
						// a non-persistable one is skipped.
						if (attrObj == null || (attr = (PlAttribute) attrObj).getPersistable()) {
							int unitAttrOperation = unitAttrMap.getOpr(attrId);
							switch (unitAttrOperation) {
							case 1: { // creation
								CreateUnitAttrStatement createUnitAttrStatement = (CreateUnitAttrStatement) transactionStatements.get(6);
								createUnitAttrStatement.addBatch(id, attr);
								break;
							}
							case 2: { // modification
								UpdateUnitAttrStatement updateUnitAttrStatement = (UpdateUnitAttrStatement) 
										transactionStatements.get(7);
								updateUnitAttrStatement.addBatch(id, attr);
								break;
							}
							case 3: { // deletion
								DeleteUnitAttrStatement deleteUnitAttrStatement = (DeleteUnitAttrStatement) 
										transactionStatements.get(5);
								deleteUnitAttrStatement.addBatch(id, attrBinaryId);
								break;
							}
							// Recreation reads the unit attribute again from the object instead of
							// using attr, and queues the delete before the create.
							case 4: { // recreation
								DeleteUnitAttrStatement deleteUnitAttrStatement = (DeleteUnitAttrStatement) 
										transactionStatements.get(5);
								CreateUnitAttrStatement createUnitAttrStatement = (CreateUnitAttrStatement) 
										transactionStatements.get(6);					
								deleteUnitAttrStatement.addBatch(id, attrBinaryId);
								createUnitAttrStatement.addBatch(id, (PlAttribute)plObject.getUnitAttributesInternal().get(attrId));
								break;
							}
							default:
								throw new PlRuntimeException("no such operation, unitAttrOperation = "+unitAttrOperation);
							}
						}
					}				
				}
				// Keeps batches bounded over many objects: once any batch holds more than 100
				// entries, all pending batches are executed before the next entry is handled.
				if (transactionStatements.getMaxBatchCount() > MAX_BATCH_SIZE) {
					transactionStatements.executeBatches();
				}
			}
			// Final flush for everything still pending, including objects from the continue
			// branches that never reach the check above.
			transactionStatements.executeBatches();
		} finally {
			// Runs whether the pass succeeds or throws, so statements are not left open after a
			// failed batch.
			transactionStatements.closeStatements();
		}
	}

	/**
	 * Store CreatedAt, CreatedBy, LastChangedAt, LastChangedBy in the unit header with the current date and user. 
	 * If the transaction parameter "suppressUnitAttributes" is set to "true" no unit attributes will be added,
	 * if they already exist. 
	 */
	private final void storeUnitAttrsForCreation(TransactionHandle transactionHandle, 
			TransactionModificationEntry modEntry, Date currentTime, boolean suppressUnitAttributes) throws NamingException {
		PlObject createdObject = modEntry.getPlObject();
		// For any object that is neither a unit header nor a plain folder, nothing is stored here.
		if (!createdObject.isUnitHeaderOrPlainFolder()) {
			return;
		}
		String myUser = transactionHandle.getUser();
		// The reporting user is looked up before the null check, but the check is on the
		// transaction user, which is also the fallback value.
		String reportingUser = getReportingUser(transactionHandle, myUser);
		if (myUser == null) {
			throw new PlRuntimeException("Cannot store unit attributes for creation because user is null");
		}
		PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
		PlAttributes unitAttrs = new PlAttributes();
		// Each attribute is written unless suppression is on and the object already has a non-null
		// value for it. For example, with suppression on and only CreatedAt present, CreatedBy,
		// LastChangedAt and LastChangedBy are still added.
		if (!suppressUnitAttributes || !isUnitAttrExists(transactionHandle, createdObject, "com.sap.portal.pcd.unit.CreatedAt")) {
			PlAttribute createdAt = attrFactory.createPlAttribute("com.sap.portal.pcd.unit.CreatedAt", PcdAttributeValueType.DATE, true, currentTime);
			unitAttrs.put(createdAt);
		}
		if (!suppressUnitAttributes || !isUnitAttrExists(transactionHandle, createdObject, "com.sap.portal.pcd.unit.CreatedBy")) {
			PlAttribute createdBy = attrFactory.createPlAttribute("com.sap.portal.pcd.unit.CreatedBy", PcdAttributeValueType.STRING, true, reportingUser);
			unitAttrs.put(createdBy);
		}
		if (!suppressUnitAttributes || !isUnitAttrExists(transactionHandle, createdObject, "com.sap.portal.pcd.unit.LastChangedAt")) {
			PlAttribute lastChangedAt = null;
			lastChangedAt = attrFactory.createPlAttribute("com.sap.portal.pcd.unit.LastChangedAt", PcdAttributeValueType.DATE, true, currentTime);
			unitAttrs.put(lastChangedAt);
		}
		if (!suppressUnitAttributes || !isUnitAttrExists(transactionHandle, createdObject, "com.sap.portal.pcd.unit.LastChangedBy")) {
			PlAttribute lastChangedBy = attrFactory.createPlAttribute("com.sap.portal.pcd.unit.LastChangedBy", PcdAttributeValueType.STRING, true, reportingUser);
			unitAttrs.put(lastChangedBy);
		}
		if (unitAttrs.size() > 0) {
			// The collected unit attributes are applied in one call with operation 2. With
			// suppression on and all four already present, the set is empty and the object is left
			// unchanged.
			createdObject.modifyUnitAttributes(null, 2, unitAttrs, null);
		}
	}

	/**
	 * Store CreatedAt, CreatedBy, LastChangedAt, LastChangedBy as technical attributes.
	 * Only done if GlConfiguration.isMaintainNonUnitTechnicalAttributes() returns true.
	 * If the transaction parameter "suppressUnitAttributes" is set to "true", attributes that
	 * already exist are not added again. 
	 */
	private final void storeTechnicalNonUnitAttrsForCreation(TransactionHandle transactionHandle, 
			TransactionModificationEntry modEntry, Date currentTime, boolean suppressTechnicalAttributes) throws NamingException {
		PlObject createdObject = modEntry.getPlObject();
		// The configuration switch is checked before anything else, so with it off no technical
		// attribute is ever created.
		if (!GlConfiguration.getInstance().isMaintainNonUnitTechnicalAttributes()) {
			return;
		}
		if (!needToAddNonUnitTechnicalAttributes(createdObject)) {
			return;
		}
		String myUser = transactionHandle.getUser();
		String reportingUser = getReportingUser(transactionHandle, myUser);
		if (myUser == null) {
			throw new PlRuntimeException("Cannot store technical attributes for creation because user is null");
		}
		PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
		PlAttributes technicalAttrs = new PlAttributes();
		// Existence is checked on attribute set 0 of the object, through isAttrExists.
		if (!suppressTechnicalAttributes || !isAttrExists(createdObject, "com.sap.portal.pcd.gl.CreatedAt")) {
			PlAttribute createdAt = attrFactory.createPlAttribute("com.sap.portal.pcd.gl.CreatedAt", PcdAttributeValueType.DATE, true, currentTime);
			technicalAttrs.put(createdAt);
		}
		if (!suppressTechnicalAttributes || !isAttrExists(createdObject, "com.sap.portal.pcd.gl.CreatedBy")) {
			PlAttribute createdBy = attrFactory.createPlAttribute("com.sap.portal.pcd.gl.CreatedBy", PcdAttributeValueType.STRING, true, reportingUser);
			technicalAttrs.put(createdBy);
		}
		if (!suppressTechnicalAttributes || !isAttrExists(createdObject, "com.sap.portal.pcd.gl.LastChangedAt")) {
			PlAttribute lastChangedAt = null;
			lastChangedAt = attrFactory.createPlAttribute("com.sap.portal.pcd.gl.LastChangedAt", PcdAttributeValueType.DATE, true, currentTime);
			technicalAttrs.put(lastChangedAt);
		}
		if (!suppressTechnicalAttributes || !isAttrExists(createdObject, "com.sap.portal.pcd.gl.LastChangedBy")) {
			PlAttribute lastChangedBy = attrFactory.createPlAttribute("com.sap.portal.pcd.gl.LastChangedBy", PcdAttributeValueType.STRING, true, reportingUser);
			technicalAttrs.put(lastChangedBy);
		}
		if (technicalAttrs.size() > 0) {
			// Written into attribute set 0 of the object, so createObject later batches them with
			// the object's other attributes.
			createdObject.modifyAttributes(null, 2, 0, technicalAttrs, null);
		}
	}
	
	/**
	 * Falls back to the transaction user when reading the reporting user throws a NamingException;
	 * a null returned without an exception is passed through as it is.
	 */
	private String getReportingUser(TransactionHandle transactionHandle, String myUser) {
		String reportingUser;
		try {
			reportingUser = transactionHandle.getReportingUserId();
		} catch (NamingException ne) {
			reportingUser = myUser;
		}
		return reportingUser;
	}

	/**
	 * Store LastChangedAt, LastChangedBy in the unit header. 
	 * If the transaction parameter "suppressUnitAttributes" is set to "true" no unit attributes will be added,
	 * if they already exist. 
	 */
	private final void storeUnitAttrsForUpdate(TransactionHandle transactionHandle, 
			TransactionModificationEntry modEntry, Date currentTime, boolean suppressUnitAttributes) throws NamingException {
		PlObject updatedObject = modEntry.getPlObject();
		if (!updatedObject.isUnitHeaderOrPlainFolder()) {
			return;
		}
		String myUser = transactionHandle.getUser();
		// Unlike the creation variant, here the null check runs before the reporting user is
		// looked up.
		if (myUser == null) {
			throw new PlRuntimeException("canot store unit attributes for creation because user is null");
		}
		String reportingUser = getReportingUser(transactionHandle, myUser);
		PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
		if (!suppressUnitAttributes || !isUnitAttrExists(transactionHandle, updatedObject, "com.sap.portal.pcd.unit.LastChangedAt")) {
			PlAttribute lastChangedAt = attrFactory.createPlAttribute("com.sap.portal.pcd.unit.LastChangedAt", PcdAttributeValueType.DATE, true, currentTime);
			// Goes through storeUnitAttrForUpdate, which leaves the attribute alone when an
			// operation for it is already recorded in this transaction.
			storeUnitAttrForUpdate(modEntry, lastChangedAt);
		}
		if (!suppressUnitAttributes || !isUnitAttrExists(transactionHandle, updatedObject, "com.sap.portal.pcd.unit.LastChangedBy")) {
			PlAttribute lastChangedBy = attrFactory.createPlAttribute("com.sap.portal.pcd.unit.LastChangedBy", PcdAttributeValueType.STRING, true, reportingUser);
			storeUnitAttrForUpdate(modEntry, lastChangedBy);
		}
	}

	/**
	 * Store LastChangedAt, LastChangedBy as technical attributes.
	 * Only done if GlConfiguration.isMaintainNonUnitTechnicalAttributes() returns true.
	 * If the transaction parameter "suppressUnitAttributes" is set to "true", attributes that
	 * already exist are not updated. 
	 */
	private final void storeTechnicalNonUnitAttrsForUpdate(TransactionHandle transactionHandle, 
			TransactionModificationEntry modEntry, Date currentTime, boolean suppressTechnicalAttributes) throws NamingException {
		if (!GlConfiguration.getInstance().isMaintainNonUnitTechnicalAttributes()) {
			return;
		}
		PlObject updatedObject = modEntry.getPlObject();
		// This covers a unit header or plain folder with no general attribute operations for any
		// delta link type and at most LastChangedAt/LastChangedBy unit operations. For such an
		// object no technical attributes are stored, so a header whose only change is its unit
		// LastChangedAt keeps its technical LastChangedAt.
		if (updatedObject.isUnitHeaderOrPlainFolder())  {  
			if (modEntry.getGeneralAttrOperations(0) == null 
					&& modEntry.getGeneralAttrOperations(2) == null 
					&& modEntry.getGeneralAttrOperations(1) == null 
					&& containsTechnicalUnitAttrsOnly(modEntry)) {
				return;
			}
		}
		if (!needToAddNonUnitTechnicalAttributes(updatedObject)) {
			return;
		}
		String myUser = transactionHandle.getUser();
		if (myUser == null) {
			throw new PlRuntimeException("cannot store technical non unit attributes for creation because user is null");
		}
		String reportingUser = getReportingUser(transactionHandle, myUser);
		PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
		if (!suppressTechnicalAttributes || !isAttrExists(updatedObject, "com.sap.portal.pcd.gl.LastChangedAt")) {
			PlAttribute lastChangedAt = attrFactory.createPlAttribute("com.sap.portal.pcd.gl.LastChangedAt", PcdAttributeValueType.DATE, true, currentTime);
			storeTechnicalNonUnitAttrForUpdate(modEntry, lastChangedAt);
		}
		if (!suppressTechnicalAttributes || !isAttrExists(updatedObject, "com.sap.portal.pcd.gl.LastChangedBy")) {
			PlAttribute lastChangedBy = attrFactory.createPlAttribute("com.sap.portal.pcd.gl.LastChangedBy", PcdAttributeValueType.STRING, true, reportingUser);
			storeTechnicalNonUnitAttrForUpdate(modEntry, lastChangedBy);
		}
	}

	private boolean needToAddNonUnitTechnicalAttributes(PlObject plObject) {
		// Objects in delta link state 4, and the object with this fixed atomic name, never get
		// technical attributes.
		if (plObject.getDeltaLinkState() == 4) {
			return false;
		}
		if (plObject.getAtomicName().equals("com.sap.portal.pcd.gl.xfs.dl.Plus")) {
			return false;
		}
		return true;
	}
	
	private boolean containsTechnicalUnitAttrsOnly(TransactionModificationEntry modEntry) {
		// An entry without unit operations counts as technical-only.
		if (modEntry.getUnitAttrOperations() == null) {
			return true;
		}
		TransactionModificationEntry.AttrOperations unitAttrMap = modEntry
		        .getUnitAttrOperations();
		Object[] ids = unitAttrMap.keys();
		for (int i = 0; i < ids.length; i++) {
			Object attrId = ids[i];
			// Any other id, for example CreatedBy, ends the scan with false.
			if ("com.sap.portal.pcd.unit.LastChangedAt".equals(attrId) || "com.sap.portal.pcd.unit.LastChangedBy".equals(attrId)) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * True only when the unit attribute is present with a non-null value from get(). Any
	 * PlException or NamingException while reading counts as absent, so the caller then writes the
	 * attribute.
	 */
	private boolean isUnitAttrExists(TransactionHandle transactionHandle, PlObject object, String attributeId) {
		try {
			PlAttributes unitAttributes = object.getUnitAttributes(transactionHandle);
			Attribute attribute= unitAttributes.get(attributeId);
			if (attribute == null) {
				return false;
			}
			return attribute.get() != null;
		} catch (PlException e) {
			return false; 
		} catch (NamingException ne) {
			return false;
		}
	}

	/**
	 * Same test as isUnitAttrExists, but on attribute set 0 of the object and without the
	 * transaction handle.
	 */
	private boolean isAttrExists(PlObject object, String attributeId) {
		try {
			PlAttributes attributes = object.getAttributes(0);
			Attribute attribute= attributes.get(attributeId);
			if (attribute == null) {
				return false;
			}
			return attribute.get() != null;
		} catch (PlException e) {
			return false; 
		} catch (NamingException ne) {
			return false;
		}
	}

	private void storeUnitAttrForUpdate(TransactionModificationEntry modEntry, PlAttribute unitAttribute) throws NamingException {
		PlObject plObject = modEntry.getPlObject();
		TransactionModificationEntry.AttrOperations unitAttrOperations = modEntry.getUnitAttrOperations();
		// Any operation already recorded for this id takes precedence over the automatic value.
		// Otherwise the value is put on the object and recreation (4) is registered, which the
		// unit loop in writeModifications turns into a delete followed by a create.
		if (unitAttrOperations == null || unitAttrOperations.getOpr(unitAttribute.getIdAsObject()) == null) {
			plObject.modifyUnitAttribute(null, 2, unitAttribute, null);
			modEntry.calculateUnitAttrOperation(unitAttribute.getIdAsObject(), 4);
		}
	}

	private void storeTechnicalNonUnitAttrForUpdate(TransactionModificationEntry modEntry, PlAttribute technicalAttribute)
			throws NamingException {
		PlObject plObject = modEntry.getPlObject();
		TransactionModificationEntry.AttrOperations techAttrOperations = modEntry.getGeneralAttrOperations(0);
		// Same rule for attribute set 0: with no recorded operation, the value is put on the
		// object and recreation is registered, so the general loop queues a delete and a create
		// for it.
		if (techAttrOperations == null || techAttrOperations.getOpr(technicalAttribute.getIdAsObject()) == null) {
			plObject.modifyAttribute(null, 2, 0, technicalAttribute, null);
			modEntry.calculateGeneralAttrOperation(0, 
					technicalAttribute.getIdAsObject(), 4);			
		}
	}

	/**
	 * Queues deletes by object id for the hierarchy row, the type-specific attributes (only for a
	 * non-standard type), the unit attributes, the attribute headers and the attribute values.
	 */
	private void deleteObject(TransactionStatements transactionStatements, PlObject obj) throws SQLException {
		byte[] id = obj.getId();
		DeleteHierarchyObjByIdStatement deleteHierachyObjByIdStatement = (DeleteHierarchyObjByIdStatement)transactionStatements.get(1);
		deleteHierachyObjByIdStatement.addBatch(id);
		PlObjectType plObjType = (PlObjectType)obj.getObjectType();
		if (plObjType.getId() != 0) {
			DeleteObjectTypeAttrsByIdStatement deleteObjectTypeAttrsByIdStatement = (DeleteObjectTypeAttrsByIdStatement)
					transactionStatements.getObjTypeStatement(plObjType, 1);
			deleteObjectTypeAttrsByIdStatement.addBatch(id);
		}
		DeleteUnitAttrsByIdStatement deleteUnitAttrsByIdStatement = (DeleteUnitAttrsByIdStatement)transactionStatements.get(4);
		deleteUnitAttrsByIdStatement.addBatch(id);
		DeleteAttrHeadersByIdStatement deleteAttrHeadersByIdStatement = (DeleteAttrHeadersByIdStatement)transactionStatements.get(9);
		deleteAttrHeadersByIdStatement.addBatch(id);
		DeleteAttrValuesByIdStatement deleteAttrValuesByIdStatement = (DeleteAttrValuesByIdStatement)transactionStatements.get(14);
		deleteAttrValuesByIdStatement.addBatch(id);
	}

	private void createObject(TransactionStatements transactionStatements, PlObject obj) throws SQLException, InvalidAttributesException {
		byte[] id = obj.getId();
		// A copy without non-persistable attributes, so those are never inserted; slot 0 of it
		// also feeds the type-specific statement.
		PlAttributes[] auxAttrsArray = obj.getAttributesCopyWithoutNonPersistableAttrs();
		CreateHierarchyObjStatement createHierachyObjByIdStatement = (CreateHierarchyObjStatement)transactionStatements.get(2);
		createHierachyObjByIdStatement.addBatch(obj.getHierarchyObject());
		PlObjectType plObjType = (PlObjectType)obj.getObjectType();
		if (plObjType.getId() != 0) {
			CreateObjectTypeAttrsStatement createObjectTypeAttrsStatement = (CreateObjectTypeAttrsStatement)
					transactionStatements.getObjTypeStatement(plObjType, 2);
			createObjectTypeAttrsStatement.addBatch(obj, auxAttrsArray[0]);
		}
		PlAttributes attrs = obj.getUnitAttributesInternal();
		// Unit attributes are batched as they are, without a persistable filter.
		if (attrs != null && attrs.size() != 0) {
			PlAttribute attr;
			CreateUnitAttrStatement createUnitAttrStatement = (CreateUnitAttrStatement)transactionStatements.get(6);
			Enumeration<? extends Attribute> attributeEnum = attrs.getAll();
			while (attributeEnum.hasMoreElements()) {
				attr = (PlAttribute)attributeEnum.nextElement();
				createUnitAttrStatement.addBatch(id, attr);
			}
		}
		CreateAttrHeaderStatement createAttrHeaderStatement = (CreateAttrHeaderStatement)transactionStatements.get(11);
		CreateAttrValuesStatement createAttrValuesStatement = (CreateAttrValuesStatement)transactionStatements.get(16);
		PlAttribute attr;
		// Every attribute of every non-null slot gets a header and a values row keyed by its delta
		// link type, including attributes also passed to the type-specific statement above.
		for (int deltaLinkType = 0; deltaLinkType < auxAttrsArray.length; deltaLinkType++) {
			attrs = auxAttrsArray[deltaLinkType];
			if (attrs == null) {
				continue;
			}
			Enumeration<? extends Attribute> attributeEnum = attrs.getAll();
			while (attributeEnum.hasMoreElements()) {
				attr = (PlAttribute)attributeEnum.nextElement();
				createAttrHeaderStatement.addBatch(obj, attr, deltaLinkType);				
				createAttrValuesStatement.addBatch(obj, attr, deltaLinkType);
			}
		}
	}

	/**
	 * Queues the header and then the values for one attribute; deleteAttribute removes the same
	 * pair by object id, binary attribute id and delta link type.
	 */
	private void createAttribute(TransactionStatements transactionStatements, PlObject plObject, PlAttribute attr, int deltaLinkType) throws SQLException {
		CreateAttrHeaderStatement createAttrHeaderStatement = (CreateAttrHeaderStatement)transactionStatements.get(11);
		createAttrHeaderStatement.addBatch(plObject, attr, deltaLinkType);				
		CreateAttrValuesStatement createAttrValuesStatement = (CreateAttrValuesStatement)transactionStatements.get(16);
		createAttrValuesStatement.addBatch(plObject, attr, deltaLinkType);
	}

	private void deleteAttribute(TransactionStatements transactionStatements, PlObject plObject, byte[] attrBinaryId, int deltaLinkType) 
				throws SQLException {			
		DeleteAttrHeaderStatement deleteAttrHeaderStatement = (DeleteAttrHeaderStatement)transactionStatements
				.get(10);
		deleteAttrHeaderStatement.addBatch(plObject.getId(), attrBinaryId, deltaLinkType);				
		DeleteAttrValuesStatement deleteAttrValuesStatement = (DeleteAttrValuesStatement)transactionStatements
				.get(15);
		deleteAttrValuesStatement.addBatch(plObject.getId(), attrBinaryId, deltaLinkType);
	}

	/**
	 * Deletes all objects of the subtree segment, including the attributes stored for non-standard object types.
	 */
	private void deleteSubtreeSegment(TransactionStatements transactionStatements, byte[] subtreeSegmentId) throws SQLException {
		PlFactory factory = PlFactory.getInstance();
		HierarchyObjectsTable hierarchyTable = factory.getHierarchyObjectsTable();		
		// The type ids are read from the database before any of this method's deletes is queued,
		// so the select still sees the subtree's rows.
		Set<Integer> objectTypeIdsInSubtree = 
			hierarchyTable.selectNonStandardObjectTypeIdsInSubtree(transactionStatements.getTransactionHandle().getConnection(), subtreeSegmentId);
		DeleteHierarchyObjBySubtreeSegmentIdStatement deleteHierachyObjBySubtreeSegmentIdStatement = (DeleteHierarchyObjBySubtreeSegmentIdStatement)
				transactionStatements.get(0);
		deleteHierachyObjBySubtreeSegmentIdStatement.addBatch(subtreeSegmentId);
		// Unit attributes are removed with the same by-id statement as in deleteObject, keyed here
		// by the segment id.
		DeleteUnitAttrsByIdStatement deleteUnitAttrsByIdStatement = (DeleteUnitAttrsByIdStatement)transactionStatements.get(4);
		deleteUnitAttrsByIdStatement.addBatch(subtreeSegmentId);
		DeleteAttrHeadersBySubtreeSegmentIdStatement deleteAttrHeadersBySubtreeSegmentIdStatement = (DeleteAttrHeadersBySubtreeSegmentIdStatement)
				transactionStatements.get(8);
		deleteAttrHeadersBySubtreeSegmentIdStatement.addBatch(subtreeSegmentId);
		DeleteAttrValuesBySubtreeSegmentIdStatement deleteAttrValuesBySubtreeSegmentIdStatement = (DeleteAttrValuesBySubtreeSegmentIdStatement)
				transactionStatements.get(13);
		deleteAttrValuesBySubtreeSegmentIdStatement.addBatch(subtreeSegmentId);
		PlObjectTypes objTypes = factory.getObjectTypes();
		for (int objTypeId : objectTypeIdsInSubtree) {
			// The select is expected to return only non-standard ids; a 0 aborts the pass with a
			// runtime exception.
			if (objTypeId == 0) {
				throw new PlRuntimeException("Object type must be different from standard"); 
			}
			PlObjectType objType = objTypes.getObjectType(objTypeId);
			// Each non-standard type found needs its own subtree delete, because its attributes
			// are handled by a statement specific to that type.
			DeleteObjectTypeAttrsBySubtreeSegmentIdStatement deleteObjectTypeAttrsBySubtreeSegmentIdStatement = (DeleteObjectTypeAttrsBySubtreeSegmentIdStatement)
					transactionStatements.getObjTypeStatement(objType, 0);
			deleteObjectTypeAttrsBySubtreeSegmentIdStatement.addBatch(subtreeSegmentId);
		}
	}
}
