package com.torberel.portal.pcd.gl.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Hash set implementation based on {@link AbstractLeanHashMap}.
 * 
 */
public class AbstractLeanHashSet<E> extends AbstractSet<E> implements Set<E> {
	
	// lookup table delegate through which all the set operations are done.
	private DelegateMap<E> delegateMap;	
	
	/**
	 * Values act as their own keys; equality is routed to the enclosing set so that subclasses can
	 * redefine it.
	 */
	private final class DelegateMap<K> extends AbstractLeanHashMap<K, K> {
		public DelegateMap() {
			super();
		}
		public DelegateMap(int initialCapacity) {
			super(initialCapacity);
		}
		@Override
		protected K getKey(K value) {
			return value;
		}
		@Override
		protected boolean equals(K e1, K e2) {
			return AbstractLeanHashSet.this.equals((E)e1, (E)e2);
		}
	}
	
	public AbstractLeanHashSet() {
		this.delegateMap = new DelegateMap<E>();
	}
	
	public AbstractLeanHashSet(int initialCapacity) {
		this.delegateMap = new DelegateMap<E>(initialCapacity);
	}

	@Override
	public boolean add(E element) {
		// A replaced equal element yields a non-null old value, so false reports that it was
		// already present.
		return this.delegateMap.put(element) == null;
	}

	@Override
	public boolean contains(Object o) {
		return this.delegateMap.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		// Iterates over a snapshot, so later changes to the set are not seen; remove deletes the
		// last returned element from the set.
		final Object[] elements = toArray();
		return new Iterator<E>() {
			private int currentIdx = 0;
			public boolean hasNext() {
				return this.currentIdx < elements.length;
			}
			public E next() {
				return (E)elements[this.currentIdx++];
			}
			public void remove() {
				AbstractLeanHashSet.this.remove(elements[this.currentIdx - 1]);
			}
		};
	}

	@Override
	public Object[] toArray() {
		return this.delegateMap.keys();
	}
	
	@Override
	public Object[] toArray(Object[] a) {
		return this.delegateMap.keys(a);
	}

	@Override
	public int size() {
		return this.delegateMap.size();
	}
	
	/**
	 * Override to change element equality; hashing still uses hashCode, so the two must stay
	 * consistent.
	 */
	protected boolean equals(E e1, E e2) {
		return ((e1 != null) && e1.equals(e2));
	}

	@Override
	public boolean remove(Object o) {
		return this.delegateMap.remove(o) != null;
	}

}
