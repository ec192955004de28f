package com.torberel.portal.prt.pom;

import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.event.IProfileValidationEvent;

/**
 * A component node is both a target of events and a listener, so it can receive the events it is
 * sent.
 */
public interface IComponentNode extends INode, IEventListener, IEventTarget {
    /************************************************************************
     IComponentNode extends INode
     ************************************************************************
     This interface models a component within the Portal Object Model. It is
     a special type of Portal Node which is usually leaf within the tree
     and which has the ability to render itself.
     ************************************************************************/

    /**
     * Returns the component context associated with this component.
     * <p>
     * A component context represents an abstraction of a component
     * that makes it useable within the portal runtime environment.
     */
    IPortalComponentContext getComponentContext();

    /**
     * Returns the component context associated with this portal
     * component.
     * <p>
     * <p>
     * A component context frequently represents an abstraction of a
     * component client model that makes it useable within the portal runtime
     * environment.
     *
     * @param purpose defines the context purpose i.e. the intended client model to
     *                traverse and consume.
     */
    IPortalComponentContext getComponentContext(com.torberel.portal.prt.pom.NodeMode purpose);

    /**
     * Builds the event that carries profile attributes for validation.
     */
    IProfileValidationEvent createProfileValidationEvent();
}
