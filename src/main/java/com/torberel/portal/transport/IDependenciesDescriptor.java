/*
 * Gives one entry point, an iterator, over an object's dependencies.
 */
package com.torberel.portal.transport;

import java.util.Iterator;

public interface IDependenciesDescriptor
{

    public Iterator getDependencies();

}
