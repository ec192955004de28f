package com.torberel.portal.prt.deployment.descriptor;

import java.util.ArrayList;
import java.util.HashMap;

////////////////////////////////////////////////////////////////////////////////////////
// Class: EntryList
//	A class which represents a list of entries
////////////////////////////////////////////////////////////////////////////////////////

public class EntryList implements IEntryList {

	/**
	 * Keyed by path: entries with the same path, or with no path (null key), replace each other in
	 * the map while all stay in the list for item().
	 */
	private HashMap<String, IEntry> mm_entryMap = null;
	private ArrayList<IEntry> mm_entryArrayList = null;

	public EntryList() {
	}

	/**
	 * Counts every added entry, so item() reaches all of them, also those sharing a path.
	 */
	public int getLength() {
		if (mm_entryMap == null) return 0;
		return mm_entryArrayList.size();
	}
	/**
	 * Out-of-range positions or an empty list give null.
	 */
	public IEntry item(int pos) {
		try {
			return mm_entryArrayList.get(pos);
		}
		catch (Exception e) {
			return null;
		}
	}

	protected void addEntry(IEntry entry) {
		if (mm_entryMap == null) {
			mm_entryMap = new HashMap<String, IEntry>();
			mm_entryArrayList = new ArrayList<IEntry>();
		}
		mm_entryMap.put(entry.getPath(), entry);
		mm_entryArrayList.add(entry);
	}

	public IEntry getEntry(String path) {
		if (mm_entryMap == null) return null;
		return mm_entryMap.get(path);
	}

}
