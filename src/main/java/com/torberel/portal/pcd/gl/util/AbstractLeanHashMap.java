package com.torberel.portal.pcd.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

/**
 * HashMap implementation which implements only the functionalities of the lookup table of the global layer.
 * 
 */
@SuppressWarnings({"unchecked", "unused"})
public abstract class AbstractLeanHashMap<K, V> extends AbstractLeanMap<K, V> {
	/**
	 * The default initial capacity - MUST be a power of two.
	 */
	static final int DEFAULT_INITIAL_CAPACITY = 16;

	/**
	 * The maximum capacity, used if a higher value is specified by the constructor with arguments. MUST be a power of two <=1<<30.
	 * 
	 */
	static final int MAXIMUM_CAPACITY = 1 << 30;

	/**
	 * The load factor used when none specified in constructor.
	 */
	static final float DEFAULT_GROW_LOAD_FACTOR = 0.75f;

	/**
	 * Shrink load factor.
	 */
	static final float DEFAULT_SHRINK_LOAD_FACTOR = 0.10f;


	protected Object[] table;

	protected int size;

	protected AbstractLeanHashMap() {
		this(DEFAULT_INITIAL_CAPACITY);
	}


	/**
	 * Constructs an empty <tt>AbstractHashMap</tt> with the specified initial capacity.
	 * 
	 */
	protected AbstractLeanHashMap(int initialCapacity) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
		}
		if (initialCapacity > MAXIMUM_CAPACITY) {
			initialCapacity = MAXIMUM_CAPACITY;
		}

		// Find a power of 2 >= initialCapacity
		int capacity = 1;
		while (capacity < initialCapacity)
			capacity <<= 1;

		table = new Object[capacity];
	}


	/**
	 * Returns the grow load factor for this map.
	 * 
	 * @return the load factor for this map.
	 */
	protected float getGrowLoadFactor() {
		return DEFAULT_GROW_LOAD_FACTOR;
	}


	/**
	 * Returns the shrink load factor for this map.
	 * 
	 * @return the shrink load factor for this map.
	 */
	protected float getShrinkLoadFactor() {
		return DEFAULT_SHRINK_LOAD_FACTOR;
	}


	/**
	 * Returns grow threshold.
	 * 
	 * @return grow threshold.
	 */
	protected int getGrowThreshold() {
		// With the default 16 slots and 0.75, the threshold is 12; at 1024 slots the shrink
		// threshold is 102.
		return (int) (table.length * getGrowLoadFactor());
	}


	/**
	 * Returns shrink threshold.
	 * 
	 * @return shrink threshold.
	 */
	protected int getShrinkThreshold() {
		return (int) (table.length * getShrinkLoadFactor());
	}


	/**
	 * Returns the index of the key's copy following the specified index, wrapping around if necessary.
	 */
	protected static int nextKeyIndex(int i, int len) {
		return (i + 1 < len ? i + 1 : 0);
	}

	/**
	 * Returns an index for element in table. Length MUST be Power of two.
	 */
	protected static int hash(Object element, int length) {
		int h = element.hashCode();
		// Spreads the low bits of hashCode before masking, since only the low bits select the
		// bucket; (h<<1)-(h<<8) equals h*2 - h*256.
		h = (h << 1) - (h << 8); // Multiply by -254
		// Masking equals modulo only because length is a power of two; with length 16, any h keeps
		// its low four bits, giving 0..15.
		return h & (length - 1);
	}

	/**
	 * Resizes the table to hold the given number of buckets.
	 * 
	 */
	protected void resize(int newCapacity) {

		Object[] oldTable = table;
		int oldCapacity = oldTable.length;
		// At maximum capacity the table is never replaced, so it cannot grow further.
		if (oldCapacity == MAXIMUM_CAPACITY)
			return;
		Object[] newTable = new Object[newCapacity];
		transfer(newTable);
		table = newTable;
	}


	/**
	 * Returns the number of entries contained in the map.
	 */
	public int size() {
		return size;
	}


	/**
	 * Returns an initial capacity for a hash map such that it is expected to hold the specified number of elements without growing.
	 * 
	 * @param expectedMaxSize the number of elements you expect to add to the returned set
	 * @return an initial capacity for a hash map such that it is expected to hold the specified number of elements without growing
	 */
	protected int capacity(int expectedMaxSize) {
		// Initial capacity is the smallest power of two (at least the default) not less than expectedMaxSize / LOAD_FACTOR
		int minCapacity = (int) ((float) expectedMaxSize * (1F / getGrowLoadFactor()));
		int result;
		// A negative value means the float-to-int product overflowed.
		if (minCapacity > MAXIMUM_CAPACITY || minCapacity < 0) {
			result = MAXIMUM_CAPACITY;
		} else {
			result = DEFAULT_INITIAL_CAPACITY;
			while (result < minCapacity)
				result <<= 1;
		}
		return result;
	}


	// ADD an element into destination collection and resize or enlarge it (when needed)
	private int addToTable(int pos, V elem, boolean needNewPosition) {
		if (elem == null) {
			throw new IllegalArgumentException("Must not be called with 'null'");
		}
		// Update number of elements before inserting
		if (table[pos] == null) {
			size++;
		}
		table[pos] = elem;
		// Growth happens after insertion, so pos refers to the old table unless it is recomputed.
		if (size >= getGrowThreshold()) {
			// grow threshold reached: enlarge the table
			resize(table.length << 1);
			// and the position may have changed
			if (needNewPosition) {
				pos = getPositionInTable(elem);
			}
		}
		return pos;
	}

	private void removeFromTable(int pos) {
		if (table[pos] == null) {
			throw new IllegalStateException("No element found to remove. Wrong position=" + pos);
		}
		table[pos] = null;
		size--;
		// Compacts the probe run before any shrink, so later lookups do not stop early at the new
		// gap.
		closeDeletion(pos);
		// Shrinking halves the table with no lower bound on its length.
		if (size < getShrinkThreshold()) {
			resize(table.length >> 1);
		}
	}

	// API Code starts from here !

	/**
	 * Returns <tt>true</tt> if this map contains a mapping for the specified key.
	 */
	protected boolean containsKey(Object keyElem) {
		return get(keyElem) != null;
	}

	/**
	 * Associates the specified value with the specified key in this map. If the map previously contained a mapping for this key, the old value is replaced.
	 * 
	 */
	protected V put(V element) {
		if (element == null)
			return null;

		Object[] tab = table;
		int len = tab.length;
		K keyElem = getKey(element);
		int i = hash(keyElem, len);

		V item;
		// Linear probing: scans forward from the hash slot, wrapping around, until the key or an
		// empty slot is found.
		while ((item = (V) tab[i]) != null) {
			K key = getKey(item);
			if (equals(key, keyElem)) {
				tab[i] = element;
				return item;
			}
			i++;
			i %= len;
		}

		// put passes false because it returns no position, so no recomputation is needed after a
		// resize.
		addToTable(i, element, false);
		return null;
	}

	/**
	 * Returns the value to which the specified key is mapped in this map.
	 */
	protected V get(Object keyElem) {
		// Null keys are never stored, so the lookup returns null; a null result therefore also
		// means the key is absent.
		if (keyElem == null)
			return null;

		Object[] tab = table;

		int len = tab.length;
		int i = hash(keyElem, len);

		V item;
		while ((item = (V) tab[i]) != null) {
			K key = getKey(item);
			if (equals((K) keyElem, key)) {
				return item;
			}
			i++;
			i %= len;
		}

		return null;
	}

	/**
	 * Removes the mapping for the specified key from this map if present.
	 */
	protected V remove(Object keyObj) {
		if (keyObj == null)
			return null;

		Object[] tab = table;
		int len = tab.length;
		int i = hash(keyObj, len);
		V item;
		while ((item = (V) tab[i]) != null) {
			K key = getKey(item);
			if (equals((K) keyObj, key)) {
				removeFromTable(i);
				return item;
			}
			i++;
			i %= len;
		}

		return null;
	}

	// copy existing elements into newtable of different size
	protected void transfer(Object[] newTable) {

		Object[] src = table;
		int newCapacity = newTable.length;
		for (int j = 0; j < src.length; j++) {
			V e = (V) src[j];
			if (e != null) {
				src[j] = null;
				K key = getKey(e);
				int i = hash(key, newCapacity);
				while (newTable[i] != null) {
					i++;
					i %= newCapacity;
				}
				newTable[i] = e;
			}
		}
	}


	/**
	 * Returns an array of the keys contained in this leanMap.
	 */
	protected Object[] keys() {
		return keys(null);
	}


	/**
	 * Returns an array of the keys contained in this leanMap. The given array is used if it is large enough, otherwise a new one is created.
	 */
	protected Object[] keys(Object[] array) {
		final Object[] table = this.table;
		// The array is filled from index 0 with no null terminator; extra slots in a larger array
		// keep their old contents.
		final Object[] ret = array != null && array.length >= size ? array : new Object[size];
		for (int i = 0, pos = 0; i < table.length; i++) {
			if (table[i] != null) {
				ret[pos++] = getKey((V) table[i]);
			}
		}
		return ret;
	}


	/**
	 * Returns a new collection containing the values of this map.
	 */
	protected Collection<V> values() {
		final Object[] tab = table;
		// performance tweak as we know the size pre-hand
		final Collection<V> ret = new ArrayList<V>(size);
		for (int i = 0; i < tab.length; i++) {
			if (tab[i] != null) {
				ret.add((V) tab[i]);
			}
		}
		return ret;
	}

	// Backward-shift deletion: moves later entries of the same probe run into the gap so that
	// every entry stays reachable from its hash slot without tombstones.
	protected void closeDeletion(int d) {
		Object[] tab = table;
		int len = tab.length;

		// Look for items to swap into newly vacated slot
		// starting at index immediately following deletion,
		// and continuing until a null slot is seen, indicating
		// the end of a run of possibly-colliding keys.
		V item;
		int i = nextKeyIndex(d, len);
		while ((item = (V) tab[i]) != null) {
			// The following test triggers if the item at slot i (which
			// hashes to be at slot r) should take the spot vacated by d.
			// If so, we swap it in, and then continue with d now at the
			// newly vacated i.  This process will terminate when we hit
			// the null following the run.
			K key = getKey(item);
			int r = hash(key, len);
			// Moves the item unless its home slot r lies cyclically in (d, i]; the first clause
			// handles the run wrapping past index 0.
			if (i < r && (r <= d || d <= i) || r <= d && d <= i) {
				tab[d] = item;
				tab[i] = null;
				d = i;
			}
			i = nextKeyIndex(i, len);
		}
	}

	// Returns -1 for null or absent elements.
	private int getPositionInTable(V obj) {
		if (obj == null) {
			return -1;
		}
		final Object[] tab = table;
		int len = tab.length;
		K key = getKey(obj);
		int i = hash(key, len);
		V item;
		while ((item = (V) tab[i]) != null) {
			if (equals(key, getKey(item))) {
				return i;
			}
			i++;
			i %= len;
		}
		return -1;
	}

	// A null key1 never equals anything, which matches the rule that null keys are not stored.
	protected boolean equals(K key1, K key2) {
		return ((key1 != null) && key1.equals(key2));
	}

	// Sums element hash codes, so the result does not depend on slot order.
	public int hashCode() {
		int h = 0;
		for (Object o : table) {
			if (o != null) {
				h += o.hashCode();
			}
		}
		return h;
	}

	// Compares slot by slot, so maps holding the same elements at different positions or with
	// different table lengths are unequal.
	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractLeanHashMap)) {
			return false;
		}
		AbstractLeanHashMap other = (AbstractLeanHashMap) obj;
		Object[] table = this.table;
		Object[] otherTable = other.table;
		if (table.length != otherTable.length) {
			return false;
		}
		for (int i = 0; i < table.length; i++) {
			if (otherTable[i] != null && table[i] == null) {
				return false;
			}
			if (table[i] == null) {
				if (otherTable[i] != null) {
					return false;
				} 
			} else if (!table[i].equals(otherTable[i])) {
				return false;
			}
		}
		return true;
	}

	protected Object clone() throws CloneNotSupportedException {
		AbstractLeanHashMap clonedMap = (AbstractLeanHashMap) super.clone();
		// The table array is copied but its elements are shared with the clone.
		clonedMap.table = new Object[table.length];
		System.arraycopy(table, 0, clonedMap.table, 0, table.length);
		return clonedMap;
	}
	
	public void clear() {
		size = 0;
		// The table keeps its current length; clear does not shrink it.
		Arrays.fill(table, null);
	}
	
	public boolean isEmpty() {
		return size == 0;
	}
	
	// ------------------------- Testing code ---------------------------------
	
	public static void main(String[] args) {
		testFunctionality();
		testPerformance(10);
		testPerformance(100);
		testPerformance(1000);
		testPerformance(10000);
		testPerformance(100000);
	}
	
	// Benchmark: times put, then 100000 cyclic gets, then remove of every key, and prints the
	// average in nanoseconds per operation.
	public static void testPerformance(int size) {
		StringHashMap map = new StringHashMap();
		String[] strArray = new String[size];
		
		StringBuilder sb = new StringBuilder(30);
		sb.append("Test-");
		int prefixLen = sb.length();
		
		for (int i = 0; i < size; i++) {
			sb.append(i + 1);
			strArray[i] = sb.toString();
			sb.setLength(prefixLen);
		}
		
		long startTs = System.nanoTime();
		for (int i = 0; i < size; i++) {
			map.put(strArray[i]);
		}
		long endTs = System.nanoTime();
		System.out.println("Average PUT time for string map filled with " + size + " elements: " + (int)(((double)(endTs - startTs)) / size) + "ns.");
		System.out.println();
		
		new Random();
		int iterations = 100000;
		startTs = System.nanoTime();
		for (int i = 0; i < iterations; i++) {
			int idx = i % size;
			String key = strArray[idx];
			map.get(key);
		}
		endTs = System.nanoTime();
		System.out.println("Average GET time for string map filled with " + size + " elements: " + (int)(((double)(endTs - startTs)) / iterations) + "ns.");
		System.out.println();

		// TEST REMOVE
		startTs = System.nanoTime();
		for (int i = 0; i < size; i++) {		
			map.remove(strArray[i]);
		}
		endTs = System.nanoTime();
		System.out.println("Average REMOVE time for string map filled with " + size + " elements: " + (int)(((double)(endTs - startTs)) / size) + "ns.");
		System.out.println();
	}
	
	// Checks that each key can be retrieved and that removing it twice returns the value and then
	// null, with size dropping by one.
	public static void testFunctionality() {		
		// Add 100 strings to the map and test retrieval
		StringHashMap map = new StringHashMap();
		int size = 100;
		String[] strArray = new String[size];
		
		StringBuilder sb = new StringBuilder(30);
		sb.append("Test-");
		int prefixLen = sb.length();
		for (int i = 0; i < size; i++) {
			sb.append(i + 1);
			strArray[i] = sb.toString();
			sb.setLength(prefixLen);
			map.put(strArray[i]);
		}

		System.out.println("String map filled with " + size + " values:");
		System.out.println(map);
		System.out.println();
		
		new Random();
		// TEST GET AND REMOVE
		for (int i = 0; i < size; i++) {
			int idx = i;
			String key = strArray[idx];
			String val = map.get(key);
			
			System.out.print("GET ");
			System.out.print(key);
			System.out.print(" = ");
			System.out.print(val);
			System.out.println(key.equals(val) ? " - OK" : " - ERROR");
			
			val = map.remove(key);
			int mapSize = map.size();
			System.out.print("1st REMOVE ");
			System.out.print(key);
			System.out.print(" = ");
			System.out.print(val);
			System.out.print("; map size = ");
			System.out.print(mapSize);
			System.out.println(key.equals(val) && (mapSize == size - i - 1) ? " - OK" : " - ERROR");
			
			val = map.remove(key);
			mapSize = map.size();
			System.out.print("2nd REMOVE ");
			System.out.print(key);
			System.out.print(" = ");
			System.out.print(val);
			System.out.print("; map size = ");
			System.out.print(mapSize);
			System.out.println((val == null) && (mapSize == size - i - 1) ? " - OK" : " - ERROR");			
		}
	}
	
	private static class StringHashMap extends AbstractLeanHashMap<String, String> {
		protected String getKey(String value) {
			return value;
		}
	}

}
