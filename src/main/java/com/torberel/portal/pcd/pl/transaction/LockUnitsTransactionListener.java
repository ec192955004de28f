/*
 * Takes exclusive locks on the units a transaction modifies just before it completes and releases
 * them after completion. beforeCompletion collects one id per modification entry, using a subtree
 * segment's root in place of objects inside that segment, logs the ids, mass-locks them, and then
 * remembers the list in lockedIds. afterCompletion unlocks exactly that remembered list, so the
 * two callbacks must run on the same instance and in that order.
 */
package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.pl.IEnqueueProxy;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * LockUnitsTransactionListener
 * Simple locking based on units.
 * In beforeCompletion() all units which will be modified are exclusively locked.
 * For performance if units in a subtree segment are locked, the subtree root is locked instead.
 *
 */
public class LockUnitsTransactionListener extends AbstractTransactionListener
{
    /**
     * Null until a beforeCompletion locks something; it is assigned only after massLock returns,
     * so a failed lock leaves nothing for afterCompletion to release.
     */
    private List<byte[]> lockedIds = null;

    /**
     * @see com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener#afterCompletion(com.torberel.portal.pcd.pl.transaction.TransactionHandle, int)
     */
    public void afterCompletion(TransactionHandle k_transHandle, int status)
    {
        if (lockedIds != null)
        {
            ITrace syslog = PlFactory.getInstance().getTrace();
            ILocation writeLoc = PlFactory.getInstance().getTraceLocationWrite();
            // Level 4 logs one joined string; level 3 passes the parts separately.
            if (syslog.levelIsActive(4, writeLoc))
                syslog.message(4, writeLoc, k_transHandle.getTraceHeader() + " Exclusive unlock " + getLockListString(lockedIds));
            else if (syslog.levelIsActive(3, writeLoc))
            {
                syslog.message(3, writeLoc, k_transHandle.getTraceHeader(), " Exclusive unlock ", getLockListString(lockedIds));
            }
            unlockAllExclusive(lockedIds);
        }
    }

    /**
     * @see com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener#beforeCompletion(com.torberel.portal.pcd.pl.transaction.TransactionHandle)
     */
    public void beforeCompletion(TransactionHandle k_transHandle)
    {

        List<byte[]> entryIds = getLockIdList(k_transHandle);
        // No modification entries means no locking, and lockedIds keeps its previous value.
        if (entryIds == null || entryIds.size() == 0)
            return;

        ITrace syslog = PlFactory.getInstance().getTrace();
        ILocation writeLoc = PlFactory.getInstance().getTraceLocationWrite();
        // At level 4 a new, unthrown PlException is passed with the message alongside the id list.
        if (syslog.levelIsActive(4, writeLoc))
            syslog.message(4, writeLoc, k_transHandle.getTraceHeader() + " Exclusive lock " + getLockListString(entryIds), new PlException("Exclusive lock"));
        // without exception information
        else if (syslog.levelIsActive(3, writeLoc))
        {
            syslog.message(3, writeLoc, k_transHandle.getTraceHeader(), " Exclusive lock ", getLockListString(entryIds));
        }

        lockAllExclusive(entryIds);
        lockedIds = entryIds;
    }

    private String getLockListString(List<byte[]> arrayList)
    {
        // Joins ids as text separated by ", ", e.g. three ids give "a, b, c"; the capacity is only
        // a size hint.
        StringBuffer strBuf = new StringBuffer(arrayList.size() * 44);
        for (int i = 0; i < arrayList.size(); i++)
        {
            if (i > 0)
                strBuf.append(", ");

            strBuf.append(PlBinaryId.byteArrayToString(arrayList.get(i)));
        }

        return strBuf.toString();
    }

    private List<byte[]> getLockIdList(TransactionHandle k_transHandle)
    {

        if (!k_transHandle.hasModificationEntries())
            return null;

        List<byte[]> ids = new ArrayList<byte[]>();
        // The set keeps first-seen order; byte arrays compare by reference, so only repeats of the
        // same array object are dropped.
        Set<byte[]> lockIds = new LinkedHashSet<byte[]>();
        Iterator<TransactionModificationEntry> itModEntries = k_transHandle.getModificationEntries().iterator();
        while (itModEntries.hasNext())
        {
            TransactionModificationEntry modEntry = itModEntries.next();
            // An object in a subtree segment contributes its segment root id, so one lock covers
            // the segment.
            PlObject plObject = modEntry.getPlObject();
            // consider locking of segments
            if (plObject.isInSubtreeSegment())
            {
                // lock root
                lockIds.add(plObject.getSubtreeSegmentRootId());
            }
            else
            {
                lockIds.add(plObject.getId());
            }
        }
        // filter double entries
        ids.addAll(lockIds);

        return ids;
    }

    private void lockAllExclusive(List<byte[]> ids)
    {

		PlFactory plFactory = PlFactory.getInstance();
		IEnqueueProxy enqueueProxy = plFactory.getEnqueueProxy();
		// The same mode byte, 1, is passed to massUnlock, so the release mirrors this lock.
		enqueueProxy.massLock(ids, (byte) 1);
    }

    private void unlockAllExclusive(List<byte[]> ids)
    {
		PlFactory plFactory = PlFactory.getInstance();
		IEnqueueProxy enqueueProxy = plFactory.getEnqueueProxy();
        enqueueProxy.massUnlock(ids, (byte) 1);
    }
}
