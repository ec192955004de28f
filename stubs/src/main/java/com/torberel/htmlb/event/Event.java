package com.torberel.htmlb.event;

/**
 * Stand-in for an HTMLB event as a page context reads it from a request: the action (e.g.
 * "onSelect") and the id of the component that raised it.
 */
public class Event {
    private final String action;
    private final String componentName;

    public Event(String action, String componentName) {
        this.action = action;
        this.componentName = componentName;
    }

    public String getAction() {
        return action;
    }

    public String getComponentName() {
        return componentName;
    }
}
