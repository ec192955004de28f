/*
 * Detects units changed underneath a transaction by recording each unit's last-changed time when
 * it first joins the transaction and comparing that time with the database just before completion.
 * addingObjectToTransaction fills a map keyed by unit id. beforeCompletion walks the modification
 * entries, checks unit headers and plain folders against that map, and fails on any mismatch. Both
 * calls share the map, so an object must pass through addingObjectToTransaction before
 * beforeCompletion checks it.
 */
package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.gl.PcdInconsistentUpdateException;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class ConsistentValidationTransactionListener extends AbstractTransactionListener
{

    // keys: unit id (byte[]), values Long
    private final SortedMap<byte[], Long> cachedObjectLastChangedMap = new TreeMap<byte[], Long>(new Comparator<byte[]>()
    {
        // Orders ids byte by byte as signed values, which lets the TreeMap match equal ids held in
        // different arrays; e.g. {1,5} against {1,9} returns 5-9 = -4, and 0x80 (-128) sorts
        // before 0x00.
        public int compare(byte[] o1, byte[] o2)
        {
            for (int i = 0; i < o1.length; i++)
            {
                if (o1[i] != o2[i])
                {
                    return o1[i] - o2[i];
                }

            } ;
            return 0;
        }
    });

    public void addingObjectToTransaction(TransactionHandle k_transHandle, XfsObject xfsObject, boolean deleted)
    {
        try
        {
            addToLastChangedBuffer(k_transHandle, xfsObject, deleted);
        }
        catch (NamingException e)
        {
            // The interface method declares no checked exceptions, so a NamingException from
            // reading unit attributes is rethrown wrapped in PcdRuntimeException.
            throw new PcdRuntimeException(e);
        }
    }

    /**
     * Checks that the last-changed timestamps of all modified units still match the database.
     */
    public void beforeCompletion(TransactionHandle k_transHandle) throws Exception
    {
        // With no modification entries there is nothing to compare, so no database reads happen.
        if (!k_transHandle.isEmpty() && k_transHandle.hasModificationEntries())
        {
            PlFactory plFactory = PlFactory.getInstance();
            ITrace syslog = plFactory.getTrace();
            ILocation writeLoc = plFactory.getTraceLocationWrite();

            Iterator<TransactionModificationEntry> iterModEntries = k_transHandle.getModificationEntries().iterator();
            while (iterModEntries.hasNext())
            {
                TransactionModificationEntry modEntry = iterModEntries.next();
                PlObject plObject = modEntry.getPlObject();

                // Only unit headers and plain folders are validated; other modified objects are
                // skipped without a lookup.
                if (!plObject.isUnitHeaderOrPlainFolder())
                {
                    continue;
                }

                Long bufferedTime = cachedObjectLastChangedMap.get(plObject.getId());
                if (bufferedTime != null)
                {
                    long readTime = bufferedTime.longValue();

                    byte[] id = plObject.getId();
                    // Reads the stored timestamp through the transaction's own connection.
                    long dbTime = plFactory.getUnitAttributesTable().getLastChanged(k_transHandle.getConnection(), id);

                    // Any difference fails the whole transaction; e.g. a buffered 1000 against a
                    // stored 1500 means the unit changed after it was first read.
                    if (dbTime != readTime)
                    {

                        // transaction inconsistent
                        throw new PcdInconsistentUpdateException(
                                id, PlBinaryId.byteArrayToString(id) + ". name:" + plObject.getName() + ". db time:" + dbTime + ", read time:" + readTime);
                    }

                    if (syslog.levelIsActive(4, writeLoc))
                    {
                        syslog.message(4, writeLoc, "Object timestamp successfully checked: " + plObject.getName());
                    }
                }
                else
                {
                    // A validated unit missing from the buffer never passed through
                    // addingObjectToTransaction, and this is treated as a state error rather than
                    // skipped.
                    throw new IllegalStateException("Object not in transaction timestamp buffer: " + plObject.getNameForTrace());
                }
            }

        }
    }

    private void addToLastChangedBuffer(TransactionHandle k_transHandle, XfsObject xfsObj, boolean deleted) throws NamingException
    {

        // The first recorded time wins; adding the same unit again keeps the earlier value, so the
        // check compares against what was seen at first add.
        if (cachedObjectLastChangedMap.containsKey(xfsObj.getPlObject().getId()))
        {
            return;
        }

        // -1 if the unit has no last-changed attribute
        long lastChanged = -1L;
        Attribute lastChangedAtPortalUnitAttr = xfsObj.getUnitAttributes(k_transHandle, true).get("com.sap.portal.pcd.unit.LastChangedAt");

        if (lastChangedAtPortalUnitAttr != null)
        {
            // Takes the first attribute value as a Date and stores its epoch milliseconds.
            Date lastChangedDt = (Date) lastChangedAtPortalUnitAttr.get(0);
            lastChanged = lastChangedDt.getTime();
        }

        cachedObjectLastChangedMap.put(xfsObj.getPlObject().getId(), new Long(lastChanged));
    }

}
