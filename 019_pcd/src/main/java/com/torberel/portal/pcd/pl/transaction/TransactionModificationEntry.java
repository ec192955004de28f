package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.gl.util.AbstractLeanHashMap;
import com.torberel.portal.pcd.pl.PlAttributeId;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.PlUtilities;

/**
 *  An entry in the transaction modification list.
 *  Contains all modifications belonging to one PlObject (unit or folder).
 *
 *  Modification operation codes: 0 = none, 1 = create, 2 = modify,
 *  3 = delete, 4 = delete and create.
 */
public final class TransactionModificationEntry {

	/**
	 * Operation codes used throughout: 0 none, 1 create, 2 modify, 3 delete, 4 delete and create.
	 */
	interface ModificationAction {
		void execuete();
	}
	
	public class AttrOperationEntry{
		Object id;
		Integer opr;
		public AttrOperationEntry(Object id, Integer opr){
			this.id = id;
			this.opr = opr;
		}
	}
	
	/**
	 * Lookups use PlAttributeId.equals, so ids that are equal by that rule share one entry.
	 */
	public class AttrOperations extends AbstractLeanHashMap<Object, AttrOperationEntry>{
		protected Object getKey(AttrOperationEntry value) { return value.id; }
		protected boolean equals(Object id1, Object id2) { 
			return PlAttributeId.equals(id1, id2);
		};
		public Integer getOpr(Object id){
			AttrOperationEntry entry = get(id);
			
			if(entry!=null)
				return entry.opr;
			else
				return null;
		}
		public void put(Object id, Integer opr){
			put(new AttrOperationEntry(id, opr));
		}
		public Integer removeById(Object id){
			AttrOperationEntry entry = remove(id);
			
			if(entry!=null)
				return entry.opr;
			else
				return null;
		}
		public Object[] keys() { return super.keys(); }
		
	}
	
	private PlObject plObject;
	
	/** Modification operation code of the object header */
    private int headerModOp;
    /**
     * Stored only; it does not affect how operation codes combine.
     */
    private boolean deleteWholeUnit = false; // Special flag for delete operation
    
	/** Maps of modified general attributes, one per delta link type:
     * attribute id to modification operation code
     */
    private AttrOperations[] generalAttrOperations;
    
	/** Map of modified unit specific attributes:
     * attribute id to modification operation code
     */
    private AttrOperations unitAttrOperations;
    
	TransactionModificationEntry(PlObject plObject, int initModOp){
		this.plObject = plObject;
		this.headerModOp = initModOp;
	}
	
	/**
	 * @param deltaLinkType index of the general attribute map
	 * @return the generalAttrOperations
	 */
	public AttrOperations getGeneralAttrOperations(int deltaLinkType) {
		// Null until the first general attribute operation is recorded.
		if(generalAttrOperations == null)
			return null;
		return generalAttrOperations[deltaLinkType];
	}
	/**
	 * @return the unitAttrOperations
	 */
	public AttrOperations getUnitAttrOperations() {
		return unitAttrOperations;
	}
	public int getHeaderModOp() {
		return headerModOp;
	}

	public PlObject getPlObject() {
		return plObject;
	}
	
	/**
	 * deltaLinkType must be 0 to 2; the array is created with three slots.
	 */
	public void calculateGeneralAttrOperation(int deltaLinkType, Object attrId, int newOp){
		if(generalAttrOperations == null)
			generalAttrOperations = new AttrOperations[3];
		if(generalAttrOperations[deltaLinkType] == null)
			generalAttrOperations[deltaLinkType] = new AttrOperations();
		calculateAttrOperation(generalAttrOperations[deltaLinkType], attrId, newOp);
	}
	
	public void calculateUnitAttrOperation(Object attrId, int newOp){
		if(unitAttrOperations == null)
			unitAttrOperations = new AttrOperations();
		calculateAttrOperation(unitAttrOperations, attrId, newOp);
	}
	
	private void calculateAttrOperation(AttrOperations attrOperations, Object attrId, int newOp){
		PlUtilities factory = PlUtilities.getInstance();
	// calculate operation on the same object in the same transaction
		Object oldOpObj = attrOperations.getOpr(attrId);
		
		// First operation on an attribute is stored as given, even 0.
		if(oldOpObj == null)
			attrOperations.put(attrId, factory.getInteger(newOp));
		else {
			int oldOp = ((Integer)oldOpObj).intValue();

			int resultingOp = calculateModOperation(oldOp, newOp, 1);
		 
			// A net result of none removes the entry, e.g. create (1) then delete (3) leaves
			// nothing to write.
			if(resultingOp == 0)
				attrOperations.removeById(attrId);
			else
				attrOperations.put(attrId, factory.getInteger(resultingOp));
		}
	}
	
