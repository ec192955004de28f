/*
 * Gives an object type's name and its class name.
 */
package com.torberel.portal.pcd.pl;

public interface IPlObjectType
{

	String getName();
	String getClassName();

}
