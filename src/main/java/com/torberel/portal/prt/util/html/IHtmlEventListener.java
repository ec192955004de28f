package com.torberel.portal.prt.util.html;

/**
 * An element that takes inline script handlers for the client events.
 */
public interface IHtmlEventListener {
}
