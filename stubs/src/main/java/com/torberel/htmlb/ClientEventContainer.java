package com.torberel.htmlb;

/**
 * Stand-in for the HTMLB control that carries client-side event scripts.
 */
public interface ClientEventContainer {
    void addEvent(String eventName, String script);
}
