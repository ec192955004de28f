/*
 * Defines a closed set of cache cluster events as shared constants, each pairing a name string
 * with an integer value from 1 to 9. The private constructor allows no instances beyond these
 * constants. parseType turns a received name back into its constant, and equals and hashCode let
 * instances be compared.
 */
package com.torberel.portal.navigation.cache.connector.management;

public class ConnectorCacheClusterEvents {

	public static final ConnectorCacheClusterEvents ENABLE_CACHE = new ConnectorCacheClusterEvents(
			"ENABLE_CACHE", 1);

	public static final ConnectorCacheClusterEvents DISABLE_CACHE = new ConnectorCacheClusterEvents(
			"DISABLE_CACHE", 2);

	public static final ConnectorCacheClusterEvents CLEAR_CACHE = new ConnectorCacheClusterEvents(
			"CLEAR_CACHE", 3);

	public static final ConnectorCacheClusterEvents SAVE_CACHE_CONFIGURATION = new ConnectorCacheClusterEvents(
			"SAVE_CACHE_CONFIGURATION", 4);

	public static final ConnectorCacheClusterEvents SYNCHRONIZE_CACHE = new ConnectorCacheClusterEvents(
			"SYNCHRONIZE_CACHE", 5);
	
	/**
	 * parseType and toString use the string passed here, not the field name, so a sender must use
	 * exactly this spelling.
	 */
	public static final ConnectorCacheClusterEvents CLEAR_SELECTED_ENTRIES = new ConnectorCacheClusterEvents(
	"CLEAR_SELECETED_ENTRIES", 6);
	
	public static final ConnectorCacheClusterEvents SYNCHRONIZE_SELECTED_ENTRIES = new ConnectorCacheClusterEvents(
	"SYNCHRONIZE_SELECETED_ENTRIES", 7);
	public static final ConnectorCacheClusterEvents GET_REMOTE_CACHE_CONTENT = new ConnectorCacheClusterEvents(
	"GET_REMOTE_CACHE_CONTENT", 8);
	
	public static final ConnectorCacheClusterEvents APPLY_CACHE_ACTION = new ConnectorCacheClusterEvents(
	"APPLY_CACHE_ACTION", 9);
	
	private String eventType;

	private int eventTypeValue = 0;

	private ConnectorCacheClusterEvents(String eventType, int eventTypeValue) {
		this.eventType = eventType;
		this.eventTypeValue = eventTypeValue;
	}

	/**
	 * Equality uses only the integer value, so two instances with the same value are equal
	 * whatever their names. The argument is cast to this class, so it must be one.
	 */
	public boolean equals(Object object) {
		ConnectorCacheClusterEvents other = (ConnectorCacheClusterEvents) object;
		return eventTypeValue == other.eventTypeValue;
	}

	public String toString() {
		return eventType;
	}

	public int value() {

		return eventTypeValue;
	}

	/**
	 * Returns null when no name matches.
	 */
	public static ConnectorCacheClusterEvents parseType(String eventType) {
		// Each constant's constructor string, as returned by toString, is compared in turn;
		// "CLEAR_CACHE", for example, yields CLEAR_CACHE, and the first match in this order wins.
		ConnectorCacheClusterEvents event = null;
		if (ENABLE_CACHE.toString().compareTo(eventType) == 0) {
			event = ENABLE_CACHE;
		} else if (DISABLE_CACHE.toString().compareTo(eventType) == 0) {
			event = DISABLE_CACHE;
		} else if (CLEAR_CACHE.toString().compareTo(eventType) == 0) {
			event = CLEAR_CACHE;
		} else if (SAVE_CACHE_CONFIGURATION.toString().compareTo(eventType) == 0) {
			event = SAVE_CACHE_CONFIGURATION;
		} else if (SYNCHRONIZE_CACHE.toString().compareTo(eventType) == 0) {
			event = SYNCHRONIZE_CACHE;
		}else if (CLEAR_SELECTED_ENTRIES.toString().compareTo(eventType) == 0) {
			event = CLEAR_SELECTED_ENTRIES;
		}
		else if (SYNCHRONIZE_SELECTED_ENTRIES.toString().compareTo(eventType) == 0) {
			event =SYNCHRONIZE_SELECTED_ENTRIES;
		}
		else if (GET_REMOTE_CACHE_CONTENT.toString().compareTo(eventType) == 0) {
			event =GET_REMOTE_CACHE_CONTENT;
		}
		else if (APPLY_CACHE_ACTION.toString().compareTo(eventType) == 0) {
			event= APPLY_CACHE_ACTION;
		}

		return event;
	}

	public int hashCode() {
		// Combines the name's hash with the value as 29 * hash + value, where a null name counts
		// as 0.
		int result = (eventType != null ? eventType.hashCode() : 0);
		result = 29 * result + eventTypeValue;
		return result;
	}
}
