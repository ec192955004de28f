/*
 * Issues weights that grow exponentially with time, so one recent access outweighs many older
 * ones. The increment starts at base and is multiplied by base for every tick of
 * CacheManager.getTick that has passed. Once the exponent would exceed what a double can hold, the
 * CacheManager is asked to start a new generation, which resets the increment through
 * doNewGeneration. Every read of the generation or the increment first brings them up to the
 * current tick.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

public class ExCacheWeightManager implements ICacheWeightManager {

    private double base[];
    private double maxLogAddWeight;
    private long currentGeneration;
    private double logAddWeight, addWeight;
    private long lastCheckedTick;

    private CacheManager cacheManager;
    
    
    ExCacheWeightManager(CacheManager cacheManager, double base, long generation) {
        this.cacheManager = cacheManager;
        this.base = new double[3];
        this.base[0]=base;
        this.base[1]=this.base[0]*this.base[0];
        this.base[2]=this.base[0]*this.base[1];
        
        this.addWeight = base;
        this.logAddWeight = 1;
        // Largest exponent whose power of base still fits in a double; for base 2 this is 1023,
        // for 4 it is 511 and for 16 it is 255.
        this.maxLogAddWeight = ((long) Math.floor( Math.log(Double.MAX_VALUE) /  Math.log(this.base[0])));
        this.lastCheckedTick = cacheManager.getTick();
        this.currentGeneration = generation;
    }
    
    /**
     * This method requires the generation number of the next generation of cache weights.
     * The weight manager will begin issueing cache weights for the new generation only after this method is called.
     * 
     * 
     * @param generation
     */
    public void doNewGeneration(long generation) {
        this.currentGeneration = generation;
        this.logAddWeight = 1;
        this.addWeight = this.base[0];
    }
    
    /**
     * With base 2, logAddWeight 3 and addWeight 8, two elapsed ticks multiply by base[1] = 4,
     * giving addWeight 32 and logAddWeight 5. More than three elapsed ticks use Math.pow instead
     * of the table.
     */
    private synchronized void checkGenerationAndWeight() {
        long tick = this.cacheManager.getTick();
        if ( this.lastCheckedTick < tick ) {
            long exp = tick-this.lastCheckedTick;
            this.lastCheckedTick = tick;
            
            // If the exponent would pass maxLogAddWeight, a new generation is started instead,
            // which resets logAddWeight and addWeight.
            if ( this.maxLogAddWeight - this.logAddWeight  < exp ) {
                this.cacheManager.notifyNewGeneration(this.currentGeneration + 1);
            }
            else {
                this.logAddWeight += exp;
                if ( (exp) <= this.base.length ) {
                    this.addWeight *= this.base[(int) ((exp) - 1)];                    
                }
                else {
                    this.addWeight *= Math.pow(this.base[0], (exp));
                }                
            }
            
        }
    }
    
    
    public long getCurrentGeneration() {
        this.checkGenerationAndWeight();
        return currentGeneration;
    }
    
    public double getInitialWeight() {
        this.checkGenerationAndWeight();
        return this.addWeight;
    }
    
    /**
     * Increment the weight for this cache weight;
     */
    public void increment(CacheWeight weight) {
        if ( weight == null ) {
            return;
        }
        
        this.checkGenerationAndWeight();
        
        // weight has been given for an older generation.
        // Simply re-open increases and issue it again.
       if ( weight.getGeneration() == this.currentGeneration ) {
            try {
                double oldWeight = weight.getWeight();
                double newWeight = oldWeight + this.addWeight;
                // When adding no longer changes the sum, or the sum overflowed to infinity, a new
                // generation starts and this weight restarts at the reset increment.
                if ( oldWeight == newWeight || newWeight > Double.MAX_VALUE ) {
                    throw new ArithmeticException("Weight is too large! Starting new generation... ");
                } 
                else {
                    weight.setWeight(newWeight);
                }
            }
            catch(ArithmeticException ae) {
                this.cacheManager.notifyNewGeneration(this.currentGeneration + 1);
                weight.setGeneration(this.currentGeneration);
                weight.setWeight(this.addWeight);
            }
       }
       else {
           weight.setGeneration(this.currentGeneration);
           weight.setWeight(this.addWeight);
       }
    }
}
