/*
 * Holds one cache entry's rank as a generation plus a weight, together with the manager that
 * issues and raises it. update hands the object to that manager, which changes the generation and
 * weight in place through the package-private setters. compareTo ranks newer generations first,
 * then larger weights, then identity hash. It returns a negative value when this side is the more
 * valuable one.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

import com.torberel.portal.pcd.trace.ITrace;

public class CacheWeight {
   private long generation;
   private double weight;
   private ICacheWeightManager weightManager;
    private ITrace trace;
   
   /**
    * Sentinel below managed weights: lowest generation, smallest positive double weight and no
    * manager.
    */
   public static CacheWeight MIN_VALUE = new CacheWeight(Long.MIN_VALUE, Double.MIN_VALUE, null, null);
   
   private CacheWeight(long generation, double weight, ICacheWeightManager weightManager, ITrace trace) {
       this.generation = generation;
       this.weight = weight;
       this.weightManager = weightManager;
       this.trace=trace;
   }
   
   CacheWeight(ICacheWeightManager weightManager, ITrace trace) {
       this(weightManager.getCurrentGeneration(), weightManager.getInitialWeight(), weightManager, trace);
   }
   
   long getGeneration() {
       return this.generation;
   }

   double getWeight() {
       return this.weight;
   }
   void setGeneration(long generation) {
       this.generation = generation;
   }
   void setWeight(double weight) {
       this.weight = weight;
   }
   
   public void update() {
       this.weightManager.increment(this);
   }

    /**
     * Returns 1 for anything that is not a CacheWeight, null included, so this object sorts after
     * it.
     */
    public int compareTo(Object o) {
        if ( o instanceof CacheWeight ) {
            return this.compareTo((CacheWeight)o);
        }
        return 1;
    }

    public int compareTo(CacheWeight w) {
        if ( w == null || this.generation < w.generation ) {
            return 1;
        }
        else if ( this.generation > w.generation ) {
            return -1;
        }
        else {
            if ( this.weight < w.weight ) {
                return 1;
            }
            else if ( this.weight > w.weight ) {
              return -1;    
            }
            else {
                // Equal generation and weight fall back to the identity hash, so distinct entries
                // rarely compare equal and are not merged in the TreeSet of
                // CacheManager.getThreshold.
                if ( this.hashCode() < w.hashCode() ) {
                    return 1;
                }
                else if ( this.hashCode() > w.hashCode() ) {
                    return -1;
                }
                return 0;
            }
        }
    }
    
    public Object clone() {
        return new CacheWeight(this.generation,this.weight,weightManager, this.trace);
    }
}
