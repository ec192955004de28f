/*
 * Indexes each entry under several kinds of key at once, so it can be found by any of them.
 * indexTables maps a key name to its own Hashtable from key value to entry, and that Hashtable is
 * created the first time the name is used. put reads the entry's getKeys table, indexes String
 * values directly and each element of a Vector value, then calls setTable. remove undoes this for
 * each key name, and update is remove followed by put. Every public method locks on the table
 * instance.
 */
package com.torberel.portal.pcd.gl.util;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MultipleKeyTable {
	Hashtable indexTables; // This Hashtable has a Hashtable per key type (e.g. pcdid, folderid); the key within each Hashtable is the index of that key type (e.g. the id or name of a knowledgecenter)

	/**
	 * Returns null if nothing has been put yet, or if the key name or key value is unknown.
	 */
	public synchronized Object get(Object keyName, Object keyValue) {
		Object returnValue = null;
		if (this.indexTables != null) {
			Hashtable indexTable = (Hashtable) this.indexTables.get(keyName);
			if (indexTable != null) {
				returnValue = indexTable.get(keyValue);
			}
		}
		return returnValue;
	}

	public synchronized void put(IMultipleKeyTableEntry tableEntry) {
		ITrace trace = Pcd.getInstance().getTrace();
		ILocation loc = GlConfiguration.getInstance().getSchemaLocation();
		if (trace.levelIsActive(4, loc)) {
			trace.message(4, loc, "[", this.getClass(), "]", " put() called for table entry ", tableEntry);
		}
		if (this.indexTables == null) {
			this.indexTables = new Hashtable();
		}
		Hashtable entryKeys = tableEntry.getKeys();
		Enumeration keyEnum = entryKeys.keys();
		while (keyEnum.hasMoreElements()) {
			Object keyName = keyEnum.nextElement();
			Hashtable indexTable = (Hashtable) this.indexTables.get(keyName);
			if (indexTable == null) {
				indexTable = new Hashtable();
				this.indexTables.put(keyName, indexTable);
			}
			Object keyValue = entryKeys.get(keyName);
			// Values of other types are not indexed under this key name.
			if (keyValue instanceof String) {
				// Hashtable.put replaces any entry already stored under this value, so a later
				// entry with the same key wins.
				indexTable.put(keyValue, tableEntry);
			} else if (keyValue instanceof Vector) {
				Vector keyValueVector = (Vector) keyValue;
				for (int i = 0; i < keyValueVector.size(); i++) {
					indexTable.put(keyValueVector.get(i), tableEntry);
				}
			}
		}
		// entry has been added to table:
		tableEntry.setTable(this);
	}

	public synchronized void remove(IMultipleKeyTableEntry tableEntry) {
		if (this.indexTables != null) {
			Hashtable entryKeys = tableEntry.getKeys();
			Enumeration keyEnum = entryKeys.keys();
			while (keyEnum.hasMoreElements()) {
				Object keyName = keyEnum.nextElement();
				Hashtable indexTable = (Hashtable) this.indexTables.get(keyName);
				if (indexTable != null) {
					// A Vector-valued key is unindexed element by element; setTable is not reset.
					Object keyValue = entryKeys.get(keyName);
					// A Vector is unindexed element by element, mirroring how put indexed it.
					if (keyValue instanceof Vector) {
						Vector keyValueVector = (Vector) keyValue;
						for (int i = 0; i < keyValueVector.size(); i++) {
							indexTable.remove(keyValueVector.get(i));
						}
					} else {
						indexTable.remove(keyValue);
					}
				}
			}
		}
	}

	public synchronized void update(IMultipleKeyTableEntry oldEntry, IMultipleKeyTableEntry newEntry) {
		// The removal uses the old entry's keys, so keys dropped in the new entry stop resolving.
		// The nested calls re-enter the same monitor, which Java allows.
		this.remove(oldEntry);
		this.put(newEntry);
	}

	/**
	 * Finds the entry through one key, then removes it under every key it reports.
	 */
	private void remove(Object keyName, Object keyValue) {
		IMultipleKeyTableEntry entry = (IMultipleKeyTableEntry) this.get(keyName, keyValue);
		if (entry != null) {
			this.remove(entry);
		}
	}
}
