package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.ObjectChangeListener;

/**
 * Keeps one JNDI environment and one connection pool for each of the three data source sections,
 * indexed 0 to 2.
 */
public class UserPersistenceJNDI implements IUserPersistence
{
	private static final Logger logger = new Logger(1,"UserPersistenceJNDI");
	
	// Values for JNDI connection
    // property names
    public static  final String    PROPERTY_UIDCARDINALITY = "uidCardinality";
    public static  final String    GENERAL_SEARCH_TIME_LIMIT = "generalSearchTimeLimit";
    public static  final String    GENERAL_SEARCH_SIZE_LIMIT = "generalSearchSizeLimit";
    public static  String					INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";

    public static  String					MY_HOST = null;
    public static  String					MGR_DN = null;
    public static  String					MGR_PW = null;
    public static  String					ACCESS_CTL = "simple";
   
    //objectClass used for roles
    public static  String  DEFAULT_ROLE_OBJECTCLASS = null;
    // name of physical attribute containing logical roles (for searching)
    protected static  String  LOGICAL_ROLES_ATTRIBUTE = "roles";
    // name of the physical attribute containing the role members
    protected static  String   DEFAULT_PHYSICAL_ROLES_ATTRIBUTE = "uniquemember";
    protected String				  name = null;
    protected long				      keepAliveTime = 0l;
    protected int access = -1; // access Constrain
    // indicates types of entries in dataSource
    private static final String typeUser = "1";
    private static final String typeGroup = "2";
    protected NameParser parser = null;
    
    /** JNDI environments, one for each data source section */
    private Hashtable[] env = new Hashtable[3];

    // connectionpools for accessing the authentication server
    protected JndiConnectionPool[] connectionPools = new JndiConnectionPool[3]; // contains the connectionpools

    protected String          ns_default = null;
    protected IDataSource          dataSource = null;

    protected IGroupHierarchy groupRoleHierarchy = null;
    /**
     * dataSourceInitialized is null until initConnectionPools runs, then holds one flag per
     * section.
     */
    protected boolean[] dataSourceComplete = new boolean[3]; // to store if a datasource could be completed or not.

    protected boolean[] dataSourceInitialized = null;
    protected String            role_objectclass_default = null;
    protected String            role_objectclass_namingattribute_default = null;

    public static String      ROLE_OBJECTCLASS_DEFAULT="groupofuniquenames";
    public static String      ROLE_OBJECTCLASS_NAMINGATTRIBUTE_DEFAULT="cn";

    // Properties for connection to directory server
    public static int         LDAP_COMMUNICATION_RETRY_COUNTER = 5;
    public static int         LDAP_COMMUNICATION_RETRY_DELAY = 10000;
		
	protected static boolean mSearchTimeLimitRead;
	protected static int mSearchTimeLimit;
	protected static boolean mSearchSizeLimitRead;
	protected static long mSearchSizeLimit;
	protected int connectCount = 0;
	protected Thread[] terrorizerThread = {null, null, null};

	private int uidCardinality  = 0;
	protected UMCache dnCache;

	UserPersistenceJNDI()
	{
		// These flags are static, so constructing an instance makes every instance reread both
		// limits on next use.
		mSearchTimeLimitRead = false;
		mSearchSizeLimitRead = false;
		if (dnCache == null) {
			dnCache = new UMCache(logger);
		}
		try {
			ns_default = Parameters.getProperties().getProperty("ns_default");
		} catch(IOException e) {
			logger.log("ADAPTER "+ "all:" +" IOException: could not read ns_default", 1);
		}
		
		try {
			// If reading the properties throws here, both role defaults stay null instead of
			// taking the built-in values.
			role_objectclass_default = Parameters.getProperties().getProperty("role_objectclass_default");
			if ( role_objectclass_default == null)
			role_objectclass_default =  ROLE_OBJECTCLASS_DEFAULT;
			role_objectclass_namingattribute_default = Parameters.getProperties().getProperty("role_objectclass_namingattribute_default");
			if ( role_objectclass_namingattribute_default == null)
			role_objectclass_namingattribute_default =  ROLE_OBJECTCLASS_NAMINGATTRIBUTE_DEFAULT;
		} catch(IOException e) {
			logger.log("ADAPTER "+ "all:" +" IOException: could not read role_objectclass_default", 1);
		}
	}


