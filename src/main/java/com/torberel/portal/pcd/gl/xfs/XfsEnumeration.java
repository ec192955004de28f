package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdGlSearchResult;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.NamingException;

/**
 * This enumeration implements an adapter for Java enumerations around XfsListEntries or search results.
 */
public class XfsEnumeration implements Enumeration {
	private static final String NO_SUCH_ELEMENT_MESSAGE = "This instance of XfsNamingEnumeration was already proccessed to its end, or it was already closed.";
	/** type iterating over list of {@link com.torberel.portal.pcd.gl.xfs.XfsListEntry} */
	public static final int TYPE_LIST = 1;
	/** type iterating over list of {@link com.torberel.portal.pcd.gl.PcdGlSearchResult} */
	public static final int TYPE_SEARCH = 2;
	/** a useful default object: length 0 */
	public static final XfsEnumeration EMPTY_ENUMERATION = new XfsEnumeration(Collections.EMPTY_LIST, TYPE_LIST);

	private List list;
	private int type;
	private int lastIdx;
	private int nextIdx;
	private boolean forward;
	private NamingException exception;

	/**
	 * Constructor.
	 * @param entries a List of either types {@link com.torberel.portal.pcd.gl.xfs.XfsListEntry} or
	 * {@link com.torberel.portal.pcd.gl.PcdGlSearchResult}, depending on aType.
	 * @param aType type of the elements XfsListEntry or SearchResult.
	 */
	public XfsEnumeration(List entries, int aType) {
		// Integer.MAX_VALUE is clamped to the last index, so this walks the whole list forward.
		this(entries, aType, 0, Integer.MAX_VALUE);
	}
	/**
	 * Constructor with start and end indices.
	 * @param entries a List of either types {@link com.torberel.portal.pcd.gl.xfs.XfsListEntry} or
	 * {@link com.torberel.portal.pcd.gl.PcdGlSearchResult}, depending on aType.
	 * @param aType type of the elements XfsListEntry or SearchResult.
	 * @param aBegin index of the first object
	 * @param anEnd index of the last object.
	 */
	public XfsEnumeration(List entries, int aType, int aBegin, int anEnd) {
		// hi is the last valid index; -1 means the list is empty and the enumeration starts out
		// finished.
		int hi = entries.size() - 1;
		if (hi == -1) {
			list = null;
		} else if ((aBegin < 0 && anEnd < 0) || (aBegin > hi && anEnd > hi)) {
			list = null;
		} else {
			type = aType;
			list = entries;
			// Bounds are clamped into 0..hi; for example, with 5 entries a range of -3..10 becomes
			// 0..4.
			nextIdx = normalize(aBegin, hi);
			lastIdx = normalize(anEnd, hi);
			// Direction comes from the raw bounds, so aBegin 4 and anEnd 1 walk backward through
			// 4, 3, 2, 1.
			forward = anEnd >= aBegin;
		}
	}

	/**
	 * Normalize a given {@code in} to a valid index for a {@link List} with its
	 * max index value {@code hi}.
	 * @param in the {@link List} index that may need to become normalized.
	 * @param hi the max index value of the {@link List}.
	 * @return the normalized {@link List} index.
	 */
	private final int normalize(int in, int hi) {
		int out = in;
		if (out < 0) {
			out = 0;
		}
		if (out > hi) {
			out = hi;
		}
		return out;
	}


	/**
	 * {@inheritDoc}
	 * @throws NoSuchElementException if this enumeration is at its end.
	 */
	public synchronized Object nextElement() {
		if (list == null) {
			throw new NoSuchElementException(NO_SUCH_ELEMENT_MESSAGE);
		}
		return intNext();
	}

	/**
	 * Returns the next element in the bounds.
	 * @return the next element.
	 */
	private synchronized Object intNext() {
		Object result;
		switch (type) {
			//---------------------------------------------------------------------------------
			case TYPE_LIST :
				XfsListEntry listItem = (XfsListEntry) list.get(nextIdx);
				result =
					new PcdGlSearchResult(listItem.getAtomicName(), listItem.getObjectClass(), null, null, true);
				break;
			//---------------------------------------------------------------------------------
			case TYPE_SEARCH :
				result = (PcdGlSearchResult) list.get(nextIdx);
				// The slot in the caller's list is overwritten after it is read, so a search list
				// can be enumerated only once and is changed for its other users.
				list.set(nextIdx, ""); // reduce the memory profile..
				break;
			//---------------------------------------------------------------------------------
			default :
				throw new RuntimeException("[XfsNamingEnumeration] Illegal State: Unknown type:" + type);
		}
		// Reaching lastIdx ends the enumeration by nulling the list, which is also what
		// hasMoreElements checks.
		if (nextIdx == lastIdx) {
			list = null;
		} else if (forward) {
			nextIdx++;
		} else {
			nextIdx--;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized boolean hasMoreElements() {
		// Setting list to null is the only end marker; there is no separate close method.
		return (list != null);
	}
	
	/**
	 * Returns a NamingException generated during enumeration.
	 * @return a NamingException generated during enumeration.
	 */
	public NamingException getException() {
		return exception;
	}

	/**
	 * XFS-layer internal method to set a NamingException.
	 * @param throwable NamingException generated during enumeration.
	 */
	public void setException(NamingException throwable) {
		exception = throwable;
	}
}
