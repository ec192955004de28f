/*
 * Maps attribute ids to binary ids and back, keeping both directions in one bidirectional cache
 * and falling back to the attribute names table on a miss. Lookups by attribute id compute a
 * binary id from the id's string form and, under an enqueue lock keyed by that binary id, insert
 * the name row if the table lacks it. Reverse lookups through get read the name stored for a
 * binary id under the same lock name. Both database paths re-check the cache once the lock is
 * held, work in a new transaction handle, and cache the pair they resolve.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.sql.Connection;

/**
 * Caches the mapping between attribute names and their binary ids. Entries
 * missing from the cache are read from (or written to) the attribute names
 * table.
 */
public final class PlAttributeNameCache
{

    /**
     * Timeout passed to each enqueue lock call in this class; its unit is whatever the enqueue
     * proxy expects.
     */
    private static final int LOCK_TIMEOUT = 10000;

    /**
     * Shared by both database paths; the lock key is the binary id, with mode 1 on the name-to-id
     * path and mode 0 on the id-to-name path.
     */
    private static final String LOCK_NAME = "attribute.name";

    private AttributeNamesTable attributeNamesTable;

    /**
     * Holds binary id and attribute id pairs; getObject1 looks up by attribute id and getObject2
     * by binary id.
     */
    private PlBiDirectionalCache biDirectionalCache;

    public PlAttributeNameCache(
        ITrace trace,
        ILocation location,
        AttributeNamesTable attributeNamesTable)
    {
        this.attributeNamesTable = attributeNamesTable;
        biDirectionalCache =
            new PlBiDirectionalCache(
                trace,
                location,
                "AttributeNameCache");
    }

    /**
     * Returns the cached binary id for the given attribute id, or null.
     */
    protected PlBinaryId getBinaryIdCached(Object attrIdObj)
    {
        Object obj = biDirectionalCache.getObject1(attrIdObj);
        if (obj != null)
        {
            return (PlBinaryId) obj;
        }
        return null;
    }

    /**
     * Public entry point that always passes true for createIfNecessary.
     */
    public byte[] getBinaryId(PlAttribute attribute)
    {
        return getBinaryId(attribute, true);
    }

    private byte[] getBinaryId(PlAttribute attribute, boolean createIfNecessary)
    {
        Object attrIdObj = attribute.getIdAsObject();
        return getBinaryIdWithRawAttrId(attrIdObj, createIfNecessary);
    }

    /**
     * A cache hit returns the stored bytes directly; only a miss reaches the database and its
     * lock.
     */
    public byte[] getBinaryIdWithRawAttrId(
        Object attrIdObj,
        boolean createIfNecessary)
    {

        byte[] ret;
        PlBinaryId cachedPlBinaryId = getBinaryIdCached(attrIdObj);
        if (cachedPlBinaryId == null)
        {
            ret = getBinaryIdFromDB(attrIdObj, createIfNecessary);
        }
        else
        {
            ret = cachedPlBinaryId.getBinaryValue();
        }
        return ret;
    }

    /**
     * Passing the String instance itself matters: getBinaryIdFromDB recognises it by identity and
     * caches the parsed attribute id rather than the raw string.
     */
    public byte[] getBinaryIdWithStringAttrId(
        String attrIdStr,
        boolean createIfNecessary)
    {
        return getBinaryIdWithRawAttrId(attrIdStr, createIfNecessary);
    }

