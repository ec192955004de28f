/*
 * A unit with development-component extras: it stores the component name and active version, lists
 * text resources for a locale, and accepts a version control handle.
 */
package com.torberel.portal.pcd.gl.internal;

import com.torberel.portal.pcd.gl.IUnit;

import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public interface IDiExtendedUnit extends IUnit {

	public void saveDevelopmentComponentAttributes(String dc_name, String activeVersion) throws NamingException;
	
	public NamingEnumeration getTextResources(Locale locale) throws NamingException;
	
	public void setVersionControlInfoAndNotify(ICachableVersionControlInfoHandle handle);
	
}
