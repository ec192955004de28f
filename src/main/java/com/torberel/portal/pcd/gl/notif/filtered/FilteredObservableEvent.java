package com.torberel.portal.pcd.gl.notif.filtered;

import com.torberel.portal.pcd.gl.notif.ObservableEvent;

import javax.naming.Name;

/**
 * Class FilteredObservableEvent.
 * 
 * Extends ObservableEvent and adds the filter_id as information.
 */
public class FilteredObservableEvent extends ObservableEvent {

	/** filter_id. */
	private String filterId;
	/**
	 * Holds the name passed to the constructor as is; it is not copied or checked for null here.
	 */
	private Name unitName;
	private String externalId = null;

	/**
	 * Constructs a new FilteredObservable object.
	 * The unit itself is identified by its PCDName, its eventType and the filterId.
	 *
	 * @param unitName The PCDName of the unit.
	 * @param filterId The filter_id of the filter that raised the event.
	 * @param eventType The event that occurred.
	 * @param externalId The external id of the event.
	 */
	public FilteredObservableEvent(Name unitName, String filterId, String eventType, String externalId) {
		// The event type goes to the superclass, so this class adds only unit name, filter id and
		// external id.
		super(eventType);
		this.filterId = filterId;
		this.unitName = unitName;
		this.externalId = externalId;
	}

	/**
	 * Returns the filter_id.
	 * @return The filter_id.
	 */
	public String getFilterId() {
		return filterId;
	}

	/**
	 * get the unit name
	 * @return The unit name.
	 */
	public Name getUnitName() {
		return unitName;
	}

	/**
	 * Returns a text representation of this object.
	 */
	public String toString() {
		// Null fields print as "null" through string concatenation instead of throwing.
		return "Event info: unit name = " + unitName+ " Filter id = "+ filterId + " External id = " +  externalId;
	}
	
	/**
	 * get the external id
	 * @return The external id.
	 */
	public String getExternalId(){
		return externalId;
	}
}
