/*
 * Holds a named request event with its attached data. The constructor fixes its type as a request
 * event that neither bubbles nor can be cancelled, while the name and data stay replaceable
 * through the setters.
 */
package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.event.IPortalRequestEventData;
import com.torberel.portal.prt.pom.AbstractEvent;
import com.torberel.portal.prt.pom.EventType;

public class PortalRequestEvent extends AbstractEvent implements IPortalRequestEvent {
	private String m_name = null;
	private IPortalRequestEventData m_data = null;
	
	public PortalRequestEvent(String name, IPortalRequestEventData data) {
		setType(EventType.REQUEST_EVENT);
		setBubbles(false);
		setCancelable(false);
		setName(name);
		setData(data);
	}
	
	public String getName() {
		return m_name;
	}
	
	public IPortalRequestEventData getData() {
		return m_data;
	}

	public void setData(IPortalRequestEventData data) {
		m_data = data;
	}
	public void setName(String name) {
		m_name = name;
	}
}
