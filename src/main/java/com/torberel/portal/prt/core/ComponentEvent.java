/*
 * Carries an event from one component to others. It records its name, namespace and source
 * context, and holds one Data list for the payload, which starts empty and is filled through
 * getEventData. ComponentContext.createComponentEvent passes its uid argument in as the namespace.
 * The superclass receives the COMPONENT_EVENT type with both flags true.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.event.IPortalComponentEvent;
import com.torberel.portal.prt.event.IPortalComponentEventData;
import com.torberel.portal.prt.pom.EventType;
import com.torberel.portal.prt.util.MultiValueAttributeList;

/**
 * An event that one component sends to others; its name selects the receiver's doXxx handler.
 */
public class ComponentEvent extends PomEvent implements IPortalComponentEvent
{
    /**
     * Adds no members: it exists so a MultiValueAttributeList can be handed out as
     * IPortalComponentEventData.
     */
    static class Data extends MultiValueAttributeList implements IPortalComponentEventData
    {
    }

    private final String mm_name;
    private final String mm_nameSpace;
    private final IPortalComponentContext mm_source;
    /**
     * One list per event, handed out as is by getEventData, so every holder of the event sees the
     * same entries.
     */
    private final Data mm_data = new Data();

    ComponentEvent(String name, String nameSpace, IPortalComponentContext source)
    {
        super(EventType.COMPONENT_EVENT, true, true);
        mm_name = name;
        mm_nameSpace = nameSpace;
        mm_source = source;
    }

    public String getName()
    {
        return mm_name;
    }

    public IPortalComponentEventData getEventData()
    {
        return mm_data;
    }

    public IPortalComponentContext getSource()
    {
        return mm_source;
    }

    public String getNameSpace()
    {
        return mm_nameSpace;
    }
}
