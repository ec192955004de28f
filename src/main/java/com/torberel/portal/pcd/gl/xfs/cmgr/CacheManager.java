/*
 * Decides which cached objects stay strongly reachable and which are left to soft references only.
 * Each new entry gets a CacheWeight from one of four weight managers, chosen by the object's class
 * lists, and every access raises that weight through updateWeight. traverse makes two passes over
 * every cache in the registry: getThreshold finds the best weight outside the top
 * hardReferenceLimit, then each entry ranked above it with a nonzero weight is pinned and all
 * others are released. The weight managers read the clock through getTick and call back
 * notifyNewGeneration when their weights would overflow. setCache and setTracer must be set before
 * traverse runs.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

import com.torberel.portal.pcd.gl.util.StringUtils;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.softcache.ICacheManager;
import com.torberel.portal.softcache.ISoftCache;
import com.torberel.portal.softcache.RemovableSoftReference;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Attention ! If you change the number of "stickiness" levels (default is 3 see CacheItemStickiness) you have to change the base table (base_tab) of this class too.
 */

public class CacheManager extends AbstractCacheManager implements ICacheManager {
    
    /**
     * Indexed like base_tab: 0 holds the zero-weight manager for the level minus one classes, 1
     * the default classes, 2 the level 1 classes and 3 the level 2 classes.
     */
    private ICacheWeightManager cacheWeightManagers[];
    private String level_minus_one[];
    private String level_1[];
    private String level_2[];
    private int hardReferenceLimit;
    private long tickLength;
    private long startTime, nextTickStart, currentTick;
    /**
     * Growth bases for the weight managers at the same indices; entry 0 is not used as a base
     * because index 0 gets a ZeroCacheWeightManager. Weights of all managers are compared
     * directly, so a larger base ranks its classes higher: after three ticks in a generation, base
     * 2 adds 16 per access while base 16 adds 65536.
     */
    private double base_tab[]={0.0,2,4,16};
    
    /**
     * Orders the TreeSet in getThreshold by delegating to CacheWeight.compareTo, so the first
     * element is the most valuable weight and the last the least; a null first argument sorts
     * before anything non-null.
     */
    class WeightComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            if (o1 == null)
                return (o2 == null) ? 0 : -1;

