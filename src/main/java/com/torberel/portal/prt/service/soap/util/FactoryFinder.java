/*
 * Instantiates classes by name through their no-argument constructor; for interfaces it first maps
 * the interface name to an implementation class name. Each constructor fills a name-to-name table,
 * from Properties entries or from a web-service mapping description, and turns mm_mappingInit on
 * only when it copied entries. getInstance(Class) sends interfaces through
 * findImplementationOfInterface, which consults the table, and sends other classes straight to
 * find. find picks the class loader and newInstance loads and instantiates, so each failure
 * reaches the caller as a SOAPException.
 */
package com.torberel.portal.prt.service.soap.util;

import com.torberel.portal.prt.service.soap.webserviceconfig.description.IPortalWebService;
import com.torberel.portal.prt.service.soap.webserviceconfig.description.IPortalWebServiceMappingInterface;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.soap.SOAPException;

/**
 * Creates objects through their constructor without parameters. Interfaces
 * are resolved to their implementation class through a configured mapping.
 */

public class FactoryFinder
{
    /**
     * Keys are fully qualified interface names, matched against Class.getName, and values are
     * implementation class names.
     */
    private HashMap mm_listInterfaceToImplementation = null;
    /**
     * Holds the same pairs keyed the other way; when two interfaces map to one implementation, the
     * later put wins.
     */
    private HashMap mm_ImplementationTolistInterface = null;
    /**
     * False unless a constructor copied its entries without error; while false, every interface
     * lookup returns null.
     */
    private boolean mm_mappingInit = false;

    private static final String ERROR_MSG = "Provider could not found an Implementation of this interface : ";

    public FactoryFinder(Properties fileTable)
    {
        try
        {
            // size counts only the table's own entries, so a Properties object whose entries all
            // sit in its defaults is treated as empty.
            if ((fileTable != null) && (fileTable.size() > 0) && (!fileTable.isEmpty()))
            {
                mm_listInterfaceToImplementation = new HashMap();
                mm_ImplementationTolistInterface = new HashMap();

                Enumeration e = fileTable.propertyNames();
                while (e.hasMoreElements())
                {
                    // propertyNames also yields keys from the defaults table, and getProperty
                    // resolves them there, so those entries join the mapping too.
                    String namePropertie = (String) e.nextElement();
                    String propertie = fileTable.getProperty(namePropertie);
                    mm_listInterfaceToImplementation.put(namePropertie, propertie);
                    mm_ImplementationTolistInterface.put(propertie, namePropertie);
                }
                mm_mappingInit = true;

            }
            else
            {
                mm_mappingInit = false;
            }
        }
        catch (Exception e)
        {
            // A failure midway leaves the maps partly filled, but with the flag false they are
            // never consulted.
            e.printStackTrace();
            mm_mappingInit = false;
        }
    }

    public FactoryFinder(IPortalWebService portalService)
    {
        // A mapping object with an empty interface list counts as no mapping.
        if ((portalService.getPortalWebServiceMappingInterface() != null)
                && (portalService.getPortalWebServiceMappingInterface().getAllInterfaceMapped().length > 0))
        {
            mm_listInterfaceToImplementation = new HashMap();
            mm_ImplementationTolistInterface = new HashMap();

            IPortalWebServiceMappingInterface listMapping = portalService
                    .getPortalWebServiceMappingInterface();
            String[] listInterface = listMapping.getAllInterfaceMapped();
            for (int i = 0; i < listInterface.length; i++)
            {
                // If getImplementation returns null for an interface, the later table lookup also
                // gets null and the caller receives null rather than an exception.
                String nameClass = listMapping.getImplementation(listInterface[i]);
                mm_listInterfaceToImplementation.put(listInterface[i], nameClass);
                mm_ImplementationTolistInterface.put(nameClass, listInterface[i]);
            }
            mm_mappingInit = true;

        }
        else
        {
            mm_mappingInit = false;
        }
    }

    private Class loadClass(String className, ClassLoader classLoader) throws SOAPException
    {
        try
        {
            Class clazz;
            // find passes null only when getClassLoader returned null, as it does for bootstrap
            // classes; Class.forName then uses the loader that defined FactoryFinder.
            if (classLoader==null) 
            {
                clazz = Class.forName(className);
            } 
            else 
            {
                clazz = classLoader.loadClass(className);
            }
            return clazz;
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new SOAPException( "Provider " + className + " not found",cnfe);
        }

    }

    private Object newInstance(String className, ClassLoader classLoader) throws SOAPException
    {

        try
        {
            Class spiClass = loadClass(className, classLoader);
            if (spiClass == null)
            {
                return null;
            }

            // The class needs an accessible no-argument constructor; otherwise
            // InstantiationException or IllegalAccessException is wrapped below with the class
            // name.
            return spiClass.newInstance();

        }
        catch (SOAPException e1)
        {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw e1;
        }
        catch (Exception x)
        {
            throw new SOAPException("Provider " + className
                    + " could not be instantiated: " + x, x);
        }
    }

    private Object find(String factoryId, ClassLoader cl) throws SOAPException
    {
        ClassLoader classLoader;
        try
        {
            // Without a given loader, implementation classes must be visible to the loader of
            // FactoryFinder.
            if (cl == null)
            {
                classLoader = this.getClass().getClassLoader();
            }
            else
            {
                classLoader = cl;
            }
        }
        catch (Exception x)
        {
            throw new SOAPException(x.toString(), x);
        }

        try
        {
            // Use the newInstance() method to try to create a new factory.
            return newInstance(factoryId, classLoader);
        }
        catch (java.lang.SecurityException se)
        {
            throw new SOAPException("SecurityException for instantiated the object  : "
                    + se, se);
        }
        catch (SOAPException e1)
        {
            throw e1;
        }
        catch (Exception ex)
        {
            throw new SOAPException(ERROR_MSG + ex, ex);

        }

    }

    private Object findImplementationOfInterface(String name_interface,
            ClassLoader cl) throws SOAPException
    {
        if (mm_mappingInit)
        {
            try
            {
                String name_Implementation = (String) mm_listInterfaceToImplementation
                        .get(name_interface);
                if (name_Implementation == null)
                {
                    return null;
                }
                else
                {
                    return find(name_Implementation, cl);
                }
            }
            catch (SOAPException e1)
            {
                throw e1;
            }
            catch (Exception ex)
            {
                throw new SOAPException(ERROR_MSG + ex, ex);
            }
        }
        else
        {
            return null;
        }
    }

    public Object getInstance(String clazz, ClassLoader cl) throws SOAPException
    {
        try
        {
            // The name is instantiated as given, without consulting the interface table, so an
            // interface name fails in newInstance with a SOAPException.
            return find(clazz, cl);
        }
        catch (SOAPException e1)
        {
            throw e1;
        }
        catch (Exception ex)
        {
            throw new SOAPException(ERROR_MSG + ex, ex);
        }

    }

    public Object getInstance(Class clazz, ClassLoader cl) throws SOAPException
    {
        try
        {
            if (clazz.isInterface())
            {
                // Example: with "com.example.IFoo" mapped to "com.example.FooImpl",
                // getInstance(IFoo.class, null) looks up "com.example.IFoo" and returns a new
                // FooImpl; an unmapped interface gives null.
                return findImplementationOfInterface(clazz.getName(), cl);
            }
            else
            {
                return find(clazz.getName(), cl);
            }
        }
        catch (SOAPException e1)
        {
            throw e1;
        }
        catch (Exception ex)
        {
            throw new SOAPException(ERROR_MSG + ex, ex);
        }

    }

}
