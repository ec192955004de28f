package com.torberel.portal.navigation;

import com.torberel.common.PPLogger;

/**
 * This class represents a single configuration of a specified cache.
 */

public class CacheConfigurator {


	/**
	 * Logger for the navigation services location.
	 */
	private static PPLogger mm_logger = new PPLogger(
												"/Server",
												"com.sap.portal.navigation.services"
		  );


    /** Cache unique ID for the current cache. */
    private String mm_cacheID;
    
	/** Flag - true if the current cache is enable, false otherwise. */
	private boolean mm_enabled = true;

    /** Life time for the current cache object. */
    private int mm_lifeTime;
    
    /** Number of object that the cache will hold.   */
    private int mm_numberOfObjects;


    /** 
     * The persistence mode of the cache (memory/database).
     */
	private CacheConfiguratorPersistenceMode persistMode;


	/**
	 * Constructor
	 * This method creates some Cache Configurator object according to the cacheID supply.
	 * @param cacheID cache unique id.
	 */
	public CacheConfigurator(String cacheID) {
		// The new configurator starts enabled, with lifetime and object count 0 and no persistence
		// mode until the setters run.
		mm_cacheID = cacheID;
	}


    /**
     * result = true if the cache is enabled
     * @return
     */
	public boolean isCacheEnabled() {
		return (mm_enabled);
	}


    /**
     * This method enables the current cache if enbalble = true, and disable it otherwise.
     * This value is not persist between system restart.
     * The default enable value = true (each cache is enable by default)
     *
     * @param enable
     */
	public void setCacheEnable(boolean enable) {
		// Held only in this object; nothing here stores the flag, so it resets to true on each new
		// instance.
		mm_enabled = enable;
	}

 

	 /**
	  * This method return the cache unique id.
	  * Notice: use only if you know what you are doing.
	  *
	  * @return
	  */
	  public String getCacheID() {
		return mm_cacheID;
	  }


	 /**
	  * This method set the cache unique id.
	  * Notice: use only if you know what you are doing.
	  * 
	  * @param cacheID
	  */
	  public void setCacheID(String cacheID) {
		 mm_cacheID = cacheID;
	  }




    /**
     * This method set the value of the time that <code>Object</code> will be stay in cache before they invalidated
     *
     * @param lifeTime the time that <code>Object</code> will be stay in cache before they invalidated
     */
	public void setLifeTime(int lifeTime) {
		// No range check, so zero or negative values are stored as given.
		mm_lifeTime = lifeTime;
	}


    /**
     * Return the time that <code>Object</code> will be stay in cache before they invalidated
     *
     * @return result = the time that <code>Object</code> will be stay in cache before they invalidated
     */
	public int getLifeTime() {
		return (mm_lifeTime);
	}


    /**
     * This method set the number of <code>Object</code> that the relevant cache will supply.
     *
     * @param numberOfObjects
     */
	public void setNumberOfObjects(int numberOfObjects) {
		// No range check, so zero or negative counts are stored as given.
		mm_numberOfObjects = numberOfObjects;
	}


    /**
     * This method return the number of <code>Object</code> that the relevant cache will supply.
     *
     * @return result = number of <code>Object</code> that the relevant cache will supply.
     */
	public int getNumberOfObjects() {
		return (mm_numberOfObjects);
	}   

	public void setPersistMode(CacheConfiguratorPersistenceMode persistMode) {
		// May be set to null; nothing here checks the value.
		this.persistMode = persistMode;
	}

	public CacheConfiguratorPersistenceMode getPersistMode() {
		return this.persistMode;
	}
 



	/**
	 * Type-safe constants for the persistence mode; equality depends only on the numeric mode.
	 */
	public static class CacheConfiguratorPersistenceMode {
		private int mm_mode;
		
		public static final CacheConfiguratorPersistenceMode MEMORY_MODE_PERSISTENCE = new CacheConfiguratorPersistenceMode(1);
		public static final CacheConfiguratorPersistenceMode DATABASE_MODE_PERSISTENCE = new CacheConfiguratorPersistenceMode(2);
		

		private CacheConfiguratorPersistenceMode(int mode) {
			this.mm_mode = mode;
		}		

		
		/**
		 * The no-argument constructor leaves the mode at 0, which equals neither public constant.
		 */
		private CacheConfiguratorPersistenceMode() {
			
		}

		/**
		 * compares cache modes equality
		 * 
		 * @param other the object to compare to
		 * @return returns true if both modes are equivalent
		 */
		public boolean equals(Object other) {
			return ((other instanceof CacheConfiguratorPersistenceMode) && (this.mm_mode == ((CacheConfiguratorPersistenceMode) other).mm_mode));
		}


		/**
		 * getHashCode for the object modes
		 * 
		 * @return the hash code of the mode
		 */
		public int hashCode() {
			// Consistent with equals because both use only mm_mode.
			return (new Integer(mm_mode)).hashCode();
		}
	}

 

    /**
     * Return a String object representing this <code>CacheConfigurator</code>. May be usefull for debug.
     * A typical output from this method is:<br>
     * CacheConfigurator:	cacheID=IViewCache	enabled=false	lifeTime=100	numberOfObjects=250
     * @return result = a unicoded String object representing this <code>CacheConfigurator</code>
     * @see java.lang.Object#toString()
     */
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append( "CacheConfigurator:" );
        // Tab-separated key=value pairs; persistMode is not part of the output.
        sb.append( "\t" ); sb.append( "cacheID=" ); sb.append( getCacheID() );
        sb.append( "\t" ); sb.append( "enabled=" ); sb.append( mm_enabled );
        sb.append( "\t" ); sb.append( "lifeTime=" ); sb.append( mm_lifeTime );
        sb.append( "\t" ); sb.append( "numberOfObjects=" ); sb.append( mm_numberOfObjects );

        return ( sb.toString() );
    }
}