    /**
     * gets Attribute Name Binaryid from database and puts in to cache
     */
    private byte[] getBinaryIdFromDB(
        Object attrIdObj,
        boolean createIfNecessary)
    {
        String attrIdStr = attrIdObj.toString();
        // The binary id is computed from the name before any database access, so it can serve as
        // the lock key and is the value returned even when the row already exists.
        byte[] binaryId = PlBinaryId.getDigestOptimizeAscii(attrIdStr, 0);
        TransactionHandleWrapper handleWrapper = null;
        boolean locked = false;
        try
        {

            // enqueue protection against concurrent database access (inserts into db attribute namestable)
            PlFactory.getInstance().getEnqueueProxy().lock(
                LOCK_NAME,
                binaryId,
                (byte) 1,
                LOCK_TIMEOUT);
            // Set only after lock returns, so the finally block never unlocks a lock that was not
            // taken.
            locked = true;

            // Another thread may have cached this id while this one waited for the lock; the early
            // return still runs the finally block, which releases the lock.
            PlBinaryId plBinaryId = getBinaryIdCached(attrIdObj);
            if (plBinaryId != null)
            {
                return plBinaryId.getBinaryValue();
            }

            handleWrapper =
                TransactionHandleFactory
                    .getInstance()
                    .requireNewTransactionHandle();
            Connection conn = handleWrapper.getHandle().getConnection();
            // Inserting only when no row exists keeps a second resolution of the same name, for
            // example after the cache dropped it, from adding a duplicate row.
            if (attributeNamesTable.selectByAttrName(conn, attrIdStr) == null)
            {
                attributeNamesTable.insert(conn, binaryId, attrIdStr);
            }
            handleWrapper.commit();
            // attrIdStr comes from toString, and String.toString returns the same instance, so
            // this holds exactly when the caller passed a String.
            if (attrIdObj == attrIdStr)
            {
                // the id was given as a plain string; cache the parsed attribute id instead
                attrIdObj = PlAttributeId.parseAttributeName(attrIdStr);
            }
            // Caching happens after the commit, so a failure in select, insert or commit leaves
            // the cache unchanged.
            doCache(new PlBinaryId(binaryId), attrIdObj);
            return binaryId;
        }
        catch (Exception e)
        {
            // Any exception from locking, select, insert or commit is rethrown wrapped, with the
            // attribute name in the message.
            throw new PlRuntimeException(
                "unexpected Exception when selecting binaryId by attrName "
                    + attrIdStr,
                e);
        }
        finally
        {

            // The handle is still null when the method returned from the cache re-check, so
            // nothing is left in that case.
            if (handleWrapper != null)
            {
                handleWrapper.leave();
            }
            if (locked)
            {
                PlFactory.getInstance().getEnqueueProxy().unlock(
                    LOCK_NAME,
                    binaryId,
                    (byte) 1);
            }
        }
    }

    /**
     * Returns the cached attribute id for the given binary id, or null.
     */
    protected Object getCached(PlBinaryId binaryId)
    {
        Object obj = biDirectionalCache.getObject2(binaryId);
        if (obj != null)
        {
            return obj;
        }
        return null;
    }

    /**
     * May return null when the table has no usable name, because getFromDB caches and returns only
     * a non-null parsed name.
     */
    public Object get(byte[] binaryId)
    {

        Object attrIdObj;
        PlBinaryId plBinaryId = new PlBinaryId(binaryId);
        attrIdObj = getCached(plBinaryId);
        if (attrIdObj == null)
        {
            attrIdObj = getFromDB(plBinaryId);
        }
        return attrIdObj;
    }

    /** gets Attribute Name from database and puts in to cache */
    private Object getFromDB(PlBinaryId plBinaryId)
    {
        String attrNameStr = null;
        Object attrNameObj = null;

        TransactionHandleWrapper handleWrapper = null;
        byte[] binaryId = plBinaryId.getBinaryValue();
        boolean locked = false;
        try
        {

            // enqueue protection against concurrent database access (inserts into cache)
            PlFactory.getInstance().getEnqueueProxy().lock(
                LOCK_NAME,
                binaryId,
                (byte) 0,
                LOCK_TIMEOUT);
            locked = true;

            // Same re-check after locking as on the name-to-id path.
            attrNameObj = getCached(plBinaryId);
            if (attrNameObj != null)
            {
                return attrNameObj;
            }

            handleWrapper =
                TransactionHandleFactory
                    .getInstance()
                    .requireNewTransactionHandle();
            Connection conn = handleWrapper.getHandle().getConnection();
            attrNameStr = attributeNamesTable.selectByBinaryId(conn, binaryId);
            attrNameObj = PlAttributeId.parseAttributeName(attrNameStr);
            // A null parse result is not cached, so the next call for this binary id goes to the
            // database again.
            if (attrNameObj != null)
            {
                doCache(plBinaryId, attrNameObj);
            }
        }
        catch (Exception e)
        {
            throw new PlRuntimeException(
                "unexpected Exception when selecting attribute name by binary id",
                e);
        }
        finally
        {
            if (handleWrapper != null)
            {
                handleWrapper.leave();
            }
            if (locked)
            {
                PlFactory.getInstance().getEnqueueProxy().unlock(
                    LOCK_NAME,
                    binaryId,
                    (byte) 0);
            }
        }
        return attrNameObj;
    }

    /** puts filled in attribute name into cache */
    private void doCache(PlBinaryId binaryId, Object attrName)
    {
        // Binary id is passed first and attribute id second, matching how getObject1 and
        // getObject2 are used above.
        biDirectionalCache.cache(binaryId, attrName);
    }

    /**
     * Only forwards the limit; how entries are dropped when it is reached is decided by the
     * bidirectional cache.
     */
    public void setMaxCacheSize(int maxCacheSize)
    {
        biDirectionalCache.setMaxCacheSize(maxCacheSize);
    }

    public int getMaxCacheSize()
    {
        return biDirectionalCache.getMaxCacheSize();
    }
}
