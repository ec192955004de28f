/*
 * Describes one dependency: target object URL, object class and type code.
 */
package com.torberel.portal.transport;

public interface IDependency
{

    public final static int WEAK_DEPENDENCY = 1;
    public final static int STRONG_DEPENDENCY = 2;

    public String getObjectUrl();

    public int getDependencyType();

    public String getObjectClass();

}
