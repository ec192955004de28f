package com.torberel.portal.navigation;

import java.io.Serializable;

/**
 * This class encloses all the existing cache action for the NavigationCacheManager,
 * it is used by the software for easy activate / deactivate cache actions.
 * 
 */
public class CacheAction implements Serializable {


    private String cacheAction; 

    /**
     * The numeric value alone decides equality, so each constant needs a distinct value.
     */
    private int cacheActionValue = 0; 
    
    
    /**
     * Constructor
     * @param cacheAction
     */
    private CacheAction(String cacheAction, int cacheActionValue) { 
        this.cacheAction = cacheAction; 
        this.cacheActionValue = cacheActionValue;
    }



    /**
     * Two cache actions are equal when their action values are equal.
     */
    public boolean equals(Object o) {
        // Comparing only by value lets a deserialized copy equal the matching constant even though
        // it is a different instance.
        if (!(o instanceof CacheAction))
            return false;
        CacheAction c = (CacheAction)o;
        return (this.cacheActionValue == c.cacheActionValue);
    }


    /**
     * Return's the string representstion of the enum
     */
    public String toString() {
        return cacheAction;
    }
    
    
    public static CacheAction parseType(String stringType) {
        // Anything that is not exactly "SYNCH_CACHE", including null and unknown strings, falls
        // back to CLEAR_CACHE.
        CacheAction result = CacheAction.CLEAR_CACHE;
        if (stringType != null && stringType.equals(SYNCH_CACHE.toString()))
            result = CacheAction.SYNCH_CACHE;
        return result;

    }
    
    public static CacheAction parseAction(String a) {
      CacheAction action = CacheAction.UNSUPPORTED;
      // Unlike parseType, unknown strings map to UNSUPPORTED. A null argument makes compareTo
      // throw NullPointerException.
      if(CacheAction.CLEAR_CACHE.toString().compareTo(a) == 0) {
        action = CacheAction.CLEAR_CACHE;
      }
      else if(CacheAction.SYNCH_CACHE.toString().compareTo(a) == 0) {
        action = CacheAction.SYNCH_CACHE;
      } 
      return action;      
    }
    
    
    
    public int hashCode() {
        int result;
        result = (cacheAction != null ? cacheAction.hashCode() : 0);
        // Combines name and value, so instances equal by value but named differently would hash
        // differently.
        result = 29 * result + cacheActionValue;
        return result;
    }

    
    
    /** Non cache action - do nothing */
    public final static CacheAction UNSUPPORTED = new CacheAction("UNSUPPORTED", 0);
       
    /** Clear the cache action */
    public final static CacheAction CLEAR_CACHE = new CacheAction("CLEAR_CACHE", 1);
    
    /** Synch the cache action */
    public final static CacheAction SYNCH_CACHE = new CacheAction("SYNCH_CACHE", 2);    
}
