package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * <p>Converts long strings to short strings and back. The short string is computed
 * from the long string; the pair is stored in the short string table and kept in a
 * bidirectional cache.</p>
 */
final class ShortStringConverter implements IShortStringConverter {    

    private final PlBiDirectionalCache biDirectionalCache;
   
    /**
     * Constructor of the class
     * @param trace trace instance that is used for this converter
     * @param location location instance that is used for this converter
     */
    public ShortStringConverter(ITrace trace, ILocation location) {
        // One cache serves both directions. getObject1 is keyed by the long string and getObject2
        // by the short string.
        biDirectionalCache = new PlBiDirectionalCache(trace, location, "ShortStringCache");
    }
    
    

    // ---------------------------- cache settings -----------------------------------------------------------------------------

    /**
     * set the max. size of the cache
     * @param maxCacheSize the max. size of the cache
     */
    public void setMaxCacheSize(int maxCacheSize) {
        biDirectionalCache.setMaxCacheSize(maxCacheSize);
    }
    

    /**
     * Gets the maximum cache size
     * @return the maximum cache size
     */
    public int getMaxCacheSize() {
        return biDirectionalCache.getMaxCacheSize();
    }

    
    // --------------------------- public methods ---------------------------------------------------------------------------------    
   
    /**
     * get the short string for a long string; if the pair is not yet stored in the database, it is inserted
     * @param longStr the long string; <code>longStr</code> must not be <code>null</code>
     * @return the short string is returned
     */ 
    public synchronized String longToShort(String longStr) {
               
        if (longStr == null) {            
            throw new PlRuntimeException("try to convert a long string to a short string where the long string is null");  
        }

        PlFactory factory = PlFactory.getInstance();
        
        // check whether there is already such a record in the cache or in the database
        Object obj = biDirectionalCache.getObject1(longStr);
        if (obj != null) {
            return (String)obj;
        }

        // The short string is derived from the long string alone, so the same long string always
        // maps to the same key and no lookup is needed to compute it.
        String shortStr = factory.convertNameToShortName(longStr, false);
       
        Connection conn = null;
        try {
            conn = factory.getNonJtaConnection();
            String longStringDb = factory.getShortStringTable().select(conn, shortStr);
           
            // Insert only when the key is absent. An existing row under the same short string is
            // accepted as the stored pair only if it holds the same long string.
            if (longStringDb == null) {
                factory.getShortStringTable().insert(conn, shortStr, longStr);
                conn.commit();
            } else if (!longStringDb.equals(longStr)) {
                throw new PlRuntimeException("short string '" + shortStr
                        + "' is already stored for a different long string");
            }
        } catch (Exception e) {
            if (conn != null) {
                factory.getUtilities().rollbackConnection(conn);
            }
            throw new PlRuntimeException("unexpected SQLException when converting long string to short string, short String ='" 
                    + shortStr + "', long string = '" + longStr + "'", e);
        } finally {
            if (conn != null) {
                factory.getUtilities().closeConnection(conn);
            }
        }
        // Cache only after the row is known to exist or has been committed, so the cache never
        // holds a pair the database lacks.
        cache(shortStr, longStr);     

        return shortStr;
    }



    /**
     * get the long string for a short string
     * @param shortStr the short string; <code>shortStr</code> must not be an empty string or <code>null</code>, because 
     * otherwise an exception is thrown
     * @return the long string is returned; <code>null</code> is returned, if no long string is stored for the short string 
     */
    public synchronized String shortToLong(String shortStr) {
        
        if (shortStr == null) {            
            throw new PlRuntimeException("try to convert a short string to a long string where the short string is null");  
        }
        if (shortStr.length() == 0) {
            throw new PlRuntimeException("try to convert a short string to a long string where the short string is empty");
        }

        PlFactory factory = PlFactory.getInstance();
        
        Object obj = biDirectionalCache.getObject2(shortStr);
        if (obj != null) {
            return (String)obj;
        }

        Connection conn = null;
        String longStr;

        try {
            conn = factory.getNonJtaConnection();
            longStr = factory.getShortStringTable().select(conn, shortStr);
        } catch (SQLException e) {
            throw new PlRuntimeException("unexpected SQLException when converting short string to long string", e);
        } finally {
            // Called without a null check, because closeConnection already ignores a null
            // connection.
            factory.getUtilities().closeConnection(conn);
        }   

        // Misses are not cached, so a short string inserted later by another caller is found on
        // the next call.
        if (longStr != null) {
            cache(shortStr, longStr);
        }

        return longStr;
    }



    /**
     * caches a long string and a short string
     */
    private void cache(String shortStr, String longStr) {
        biDirectionalCache.cache(shortStr, longStr);
    }



    /**
     * check whether a long string is already stored in the cache or in the database
     * @param longStr the long string; <code>longStr</code> must not be <code>null</code> or an empty string
     * @return if the string is stored, <code>true</code> is returned, otherwise <code>false</code>
     */ 
    public synchronized boolean storesLongString(String longStr) {
               
        if (longStr == null) {            
            throw new PlRuntimeException("try to convert a long string to a short string where the long string is null");  
        }
        if (longStr.length() == 0) {
            throw new PlRuntimeException("try to convert a long string to a short string where the long string is empty");
        }

        PlFactory factory = PlFactory.getInstance();
        
        // check whether there is already such a record in the cache or in the database
        Object obj = biDirectionalCache.getObject1(longStr);
        if (obj != null) {
            return true;
        }

        // Same derivation as longToShort, so the stored row is found by its key.
        String shortStr = factory.convertNameToShortName(longStr, false);
       
        Connection conn = null;
        try {
            conn = factory.getNonJtaConnection();
            String longStringDb = factory.getShortStringTable().select(conn, shortStr);
           
            if (longStringDb != null) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            if (conn != null) {
                factory.getUtilities().rollbackConnection(conn);
            }
            throw new PlRuntimeException("unexpected SQLException when selecting short string, short String ='" 
                       + shortStr + "', long string = '" + longStr + "'", e);
         } finally {
            if (conn != null) {
                factory.getUtilities().closeConnection(conn);
            }
        }        
    }



    /**
     * This method accepts a list of long strings and selects them from the short string table
     * in batches of 20 entries.
     * @param longStrList list of long strings; no entries of the list are changed
     */
    public synchronized void storesLongStrings(List<String> longStrList) {
        PlFactory factory = PlFactory.getInstance();
        ShortStringTable shortStringTable = factory.getShortStringTable();
        Connection conn = null;        
                
        try {
            conn = factory.getNonJtaConnection();

            // select from the end of the list in batches, the rest in a final call
            int notYetSelectedCount = longStrList.size();
            int batchSize = 20;
            // Strictly greater, so an exact multiple leaves a last full batch for the final call.
            // For 40 entries: one call at offset 20, then offset 0 with 20.
            while (notYetSelectedCount > batchSize) {
                notYetSelectedCount -= batchSize;
                shortStringTable.selectMultipleLongStrings(conn, longStrList, notYetSelectedCount, batchSize);
            }
            shortStringTable.selectMultipleLongStrings(conn, longStrList, 0, notYetSelectedCount);         
        } catch (SQLException e) {
            if (conn != null) {
                factory.getUtilities().rollbackConnection(conn);
            }
            throw new PlRuntimeException("unexpected SQLException when selecting short strings", e);
        } finally {
            if (conn != null) {
                factory.getUtilities().closeConnection(conn);
            }
        }
    }
}
