/*
 * Keeps a two-way mapping between pairs of objects so either one can be found from the other, with
 * both hashtables holding the same ConverterRecord for a pair. Lookups and inserts are
 * synchronized on the instance and stamp records with a rising access counter, and lookups also
 * count hits. An insert that finds the table at its limit first evicts rarely used entries that
 * were not touched recently.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *  This class handles a bidirectional cache. 
 */
final class PlBiDirectionalCache {

	private Hashtable<Object, ConverterRecord> object1ToObject2 = new Hashtable<Object, ConverterRecord>();
	private Hashtable<Object, ConverterRecord> object2ToObject1 = new Hashtable<Object, ConverterRecord>();
	private int maxCacheSize = 1000;
	/**
	 * Logical clock: each hit and each insert takes the next value, so lastAccess orders records
	 * by recency.
	 */
	private long globalAccessCount = 0;

	final private ITrace myTrace;
	final private ILocation myLocation;
	final private String myName;

	public PlBiDirectionalCache(ITrace trace, ILocation location, String cacheName) {
		this.myTrace = trace;
		this.myLocation = location;
		this.myName = cacheName;
	}

	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	public int getMaxCacheSize() {
		return this.maxCacheSize;
	}

	public synchronized Object getObject1(Object object2) {
		if (object2 == null) {
			throw new PlRuntimeException("PlDirectionalCache " + this.myName + ": object2 must not be null");
		}
		ConverterRecord cr = this.object2ToObject1.get(object2);
		if (cr != null) {
			// A hit refreshes recency and frequency, which shields the entry from the next
			// cleanup.
			cr.lastAccess = this.globalAccessCount++;
			cr.numAccessed++;
			return cr.object1;
		}
		return null;
	}

	public synchronized Object getObject2(Object object1) {
		if (object1 == null) {
			throw new PlRuntimeException("PlDirectionalCache: object1 must not be null");
		}
		ConverterRecord cr = this.object1ToObject2.get(object1);
		if (cr != null) {
			cr.lastAccess = this.globalAccessCount++;
			cr.numAccessed++;
			return cr.object2;
		}
		return null;
	}

	public synchronized void cache(Object object1, Object object2) {
		// Cleanup runs before the insert, so the new pair can never be evicted by it.
		if (this.object1ToObject2.size() >= this.maxCacheSize) {
			cleanupCache();
		}
		ConverterRecord cr = new ConverterRecord(object1, object2, this.globalAccessCount++);
		ConverterRecord old = this.object1ToObject2.put(object1, cr);
		// When object1 is re-cached, the old reverse link is dropped only if it still points at
		// the old record, leaving intact any newer pair that now owns old.object2.
		if (old != null && this.object2ToObject1.get(old.object2) == old) {
			this.object2ToObject1.remove(old.object2);
		}
		this.object2ToObject1.put(object2, cr);
	}

	private void cleanupCache() {
		// 1. elements with lastAccess time which is in the frame of the triggered cleanup are filtered out 
		long keepMoreThan = this.globalAccessCount - getMaxCacheSize() / 2;

		// 2. histogram indexed by the numAccessed containing the corresponding entries
		Map<Long, List<ConverterRecord>> histogram = new TreeMap<Long, List<ConverterRecord>>();
		for (ConverterRecord rec : this.object1ToObject2.values()) {
			if (rec.lastAccess > keepMoreThan) {
				continue;
			}
			Long numAccessed = new Long(rec.numAccessed);
			List<ConverterRecord> records = histogram.get(numAccessed);
			if (records == null) {
				records = new ArrayList<ConverterRecord>();
				histogram.put(numAccessed, records);
			}
			records.add(rec);
		}

		// The quota is a tenth of the limit, at least 1, plus any overflow; with 1000 entries and
		// a limit of 1000 it is 100, and the loop stops after 101 removals or when candidates run
		// out.
		int minDelete = Math.max(1, getMaxCacheSize() / 10);
		minDelete += this.object1ToObject2.size() - getMaxCacheSize();

		int deleted = 0;
		for (Map.Entry<Long, List<ConverterRecord>> entry : histogram.entrySet()) {
			for (ConverterRecord rec : entry.getValue()) {
				this.object1ToObject2.remove(rec.object1);
				this.object2ToObject1.remove(rec.object2);
				if (++deleted > minDelete) {
					break;
				}
			}
			if (deleted > minDelete) {
				break;
			}
		}

		if (this.object1ToObject2.size() != this.object2ToObject1.size()) {
			this.myTrace.severe(this.myLocation, "The BiDirectional Cache " + this.myName + " is inconsistent");
		}

		if (this.myTrace.levelIsActive(4, this.myLocation)) {
			this.myTrace.message(4, this.myLocation, "Cleanup of the BiDirectional Cache " + this.myName + " deleted " + deleted + " entries");
			this.myTrace.message(4, this.myLocation, "BiDirectional Cache " + this.myName + " has now " + this.object1ToObject2.size() + " entries");
		} else if (this.myTrace.levelIsActive(3, this.myLocation)) {
			this.myTrace.message(4, this.myLocation, "Cleanup of the BiDirectional Cache " + this.myName + " deleted " + deleted + " entries");
		}
	}
}
