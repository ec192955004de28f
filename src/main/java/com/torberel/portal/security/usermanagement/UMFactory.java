package com.torberel.portal.security.usermanagement;

/*************************************************************************************
 * 
 * Realization of the <CODE>IUMFactory</CODE> interface. <CODE>UMFactory</CODE>
 * enables the user to access all the the single UM factories, in order to get
 * access to objects of the users management API.
 * 
 ************************************************************************************/
public final class UMFactory implements IUMFactory {
    /**
     * Static, yet each constructor assigns it again, so every UMFactory built replaces the logger
     * the class uses.
     */
    private static com.torberel.portal.security.usermanagement.Logger logger = null;
    private static final String _fileName = "usermanagement.properties";

    private static UMFactory _instance = null;

    private IUserFactory _userfactory = null;

    private IGroupFactory _groupfactory = null;

    private IRoleFactory _rolefactory = null;

    private IPortalLogin _portalLogin = null;

    private IUMEventHandler _eventHandler = null;

    private String _umVersion = null;

    private IRepositories _repositories = null;

    /**
     * Return an instance of the <CODE>UMFactory</CODE>. Note that only one
     * instance of this class is allowed.
     * 
     * @return Instance of the <CODE>UMFactory</CODE> class.
     */
    public static synchronized UMFactory getInstance() {
        // getInstance() and init() share _instance. Whichever runs first picks the constructor and
        // the properties source; later calls return that object and ignore any path given to init.
        if (_instance == null) {
            synchronized (UMFactory.class) {
                if (_instance == null) {
                    _instance = new UMFactory();
                }
            }
        }
        return _instance;
    }

    /**
     * Constructor. <CODE>private</CODE> by default.
     */
    private UMFactory() {
        // The logger is created before loading properties so the IOException branch below has
        // something to log to.
        logger = new Logger(Logger.MSG_WARN, "UMFactory");
        try {
            // A failure to read the properties is logged and rethrown unchecked, so no instance
            // is stored and a later call can try again.
            PortalLoginHandler.init(Parameters.getProperties());
        } catch (java.io.IOException iex) {
            logger.log(" IOException: could not access " + _fileName, Logger.MSG_ERR);
            throw new IllegalStateException("could not access " + _fileName, iex);
        }
        // These run after PortalLoginHandler.init has been attempted.
        _userfactory = WPUserFactory.getInstance();
        _groupfactory = WPGroupFactory.getInstance();
        _rolefactory = WPRoleFactory.getInstance();
        _portalLogin = PortalLoginHandler.getInstance();
        _eventHandler = UMEventHandler.getInstance();
        _umVersion = "3.0";
        _repositories = new WPRepositories();
    }

    /**
     * Reached only through init. Once any instance exists, path and file are not read.
     */
    private static synchronized UMFactory getInstance(String path, String file)
            throws java.io.IOException {
        if (_instance == null) {
            synchronized (UMFactory.class) {
                if (_instance == null) {
                    _instance = new UMFactory(path, file);
                }
            }
        }
        return _instance;
    }

    /**
     * Unlike the no-argument constructor, an IOException propagates here. _instance then stays
     * null and a later call can try again.
     */
    private UMFactory(String path, String file) throws java.io.IOException {
        PortalLoginHandler.init(Parameters.getProperties(path, file));
        logger = new Logger(Logger.MSG_WARN, "UMFactory");
        _userfactory = WPUserFactory.getInstance();
        _groupfactory = WPGroupFactory.getInstance();
        _rolefactory = WPRoleFactory.getInstance();
        _portalLogin = PortalLoginHandler.getInstance();
        _eventHandler = UMEventHandler.getInstance();
        _umVersion = "3.0";
        _repositories = new WPRepositories();
    }

    /**
     * Get an instance of the authentication factory - a Portal login handler.
     * 
     * @return Instance of the <CODE>IPortalLogin</CODE> - the authentication
     *         factory.
     */
    public IPortalLogin getAuthenticator() {
        return _portalLogin;
    }

    /**
     * Return the Usermanagement version.
     * 
     * @return <CODE>String</CODE> - UM version information.
     */

    public String getUMVersion() {
        return _umVersion;
    }

    /**
     * Return the default user factory.
     * 
     * @return <CODE>IUserFactory</CODE> - Instance of the user factory.
     */
    public IUserFactory getDefaultFactory() {
        return _userfactory;
    }

    /**
     * Return the default group factory.
     * 
     * @return <CODE>IGroupFactory</CODE> - Instance of the group factory.
     */
    public IGroupFactory getGroupFactory() {
        return _groupfactory;
    }

    /**
     * Return the default role factory.
     * 
     * @return <CODE>IRoleFactory</CODE> - Instance of the role factory.
     */
    public IRoleFactory getRoleFactory() {
        return _rolefactory;
    }

    /**
     * Return the default event handler.
     * 
     * @return <CODE>IUMEventHandler</CODE> - Instance of the event handler.
     */
    public IUMEventHandler getEventHandler() {
        return _eventHandler;
    }

    /**
     * Initialize the Usermanagement factory.
     * 
     * @param _path
     *            Path that points to the Portal environment file.
     * @return <CODE>UMFactory</CODE> - Instance of the UM factory.
     * @throws java.io.IOException
     *                 Cannot access the usermanagement.properties file.
     */
    public static UMFactory init(String _path) throws java.io.IOException {
        // Uses usermanagement.properties as the file name under the given path.
        return UMFactory.getInstance(_path, _fileName);
    }

    public static UMFactory init(String _path, String _file) throws java.io.IOException {
        return UMFactory.getInstance(_path, _file);
    }

    public IRepositories getRepositories() {
        return _repositories;

    }

}
