/*
 * Holds properties, read by index or looked up by name.
 */
package com.torberel.portal.prt.deployment.descriptor;

public interface IPropertyList
{
    public int getLength();

    public IProperty item(int index);

    public IProperty getProperty(String name);
}
