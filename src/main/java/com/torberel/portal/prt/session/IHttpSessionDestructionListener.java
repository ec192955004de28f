package com.torberel.portal.prt.session;

/**
 * Told when the HTTP session it was registered with ends.
 */
public interface IHttpSessionDestructionListener
{
}