	public void setDataSourceId(String id) throws UserManagementException {
		// not needed
	}


    public JndiConnectionPool getConnectionPool(int type)
    {
        // type is a section index from 0 to 2. The entry is null until initConnectionPools has run
        // for it.
        return connectionPools[type];
    }

	/*
	 * Returns the value of the last component of the DN. If that component is not
	 * named by the primary key attribute, the primary key attribute of the entry
	 * is read instead (when it has a value).
	 */
    protected String getID(InitialDirContext dirContext, String DN, int type)
		{
			try {
		        // Overwrites the shared parser field as a side effect.
		        parser = dirContext.getNameParser("");
		        Name resultElement = parser.parse(DN);
		
		        // value of the last component of the parsed DN
		        String tempString = (String)resultElement.get(resultElement.size() - 1 );
		        // startsWith checks only that the last component begins with the primary key name.
		        // Otherwise the stored primary key value is read, and the component value is used
		        // only if that read returns nothing.
		        if (!tempString.startsWith(dataSource.getPrimaryKey(type)))
		        {
		        	String id = idFromPrimaryKey(type, DN);
		        	if (id != null)
		        		return id;
		        }
		        // The value is everything after the first '='; for "uid=u100" this yields "u100".
		        return tempString.substring(tempString.indexOf("=") + 1, tempString.length());
			} catch (Exception e) {
				logger.log("ADAPTER: "+name+" Couldn't get the ID of the object with the DN "+DN + "and of type " + type+": "+e, 
								1, "getID");
				return null;
			} 
    }
    
	// reads the primary key attribute of the entry with the given DN
	private String idFromPrimaryKey(int type, String dn){
		InitialDirContext ctx = null;
		String newID;
		try{
			ctx = connectionPools[type].getConnection("getCorrectID");  
			newID = null;
		}
		catch( UserManagementException ume){
			logger.log("ADAPTER "+name+" could not get connection: " + ume , 0, 
								"idFromPrimaryKey");
			connectionPools[type].releaseConnection(ctx);
			return null;
		}
		try {
			String _entryName;
			String[] retAttr = {dataSource.getPrimaryKey(type)};

			_entryName = null;
			// Pooled contexts are rooted at the section root through the provider URL, so the
			// entry name must be relative to that root.
			_entryName = trimDN(dn, dataSource.getRoot(type)).toString();
			
			// MS-ADS entries get escTwoBackSlash and every other server type gets escBackSlash;
			// escSlash is applied to both afterwards.
			if (dataSource.getServerType(type).equals("MS-ADS")){
				_entryName = escTwoBackSlash(_entryName);
			}
			else
				_entryName = escBackSlash(_entryName);
			// JNDI treats string names as composite names, where '/' separates components.
			_entryName = escSlash(_entryName);
			
			// A missing or empty primary key value, or any failure such as a null attribute,
			// leaves newID null so getID falls back to the DN component.
			Attributes results = ctx.getAttributes(_entryName, retAttr);
			Attribute primAttr = results.get(dataSource.getPrimaryKey(type));
			NamingEnumeration vals = primAttr.getAll();
			if ( vals.hasMore() ) {
				String oneVal = (String)vals.next();
				if ( oneVal != null && !oneVal.equals(""))
					newID = oneVal;
			}							
		}
		catch( Exception e){
			logger.log("ADAPTER "+name+"Exception when getting id from dn " + e, 1, 
							"idFormPrimaryKey");
			return newID;
		}
		finally{
			// The connection goes back to the pool on every path that got one.
			connectionPools[type].releaseConnection(ctx);
		}
		return newID;
	} 

	public synchronized void openConnection(){
		
	}

