/*
 * Turns a service user from the platform's service user factory into a portal IUser by converting
 * it through the portal user factory and wrapping the result in a dynamic proxy. The constructor
 * captures both factories once, so getServiceUser can be called repeatedly and shares the lazily
 * loaded IUser class.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.lang.reflect.Proxy;

/**
 * The Class ServiceUserFactoryImpl.
 */
public class ServiceUserFactoryImpl  implements IServiceUserFactory{
    
    /** The Constant VERSIONSTRING. */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/ServiceUserFactoryImpl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)"; 
    
    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);  
    
    IUserFactory userFactory=null;
    private com.sap.security.api.UMFactory umFactory=null;
    private com.sap.security.api.srvUser.IServiceUserFactory serviceUserFactory=null;

    /**
	 * The Constructor.
	 * 
	 * @param iUserFactory the user factory
	 */
    public ServiceUserFactoryImpl(IUserFactory iUserFactory)
    {
	    // The cast in getServiceUser requires this factory to be a UserFactory, or a
	    // ClassCastException escapes.
	    userFactory = iUserFactory;
	    umFactory=com.sap.security.api.UMFactory.getInstance();
	    if(umFactory!=null)
	    {
	        // Set only when the platform factory instance exists; getServiceUser calls through
	        // this field without a null check.
	        serviceUserFactory=com.sap.security.api.UMFactory.getServiceUserFactory();
	    }
    }    
    
    
    /**
     * Gets a service user.
     * 
     * @param logonName the logon name
     * 
     * @return the wrapped user
     * 
     * @throws UserManagementException the user management exception
     */
    public IUser getServiceUser(String logonName) throws UserManagementException {
        
        try {
            IUser us = null;
            try {
                com.sap.security.api.IUser u = serviceUserFactory.getServiceUser(logonName);
                // When the platform returns no user, us stays null and a proxy is still built
                // around a null target.
                if (u != null) {
                    us = ((UserFactory) userFactory).getEP5User(u);
                }
            } catch (UMException e) {
                // Lookup failures are traced and rethrown as the portal's checked exception, with
                // the logon name quoted in the message.
                StringBuffer msgError = (new StringBuffer("Could not get service user \"")).append(logonName);
                msgError.append("\".");
                mTrace.infoT("getServiceUser", msgError.toString(), e);
                throw (new UserManagementException(msgError.toString()));
            }        
	        // Proxy creation throws IllegalArgumentException, caught below, when the interface is
	        // not visible from this class's loader; the class object is cached in iUserClass after
	        // the first load.
	        return (IUser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
                iUserClass==null ? (iUserClass= loadClass( "com.torberel.portal.security.usermanagement.IUser")) : iUserClass}, 
                new WrappedUserInvocationHandler(us));
        } catch (IllegalArgumentException e1) {
            StringBuffer msgError = (new StringBuffer("Could not create proxy for service user \"")).append(logonName);
            msgError.append("\".");
            mTrace.infoT("getServiceUser", msgError.toString(), e1);
            throw (new RuntimeException(msgError.toString()));
        }
	}

	/**
	 * Load class.
	 * 
	 * @param className the class name
	 * 
	 * @return the class
	 * 
	 * @see java.lang.Class
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Turns the checked lookup failure into an Error, so callers need no catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    
    /** The IUser class. */
    static Class iUserClass;
}
