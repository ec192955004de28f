package com.torberel.portal.transport;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class implements a basic dependencies descriptor.
 * The transport system can use this descriptor as a means to get a
 * well-defined entry point for the dependencies of a specific object.
 * <p><b>Note:</b> This class and its methods are not synchronized.
 */
public class BasicDependenciesDescriptor implements IDependenciesDescriptor
{

    /**
     * This class implements a basic dependency. That is, a
     * container for the necessary dependency parameters.
     */
    public static class BasicDependency
            implements IDependency
    {
        /**
         * BasicDependency does not override equals or hashCode, so the enclosing set compares
         * dependencies by identity and never merges two with the same URL.
         */
        private String url;
        private int type;
        private String objectClass;

        /**
         * Values are stored as given; null URL, type or class are accepted without checks.
         */
        public BasicDependency(String aUrl, int aDependencyType, String aObjectClass)
        {
            url = aUrl;
            type = aDependencyType;
            objectClass = aObjectClass;
        }

        public int getDependencyType()
        {
            return type;
        }

        public String getObjectClass()
        {
            return objectClass;
        }

        public String getObjectUrl()
        {
            return url;
        }

    }

    protected Set dependencies = new HashSet();

    /**
     * Defaults to a weak dependency with no object class.
     */
    public boolean addDependency(String aUrl)
    {
        return addDependency(aUrl, IDependency.WEAK_DEPENDENCY, null);
    }

    public boolean addDependency(String aUrl, int aDependencyType)
    {
        return addDependency(aUrl, aDependencyType, null);
    }

    public boolean addDependency(String aUrl, int aDependencyType, String aObjectClass)
    {
        // Every call creates a new instance, so this always returns true and repeated URLs are
        // kept as separate entries.
        return dependencies.add(new BasicDependency(aUrl, aDependencyType, aObjectClass));
    }


    /**
     * The iterator is backed by the live set; adding a dependency while iterating can make the
     * iterator fail.
     */
    public Iterator getDependencies()
    {
        return dependencies.iterator();
    }

}