	/**
	* Read the value of general search time limt or default value.
	* In case of invalid value no search time limit will be set.
	**/
	public int getSearchTimeLimit() {
		// The check is not synchronized, so two threads may both read the property; they store the
		// same value. A missing, blank or non-numeric value leaves 0, which JNDI search controls
		// treat as no limit.
		if( !mSearchTimeLimitRead ){
			int cont = 0;
			String str = "";
			try {
				str = Parameters.getProperties().getProperty(GENERAL_SEARCH_TIME_LIMIT);
				if(str!=null)
					str = str.trim();
			}
			catch(IOException e)
			{
				logger.log("ADAPTER "+ "all:" +" IOException: could not read generalSearchTimeLimit"+
								" Exception : " + e, 0);
			}
			if( (str != null) && (!str.equalsIgnoreCase("")) ) {
				try {
					cont = Integer.parseInt(str);
					logger.log("ADAPTER "+ "all:" +" use generalSearchTimeLimit = " + cont);
				}
				catch(NumberFormatException nfex) {
					logger.log("ADAPTER "+ "all:" +" generalSearchTimeLimit is not a number: \""+ str +"\"", 0);
				}
			}
			synchronized(this) {
				mSearchTimeLimit = cont;
				mSearchTimeLimitRead = true;
			}
		}
		return mSearchTimeLimit;
	}
	/**
	* Read the value of general search size limt or default value.
	* In case of invalid value size limit will be set to 0.
	**/
	public long getSearchSizeLimit() {
		// Same caching as the time limit; a missing, blank or non-numeric value gives 0, which
		// means no size limit.
		if( !mSearchSizeLimitRead ){
			long cont = 0;
			String str = "";
			try {
				str = Parameters.getProperties().getProperty(GENERAL_SEARCH_SIZE_LIMIT);
				if(str!=null)
					str = str.trim();
			}catch(IOException e)
			{
				logger.log("ADAPTER "+ "all:" +" IOException: could not read generalSearchSizeLimit"+
								" Exception: " + e, 0);
			}
			if( (str != null) && (!str.equalsIgnoreCase("")) ) {
				try {
					cont = Long.parseLong(str);
					logger.log("ADAPTER "+ "all:" +" use generalSearchSizeLimit = " + cont);
				}
				catch(NumberFormatException nfex) {
					logger.log("ADAPTER "+ "all:" +" generalSearchSizeLimit is not a number: \""+ str +"\"", 0);
				}
			}
			synchronized(this) {
				mSearchSizeLimit = cont;
				mSearchSizeLimitRead = true;
			}
		}
		return mSearchSizeLimit;
	}   

	/**
	* Read connection pool parameter from the Parameters properties
	* @param paramName Name of parameter
	* @param defaultValue default value in case of missing or invalid property
	**/
	private int readConnectionPoolParameter(String paramName, int defaultValue)
	{
		// -1 means not set. A configured value of -1 is therefore replaced by defaultValue just
		// like a missing one.
		int cont = -1;
		String str = "";
		try {
			str = Parameters.getProperties().getProperty(paramName);
			if(str!=null)
						str = str.trim();
		}
		catch(IOException e)
		{
			logger.log("ADAPTER "+ "all:" +" IOException: could not read "+paramName, 1);
		}
		if( (str != null) && (!str.equalsIgnoreCase("")) ) {
			try {
				cont = Integer.parseInt(str);
			}
			catch(NumberFormatException nfex) {
				logger.log("ADAPTER "+ "all:" +" "+paramName+" is not a number: \""+ str +"\"", 1);
			}
		}
		if (cont != -1)
			return cont;
		else
			return defaultValue;
	}

	/**
	 * Escape every blank by %20
	 * Used for Java JNDI. The url cannot have blanks
	 */
	protected static String escapeBlankCharacter(String url) {

		// Null or one-character input returns an empty string. The only caller in this class
		// passes "/" plus a non-empty root, which is at least two characters.
		if( url == null || url.length() == 1) {
			return "";
		}

		StringBuffer pathSB = new StringBuffer(url);
		int index = 0;

		while(index<pathSB.length()) {
			if(pathSB.charAt(index)==' ') {
				// Example: "/ou=my users" becomes "/ou=my%20users".
				pathSB.replace(index,index+1,"%20"); // replace one character (blank) by 3 character
				// Skips past the inserted "%20" so the scan continues after it.
				index += 3; // we have 3 new characters
			}
			else {
				index++;
			}
		}
		if (logger.isInfo())
			logger.log( "escapeBlankCharacter converted \"" + url + "\" to \"" + pathSB.toString() + "\"" , 2);
		return pathSB.toString();
	}

    
    
