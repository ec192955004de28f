package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IPrincipalFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

public class UMFactory implements IUMFactory
{
    public static final String VERSIONSTRING="$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/UMFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)" ;
    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    private com.sap.security.api.UMFactory umFactory=null;
	private IGroupFactory groupFactory=null;
	private IUserFactory userFactory=null;
	private IRoleFactory roleFactory=null;
	private IServiceUserFactory serviceUserFactory=null;
	private IPortalLogin portalLogin=null;
	private IUMEventHandler eventHandler=null;

    /**
     * The Constructor is private, only used by the singleton pattern, with a call to initialize().
     */
    private UMFactory() {

    try
        {
 			// umFactory is always null at this point in a new instance, so the UME factory
 			// instance is always fetched.
 			if( umFactory == null )
				umFactory = com.sap.security.api.UMFactory.getInstance();
			// Without a UME factory, every sub-factory stays null and the getters return null.
			if( umFactory != null )
			{
				groupFactory = GroupFactory.getInstance();
				userFactory = UserFactory.getInstance();
				roleFactory = RoleFactory.getInstance();
				portalLogin = PortalLogin50_Impl.getInstance();
				eventHandler = EventHandler.getInstance();

				// The service user factory needs the user factory to wrap users, so it is created
				// only when one exists.
				if(userFactory!=null)
				{
				    serviceUserFactory = new ServiceUserFactoryImpl(userFactory);
				}
				else
				{
				    serviceUserFactory=null;
				}
			}
        }catch(Exception e)
        {
            String msgError = "UMFactory initialization failed.";
            mTrace.infoT(msgError,e);
            // Any failure while creating the sub-factories surfaces as an unchecked exception from
            // getInstance or initialize.
            throw new UserManagementRuntimeException(msgError);
        }
    }

    private static UMFactory _instance = null;

    /**
     * The instance is created lazily on first call. Both methods are synchronized on the class, so
     * at most one instance is built.
     */
    public static synchronized UMFactory getInstance() {
        if (_instance == null) initialize();
        return _instance;
    }

    /**
     * Creates the singleton instance if it does not exist yet.
     */
    public static synchronized void initialize() {
        // This method already holds the class lock, so the inner block and second check repeat the
        // same guard. They do not add any separate locking.
        if (_instance == null) {

            // Double-checked creation, locked on the class object
            synchronized (umFactoryClass == null ? umFactoryClass = loadClass(
                    "com.torberel.portal.security.usermanagement.UMFactory") : umFactoryClass) {

                if (_instance == null)
                    _instance = new UMFactory();
            }
        }
    }

    public IPortalLogin getAuthenticator()
    {
        return portalLogin;
    }

    /**
     * Returns the version of the user management factory.
     */
    public String getUMVersion() {
        // This is a fixed name, not a version number.
        return "UMFactory";
    }
    /**
     * Returns the default user factory.
     */
    public IUserFactory getDefaultFactory() {
        return userFactory;
    }
    /** @return the group factory
     */
    public IGroupFactory getGroupFactory() {
        return groupFactory;
    }

    /** @return EventHandler which can be used to register Listeners
     */
    public IUMEventHandler getEventHandler() {
        return eventHandler;
    }

    /** @return RoleFactory which gives access to Roles
     */
    public IRoleFactory getRoleFactory() {
        return roleFactory;
    }

    /**
     * Repositories are no longer supported; always throws.
     */
    public IRepositories getRepositories() {
        // Repositories are no longer supported, so this always throws an unchecked exception.
        throw new UserManagementRuntimeException("getRepositories not supported anymore.");
    }

    public IServiceUserFactory getServiceUserFactory()
    {
        return serviceUserFactory;
    }

    public IPrincipalFactory getUMEPrincipalFactory()
    {
        // This returns null when no UME factory was available at construction.
        if( umFactory != null )
            return com.sap.security.api.UMFactory.getPrincipalFactory();
        return null;
    }

    /** The UMFactory class. */
    static Class umFactoryClass;

	/**
	 * Load class.
	 * 
	 * @param className the class name
	 * 
	 * @return the class
	 * 
	 * @see java.lang.Class
	 */
	static Class loadClass(String className) {
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
