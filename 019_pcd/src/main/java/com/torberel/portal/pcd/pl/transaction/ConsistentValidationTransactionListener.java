/*
 * Guards a transaction against concurrent updates by others. As each XFS object joins the
 * transaction, its last-changed timestamp is read once and buffered by binary id. Before
 * completion, each modified unit header or plain folder is looked up in that buffer, and its
 * timestamp is compared with the database value. A mismatch raises an inconsistent-update error.
 * Objects of XFS type 4 are buffered with a sentinel and skip the comparison. Nothing in this
 * class clears the buffer, so entries stay on the listener instance.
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
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class ConsistentValidationTransactionListener extends AbstractTransactionListener
{
    /**
     * Stored instead of a timestamp for type-4 objects; beforeCompletion skips the database read
     * when the buffered value equals it.
     */
    public static final Long XFS_TYPE_LINKREF_SKIP_VALIDATION = new Long(-99L);
    private final SortedMap<byte[], Long> cachedObjectLastChangedMap = new TreeMap<byte[], Long>(new Comparator<byte[]>()
    {
        // Compares signed bytes over o1's length, so ids must be at least as long as o1; for
        // example {1,5} against {1,-3} gives 5-(-3)=8.
        public int compare(byte[] o1, byte[] o2)
        {
            for(int i = 0; i < o1.length; ++i) 
                if(o1[i] != o2[i])
                    return o1[i] - o2[i];
            return 0;
        }
    });

    public void addingObjectToTransaction(TransactionHandle transactionHandle, XfsObject xfsObject, boolean deleted) 
    {
        try
        {
            addToLastChangedBuffer(transactionHandle, xfsObject, deleted);
        }
        catch (NamingException e)
        {
            // The callback declares no checked exception, so naming failures are rethrown
            // unchecked.
            throw new PcdRuntimeException(e);
        }
    }

    public void beforeCompletion(TransactionHandle transactionHandle) throws Exception
    {
        if(transactionHandle.isEmpty() || !transactionHandle.hasModificationEntries())
            return;
        PlFactory factory = PlFactory.getInstance();
        ITrace trace = factory.getTrace();
        ILocation location = factory.getTraceLocationWrite();
        for(TransactionModificationEntry modEntry : transactionHandle.getModificationEntries())
        {
            PlObject object = modEntry.getPlObject();
            // Only unit headers and plain folders carry a timestamp to validate; other objects are
            // skipped.
            if(!object.isUnitHeaderOrPlainFolder())
                continue;
            Long bufferedTime = cachedObjectLastChangedMap.get(object.getId());
            if(bufferedTime != null)
            {
                long readTime = bufferedTime.longValue();
                if(readTime != XFS_TYPE_LINKREF_SKIP_VALIDATION.longValue())
                {
                    byte[] id = object.getId();
                    // Reads through the transaction's own connection.
                    long dbTime = factory.getUnitAttributesTable().getLastChanged(transactionHandle.getConnection(), id);
                    if(dbTime != readTime)
                    {
                        throw new PcdInconsistentUpdateException(id,
                            (new StringBuilder()).append(PlBinaryId.byteArrayToString(id)).append(". name:").append(object.getName())
                                .append(". db time:").append(dbTime).append(", read time:").append(readTime).toString());
                    }
                } else
                if(trace.levelIsActive(4, location))
                    trace.message(4, location, (new StringBuilder()).append("Object timestamp not checked as it is a LinkRef: ").append(object.getName()).toString());
                // Also runs after the LinkRef branch, because it follows the whole if/else.
                if(trace.levelIsActive(4, location))
                    trace.message(4, location, (new StringBuilder()).append("Object timestamp successfully checked: ").append(object.getName()).toString());
                continue;
            }
            // Each checked object must have gone through addingObjectToTransaction first.
            throw new IllegalStateException((new StringBuilder()).append("Object not in transaction timestamp buffer: ").append(object.getNameForTrace()).toString());
        }

    }

	private void addToLastChangedBuffer(TransactionHandle transactionHandle, XfsObject xfsObject, boolean deleted) throws NamingException
    {
        if(4 == xfsObject.getXfsType())
        {
            // Overwrites any timestamp buffered earlier for the same id.
            cachedObjectLastChangedMap.put(xfsObject.getPlObject().getId(), XFS_TYPE_LINKREF_SKIP_VALIDATION);
            return;
        }
     
        // The first read wins, so later additions are still checked against the state seen at
        // first read.
        if(cachedObjectLastChangedMap.containsKey(xfsObject.getPlObject().getId()))
        {
            return;
        } else
        {
            Attribute attribute = xfsObject.getUnitAttributes(transactionHandle, true).get("com.sap.portal.pcd.unit.LastChangedAt");
            long timestamp;
            if(attribute != null)
            {
                Date lastChanged = (Date)attribute.get(0);
                timestamp = lastChanged.getTime();
            } else
            {
                // A missing attribute is buffered as -1, so validation then expects the database
                // to report -1 as well.
                timestamp = -1L;
            }
            cachedObjectLastChangedMap.put(xfsObject.getPlObject().getId(), new Long(timestamp));
            return;
        }
     
    }
}
