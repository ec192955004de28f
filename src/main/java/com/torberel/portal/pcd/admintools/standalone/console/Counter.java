/*
 * Accumulates in one shared instance an object count per class name, a running estimated byte
 * total for attributes and the number of size entries, and writes these figures to a data log
 * file.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class Counter {
	
	static Counter mm_instance=null;

	/**
	 * Counts are stored as decimal strings in a TreeMap, so printToFile lists class names in
	 * sorted order.
	 */
	Map<String, String> htCnt;
		
	long estimatedSize = 0;
	int callCounter=0;
	
	private Counter() {
		htCnt = new TreeMap<String, String>();
	}
	
	public static Counter getInstance() {
		if (mm_instance == null) {
			mm_instance = new Counter();
		}
		return mm_instance;
	}
	
	/**
	 * Parses the stored count, adds one and stores it back; a new name starts at "1", e.g. three
	 * calls for the same class leave "3".
	 */
	public void count(String aClassName) {
		if (htCnt.containsKey(aClassName)) {
			int actVal = Integer.parseInt(htCnt.get(aClassName));
			actVal++;
			htCnt.put(aClassName, String.valueOf(actVal));
		}
		else {
			htCnt.put(aClassName, "1");
		}
	}
	
	public void countAttributeSize(int anEstimatedSize) {
		long l = anEstimatedSize;
		this.estimatedSize += l;
		this.callCounter++;
	}
	
	public void reset() {
		htCnt.clear();
		htCnt = new TreeMap<String, String>();
		estimatedSize = 0;
		callCounter=0;
	}
	
	public void printToFile(TestLoggerDataFile log) {
		log.writeln("- Content by class types");
		
		synchronized (htCnt) {
			Iterator<String> it = htCnt.keySet().iterator();
			while(it.hasNext()) {
				String oClass=it.next();
				String num = htCnt.get(oClass);
				log.writeln("     " + oClass + " - " + num + " objects");
			}
		}
		
		// Attribute sizes
		log.writeln("");
		log.writeln("- Estimated size of the " + callCounter + " attributes: " + this.estimatedSize + " bytes");
		log.writeln("");
	}
	
}