	int calculateHeaderModOp(int newOp){
		int oldHeaderModOp = headerModOp;

		// forAttr 0 makes a repeated delete on the header an error rather than a no-op.
		int resultingOp = calculateModOperation(oldHeaderModOp, newOp, 0);

		headerModOp = resultingOp;
		return resultingOp;
		
	}

	void setPlObject(PlObject plObject) {
		this.plObject = plObject;
	}

	void setDeleteWholeUnit(boolean deleteWholeUnit) {
		this.deleteWholeUnit = deleteWholeUnit;
	}
	
	public boolean isDeleteWholeUnit() {
		return deleteWholeUnit;
	}
	
	/**
	 * Combines an earlier operation on the same object or attribute with a new one.
	 * @param oldOp  earlier operation code
	 * @param newOp  new operation code
	 * @param forAttr 0 for the object header, otherwise for an attribute
	 * @return the resulting operation code
	 */
	int calculateModOperation(int oldOp, int newOp, int forAttr){
		
		PlObject obj = getPlObject(); 
		switch(oldOp){
		case 0:
			return newOp;
		case 1:
			switch(newOp){
				case 1:
					// This message uses getNameForTrace, the others getName.
					throw new PlRuntimeException("object/attribute cannot be created twice, object name = " + obj.getNameForTrace());
					
				case 2:
					// Modifying something created in the same transaction is still just a create.
					return 1; // create object already exists.
					
				case 3:
					// Create then delete cancels out; the caller drops the entry.
					return 0;
	                
	            case 4:
	                    // Create then delete-and-create stays 4, so any existing object is deleted
	                    // first.
	                    return 4; // must delete the object already exist
	                
				default:
					throw new PlRuntimeException("no such modification operation, newOp=" 
							+ newOp + ", object name = " + obj.getName().toString());
			}
			
		case 2:
			switch(newOp){
				case 1:
					throw new PlRuntimeException("object/attribute cannot be created after modification, object name = " 
						+ obj.getName().toString());				
				case 2:
					return 2;
					
				case 3:
					return 3;
	                
	            case 4:
	                return 4;
	                
				default:
					throw new PlRuntimeException("no such modification operation, newOp=" 
								+ newOp + ", object name = " + obj.getName().toString());
			}
			
		case 3:
			/**
			 * deletion of existing object can be executed once and create is allowed.
			 * For other operations after deletion throw exception.
			 */
			switch(newOp){
				case 1:
					// Delete then create becomes delete-and-create, e.g. 3 then 1 gives 4.
					return 4;
				case 2:
					throw new PlRuntimeException("object/attribute cannot be modified after deletion, object name = " 
						+ obj.getName().toString());
					
				// Repeated delete is tolerated for attributes (derived attributes may be deleted
				// more than once) but fails for the header.
				case 3:
		                /**
		                 * For derived attributes this can happen and should not produce error.
		                 */
		                if(forAttr == 0) // for header its ERROR
		                    throw new PlRuntimeException("cannot modify object that already has been deleted in the same transaction, object name = " 
			                + obj.getName().toString());
		                else // for attribute its OK
		                    return 3;
	                // Delete followed by delete-and-create follows the same header/attribute rule
	                // as a repeated delete.
	                case 4:
                    /**
                     * For derived attributes this can happen and should not produce error.
                     */
                    if(forAttr == 0) // for header its ERROR
                        throw new PlRuntimeException("cannot modify object that already has been deleted in the same transaction, object name = " 
                        + obj.getName().toString());
                    else // for attribute its OK
                        return 4;
					
				default:
					throw new PlRuntimeException("no such modification operation, newOp=" 
							+ newOp + ", object name = " + obj.getName().toString());
			}
            
        case 4:
            switch(newOp){
                // Changes after delete-and-create fold into it; a later delete (3) wins, a second
                // create (1) fails.
                case 2:
                    return 4;
                case 3:
                    return 3;
                    
                case 1:
                    throw new PlRuntimeException("object/attribute cannot be created after delete_create, object name = " + obj.getName().toString());
                    
                case 4:
                    return 4;
                
                default:
                    throw new PlRuntimeException("no such modification operation, newOp=" 
                            + newOp + ", object name = " + obj.getName().toString());
            }
		default:
			throw new PlRuntimeException("no such modification operation, oldOp=" 
					+ oldOp + ", object name = " + obj.getName().toString());
		}
	}
	
}