            // delegate the compare to the weight object
            CacheWeight w = (CacheWeight) o1;
            return w.compareTo(o2);
        }
    }

    public CacheManager(int hardReferenceLimit, String objectClassLevel1, String objectClassLevel2, String objectClassLevelMinusOne) {
        this.hardReferenceLimit = hardReferenceLimit;
        this.level_1 = this.getSelectedObjectClasses(objectClassLevel1);
        this.level_2 = this.getSelectedObjectClasses(objectClassLevel2);
        this.level_minus_one = this.getSelectedObjectClasses(objectClassLevelMinusOne);
        // startTime and tickLength must be set before the managers below are built, because the
        // ExCacheWeightManager constructor calls getTick, which divides by tickLength.
        this.startTime = System.currentTimeMillis();
        //Default tick length 1ms since creation of this cache manager.
        this.tickLength = 1;
        
        // one weight manager per entry of the base table (levels -1, 0, 1 and 2)
        cacheWeightManagers = new ICacheWeightManager[this.base_tab.length];
        cacheWeightManagers[0] = new ZeroCacheWeightManager();
        for (int i = 1; i < this.base_tab.length; i++) {
            // Each exponential manager starts at generation Long.MIN_VALUE + 2, above the
            // Long.MIN_VALUE that notifyNewGeneration writes into all weights on a wrap-around.
            cacheWeightManagers[i] = new ExCacheWeightManager(this, this.base_tab[i], Long.MIN_VALUE + 2);
        }
        
    }

    /**
     * Splits the text at ';' into an array of class names. Null or empty input yields null, which
     * attachWeight treats like an empty list.
     */
    private String[] getSelectedObjectClasses(String objectClass) {
        String result[] = null;
        if ( objectClass != null && objectClass.length() > 0 ) {
            ArrayList list  = (ArrayList) StringUtils.tokenizeIntoList(new ArrayList(),objectClass,';');
            result = new String[list.size()];
            list.toArray(result);
        }
        return result;
    }
    
    public void setHardReferenceLimit(int i) {
        this.hardReferenceLimit = i;
    }

    public void setObjectClassLevel1(String s) {
        this.level_1 = this.getSelectedObjectClasses(s);
    }

    public void setObjectClassLevel2(String s) {
        this.level_2 = this.getSelectedObjectClasses(s);
    }
    public void setObjectClassLevelMinusOne(String s) {
        this.level_minus_one = this.getSelectedObjectClasses(s);
    }

    /**
     * Builds the managed reference for a new or replaced cache entry. When an old reference is
     * passed, its CacheWeight object itself moves to the new reference, so the access history
     * survives. The cast requires the old reference to be a ManageableSoftReference.
     */
    public RemovableSoftReference getSoftReference(Object obj, ReferenceQueue aReferenceQueue, Object aCacheId, Object aObjectId, SoftReference oldSoftReference) {

        ManageableSoftReference cacheItem = new ManageableSoftReference(obj, aReferenceQueue, aCacheId, aObjectId);
        if ( oldSoftReference != null ) {
            cacheItem.setWeight(((ManageableSoftReference)oldSoftReference).getWeight());
        }
        else {
            this.attachWeight(cacheItem);
        }
        return cacheItem;
    }

    /**
     * Chooses the weight manager from the referent's object class. A match in level_2 gives index
     * 3; otherwise level_1 gives 2; otherwise level_minus_one gives 0; otherwise the default is 1.
     * A class listed in several lists takes the highest of them. Any exception, such as a cleared
     * referent or one that is not an XfsObject, falls back to index 0, so the entry gets a zero
     * weight.
     */
    public void attachWeight(RemovableSoftReference cacheItem) {
        CacheWeight weight;
        XfsObject xfs = null;
        String objectClass = null;
        try {
            xfs = (XfsObject) ((ManageableSoftReference)cacheItem).get();
            objectClass = xfs.getObjectClass();
            int selectedLevel = 0;
            if ( this.level_2 != null && this.level_2.length > 0 ) {
                for(int i=0; i < this.level_2.length; i++) {
                    if ( this.level_2[i].equals(objectClass) ) {
                        selectedLevel = 3;
                        
                    }
                }
            }
            if ( selectedLevel == 0 && this.level_1 != null && this.level_1.length > 0 ) {
                for(int i=0; i < this.level_1.length; i++) {
                    if ( this.level_1[i].equals(objectClass) ) {
                        selectedLevel = 2;
                    }
                }
            }
            if ( selectedLevel == 0 ) {
                selectedLevel = 1;
                if ( this.level_minus_one != null && this.level_minus_one.length > 0 ) {
                    for(int i=0; i < this.level_minus_one.length; i++) {
                        if ( this.level_minus_one[i].equals(objectClass) ) {
                            selectedLevel = 0;
                        }
                    }
                }  
            }
            weight = new CacheWeight(this.cacheWeightManagers[selectedLevel], trace);
        }
        catch (Exception e) {
            // This should never occure!
            trace.message(1, getLocation(),
                "[CacheManager.attachWeight()] Unexpected Exception occured. Please report this to SAP!", e);
            weight = new CacheWeight(this.cacheWeightManagers[0], trace);
        }
        xfs = null;
        objectClass = null;
        ((ManageableSoftReference)cacheItem).setWeight(weight);
    }

    /**
     * Records an access: the entry's weight manager adds its current increment, or restarts the
     * weight if it belongs to an older generation.
     */
    public void updateWeight(RemovableSoftReference cacheItem) {
        CacheWeight cw = ((ManageableSoftReference)cacheItem).getWeight();
        cw.update();
    }    

    /**
     * Called by a weight manager whose weights would overflow. It moves every manager, the caller
     * included, to the new generation. Weights issued earlier then rank below all new ones,
     * because CacheWeight compares the generation first.
     */
    void notifyNewGeneration(long aNewGeneration) {
        ISoftCache sc;
        long newGeneration = aNewGeneration;
        // Before the generation counter itself overflows, every stored weight is set back to
        // Long.MIN_VALUE and counting restarts at Long.MIN_VALUE + 1. Surviving entries thus stay
        // below newly issued weights, and their weight values are kept.
        if ( newGeneration >= Long.MAX_VALUE-1 ) {
            //reset the generations by traversing through all caches and set their generation to Long.MIN_VALUE
            Iterator allCaches = this.cache.getAll();
            while (allCaches.hasNext()) {
                sc = (ISoftCache) allCaches.next();
                if (sc == null) {
                    continue;
                }
                Iterator objectNamesIterator = sc.getObjectIds();
                Object key;
                ManageableSoftReference msr;
                CacheWeight cw;
                while (objectNamesIterator.hasNext()) {
                    key = objectNamesIterator.next();
                    msr = (ManageableSoftReference) sc.getSoftReference(key);
                    cw = msr.getWeight();
                    cw.setGeneration(Long.MIN_VALUE);
                }
            }
            newGeneration = Long.MIN_VALUE + 1;
        }

        for (int i = 0; i < this.cacheWeightManagers.length; i++) {
            this.cacheWeightManagers[i].doNewGeneration(newGeneration);
        }
    }

    /**
     * Returns the time since construction in units of tickLength milliseconds; for example, 2500
     * ms after construction with the default length 1 the tick is 2500. The value is recomputed
     * only when the clock is past nextTickStart.
     */
    public long getTick() {
        long time = System.currentTimeMillis();
        if ( time > this.nextTickStart ) {
            long diff = time - this.startTime;
            this.currentTick = diff / this.tickLength; 
            this.nextTickStart = (currentTick + 1) * tickLength ;
        }
        return this.currentTick;
    }
    
    /**
     * Returns the weight that separates the hardReferenceLimit most valuable entries from the
     * rest. The set holds at most that many weights. Once it is full, an entry ranked above the
     * current threshold is added, and the least valuable member is pushed out and becomes the new
     * threshold, so the threshold only rises. With limit 2 and entries ranked A > B > C > D, in
     * any order, the result is C. With no more entries than the limit, the result stays
     * CacheWeight.MIN_VALUE.
     */
    private synchronized CacheWeight getThreshold() {
        Object cacheKey = null;
        ISoftCache sc;
        Object key = null;
        ManageableSoftReference msr;
        Iterator objectNamesIterator;
        CacheWeight cw,threshold = CacheWeight.MIN_VALUE;
        TreeSet weights =  new TreeSet(new WeightComparator());
        
        
        Iterator allCaches = this.cache.getAll();
        while (allCaches.hasNext()) {
            try {
                cacheKey = allCaches.next();
            } catch (ConcurrentModificationException e) {
                // A concurrent change to the registry stops the scan; the threshold built from the
                // entries seen so far is still returned.
                trace.severe(getLocation(), "[CacheManager.getThreshold()] Unexpected ConcurrentModificationException on Caches.", e);
                break;
            }
            sc = this.cache.getCache(cacheKey, false);
            if (sc == null)
                continue;
            objectNamesIterator = sc.getObjectIds();
            if (objectNamesIterator == null)
               continue;
            while (objectNamesIterator.hasNext()) {
                try {
                    key = objectNamesIterator.next();
                } catch (ConcurrentModificationException e) {
                    trace.severe(getLocation(), "[CacheManager.getThreshold()] Unexpected ConcurrentModificationException on Cache.", e);
                    break;
                }
                msr = (ManageableSoftReference) sc.getSoftReference(key);
                // Skips ids whose reference is gone by the time it is looked up.
                if ( msr == null ) continue;
                cw = msr.getWeight();
                if ( weights.size() < this.hardReferenceLimit ) {
                   //just store the weight. We are below the limit
                    weights.add(cw);
                }
                else if ( cw.compareTo(threshold) < 0  ) {
                    //add the element and compute a new threshold (the maximum element of this treeSet)
                    weights.add(cw);
                    threshold = (CacheWeight)weights.last();
                    //remove the last 
                    weights.remove(threshold);
                }                 
            }
        }

        //just to make sure the Gc collects them
        cacheKey = null;
        sc = null;
        objectNamesIterator=null;
        msr=null;  
        cw=null;
        weights=null;
        allCaches=null;
        return threshold;
    }
    
    /**
     * Runs one optimisation pass. It refreshes the info flag that ManageableSoftReference reads,
     * computes the threshold, then walks every entry again and pins or releases it through
     * doCacheItem. Entries added or re-weighted between the two passes are judged against the
     * threshold from the first pass.
     */
    public void traverse() {
        Object cacheKey = null;
        ISoftCache sc;
        int counter=0;
        Object key = null;
        ManageableSoftReference msr;
        CacheWeight cw,threshold;
        
        long traverseStartTime = System.currentTimeMillis();
        
        boolean debugActive = trace.levelIsActive(4, getLocation());
        this.infoActive = trace.levelIsActive(3, getLocation());
        
        long tresholdStartTime =  System.currentTimeMillis();
        threshold = this.getThreshold();
        if ( this.infoActive ) {
            trace.message(3, getLocation(), "[CacheManager.traverse()] Traverse TIME: " + (System.currentTimeMillis()-tresholdStartTime));
        }

        boolean hasPriority;
        Iterator objectNamesIterator;
        
        Iterator allCaches = cache.getAll();
        
        while (allCaches.hasNext()) {
            try {
                cacheKey = allCaches.next();
            } catch (ConcurrentModificationException e) {
                trace.severe(getLocation(), "[CacheManager.traverse()] Unexpected ConcurrentModificationException on Caches.", e);
                break;
            }
            if (debugActive) {
                trace.message(4, getLocation(), "[CacheManager] CACHE: ", cacheKey);
            }
            sc = cache.getCache(cacheKey, false);
            if (sc != null) {
                //traverse through all Items of this Cache.
                objectNamesIterator = sc.getObjectIds();
                while (objectNamesIterator.hasNext()) {
                    try {
                        key = objectNamesIterator.next();
                    } catch (ConcurrentModificationException e) {
                        trace.severe(getLocation(), "[CacheManager.traverse()] Unexpected ConcurrentModificationException on Cache.", e);
                        break;
                    }
                    msr = (ManageableSoftReference) sc.getSoftReference(key);
                    cw = msr.getWeight();
                    
                    // A weight of 0 marks entries of the level minus one classes or entries whose
                    // weighting failed; they are not pinned here. Other entries are pinned only
                    // when they rank strictly above the threshold, that is, among the
                    // hardReferenceLimit best.
                    hasPriority = ( cw.getWeight() != 0D && cw.compareTo(threshold) < 0 );
                    doCacheItem(msr, hasPriority);
                    counter++;                                
                    if (debugActive) {
                        trace.message(4, getLocation(), "[CacheManager.traverse()] HARD_REF: " + hasPriority, "  OBJECT: ", key, " --- ACCESS (generation, weight): " + cw.getGeneration(), ", " + cw.getWeight());
                    }                                                       
                }
            }
        }

        
        // The switch and persistence counters are reset only while the info level is active;
        // otherwise they keep accumulating across passes.
        if (this.infoActive) {
            trace.message(3, getLocation(), "[CacheManager.traverse()] Optimize TIME: " + (System.currentTimeMillis() - traverseStartTime) + " OBJECT COUNT: " + counter + " HARD_REF: " + hardReferenceLimit + " SOFT_REF: " + (counter-hardReferenceLimit) + " HARD TO SOFT: " + ManageableSoftReference.hardToSoft + " SOFT TO HARD: " + ManageableSoftReference.softToHard + " XFS FROM PERSISTANCE: " + XfsContext.readFromPersistenceCounter + " USED MEMORY: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + " TOTAL MEMORY: " + Runtime.getRuntime().totalMemory() + " FREE MEMORY: " + Runtime.getRuntime().freeMemory() );
            ManageableSoftReference.hardToSoft=ManageableSoftReference.softToHard=0;
            XfsContext.readFromPersistenceCounter = 0;
        }
    }
    
    /**
     * Priority entries keep a strong reference, so the collector cannot clear them; the others
     * drop it and stay reachable only softly.
     */
    private static void doCacheItem(Object cacheItem, boolean hasPriority) {
        //the cast is secure, because the elements of the caches are of type ManageableSoftReference.
        ManageableSoftReference item = (ManageableSoftReference) cacheItem;
        if (hasPriority) {
            item.hasPriority();
            item.keepStrongReference();
        } else {
            item.hasNoPriority();
            item.keepSoftReferenceOnly();
        }
        item=null;
    }
} // end class