	/**
	 * Called when system is initialized.
	 * Creates a connectionpool for each data source section and tests its connection.
	 */
	public synchronized void initConnectionPools(IDataSource dataSource) throws UserManagementException {

		// Get connectionPool parameters
		int connectionpool_minsize    = 1;
		int connectionpool_maxsize    = 10;
		int connectionpool_maxidleconnections = 5;
		int connectionpool_maxidletimemillis  = 10*60*1000;
		int connectionpool_maxwaittimemillis  = 30*1000;
		int connectionpool_monitorintervalmillis = 1000;
		int connectionpool_automaticConnectionReleaseIntervalMillis = 5*60*1000;
		int connectionpool_connectionReleaseCheckIntervalMillis = 10*1000;

		// The initial values above are overwritten here. Each one comes from the properties, or
		// from the default given in the call.
		connectionpool_minsize    = readConnectionPoolParameter("connectionpool_minsize", 1);
		connectionpool_maxsize    = readConnectionPoolParameter("connectionpool_maxsize", 10);
		connectionpool_maxidleconnections = readConnectionPoolParameter("connectionpool_maxidleconnections", 5);
		connectionpool_maxidletimemillis  = readConnectionPoolParameter("connectionpool_maxidletimemillis", 10*60*1000);
		connectionpool_maxwaittimemillis  = readConnectionPoolParameter("connectionpool_maxwaittimemillis", 30*1000);
		// With no property set this stays -1 and is passed to the pool as is.
		connectionpool_monitorintervalmillis = readConnectionPoolParameter("connectionpool_monitorintervalmillis", -1);
		connectionpool_automaticConnectionReleaseIntervalMillis = readConnectionPoolParameter("connectionpool_automaticConnectionReleaseIntervalMillis", 5*60*1000);
		connectionpool_connectionReleaseCheckIntervalMillis = readConnectionPoolParameter("connectionpool_connectionReleaseCheckIntervalMillis", 10*1000);
		logger.log("Connectionpool: using connectionpool_minsize: "+connectionpool_minsize, 2);
		logger.log("Connectionpool: using connectionpool_maxsize: "+connectionpool_maxsize, 2);
		logger.log("Connectionpool: using connectionpool_maxidleconnections: "+connectionpool_maxidleconnections, 2);
		logger.log("Connectionpool: using connectionpool_maxidletimemillis: "+connectionpool_maxidletimemillis, 2);
		logger.log("Connectionpool: using connectionpool_maxwaittimemillis: "+connectionpool_maxwaittimemillis, 2);
		logger.log("Connectionpool: using connectionpool_monitorintervalmillis: "+connectionpool_monitorintervalmillis, 2);
		logger.log("Connectionpool: using connectionpool_automaticConnectionReleaseIntervalMillis: "+connectionpool_automaticConnectionReleaseIntervalMillis, 2);
		logger.log("Connectionpool: using connectionpool_connectionReleaseCheckIntervalMillis: "+connectionpool_connectionReleaseCheckIntervalMillis, 2);
	
		logger.log(
					"GeneralSearchTimeLimit: using " +getSearchTimeLimit()+ " ms", 
					2
		);
		logger.log(
					"GeneralSearchSizeLimit: using " +getSearchSizeLimit()+ " ms", 
					2
		);
	
		int     initializedSectionCounter = 0; // counts the number of sections, which could be initialized.

		int type;
		this.dataSource = dataSource;
		name 						= dataSource.getName();
		keepAliveTime  	= dataSource.getKeepAliveTime();

		// checkRepository runs after dataSource and name are set and before any pool exists.
		checkRepository();

		// Set up environment for creating initial context for connectionpool

		dataSourceInitialized = new boolean[] { false, false, false }; // used to monitor, whether dataSources were correctly initialized.

		for ( type=0; type < 3; type++) {
			env[type] = new Hashtable(); // Create the environment for the connectionpools
			env[type].put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
			env[type].put(Context.SECURITY_AUTHENTICATION, ACCESS_CTL);
				if( dataSource.getLogin(type) != null)
					env[type].put(Context.SECURITY_PRINCIPAL,     dataSource.getLogin(type));
				if( dataSource.getPassword(type) != null )
					env[type].put(Context.SECURITY_CREDENTIALS,   dataSource.getPassword(type));
			// SSL is used only when a socket factory is also configured. Otherwise the section
			// connects without SSL.
			if (dataSource.getSSL(type) && (dataSource.getSSLFactory(type) != null)) {
				env[type].put("java.naming.ldap.factory.socket", dataSource.getSSLFactory(type));
				env[type].put(Context.SECURITY_PROTOCOL, "ssl");
			}
			if( (dataSource.getServer(type) != null) && (dataSource.getPort(type) != null) ) {
				String _root = "/";
				if(!dataSource.getRoot(type).equalsIgnoreCase(""))
				{
					_root = "/"+dataSource.getRoot(type);
					_root = escapeBlankCharacter(_root);		// IMPORTANT: cannot have blank in root string for JNDI
				}
				String providerURL = "ldap://" + dataSource.getServer(type) + ":" + dataSource.getPort(type) + _root;
				env[type].put(Context.PROVIDER_URL, providerURL);
			}
			else {
				logger.log("ADAPTER: "+name+" host and port not specified", 0, "init");
			}

			// Check to see if context creation is successful
			try {
				if (System.getProperty ("LDAP_DEBUG") != null) {
					// Sends a BER trace of LDAP traffic to stderr whenever the LDAP_DEBUG system
					// property is present.
					env[type].put("com.sun.jndi.ldap.trace.ber", System.err);
				}
				// JNDI loads the initial context factory through the thread's context class
				// loader. It is switched to this class's loader while the pool is built and
				// restored in finally, even if construction throws.
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				try{
					// create the connectionpool with the class loader of this class
					Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				 	// Create connectionpool
					if ((this.dataSource.getServerType(type).equals("MS-ADS")) && (this.dataSource.getSSL(type))){
						// Only the combination of MS-ADS and SSL passes 1 in this position; every
						// other section passes 0.
						connectionPools[type] = new JndiConnectionPool(name+type, connectionpool_minsize, connectionpool_maxsize, connectionpool_maxidleconnections, connectionpool_maxidletimemillis, connectionpool_maxwaittimemillis, env[type], connectionpool_monitorintervalmillis, 1, connectionpool_automaticConnectionReleaseIntervalMillis, connectionpool_connectionReleaseCheckIntervalMillis);
					}	
					else{
					connectionPools[type] = new JndiConnectionPool(name+type, connectionpool_minsize, connectionpool_maxsize, connectionpool_maxidleconnections, connectionpool_maxidletimemillis, connectionpool_maxwaittimemillis, env[type], connectionpool_monitorintervalmillis, 0, connectionpool_automaticConnectionReleaseIntervalMillis, connectionpool_connectionReleaseCheckIntervalMillis);
					}
				}
				finally{
					Thread.currentThread().setContextClassLoader(cl);
				}
				// A test connection per section shows whether the server is reachable before the
				// section is marked initialized.
				InitialDirContext testContext = connectionPools[type].getConnection(name+type+":initConnectionPools()");
				try{
					if ( testContext != null){
						testContext.lookup("");
						logger.log("ADAPTER: "+name+" Sucessfully connected to LDAP server", 2, "init");
						dataSourceInitialized[type] = true;
						dataSource.setInitialized(type, true);
						dataSource.setError(type, "No error");
						// increment the initialized section counter
						initializedSectionCounter++;
					}
				}
				catch (NamingException ex) {
					StringBuffer errorStr = new StringBuffer("ADAPTER: ")
									.append(name).append(" NamingException ").append(ex).append(" looking up ").append(this.dataSource.getRoot(type));	
					logger.log(errorStr.toString(), 0, "init");
					dataSourceInitialized[type] = false;
					dataSource.setInitialized(type, false);
					dataSource.setError(type, errorStr.toString());
				}
				if (testContext != null) {
					// Each section overwrites parser, so the last section that produced a context
					// supplies it.
					parser = testContext.getNameParser(""); // used to parse DNs
				}
				connectionPools[type].releaseConnection(testContext);
			}
			catch (CommunicationException  e) {
				logger.log("ADAPTER: " + name +" JNDI Communication Exception in " +
						" initialization, LDAP server not available. System Msg: " + e, 0, "init");
				e.printStackTrace();
				dataSource.setError(type, e.toString());
			}
			catch (Exception e) {
				logger.log("ADAPTER: " + name +" Type: " + type +" JNDI Exception when creating initial context. System Msg: " + e, 0, "init");
				dataSource.setError(type, e.toString());
			}
		}
		// If not every section could be initialized, an UserManagementException is thrown.
                if (initializedSectionCounter < 3){
			// Reached when any one of the three sections failed its test lookup or pool creation,
			// so a single failed section aborts the whole adapter even if the others connected.
			logger.log("ADAPTER: "+name+" no section could be initialized. Complete Adapter initialization failed.", 0, "init");
			throw new UserManagementException("Adapter initialization failed");
		}

		// The group hierarchy is loaded only for section 1, and only when that section
		// initialized. Failures are logged, not thrown.
		if (dataSourceInitialized[1]){
			try {
				if (dataSource.getGroupHierarchyClass(1)!= null){
					Class myGroupHierarchy = Class.forName(dataSource.getGroupHierarchyClass(1).trim());
					// The instance is assigned before init runs, so it stays set even when init
					// throws.
					groupRoleHierarchy = (IGroupHierarchy)myGroupHierarchy.newInstance();
					groupRoleHierarchy.init(this,this.dataSource);
				}
			} catch (UserManagementException e){
				logger.log("ADAPTER: " + name + " Exception when initializing grouphierary; " + e,
								0, "init");
			} catch (Exception e) {
				logger.log("ADAPTER: "+name+" Exception when initializing class, which provides the group hierarchy data. " +
											"Therefore no group hierarchy relevant data will be available: " + e,
											0, "init");
			}
		}

		
		//Get uid cardinality
		try{
			Parameters.getInstance();
			String cardinality = Parameters.getProperties().getProperty(PROPERTY_UIDCARDINALITY);
			if( cardinality != null ){
				// A non-numeric value is logged and uidCardinality stays 0.
				uidCardinality  = Integer.parseInt(cardinality);
			}
		}catch( Exception ex ){
			logger.log("Failed to read property " + PROPERTY_UIDCARDINALITY + ": " +ex, 0, "init");
		}

    }

