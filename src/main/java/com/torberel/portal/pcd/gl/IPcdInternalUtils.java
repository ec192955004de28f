package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.acl.IExternalPermissionHandler;
import com.torberel.portal.pcd.gl.event.IEventDispatcher;
import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilterManager;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Internal extension of IPcdUtils that adds filter and event management, external permission
 * handlers and raw permission checks on top of the public utility methods.
 */
public interface IPcdInternalUtils extends IPcdUtils {

	/**
	 * Returns a handle to the PCD filter manager. Use this object to register
	 * and manage filters for PCD unit objects.
	 */
	public IPcdNotificationFilterManager getFilterManager();

	/**
	 * Returns a <code>IEventDispatcher</code> object to manage listeners for PCD events.
	 */
	public IEventDispatcher getEventDispatcher();

	/**
	 * See <code>IPcdUtils</code> for description.
	 * <br>
	 * in addition to the environment properties supported by IPcdUtils this method supports
	 * IPcdObjectFactory.ENVIRONMENT_RESOLVE_TEXT_KEYS and
	 * IPcdObjectFactory.RESOLVE_TEXTKEYS_NO.
	 */
	public IPcdContext getInitialContext(Hashtable environment) throws NamingException;

	/**
	 * See getPrincipalId in <code>IPcdUtils</code>.
	 * This method returns a distinguished Name, which is the same for all cases,
	 * too.
	 */
	public String encodePrincipalId(String principalId);
	
	/**
	 * Registers a handler that is bound to one unit by its internal name; unregistering takes the
	 * same name and handler pair.
	 */
	public void registerExternalPermissionHandler(Name unitInternalName, IExternalPermissionHandler handler);
	public void unregisterExternalPermissionHandler(Name unitInternalName, IExternalPermissionHandler handler);
	
	/**
	 * Throws NamingException instead of returning false, so a lookup failure is kept apart from a
	 * plain denial.
	 */
	public boolean hasPermission(String objectNameInNamespace, Object secRef, String ngSecActionDomain, String permission) throws NamingException;
}
