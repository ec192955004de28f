/*
 * Keeps a one-to-one mapping between external ids and internal ids and refuses any registration
 * that would pair one id with two partners. registerRelation adds explicit pairs.
 * determineInternalId returns the stored internal id, or creates, stores and returns a generated
 * one. deregisterRelation drops a pair by its external id. These three methods synchronize on the
 * instance. After disable, each of them does nothing, and determineInternalId answers
 * DISABLED_INTERNAL_ID; disable is allowed only while no pair is stored.
 */
package com.torberel.portal.design;

import java.util.HashMap;

public class IdManager {
    /**
     * Constant contains value of disabled internal id.
     */
    public static final String DISABLED_INTERNAL_ID = "-1";
    private static final String      MESSAGE_EXTERNAL_ID_NULL = "external id is equal to null !";
    private static final String      MESSAGE_INTERNAL_ID_NULL = "internal id is equal to null !";
    private static final String      MESSAGE_EXTERNAL_ID_WRONG_MAPPING = "external id already registered but to a different internal id";
    private static final String      MESSAGE_INTERNAL_ID_WRONG_MAPPING = "internal id already registered but to a different external id";
    private static final String      MESSAGE_FAILURE_INTERNAL_ID = "No new internal id could be created. Has already maximum value";
    private static final String      MESSAGE_INTERNAL_ID_NEGATIVE = "internal id represents a negative value";    
    /**
     * Set only by disable, and no shown method clears it, so disabling lasts for the life of the
     * instance.
     */
    private boolean disabled = false;
    /**
     * Keyed by external id with the internal id as the value, whatever the field name suggests;
     * reverse lookups scan the values.
     */
    private HashMap mInternalId_ExternalId_Mapping = null;
    public IdManager(){
        this.mInternalId_ExternalId_Mapping = new HashMap(3000);
    }
    public synchronized void registerRelation(String aExternalId, String aInternalId){
        if (disabled) {
            return;
        }
        String message = null;
        if (aExternalId==null)
            message = IdManager.MESSAGE_EXTERNAL_ID_NULL;
        else if (aInternalId==null)
            message = IdManager.MESSAGE_INTERNAL_ID_NULL;
        if (message!=null)
            throw new NullPointerException(message);
        // Example: with a->1 stored, registering (a,1) returns silently, (a,2) throws just below,
        // and (b,1) throws at the containsValue check further down.
        String foundInternalId = (String) this.mInternalId_ExternalId_Mapping.get(aExternalId);
        if (null != foundInternalId){
            if (!aInternalId.equals(foundInternalId)){
                message = new StringBuffer().append(MESSAGE_EXTERNAL_ID_WRONG_MAPPING).append("external id: ").append(aExternalId).append(", internal id: ").append(aInternalId).toString();
                throw new IllegalStateException(message);
            }
            // already registered. Therefore void.
            return;
        }
        // containsValue scans every stored pair, so the cost grows with the number of
        // registrations.
        if (this.mInternalId_ExternalId_Mapping.containsValue(aInternalId)){
            message = new StringBuffer().append(MESSAGE_INTERNAL_ID_WRONG_MAPPING).append("external id: ").append(aExternalId).append(", internal id: ").append(aInternalId).toString();
            throw new IllegalStateException(message);            
        }
        putEntry(aExternalId,aInternalId);
        return;        
    }
    
    public synchronized void deregisterRelation(String aExternalId){
        if (disabled) {
            return;
        }
        String message = null;
        if (aExternalId==null){
            message = IdManager.MESSAGE_EXTERNAL_ID_NULL;
            throw new NullPointerException(message);
        }
        // An external id that was never registered leaves the map unchanged and raises no error.
        this.mInternalId_ExternalId_Mapping.remove(aExternalId);
    }
    
    public synchronized String determineInternalId(String aExternalId){
        if (disabled) {
            return DISABLED_INTERNAL_ID;
        }
        String message = null;
        String internalId = null;
        if (aExternalId==null){
            message = IdManager.MESSAGE_EXTERNAL_ID_NULL;
            throw new NullPointerException(message);
        }        
        internalId = (String)this.mInternalId_ExternalId_Mapping.get(aExternalId);
        if (internalId!=null){
            return internalId;
        }   
        // Reached only on the first lookup of an external id; later lookups return this same value
        // until the pair is deregistered.
        internalId = determineNewInternalId();
        putEntry(aExternalId,internalId);
        return internalId;
    }
    
    public void disable() {
        // Only an empty manager can be disabled; afterwards no method reads or writes the map
        // again.
        if (!this.mInternalId_ExternalId_Mapping.isEmpty()) {
            throw new IllegalStateException("Cannot disalbe IdManager. There are already ids registered.");
        }
        disabled = true;
    }
    
    private String determineNewInternalId(){
        return GUIDGenerator.generateGUID();
    }
    
    private void putEntry(String externalId, String internalId){
        // Enforces the one-to-one rule for both callers; for determineInternalId this check throws
        // if a generated id equals one that is already stored.
        if (this.mInternalId_ExternalId_Mapping.values().contains(internalId))
            throw new IllegalStateException(new StringBuffer().append("Internal Id \"").append(internalId).append("\" is already present.").toString());
        mInternalId_ExternalId_Mapping.put(externalId,internalId);
    }
}