    /**
     * called when system is initialized.
     * delegates to initConnectionPools
     */
    public synchronized void init(IDataSource dataSource) throws UserManagementException{
   	initConnectionPools(dataSource);
    }

	private void initNotification( InitialDirContext dirContext, int type, String target, int scope)
		throws CommunicationException, NoInitialContextException
    {
		try {
			// -- initialize notification-services
			EventDirContext evtContext = (EventDirContext)dirContext.lookup("");
			ObjectChangeListener listener = new DirChangeHandler(type);
			evtContext.addNamingListener("", scope, listener);
			logger.log("ADAPTER: "+name+"Notification service initialized", 2, "initNotification");
		} catch (CommunicationException ce) {
			logger.log("ADAPTER: "+name+" CommunicationException :" + ce +" when initializing notification ", 0, "initNotification");
			// Communication and initial-context failures are rethrown to the caller. Other naming
			// errors are only logged and leave no listener registered.
			throw ce;
		} catch (NoInitialContextException nice) {
			logger.log("ADAPTER: "+name+" NoInitialContextException :" + nice +" when initializing notification ", 0, "initNotification");
			throw nice;
		} catch  (NamingException ex) {
			logger.log("ADAPTER: "+name+" NamingException " + ex + " when initializing notification " , 0, "initNotification");
		} catch (Exception e) {
				logger.log("ADAPTER: "+name+" Exception " + e + " when initializing notification " , 0, "initNotification");
		}
	}

}
