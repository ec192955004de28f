package com.torberel.portal.prt.pom;

import com.torberel.portal.prt.util.Stringable;

/**
 * Named event types; instances are compared by identity when used as listener map keys.
 */
public class EventType extends Stringable {
    /************************************************************************
     EventType
     ************************************************************************
     This class models the various event types that can be used within the
     Portal Object Model.
     ************************************************************************/


    /**
     * Fired by the PortalNode on a node that has been added to the tree.
     */
    public static final EventType ON_NODE_READY_EVENT =
            new EventType("onNodeReadyEvent");

    /**
     * Fired by the PortalNode on a node that is being removed from its parent.
     */
    public static final EventType ON_NODE_REMOVE_EVENT =
            new EventType("onNodeRemoveEvent");

    /**
     * Posted by the portal node for a node that has been added to the tree, before the node ready
     * event fires.
     */
    public static final EventType ON_POM_READY_EVENT =
            new EventType("onPOMReadyEvent");

    /**
     * Posted by the PortalNode for a node that has been added to the tree.
     */
    public static final EventType BEFORE_CONTENT_EVENT =
            new EventType("beforeContentEvent");


    /**
     * Not sent by the shown node code; only the before content event is posted when a node is
     * added.
     */
    public static final EventType AFTER_CONTENT_EVENT =
            new EventType("afterContentEvent");


    /**
     * Type for component events, such as those built by createPortalComponentEvent.
     */
    public static final EventType COMPONENT_EVENT =
            new EventType("componentEvent");

    public static final EventType REQUEST_EVENT =
            new EventType("requestEvent");

    public static final EventType ACTION_EVENT =
            new EventType("actionEvent");

    /**
     * Signals that the user entered credentials
     */
    public static final EventType LOGON_EVENT =
            new EventType("logonEvent");

    /**
     * Signals that the user left the system
     */
    public static final EventType LOGOUT_EVENT =
            new EventType("logoutEvent");


    public static final EventType EDIT_REQUEST_EVENT =
            new EventType("editRequestEvent");


    public static final EventType EDIT_ACKNOWLEDGE_EVENT =
            new EventType("editAcknowledgeEvent");


    public static final EventType PREVIEW_REQUEST_EVENT =
            new EventType("previewRequestEvent");


    public static final EventType REFRESH_REQUEST_EVENT =
            new EventType("refreshRequestEvent");


    public static final EventType ABOUT_REQUEST_EVENT =
            new EventType("aboutRequestEvent");


    public static final EventType HELP_REQUEST_EVENT =
            new EventType("helpRequestEvent");

    /**
     * Signals that a mode change occurred
     */
    public static final EventType MODE_CHANGE_EVENT =
            new EventType("modeChangeEvent");


    /**
     * Event type of IProfileValidationEvent, used for the validation of
     * profile attributes
     */

    public static final EventType PROFILE_VALIDATION_EVENT =
            new EventType("profileValidationEvent");


    /**
     * Set the event constant. This is the same as the String that
     * identifies the event
     */
    public EventType(String string) {
        // The string given here is the text the event type is identified by.
        super(string);
    }
}
