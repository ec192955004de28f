/*
 * Reads a transport package from its PCD context: the names bound directly in the context become
 * export objects, and the context's attributes in the transport namespace become a table of
 * options. Each call reads the context again and wraps any NamingException in a
 * TransportApplicationException that names the package.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.transport.ITransport;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * A transport package in the PCD: a context of the object class
 * <code>com.sap.portal.transport.TransportPackage</code>. The objects bound in it are its
 * transport list; its attributes in the transport namespace are the options of its transports.
 */
public class TransportPackageImpl implements ITransportPackage
{
    private IPcdContext pcdContext;

    public TransportPackageImpl(IPcdContext context)
    {
        pcdContext = context;
    }

    public List getTransportList() throws TransportApplicationException
    {
        List<ITransportObject> transportList = new ArrayList<ITransportObject>();
        try
        {
            String packageName = pcdContext.getNameInNamespace();
            NamingEnumeration<NameClassPair> ne = pcdContext.list("");
            while (ne.hasMore())
            {
                // Joins the child's relative name onto the package's full name, so each export
                // object gets a full name instead of one relative to this context.
                String objectUrl = pcdContext.composeName(ne.next().getName(), packageName);
                transportList.add(new ExportObject(objectUrl, pcdContext.getEnvironment()));
            }
        }
        catch (NamingException ex)
        {
            throw new TransportApplicationException("Failed to read the objects of transport package " + pcdContext, ex);
        }
        return transportList;
    }

    public Hashtable getTransportOptions() throws TransportApplicationException
    {
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        try
        {
            NamingEnumeration<? extends Attribute> ne = pcdContext.getAttributes("").getAll();
            while (ne.hasMore())
            {
                Attribute attr = ne.next();
                // attr.get() gives a single value, so only one value of a multi-valued attribute
                // is kept; null values are skipped because Hashtable.put rejects them with a
                // NullPointerException.
                if (attr.getID().startsWith(ITransport._NAMESPACE) && attr.get() != null)
                {
                    options.put(attr.getID(), attr.get());
                }
            }
        }
        catch (NamingException ex)
        {
            throw new TransportApplicationException("Failed to read the options of transport package " + pcdContext, ex);
        }
        return options;
    }
}
