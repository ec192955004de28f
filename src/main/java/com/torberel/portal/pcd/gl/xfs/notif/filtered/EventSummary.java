/*
 * Summarizes one change to a named unit as its event type and the ids of the notification filters
 * it matched, and decides from these whether observers are notified. It round-trips through a
 * semicolon-separated string for sending to other servers, and merge folds several summaries of
 * the same unit into one.
 */
package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.pl.PcdName;

import java.util.HashSet;
import java.util.StringTokenizer;

public class EventSummary   {

	/**
	 * Ordinals are the wire form of the type, so reordering these constants changes what encoded
	 * messages mean.
	 */
	public static enum EventType   {UNIT_DELETED, ATTRIBUTES_MODIFIED, STRUCTURE_CHANGED};

	private HashSet<String> matchingFilters;
	private EventType eventType;
	private PcdName parentName;
	private String atomicName;

	public static final String MESSAGE_SEPERATOR =";";

	public EventSummary(PcdName parentName, String atomicName)   {
		matchingFilters = null;
		this.parentName = parentName;
		this.atomicName = atomicName;
	}

	public HashSet<String> getMatchingFilters() {
		return matchingFilters;
	}

	public void setMatchingFilters(HashSet<String> matchingFilters) {
		this.matchingFilters = matchingFilters;
	}

	public boolean isStructuralChange()   {
		return !eventType.equals(EventType.ATTRIBUTES_MODIFIED);
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	/**
	 * Structural events always notify; an attribute change notifies only if at least one filter
	 * matched, so a null or empty set yields false.
	 */
	public boolean needToTriggerNotifications()   {
		if (ignoreFilters(eventType))   return true;

		if ((matchingFilters != null) && (matchingFilters.size() > 0))   {
			return true;
		}

		return false;
	}

	public static EventSummary createFromCrossServerMessage(String crossServerMessage, PcdName parentName, String atomicName)   {
		StringTokenizer st = new StringTokenizer(crossServerMessage, MESSAGE_SEPERATOR);
		EventSummary eventSummary = new EventSummary(parentName, atomicName);

		//eventType token
		if (st.hasMoreTokens())   {
			// The first token is the ordinal; for example "2;f1;f2;" gives STRUCTURE_CHANGED with
			// filters f1 and f2. A message with no tokens leaves the event type null.
			int index = (new Integer(st.nextToken())).intValue();
			eventSummary.setEventType(EventType.values()[index]);
		}

		HashSet<String> matchingFilters = new HashSet<String>();

		while (st.hasMoreTokens())   {
			String curFilterId = st.nextToken();
			if (curFilterId !=null)   {
				matchingFilters.add(curFilterId);
			}
		}

		eventSummary.setMatchingFilters(matchingFilters);

		return eventSummary;
	}

	/**
	 * Writes the ordinal and then each filter id, each followed by the separator, so HashSet order
	 * makes the filter order arbitrary. Filter ids cannot contain the separator because the filter
	 * constructor rejects such ids.
	 */
	public String encodeCrossServerMessage()   {
		StringBuffer sb = new StringBuffer();
		//event type token
		sb.append(this.eventType.ordinal());
		sb.append(MESSAGE_SEPERATOR);

		if (matchingFilters != null)   {
			for (String curFilterId : matchingFilters)   {
				sb.append(curFilterId);
				sb.append(MESSAGE_SEPERATOR);
			}
		}

		return sb.toString();
	}

	public boolean needToNotifyUnitSpecificObserver(RegistrationData regData)   {
		if (ignoreFilters(eventType))   return true;

		if ((matchingFilters != null) && (matchingFilters.size() > 0) &&
			matchingFilters.contains(regData.getFilterId()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Filter sets are united, and a structural type in the other summary replaces this one's type,
	 * so an attribute change never downgrades a deletion or a structure change.
	 */
	public void merge(EventSummary otherEventSummary)   {
		if (otherEventSummary != null)   {
			this.matchingFilters.addAll(otherEventSummary.matchingFilters);
			//otherwise the original event type is kept
			if (otherEventSummary.eventType.equals(EventType.UNIT_DELETED) ||
				otherEventSummary.eventType.equals(EventType.STRUCTURE_CHANGED))
			{
				this.eventType = otherEventSummary.eventType;
			}
		}
	}

	public static boolean ignoreFilters(EventType eventType)   {
		if (!eventType.equals(EventType.ATTRIBUTES_MODIFIED)) return true;
		else return false;
	}

	public PcdName getParentName() {
		return parentName;
	}

	public String getAtomicName() {
		return atomicName;
	}


}
