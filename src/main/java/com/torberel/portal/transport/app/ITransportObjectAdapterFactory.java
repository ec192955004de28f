package com.torberel.portal.transport.app;

import java.util.Set;

/**
 * This interface represents adapter factory to create an adapter fo a given transport object.
 * 
 *
 */
public interface ITransportObjectAdapterFactory {
   /**
     * Returns an adapter for the specified class. Returns <code>null</code> if the
     * adapter is not available for this object.
     *
     * @param adaptableObject the {@link ITransportObject} for this adapter.
     * @param adapterTypeClasses the adapter class of the most specific instanceof-relation we are searching for.
     * @return an instance if this adapter type or <code>null</code>.
     */
    public Object createAdapter(Object adaptableObject, Set<Class> adapterTypeClasses );
}
