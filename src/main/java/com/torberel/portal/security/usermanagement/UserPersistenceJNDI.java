/*
 * Stores and reads users, groups and roles in an LDAP directory through JNDI, keeping one
 * connection pool, one environment and one initialization flag per principal type, indexed 0 for
 * users, 1 for groups and 2 for roles. init, which delegates to initConnectionPools, must run
 * first: it stores the data source, builds and tests each pool, sets the shared name parser and
 * loads the group hierarchy object, and most other methods use what it sets. Each public operation
 * borrows connections from the pools and hands them to private helpers that build LDAP filters
 * from the configured search filters and attribute maps, then search, create, modify or delete
 * entries. The connections go back to the pool afterwards and are discarded when a
 * CommunicationException or NoInitialContextException occurred. Resolved DNs are kept in a
 * time-limited cache keyed by id, type and adapter class, and the search time and size limits are
 * read once into static fields that all instances share.
 */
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
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.naming.NameNotFoundException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

public class UserPersistenceJNDI implements IUserPersistence
{
	/**
	 * Static, so one logger serves every instance and also the nested keep-alive thread class,
	 * which logs through it directly.
	 */
	private static final Logger logger = new Logger(Logger.MSG_WARN,"UserPersistenceJNDI");
	
	// Values for JNDI connection
    // property names
    public static  final String    PROPERTY_UIDCARDINALITY = "uidCardinality";
    /**
     * Property names looked up in Parameters.getProperties(); the time limit value ends up in
     * SearchControls.setTimeLimit, which JNDI reads as milliseconds.
     */
    public static  final String    GENERAL_SEARCH_TIME_LIMIT = "generalSearchTimeLimit";
    public static  final String    GENERAL_SEARCH_SIZE_LIMIT = "generalSearchSizeLimit";
    /**
     * JNDI initial context factory class put into every pool environment and into the one-off bind
     * context of checkCredentials; not final, so it can be replaced before init runs.
     */
    public static  String					INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";

    public static  String					MY_HOST = null;
    public static  String					MGR_DN = null;
    public static  String					MGR_PW = null;
    /**
     * Authentication mechanism stored under Context.SECURITY_AUTHENTICATION for the pools and for
     * the credential check bind.
     */
    public static  String					ACCESS_CTL = "simple";
   
    //objectClass used for roles
    public static  String  DEFAULT_ROLE_OBJECTCLASS = null;
    // name of physical attribute containing logical roles (for searching)
    protected static  String  LOGICAL_ROLES_ATTRIBUTE = "roles";
    // name of the physical attribute containing the role members
    protected static  String   DEFAULT_PHYSICAL_ROLES_ATTRIBUTE = "uniquemember";
    /**
     * Data source name, set by initConnectionPools; it prefixes every log line and, followed by
     * the type index, names each pool and each borrowed connection.
     */
    protected String				  name = null;
    /**
     * Copied from the data source in initConnectionPools.
     */
    protected long				      keepAliveTime = 0l;
    protected int access = -1; // access Constrain
    // indicates types of entries in dataSource
    private static final String typeUser = "1";
    private static final String typeGroup = "2";
    /**
     * Shared DN parser taken from a live pooled context during initConnectionPools and overwritten
     * by getID; trimDN, getIdFromDN, setRoleDataBag, setDirectRoles, checkUserExternal and
     * trimName all call it, so they need init to have reached at least one working connection.
     */
    protected NameParser parser = null;
    
    /** JNDI environments, one for each data source section */
    private Hashtable[] env = new Hashtable[3];

    // connectionpools for accessing the authentication server
    protected JndiConnectionPool[] connectionPools = new JndiConnectionPool[3]; // contains the connectionpools

    /**
     * Namespace under which attributes are read into and written from the principals' data bags;
     * stays null when the property cannot be read.
     */
    protected String          ns_default = null;
    /**
     * Set by initConnectionPools; nearly every method reads server type, root, primary key,
     * attribute maps and filters from it per type index.
     */
    protected IDataSource          dataSource = null;

    /**
     * Created only when the group section initialized and a hierarchy class is configured;
     * otherwise it stays null. readRoleContextForRoleAllUsers and readRoleContextForRoleAllGroups
     * test it for null before use.
     */
    protected IGroupHierarchy groupRoleHierarchy = null;
    /**
     * Filled by checkRepository: a slot becomes true only when host, port, login and password are
     * all configured for that type, and nothing sets it back to false.
     */
    protected boolean[] dataSourceComplete = new boolean[3]; // to store if a datasource could be completed or not.

    /**
     * Allocated anew by each initConnectionPools run, so it is null until init has run;
     * isInitialized and the public operations index it directly.
     */
    protected boolean[] dataSourceInitialized = null;
    /**
     * Instance copies read from properties in the constructor, each falling back to the matching
     * static default below when its property is absent.
     */
    protected String            role_objectclass_default = null;
    protected String            role_objectclass_namingattribute_default = null;

    /**
     * Static fallbacks; createRole uses these statics directly when the data source defines no
     * object class or naming attribute for roles.
     */
    public static String      ROLE_OBJECTCLASS_DEFAULT="groupofuniquenames";
    public static String      ROLE_OBJECTCLASS_NAMINGATTRIBUTE_DEFAULT="cn";

    // Properties for connection to directory server
    public static int         LDAP_COMMUNICATION_RETRY_COUNTER = 5;
    /**
     * retryConnections makes at most LDAP_COMMUNICATION_RETRY_COUNTER attempts and waits
     * LDAP_COMMUNICATION_RETRY_DELAY milliseconds before each, so the defaults allow 5 attempts
     * spread over at least 50 seconds.
     */
    public static int         LDAP_COMMUNICATION_RETRY_DELAY = 10000;
		
	/**
	 * Static caches for the two search limits, shared across all instances; the flags say whether
	 * the property has been read, and the constructor clears them so the next getter call reads
	 * the properties again.
	 */
	protected static boolean mSearchTimeLimitRead;
	protected static int mSearchTimeLimit;
	protected static boolean mSearchSizeLimitRead;
	protected static long mSearchSizeLimit;
	protected int connectCount = 0;
	protected Thread[] terrorizerThread = {null, null, null};

	/**
	 * Index into the values of the multi-valued user primary key attribute that is treated as the
	 * user's id; 0 picks the first value. Set from the uidCardinality property at the end of
	 * initConnectionPools.
	 */
	private int uidCardinality  = 0;
	/**
	 * Maps a key of id, type index and adapter tag to a DNCacheEntry holding an absolute DN;
	 * filled and read only by getDN.
	 */
	protected UMCache dnCache;

	/**
	 * Package-private constructor; it reads properties only and opens no connection, leaving
	 * dataSource, pools and parser for init.
	 */
	UserPersistenceJNDI()
	{
		// Clearing these static flags forces every instance, not just this one, to reread the
		// limit properties on the next call.
		mSearchTimeLimitRead = false;
		mSearchSizeLimitRead = false;
		if (dnCache == null) {
			dnCache = new UMCache(logger);
		}
		try {
			// On IOException ns_default stays null, and bag reads and writes then use a null
			// namespace.
			ns_default = Parameters.getProperties().getProperty("ns_default");
		} catch(IOException e) {
			logger.log("ADAPTER "+ "all:" +" IOException: could not read ns_default", Logger.MSG_WARN);
		}
		
		try {
			// Both lookups and both fallbacks sit in one try, so an IOException from the first
			// getProperties call leaves both role fields null instead of applying the defaults.
			role_objectclass_default = Parameters.getProperties().getProperty("role_objectclass_default");
			if ( role_objectclass_default == null)
			role_objectclass_default =  ROLE_OBJECTCLASS_DEFAULT;
			role_objectclass_namingattribute_default = Parameters.getProperties().getProperty("role_objectclass_namingattribute_default");
			if ( role_objectclass_namingattribute_default == null)
			role_objectclass_namingattribute_default =  ROLE_OBJECTCLASS_NAMINGATTRIBUTE_DEFAULT;
		} catch(IOException e) {
			logger.log("ADAPTER "+ "all:" +" IOException: could not read role_objectclass_default", Logger.MSG_WARN);
		}
	}


	/**
	 * No-op; the id reported by getDataSourceId is the data source name taken in
	 * initConnectionPools.
	 */
	public void setDataSourceId(String id) throws UserManagementException {
		// not needed
	}


    /**
     * Index 0 users, 1 groups, 2 roles; any other index throws ArrayIndexOutOfBoundsException, and
     * the slot is null until init has built it.
     */
    public JndiConnectionPool getConnectionPool(int type)
    {
        return connectionPools[type];
    }

	/*
	 * Returns the value of the last component of the DN. If that component is not
	 * named by the primary key attribute, the primary key attribute of the entry
	 * is read instead (when it has a value).
	 */
    protected String getID(InitialDirContext dirContext, String DN, int type)
		{
			// Everything, including a parse failure or a missing data source, falls to the catch
			// below, which logs and returns null.
			try {
		        // Replaces the shared parser field with the parser of the passed context as a side
		        // effect.
		        parser = dirContext.getNameParser("");
		        Name resultElement = parser.parse(DN);
		
		        // value of the last component of the parsed DN
		        String tempString = (String)resultElement.get(resultElement.size() - 1 );
		        // Compares the raw RDN text with the primary key attribute name: for
		        // "cn=Smith,ou=people" and primary key "uid" the RDN "cn=Smith" does not start
		        // with "uid", so the uid attribute of the entry is read instead.
		        if (!tempString.startsWith(dataSource.getPrimaryKey(type)))
		        {
		        	// A null answer, whether the attribute is missing or unreadable, falls through
		        	// to the RDN value.
		        	String id = idFromPrimaryKey(type, DN);
		        	if (id != null)
		        		return id;
		        }
		        // Text after the first "=" of the RDN: "uid=jdoe" gives "jdoe".
		        return tempString.substring(tempString.indexOf("=") + 1, tempString.length());
			} catch (Exception e) {
				logger.log("ADAPTER: "+name+" Couldn't get the ID of the object with the DN "+DN + "and of type " + type+": "+e, 
								Logger.MSG_WARN, "getID");
				return null;
			} 
    }
    
	// reads the primary key attribute of the entry with the given DN
	private String idFromPrimaryKey(int type, String dn){
		// Uses its own connection from the type's pool rather than one held by the caller, so a
		// caller already holding a connection needs a second one free in the same pool.
		InitialDirContext ctx = null;
		String newID;
		try{
			// The label passed to getConnection only tags the borrowed connection; it has no
			// effect on the result.
			ctx = connectionPools[type].getConnection("getCorrectID");  
			newID = null;
		}
		catch( UserManagementException ume){
			logger.log("ADAPTER "+name+" could not get connection: " + ume , Logger.MSG_ERR, 
								"idFromPrimaryKey");
			// ctx is still null here, so null is handed back to the pool.
			connectionPools[type].releaseConnection(ctx);
			return null;
		}
		try {
			String _entryName;
			// Only the primary key attribute is requested from the entry.
			String[] retAttr = {dataSource.getPrimaryKey(type)};

			_entryName = null;
			// Makes the DN relative to the type's root because the pooled context's provider URL
			// already ends at that root; a null dn makes trimDN return null and the toString call
			// lands in the catch below, giving null.
			_entryName = trimDN(dn, dataSource.getRoot(type)).toString();
			
			// For MS-ADS each backslash not before a comma becomes three, elsewhere two; in both
			// cases slashes are then escaped so JNDI does not read "/" as a composite name
			// separator.
			if (dataSource.getServerType(type).equals("MS-ADS")){
				_entryName = escTwoBackSlash(_entryName);
			}
			else
				_entryName = escBackSlash(_entryName);
			_entryName = escSlash(_entryName);
			
			Attributes results = ctx.getAttributes(_entryName, retAttr);
			// A missing attribute yields null and the following getAll call fails into the catch,
			// so the method returns null.
			Attribute primAttr = results.get(dataSource.getPrimaryKey(type));
			NamingEnumeration vals = primAttr.getAll();
			// Only the first value is taken, and an empty string is ignored, leaving null.
			if ( vals.hasMore() ) {
				String oneVal = (String)vals.next();
				if ( oneVal != null && !oneVal.equals(""))
					newID = oneVal;
			}							
		}
		catch( Exception e){
			logger.log("ADAPTER "+name+"Exception when getting id from dn " + e, Logger.MSG_WARN, 
							"idFormPrimaryKey");
			// The assignment above is the last statement that can set newID, so on this path the
			// value returned is null.
			return newID;
		}
		finally{
			// Runs on both the normal and the exception path, so the connection is always returned
			// exactly once after the first try succeeded.
			connectionPools[type].releaseConnection(ctx);
		}
		return newID;
	} 

	/**
	 * No-op; connections are created by the pools built in initConnectionPools.
	 */
	public synchronized void openConnection(){
		
	}

	/**
	* Read the value of general search time limt or default value.
	* In case of invalid value no search time limit will be set.
	**/
	public int getSearchTimeLimit() {
		// The flag is tested without a lock, so two threads may both read the property; both then
		// store the same value, and later calls skip the read.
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
								" Exception : " + e, Logger.MSG_ERR);
			}
			// Missing or blank property leaves 0, which SearchControls treats as no time limit.
			if( (str != null) && (!str.equalsIgnoreCase("")) ) {
				try {
					// "5000" gives 5000 ms; a non-number is logged and 0 is kept.
					cont = Integer.parseInt(str);
					logger.log("ADAPTER "+ "all:" +" use generalSearchTimeLimit = " + cont);
				}
				catch(NumberFormatException nfex) {
					logger.log("ADAPTER "+ "all:" +" generalSearchTimeLimit is not a number: \""+ str +"\"", Logger.MSG_ERR);
				}
			}
			// Stores the value before setting the flag so a reader that sees the flag also finds
			// the value.
			synchronized(this) {
				mSearchTimeLimit = cont;
				mSearchTimeLimitRead = true;
			}
		}
		// Returns the static value, which may have been read by another instance.
		return mSearchTimeLimit;
	}
	/**
	* Read the value of general search size limt or default value.
	* In case of invalid value size limit will be set to 0.
	**/
	public long getSearchSizeLimit() {
		// Same lazy, once-only read as getSearchTimeLimit, for the count limit.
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
								" Exception: " + e, Logger.MSG_ERR);
			}
			// Missing or blank property leaves 0, which SearchControls.setCountLimit treats as no
			// limit on the number of entries.
			if( (str != null) && (!str.equalsIgnoreCase("")) ) {
				try {
					// Parsed as long, so "1000" gives a limit of 1000 entries; a non-number is
					// logged and 0 is kept.
					cont = Long.parseLong(str);
					logger.log("ADAPTER "+ "all:" +" use generalSearchSizeLimit = " + cont);
				}
				catch(NumberFormatException nfex) {
					logger.log("ADAPTER "+ "all:" +" generalSearchSizeLimit is not a number: \""+ str +"\"", Logger.MSG_ERR);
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
		// -1 serves as the "not set" marker, so a property explicitly set to -1 cannot be told
		// apart from a missing one and both return defaultValue.
		int cont = -1;
		String str = "";
		try {
			str = Parameters.getProperties().getProperty(paramName);
			if(str!=null)
						str = str.trim();
		}
		catch(IOException e)
		{
			logger.log("ADAPTER "+ "all:" +" IOException: could not read "+paramName, Logger.MSG_WARN);
		}
		// Missing, blank or non-numeric values all leave -1 and so produce the default: "20" gives
		// 20, "abc" or no property gives defaultValue.
		if( (str != null) && (!str.equalsIgnoreCase("")) ) {
			try {
				cont = Integer.parseInt(str);
			}
			catch(NumberFormatException nfex) {
				logger.log("ADAPTER "+ "all:" +" "+paramName+" is not a number: \""+ str +"\"", Logger.MSG_WARN);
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

		// Null and any one-character input give an empty string; initConnectionPools calls it only
		// with "/" followed by a non-empty root, so that input is at least two characters long.
		if( url == null || url.length() == 1) {
			return "";
		}

		// Works on a copy so each blank can be replaced in place while the index walks the growing
		// buffer.
		StringBuffer pathSB = new StringBuffer(url);
		int index = 0;

		// The loop bound is re-evaluated each turn because each replacement lengthens the buffer
		// by two.
		while(index<pathSB.length()) {
			if(pathSB.charAt(index)==' ') {
				pathSB.replace(index,index+1,"%20"); // replace one character (blank) by 3 character
				// Skips the three inserted characters: "/o=my org" becomes "/o=my%20org" with the
				// scan resuming right after "%20".
				index += 3; // we have 3 new characters
			}
			else {
				index++;
			}
		}
		if (logger.isInfo())
			logger.log( "escapeBlankCharacter converted \"" + url + "\" to \"" + pathSB.toString() + "\"" , Logger.MSG_INFO);
		return pathSB.toString();
	}

    
    
	/**
	 * Called when system is initialized.
	 * Creates a connectionpool for each data source section and tests its connection.
	 */
	public synchronized void initConnectionPools(IDataSource dataSource) throws UserManagementException {

		// Get connectionPool parameters
		int connectionpool_minsize    = 1;
		// These literal values are all overwritten by the configuration reads below, which carry
		// their own defaults.
		int connectionpool_maxsize    = 10;
		int connectionpool_maxidleconnections = 5;
		int connectionpool_maxidletimemillis  = 10*60*1000;
		int connectionpool_maxwaittimemillis  = 30*1000;
		int connectionpool_monitorintervalmillis = 1000;
		int connectionpool_automaticConnectionReleaseIntervalMillis = 5*60*1000;
		int connectionpool_connectionReleaseCheckIntervalMillis = 10*1000;

		// Each read returns the configured integer, or the default given here when the property is
		// missing, blank, not a number or -1.
		connectionpool_minsize    = readConnectionPoolParameter("connectionpool_minsize", 1);
		connectionpool_maxsize    = readConnectionPoolParameter("connectionpool_maxsize", 10);
		connectionpool_maxidleconnections = readConnectionPoolParameter("connectionpool_maxidleconnections", 5);
		connectionpool_maxidletimemillis  = readConnectionPoolParameter("connectionpool_maxidletimemillis", 10*60*1000);
		connectionpool_maxwaittimemillis  = readConnectionPoolParameter("connectionpool_maxwaittimemillis", 30*1000);
		// The monitor interval defaults to -1 in this read, so unless configured the pool receives
		// -1 rather than the 1000 assigned above.
		connectionpool_monitorintervalmillis = readConnectionPoolParameter("connectionpool_monitorintervalmillis", -1);
		connectionpool_automaticConnectionReleaseIntervalMillis = readConnectionPoolParameter("connectionpool_automaticConnectionReleaseIntervalMillis", 5*60*1000);
		connectionpool_connectionReleaseCheckIntervalMillis = readConnectionPoolParameter("connectionpool_connectionReleaseCheckIntervalMillis", 10*1000);
		logger.log("Connectionpool: using connectionpool_minsize: "+connectionpool_minsize, Logger.MSG_INFO);
		logger.log("Connectionpool: using connectionpool_maxsize: "+connectionpool_maxsize, Logger.MSG_INFO);
		logger.log("Connectionpool: using connectionpool_maxidleconnections: "+connectionpool_maxidleconnections, Logger.MSG_INFO);
		logger.log("Connectionpool: using connectionpool_maxidletimemillis: "+connectionpool_maxidletimemillis, Logger.MSG_INFO);
		logger.log("Connectionpool: using connectionpool_maxwaittimemillis: "+connectionpool_maxwaittimemillis, Logger.MSG_INFO);
		logger.log("Connectionpool: using connectionpool_monitorintervalmillis: "+connectionpool_monitorintervalmillis, Logger.MSG_INFO);
		logger.log("Connectionpool: using connectionpool_automaticConnectionReleaseIntervalMillis: "+connectionpool_automaticConnectionReleaseIntervalMillis, Logger.MSG_INFO);
		logger.log("Connectionpool: using connectionpool_connectionReleaseCheckIntervalMillis: "+connectionpool_connectionReleaseCheckIntervalMillis, Logger.MSG_INFO);
	
		// Logging here also triggers the first read of both search limits into the shared static
		// fields.
		logger.log(
					"GeneralSearchTimeLimit: using " +getSearchTimeLimit()+ " ms", 
					Logger.MSG_INFO
		);
		logger.log(
					"GeneralSearchSizeLimit: using " +getSearchSizeLimit()+ " ms", 
					Logger.MSG_INFO
		);
	
		int     initializedSectionCounter = 0; // counts the number of sections, which could be initialized.

		int type;
		// Stored first because checkRepository and all later steps read the data source through
		// the field.
		this.dataSource = dataSource;
		name 						= dataSource.getName();
		keepAliveTime  	= dataSource.getKeepAliveTime();

		// Only logs incomplete sections and fills dataSourceComplete; the loop below still tries
		// every section.
		checkRepository();

		// Set up environment for creating initial context for connectionpool

		dataSourceInitialized = new boolean[] { false, false, false }; // used to monitor, whether dataSources were correctly initialized.

		// One pass per principal type: 0 users, 1 groups, 2 roles, each with its own environment
		// and pool.
		for ( type=0; type < 3; type++) {
			// Each section gets a fresh environment, so sections can use different servers,
			// credentials and SSL settings.
			env[type] = new Hashtable(); // Create the environment for the connectionpools
			env[type].put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
			env[type].put(Context.SECURITY_AUTHENTICATION, ACCESS_CTL);
				// Principal and credentials are added only when configured; with neither, the
				// environment carries the mechanism but no identity.
				if( dataSource.getLogin(type) != null)
					env[type].put(Context.SECURITY_PRINCIPAL,     dataSource.getLogin(type));
				if( dataSource.getPassword(type) != null )
					env[type].put(Context.SECURITY_CREDENTIALS,   dataSource.getPassword(type));
			// SSL is switched on only when both the flag and a socket factory class are
			// configured; the factory is given through the LDAP provider's socket factory
			// property.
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
				// Without host and port no provider URL is set, yet pool creation is still
				// attempted; a resulting failure is caught below and recorded as this section's
				// error.
				logger.log("ADAPTER: "+name+" host and port not specified", Logger.MSG_ERR, "init");
			}

			// Check to see if context creation is successful
			try {
				// Setting the LDAP_DEBUG system property turns on the provider's protocol trace to
				// standard error for every pool.
				if (System.getProperty ("LDAP_DEBUG") != null) {
					env[type].put("com.sun.jndi.ldap.trace.ber", System.err);
				}
				// The thread's context class loader is swapped for this class's loader while the
				// pool is built and restored in the finally block, even when the constructor
				// throws.
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				try{
					// create the connectionpool with the class loader of this class
					Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				 	// Create connectionpool
					if ((this.dataSource.getServerType(type).equals("MS-ADS")) && (this.dataSource.getSSL(type))){
						connectionPools[type] = new JndiConnectionPool(name+type, connectionpool_minsize, connectionpool_maxsize, connectionpool_maxidleconnections, connectionpool_maxidletimemillis, connectionpool_maxwaittimemillis, env[type], connectionpool_monitorintervalmillis, 1, connectionpool_automaticConnectionReleaseIntervalMillis, connectionpool_connectionReleaseCheckIntervalMillis);
					}	
					else{
					connectionPools[type] = new JndiConnectionPool(name+type, connectionpool_minsize, connectionpool_maxsize, connectionpool_maxidleconnections, connectionpool_maxidletimemillis, connectionpool_maxwaittimemillis, env[type], connectionpool_monitorintervalmillis, 0, connectionpool_automaticConnectionReleaseIntervalMillis, connectionpool_connectionReleaseCheckIntervalMillis);
					}
				}
				finally{
					Thread.currentThread().setContextClassLoader(cl);
				}
				// Borrows one connection as a live test of credentials and provider URL.
				InitialDirContext testContext = connectionPools[type].getConnection(name+type+":initConnectionPools()");
				try{
					// A null connection leaves the section marked not initialized without any
					// error text.
					if ( testContext != null){
						// Looking up the empty name resolves the base entry named by the provider
						// URL, so it fails when the bind or the root is wrong.
						testContext.lookup("");
						logger.log("ADAPTER: "+name+" Sucessfully connected to LDAP server", Logger.MSG_INFO, "init");
						// Success is recorded both here and in the data source, whose flag is what
						// updateUser and updateGroup check.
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
					logger.log(errorStr.toString(), Logger.MSG_ERR, "init");
					dataSourceInitialized[type] = false;
					dataSource.setInitialized(type, false);
					dataSource.setError(type, errorStr.toString());
				}
				// Each successful section replaces the parser, so the last one obtained serves DN
				// parsing for all types.
				if (testContext != null) {
					parser = testContext.getNameParser(""); // used to parse DNs
				}
				// Returned after the test whether or not the lookup worked.
				connectionPools[type].releaseConnection(testContext);
			}
			catch (CommunicationException  e) {
				logger.log("ADAPTER: " + name +" JNDI Communication Exception in " +
						" initialization, LDAP server not available. System Msg: " + e, Logger.MSG_ERR, "init");
				e.printStackTrace();
				dataSource.setError(type, e.toString());
			}
			catch (Exception e) {
				logger.log("ADAPTER: " + name +" Type: " + type +" JNDI Exception when creating initial context. System Msg: " + e, Logger.MSG_ERR, "init");
				dataSource.setError(type, e.toString());
			}
		}
		// If not every section could be initialized, an UserManagementException is thrown.
                if (initializedSectionCounter < 3){
			logger.log("ADAPTER: "+name+" no section could be initialized. Complete Adapter initialization failed.", Logger.MSG_ERR, "init");
			throw new UserManagementException("Adapter initialization failed");
		}

		// The hierarchy class name is trimmed, loaded with Class.forName, created with its
		// no-argument constructor and then given this adapter and the data source.
		if (dataSourceInitialized[1]){
			try {
				if (dataSource.getGroupHierarchyClass(1)!= null){
					Class myGroupHierarchy = Class.forName(dataSource.getGroupHierarchyClass(1).trim());
					groupRoleHierarchy = (IGroupHierarchy)myGroupHierarchy.newInstance();
					groupRoleHierarchy.init(this,this.dataSource);
				}
			} catch (UserManagementException e){
				logger.log("ADAPTER: " + name + " Exception when initializing grouphierary; " + e,
								Logger.MSG_ERR, "init");
			} catch (Exception e) {
				logger.log("ADAPTER: "+name+" Exception when initializing class, which provides the group hierarchy data. " +
											"Therefore no group hierarchy relevant data will be available: " + e,
											Logger.MSG_ERR, "init");
			}
		}

		
		//Get uid cardinality
		try{
			Parameters.getInstance();
			// A missing property keeps the current value; a non-numeric one throws inside the try,
			// is logged, and also keeps it.
			String cardinality = Parameters.getProperties().getProperty(PROPERTY_UIDCARDINALITY);
			if( cardinality != null ){
				uidCardinality  = Integer.parseInt(cardinality);
			}
		}catch( Exception ex ){
			logger.log("Failed to read property " + PROPERTY_UIDCARDINALITY + ": " +ex, Logger.MSG_ERR, "init");
		}

    }

    /**
     * called when system is initialized.
     * delegates to initConnectionPools
     */
    public synchronized void init(IDataSource dataSource) throws UserManagementException{
   	// retryConnections calls this repeatedly, so each call rebuilds all three pools and the
   	// initialization flags.
   	initConnectionPools(dataSource);
    }

	private void initNotification( InitialDirContext dirContext, int type, String target, int scope)
		throws CommunicationException, NoInitialContextException
    {
		try {
			// -- initialize notification-services
			EventDirContext evtContext = (EventDirContext)dirContext.lookup("");
			ObjectChangeListener listener = new DirChangeHandler(type);
			// The listener is registered on the base entry with the given scope.
			evtContext.addNamingListener("", scope, listener);
			logger.log("ADAPTER: "+name+"Notification service initialized", Logger.MSG_INFO, "initNotification");
		} catch (CommunicationException ce) {
			logger.log("ADAPTER: "+name+" CommunicationException :" + ce +" when initializing notification ", Logger.MSG_ERR, "initNotification");
			// Communication and missing-context failures are rethrown so the caller can discard
			// the connection; other naming errors are only logged.
			throw ce;
		} catch (NoInitialContextException nice) {
			logger.log("ADAPTER: "+name+" NoInitialContextException :" + nice +" when initializing notification ", Logger.MSG_ERR, "initNotification");
			throw nice;
		} catch  (NamingException ex) {
			logger.log("ADAPTER: "+name+" NamingException " + ex + " when initializing notification " , Logger.MSG_ERR, "initNotification");
		} catch (Exception e) {
				logger.log("ADAPTER: "+name+" Exception " + e + " when initializing notification " , Logger.MSG_ERR, "initNotification");
		}
	}




  /**
   * Helper Method, which creates a user object in a directory.
   *
   * @param userId The users primary key.
   * @param password The Users password.
   * @param initialAttributes The initial user attributes keys and values
   *
   * @throws UserManagementException if modification of the user store fails
   */
  public void createUser(String userId, String password, Map initialAttributes) throws UserManagementException {
    boolean destroyContext = false;
    String userDn = null;

    // Service users are rejected before any connection is borrowed.
    if (ServiceUserFactory.isServiceUser(userId)) {
      logger.log("ADAPTER: " + this.name + " User " + userId + " is an existing service user and cannot be created", Logger.MSG_ERR,"createUser");
      throw new UserManagementException("Service user " + userId + " already exists.");
    }

    // The password and requiredattributeN entries put into this map below are removed again once
    // createSubEntry returns or throws.
    Map mappedAttributes = this.dataSource.getAttributeMap(0);

    // Borrowed before the initialization check, so every early exit below has to release it.
    InitialDirContext userContext = this.connectionPools[0].getConnection(this.name + 0 + ":createUser()");

    if (!this.dataSourceInitialized[0]) {
      logger.log("ADAPTER: " + this.name + " User " + userId + " not created", Logger.MSG_ERR,"createUser");
      this.connectionPools[0].releaseConnection(userContext);
      throw new UserManagementException("Could not create user, Adapter not initialized");
    }
    // User creation needs a default object class and naming attribute; the relative DN picks the
    // subtree under the root where new users go, and null places them directly under the root.
    String userObjectClass = this.dataSource.getDefaultObjectClass(0);
    String userNamingAttribute = this.dataSource.getDefaultNamingAttribute(0);
    String userRelDn = this.dataSource.getCreationRelDn(0);
    if (userRelDn == null) userRelDn = "";
    if ((userObjectClass != null) && (userNamingAttribute != null)) {

      // For MS-ADS the password is stored as bytes: the Java "Unicode" charset is UTF-16 with a
      // two-byte byte order mark, so the quoted password "ab" becomes 4 characters, 10 bytes, of
      // which the last 8 are kept.
      if (this.dataSource.getServerType(0).equals("MS-ADS")){
            // some extra stuff for AD: quoted password as unicode bytes without the byte order mark
            String quotedPassword = "\"" + password + "\"";
            try {
                byte[] _bytes = quotedPassword.getBytes("Unicode");
                byte[] bytes = new byte[_bytes.length-2];
                for (int i = 0; i < _bytes.length-2; i++){
                  bytes[i] = _bytes[i+2];
                } // end for
                // Both branches put the password into the caller's map under "password", so the
                // caller sees that key afterwards.
                initialAttributes.put("password", bytes);
            } catch(Exception e){
                logger.log("Adapter:UserPersistenceJNDI: no unicoded password",Logger.MSG_ERR,"createUser");
            }
      } else {
        initialAttributes.put("password", password);
      } // end else ads

      // get the correct  name for the password attribute
      String physicalPasswordAttribute = this.dataSource.getPasswordAttribute(0);
      // The mapping is added to the map object the data source returned; createSubEntry resolves
      // keys through the data source's map for type 0, so it sees this temporary entry. Without a
      // configured physical password attribute no mapping exists and the password is not written.
      if (physicalPasswordAttribute != null) {
        mappedAttributes.put("password", physicalPasswordAttribute);
      }

    		// Now we have to add some special attributes
    		//get the additional required attributes
		    String additionalRequiredAttributes = this.dataSource.getAdditionalRequiredAttributes(0);
		    
        //used as counter for the attribute count
        int i =0;
        
        // A comma-separated list of physical attribute names that must be present on a new user,
        // each filled with the user id unless the caller supplied a value.
        if ((additionalRequiredAttributes != null) && (!additionalRequiredAttributes.equalsIgnoreCase(""))){
        StringTokenizer raTokenizer = new StringTokenizer(additionalRequiredAttributes,",");
        
        while (raTokenizer.hasMoreTokens()) {
          String additionalRequiredAttribute = raTokenizer.nextToken().trim();
          
          //find the mapped key
          String additionalRequiredKey = getKeyForValue(mappedAttributes,additionalRequiredAttribute);
          
          if (additionalRequiredKey != null) {
          	//the key was found so we put in some information of the user if nothing was initialized before
          	if (initialAttributes.get(additionalRequiredKey)==null) {
          	  initialAttributes.put(additionalRequiredKey, userId);
          	}
          } else {
          	//the attribute is not mapped to a key so we report it with a special key
            mappedAttributes.put("requiredattribute"+i, additionalRequiredAttribute);
          	initialAttributes.put("requiredattribute"+i, userId);
          	i++;
          }
        } // end while
        } //end if      
      try {
        try {
          // Creates the entry under the relative DN with the caller's attributes translated
          // through the attribute map.
          userDn = this.createSubEntry(userContext, userRelDn, userId, userObjectClass, userNamingAttribute, initialAttributes, 0);
        } finally {
        //remove password mapping to avoid conflicts
        mappedAttributes.remove("password");
        
        //remove special mapping to avoid conflicts
        for (int y=0; y<i; y++)
        {
          	// The finally removes requiredattribute0 up to requiredattribute(i-1) and the password
          	// mapping whether creation succeeded or threw, so the shared map returns to its
          	// previous state.
          	mappedAttributes.remove("requiredattribute"+y);
        }
        }
        
        
        
      } catch (NoInitialContextException nice) {
        // Marks the connection broken so the outer finally discards it instead of returning it to
        // the pool.
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying the used context: " + nice,Logger.MSG_ERR,"createUser");
        throw new UserManagementException(nice.getMessage());
      } catch (CommunicationException ce) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": ComunicationException: destroying the used context: " + ce,Logger.MSG_ERR,"createUser");
        throw new UserManagementException(ce.getMessage());
      } catch (UserManagementException ex) {
        // Rethrown unchanged so the caller sees the creation error text.
        throw ex;
      } finally {
        // The single release point for this branch, taken on success and on every exception.
        if (destroyContext) {
          this.connectionPools[0].releaseConnection(userContext, true);
        } else {
          this.connectionPools[0].releaseConnection(userContext);
        }
      }
    } else {
      // Missing object class or naming attribute: released and reported without touching the
      // directory.
      logger.log("ADAPTER: " + this.name + " User " + userId + " not created", Logger.MSG_ERR,"createUser");
      this.connectionPools[0].releaseConnection(userContext);
      throw new UserManagementException("Could not create user, LDAP default user objectClass or LDAP default user naming attribute not defined");
    }
  }

  /**
   * Helper Method, which creates a role object in the directory
   *
   * @param roleID The role name.
   */
  public void createRole(String roleID) throws UserManagementException {
    String roleDN = null;
    boolean destroyContext = false;
    // Borrowed before the check; if the role section is not initialized the method returns without
    // creating anything and without an error.
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":createRole()");
    try {
      if (this.dataSourceInitialized[2]) {
        // createEntry copies the object classes of an existing role entry and returns null when no
        // role exists yet to serve as the template.
        roleDN = this.createEntry(roleContext, roleID, 2);
        if (roleDN != null) {
          logger.log("ADAPTER: " + this.name + " Role " + roleID + " created", Logger.MSG_INFO, "updateRoleContext");
        } else {
          String roleObjectClass = this.dataSource.getDefaultObjectClass(2);
          String roleNamingAttribute = this.dataSource.getDefaultNamingAttribute(2);
          if ((roleObjectClass != null) && (roleNamingAttribute != null)) {
            // An empty base places the role directly under the role section's root.
            roleDN = this.createSubEntry(roleContext, "", roleID, roleObjectClass, roleNamingAttribute, 2);
          } else {
            logger.log("ADAPTER: " + this.name + " Could not read the defaultObjectclass and/or the defaultnamingattribute for roles. Please maintain those values in the corresponding properties file", Logger.MSG_WARN, "createRole(String roleID)");
            // Falls back to the static defaults rather than the instance fields read from
            // properties in the constructor.
            roleDN = this.createSubEntry(roleContext, "", roleID, ROLE_OBJECTCLASS_DEFAULT, ROLE_OBJECTCLASS_NAMINGATTRIBUTE_DEFAULT, 2);
          }
          if (roleDN == null) {
            logger.log("ADAPTER: " + this.name + " Role " + roleID + " not created", Logger.MSG_ERR, "createRole");
          }
        }
      }
    } catch (NoInitialContextException nice) {
      // Marks the connection broken so the finally discards it.
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying the used context: " + nice,Logger.MSG_ERR, "createRole");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": CommunicationException : destroying the used context: " + ce,Logger.MSG_ERR,"createRole");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }
  }

  /**
   * Method to delete a role
   *
   * @param roleID - The id of the role to delete
   *
   * @throws UserManagementException if the deletion of the role fails.
   */
  public void deleteRole(String roleID) throws UserManagementException {

    // Borrowed before the initialization check; when the role section is not initialized the final
    // release runs and nothing is deleted.
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":deleteRole()");

    boolean roleDeleted = false;

    if (this.dataSourceInitialized[2]) {

      try {
        // deleteEntry resolves the role's DN by id and deletes it together with every entry below
        // it.
        roleDeleted = this.deleteEntry(roleContext, roleID, 2);

        if (roleDeleted == false) {
          logger.log("ADAPTER: " + this.name + " Role " + roleID + " not deleted", Logger.MSG_ERR,"deleteRole");
          // The connection is released by the catch below, which this throw reaches.
          throw new UserManagementException("ADAPTER: " + this.name + " Role " + roleID + " not deleted");
        } else {
          logger.log("ADAPTER: " + this.name + " Role " + roleID + " deleted", Logger.MSG_INFO, "deleteRole");
        }
      } catch (NoInitialContextException nice) {
        // A broken connection is discarded at once and the failure reported as a not-deleted role.
        this.connectionPools[2].releaseConnection(roleContext, true);
        logger.log("ADAPTER " + this.name + ": role not deleted, NoInitialContextException: destroying context: " + nice,Logger.MSG_ERR,"deleteRole");
        throw new UserManagementException("ADAPTER: " + this.name + " Role " + roleID + " not deleted");
      } catch (CommunicationException ce) {
        this.connectionPools[2].releaseConnection(roleContext, true);
        logger.log("ADAPTER " + this.name + ": role not deleted, CommunicationException: destroying context: " + ce,Logger.MSG_ERR,"deleteRole");
        throw new UserManagementException("ADAPTER: " + this.name + " Role " + roleID + " not deleted");
      } catch (UserManagementException | RuntimeException e) {
        this.connectionPools[2].releaseConnection(roleContext);
        throw e;
      }
    }

    // Reached on success and when the role section is not initialized; the exception paths have
    // already released the connection.
    this.connectionPools[2].releaseConnection(roleContext);
  }

  /**
   * Method to check the status of the persistence adapter connections.
   * Not implemented; always returns false.
   *
   * @return false
   */
  public boolean isOK() {
    return false;
  }

  /**
   * Method to check the equality of two jndiadapters.
   * Not implemented; always returns false.
   *
   * @return false
   */
  public boolean equals(Object adapter) {
    return false;
  }

  /**
   * Method to get the name of a persistence adapter, which was configured in the
   * Namespace Attribute Mapping File
   *
   * @return the configured id of the persistence adapter
   */
  public String getDataSourceId() {
    // The data source name stored by initConnectionPools; null before init.
    return this.name;
  }



  /**
   * Mehtod to delete a user object from a directory.
   * Not supported by this adapter.
   *
   * @param user The user to delete
   *
   * @throws UserManagementException always
   */

  public void deleteUser(IUserEx user) throws UserManagementException {
    throw new UserManagementException("This feature is not implemented for this adapter");
  }

  /**
   * A helper method to check if the handed over primary key of a user
   * is valid in one of the directories of the datasource (bied by this persistence adapter).
   *
   * @param id - the primary key of a user
   *
   * @return the primary key of the user, or null if the user was not found
   */
  public String checkUser(String id) {
    boolean destroyContext = false;
    String result = null;
    InitialDirContext userContext = null;
    try {
      // On failure null is handed to releaseConnection and the method answers null.
      userContext = this.connectionPools[0].getConnection(this.name + 0 + ":checkUser()");
    } catch (UserManagementException umex) {
      logger.log("ADAPTER: " + this.name + id + umex, Logger.MSG_ERR,"checkUser()");
      this.connectionPools[0].releaseConnection(userContext);
      return null;
    }
    // Not initialized, not found and broken connections all give null; otherwise the value is the
    // primary key chosen by uidCardinality, which may differ from the id asked for.
    if (this.dataSourceInitialized[0]) {
      try {
         result = this.getPrimaryKeyEntry(userContext, id, 0); // result = primary key of the given id (can be an alternative id or primary id.
      } catch (NoInitialContextException nice) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, Logger.MSG_ERR, "checkUser");
      } catch (CommunicationException ce) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": CommunicationException: destroying used context: " + ce, Logger.MSG_ERR, "checkUser");
      }
    }
    // Broken connections are discarded; the result stays null in that case.
    if (destroyContext) {
      this.connectionPools[0].releaseConnection(userContext, true);
    } else {
      this.connectionPools[0].releaseConnection(userContext);
    }
    return result;
  }

  /**
   * A helper method to check if the handed over primary key of a group
   * is valid in one of the directories of the datasource (bied by this persistence adapter).
   *
   * @param id - the primary key of a group
   *
   * @return true, if the group exists, otherwise false
   */
  public boolean checkGroup(String id) {
    boolean destroyContext = false;
    InitialDirContext groupContext = null;
    try {
      // On failure null is handed to releaseConnection and the answer is false.
      groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":checkGroup()");
    } catch (UserManagementException umex) {
      logger.log("ADAPTER: " + this.name + id + umex, Logger.MSG_INFO, "checkGroup()");
      this.connectionPools[1].releaseConnection(groupContext);
      return false;
    }
    boolean result = false;
    // The id is a full group DN: getDN trims it against the group root and does an object-scope
    // search, so a non-null answer means the entry exists and matches the group filter.
    if (id != null) {
      if (this.dataSourceInitialized[1]) {
        try {
          if (this.getDN(groupContext, id, false, 1) != null) result = true;
        } catch (NoInitialContextException nice) {
          destroyContext = true;
          logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, Logger.MSG_ERR, "checkGroup");
        } catch (CommunicationException e) {
          destroyContext = true;
          logger.log("ADAPTER " + this.name + ": CommunicationException: destroying used context: " + e, Logger.MSG_ERR, "checkGroup");
        }
      }
    }
    // The connection is discarded only after a communication or missing-context failure.
    if (destroyContext) {
      this.connectionPools[1].releaseConnection(groupContext, true);
    } else {
      this.connectionPools[1].releaseConnection(groupContext);
    }
    return result;
  }

  /**
   * A helper method to check if the handed over primary key of a role
   * is valid in one of the directories of the datasource (bied by this persistence adapter).
   *
   * @param id - the primary key of a role
   *
   * @return true, if the role exists, otherwise false
   */
  public boolean checkRole(String id) {
    boolean result = false;
    boolean destroyContext = false;
    InitialDirContext roleContext = null;
    try {
      // On failure null is handed to releaseConnection and the answer is false.
      roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":checkRole()");
    } catch (UserManagementException umex) {
      logger.log("ADAPTER: " + this.name + id + umex, Logger.MSG_INFO, "checkGroup()");
      this.connectionPools[2].releaseConnection(roleContext);
      return false;
    }
    // Roles are looked up by id through the role filter; a non-null DN means the role exists.
    if (this.dataSourceInitialized[2]) {
      try {
        if (this.getDN(roleContext, id, false, 2) != null) result = true;
      } catch (NoInitialContextException nice) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, Logger.MSG_ERR, "checkRole");
      } catch (CommunicationException ce) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": CommunicationException: destroying used context: " + ce, Logger.MSG_ERR, "checkRole");
      }
    }
    if (destroyContext) {
      this.connectionPools[2].releaseConnection(roleContext, true);
    } else {
      this.connectionPools[2].releaseConnection(roleContext);
    }
    return result;
  }

  /**
   * Method to populate a user with technical ID (userid) and with the direct assigned groups and roles.
   *
   * @param user - the user object (only with technical userid),
   *              which will be populated with the users direct assigned groups and roles
   *
   * @return the userobject (populated with groups and roles)
   *
   * @throws UserManagementException if the user objekt can not be populated.
   */
  public IUserEx populate(IUserEx user) throws UserManagementException {

    // All three connections are borrowed before any work, even for service users who skip the user
    // and group steps, and all three are released together in the finally.
    logger.log("ADAPTER: " + this.name + " Populating user " + user.getId(), Logger.MSG_INFO, "populate(IUserEx)");

    // creation of users requested context and populate a context array with all three requested contexts.
    InitialDirContext userContext = this.connectionPools[0].getConnection(this.name + 0 + ":populate(user)");
    InitialDirContext groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":populate(user)");
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":populate(user)");
    // Indexed by type so the hierarchy object can pick the user or group connection it needs.
    InitialDirContext[] contextArray = {userContext, groupContext, roleContext};

    boolean destroyContext = false;

    try {
    // Service and super admin users skip the user and group reads but still get their role
    // information below.
    if ((!user.isServiceUser()) && (!user.isSuperAdminUser())) {

      // variable to store a altid, which was acquired in the altid search
      String givenUid;

      // first step is to fill the user data bag (attributes)
      if (this.dataSourceInitialized[0]) {  // try to read the user object with the following attributes: altid list, persid, logon.
        // if a given id (user.getId) will be found in the alternative id list, givenUid will be filled with an entry from the altid list; if it will be found via primary and/or logon (e.g. uid,logon), the given id will be filled into givenUid
        givenUid = this.readContext(userContext, user, user.getNameSpaceDataBag(), user.getId(), 0);

        // check, if the givenUid was found in the alternative id list - if yes, then replace given value with the alternative one:
        if (givenUid != null) user.setId(givenUid);
      }

      // the second step is to fill the user/group datasource bag and direct parent groups collection

      // for the creation of the direct parent group collection and the fill of the group data bag
      // we have to have read the user object previously

      if ((this.dataSourceInitialized[1]) && (this.dataSourceInitialized[0]))  {
        // read groups and fill the groupDataBag:
        this.readGroupContext(contextArray, user.getGroupDataBag(), user.getHashSet(), user.getId(), 0);
        // now fill the direct Parent groups collection (only the parent groups)
        Collection parentGroups = this.groupRoleHierarchy.getDirectParentGroups(contextArray, user.getId(), 0);
        user.getDirectParentGroupsCollection().addAll(parentGroups);
      }
    }
      // Storing the users direct role information, also for service users and super admin users
      if (this.dataSourceInitialized[2]) {
        // Uses the group names gathered above, so the role search also covers roles granted to any
        // of the user's groups.
        this.readRoleContextForPrincipal(roleContext, user.getDirectRolesCollection(), user.getRoleDataBag(), user.getId(), user.getGroupDataBag().getGroupNames(), 0);
      }

      // Set after the possible id switch, so the display id is the stored primary key value when
      // one was found.
      user.setDisplayId(user.getId());

    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADPATER " + this.name + ": NoInitialContextException: destroying used context: " + nice, Logger.MSG_ERR, "populateUser");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": CommunicationException : destroying used context: " + ce, Logger.MSG_ERR, "populateUser");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      // All three connections share one destroy decision, so a failure on one discards all of
      // them.
      if (destroyContext) {
        this.connectionPools[0].releaseConnection(userContext, true);
        this.connectionPools[1].releaseConnection(groupContext, true);
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[0].releaseConnection(userContext);
        this.connectionPools[1].releaseConnection(groupContext);
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }

    return user;
  }

  /**
   * Method to populate all child groups of a role.
   *
   * @param role - a role which should be filled with its child groups
   *
   * @return the role object (filled with child groups)
   *
   * @throws UserManagementException if the population of the role fails
   */
  public IRoleEx populateAllChildGroups(IRoleEx role) throws UserManagementException {
    // Both connections are borrowed even though only the role search needs to succeed; the group
    // connection serves the hierarchy expansion.
    InitialDirContext groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":populateAllChildGroups(role)");
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":populateAllChildGroups(role)");
     boolean destroyContext = false;
    try {
      if (this.dataSourceInitialized[2]) {
        // Collects the role's member groups and all their descendant groups into the role's
        // all-groups collection.
        this.readRoleContextForRoleAllGroups(groupContext, roleContext, role, 0);
      }
    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, Logger.MSG_ERR, "populateAllChildGroups");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": CommuniationException: destroying used context: " + ce, Logger.MSG_ERR, "populateAllChildGroups");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[1].releaseConnection(groupContext, true);
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[1].releaseConnection(groupContext);
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }
    return role;
  }

  /**
   * Method to populate the collection of all child users of a role.
   *
   * @param role - a Role object, which should be enriched with users
   *
   * @return enriched role object
   *
   * @throws UserManagementException
   */
  public IRoleEx populateAllChildUsers(IRoleEx role) throws UserManagementException {
    // Both connections are needed: roles are read through one, member groups are expanded into
    // users through the other.
    InitialDirContext groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":populateAllChildUsers(role)");
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":populateAllChildUsers(role)");
     boolean destroyContext = false;
    try {
      if (this.dataSourceInitialized[2]) {
        // Collects the role's direct users and every user below its member groups into the
        // all-users collection.
        this.readRoleContextForRoleAllUsers(groupContext, roleContext, role, 0);
      }
    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, Logger.MSG_ERR, "populateAllChildUsers");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": CommunicationException: destroying used context: " + ce, Logger.MSG_ERR, "populateAllChildUsers");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[1].releaseConnection(groupContext, true);
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[1].releaseConnection(groupContext);
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }
    return role;
  }

  /**
   * Method to populate the collection of all direct child users and groups of a role.
   *
   * @param role - a Role object, which should be enriched with direct user and groups
   *
   * @return enriched role object
   *
   * @throws UserManagementException
   */
  public IRoleEx populateDirectChildUsers(IRoleEx role) throws UserManagementException {
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":populateDirectChildUsers(role)");
    boolean destroyContext = false;
    try {
      if (this.dataSourceInitialized[2]) {
        // One pass over the role's member attribute fills both the direct users and the direct
        // groups collections.
        this.readRoleContextForRoleDirectUsersAndGroups(roleContext, role, 0);
      }
    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "populateDirectChildUsers");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + ce, Logger.MSG_ERR, "populateDirectChildUsers");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }
    return role;
  }

   /**
    * Populates the direct users and groups of the
    * supplied role and returns the complete IRoleEx.
    */

   public IRoleEx populateDirectChildGroups(IRoleEx role) throws UserManagementException {
      // get connection from the correct pool
      InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":populateDirectChildGroups(role)");
      boolean destroyContext = false;

      try {

         // Uses the same helper as populateDirectChildUsers, so both calls fill direct users and
         // direct groups alike.
         if (dataSourceInitialized[2])
            readRoleContextForRoleDirectUsersAndGroups(roleContext, role, 0);
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "populateDirectChildGroups");

         throw new UserManagementException(nice.getMessage());
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "populateDirectChildGroups");
         throw new UserManagementException(ce.getMessage());
      } catch (UserManagementException ex) {
         throw ex;
      } finally {
         if (destroyContext)
            connectionPools[2].releaseConnection(roleContext, true);
         else
            connectionPools[2].releaseConnection(roleContext);
      }

      return role;
   }

   /**
    * Populates the allChildGroups collection for the
    * supplied group and returns the complete IGroupEx.
    */
   public IGroupEx populateAllChildGroups(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating AllChildGroups " + group.getId(), Logger.MSG_INFO, "populateAllChildGroups(IGroupEx)");

      // get connection from the correct pool
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populateAllChildGroups(group)");
      boolean destroyContext = false;
      // The group id must be a DN the shared parser accepts; a parse failure is ignored and
      // groupDN stays null.
      Name groupDN = null;
      try {
         groupDN = parser.parse(group.getId());
      } catch (NamingException ne) {
      }
      try {

         // Only the group section's flag is checked; the hierarchy object is what finds the
         // descendants.
         if (dataSourceInitialized[1])
            group.getAllChildGroupsCollection().addAll(groupRoleHierarchy.getAllChildGroups(groupContext, groupDN.toString()));
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "populateAllChildGroups");
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "populateAllChildGroups");

      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return group;
   }

   /**
    * Populates the allChildUsers collection for the
    * supplied group and returns the complete IGroupEx.
    */
   public IGroupEx populateAllChildUsers(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating AllChildUsers " + group.getId(), Logger.MSG_INFO, "populateAllChildUsers(IGroupEx)");

      // get connection from the correct pool
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populateAllChildUsers(group)");
      boolean destroyContext = false;
      // Parsed so the hierarchy receives the id in the parser's normalized form.
      Name groupDN = null;
      try {
         groupDN = parser.parse(group.getId());
      } catch (NamingException ne) {
      }
      try {

         // Adds every user below the group, as the hierarchy object computes them.
         if (dataSourceInitialized[1])
            group.getAllChildUsersCollection().addAll(groupRoleHierarchy.getAllChildUsers(groupContext, groupDN.toString()));
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "populateAllChildUsers");
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "populateAllChildUsers");

      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return group;
   }

   /**
    * Populates the directChildGroups collection for the
    * supplied group and returns the complete IGroupEx.
    */
   public IGroupEx populateDirectChildGroups(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating DirectChildGroups " + group.getId(), Logger.MSG_INFO, "populateDirectChildGroups(IGroupEx)");

      // get connection from the correct pool
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populateDirectChildGroups(group)");
      boolean destroyContext = false;
      Name groupDN = null;
      try {
         // Same parse step as the other group populate methods; errors are ignored.
         groupDN = parser.parse(group.getId());
      } catch (NamingException ne) {
      }
      try {

         // Only the immediate child groups are added.
         if (dataSourceInitialized[1])
            group.getDirectChildGroupsCollection().addAll(groupRoleHierarchy.getDirectChildGroups(groupContext, groupDN.toString()));
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "populateDirectChildGroup");

      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "populateDirectChildGroup");

      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return group;
   }

   /**
    * Populates the directChildUsers collection for the
    * supplied group and returns the complete IGroupEx.
    */
   public IGroupEx populateDirectChildUsers(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating DirectChildUsers " + group.getId(), Logger.MSG_INFO, "populateDirectChildUsers(IGroupEx)");

      // get connection from the correct pool
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populateDirectChildUsers(group)");
      boolean destroyContext = false;
      Name groupDN = null;
      try {
         // The parsed DN's string form is what the hierarchy object receives.
         groupDN = parser.parse(group.getId());
      } catch (NamingException ne) {
      }
      try {

         // Only the immediate member users are added.
         if (dataSourceInitialized[1])
            group.getDirectChildUsersCollection().addAll(groupRoleHierarchy.getDirectChildUsers(groupContext, groupDN.toString()));
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "populateDirectChildUsers");

      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "populateDirectChildUsers");

      } finally {
         
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return group;
   }

   /**
    * Populates the group with all attributes, roles, group
    * memberships and namespace bag.
    */
   public IGroupEx populate(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating group " + group.getId(), Logger.MSG_INFO, "populate(IGroupEx)");

      // get connections from the correct pools
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populate(group)");
      InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":populate(group)");
      // Slot 0 stays null because group population borrows no user connection; the hierarchy
      // object gets only group and role contexts.
      InitialDirContext contextArray[] = { null, groupContext, roleContext };
      boolean destroyContext = false;

      try {
         /*
          * get ID in form "uid=user,dc=example,dc=com" to be used as base for search to find direct parent groups and roles
          */
         Name groupDN = null;
         try {
            // Group ids are full DNs; a parse failure is ignored here.
            groupDN = parser.parse(group.getId());
         } catch (NamingException ne) {
         }
         // For type 1 readContext reads the group entry itself by its DN instead of searching,
         // requesting only the mapped description attribute.
         if (dataSourceInitialized[1]) {
            // read all attributes and namespace bag
            this.readContext(groupContext, group, group.getNameSpaceDataBag(), groupDN.toString(), 1);
            
            // read all groups and namespace bag
            readGroupContext(contextArray, group.getGroupDataBag(), group.getHashSet(), groupDN.toString(), 1);
            //add all grouptypeids to the collection of direct parent groups
            group.getDirectParentGroupsCollection().addAll(groupRoleHierarchy.getDirectParentGroups(contextArray, groupDN.toString(), 1));
         }
         // Roles are searched with "gid:" plus the group DN, and with the ancestor group names
         // read above, so inherited roles are found too.
         if (dataSourceInitialized[2]) {
            // read all roles
            readRoleContextForPrincipal(roleContext, group.getDirectRolesCollection(), group.getRoleDataBag(), groupDN.toString(), group.getGroupDataBag().getGroupNames(),
               1);
         }
         // The display id is the value of the group DN's first RDN: "cn=Sales,ou=groups" gives
         // "Sales".
         String displayID = getIdFromDN(groupDN);

         group.setDisplayId(displayID);
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "populate");
         throw new UserManagementException(nice.getMessage());
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "populate");
         throw new UserManagementException(ce.getMessage());
      } catch (UserManagementException ex) {
         throw ex;
      } finally {

         if (destroyContext) {
            connectionPools[1].releaseConnection(groupContext, true);
            connectionPools[2].releaseConnection(roleContext, true);
         } else {
            connectionPools[1].releaseConnection(groupContext);
            connectionPools[2].releaseConnection(roleContext);
         }
      }

      return group;
   }

   /**
    * Populates the role with all attributes and namespace bag.
    */
   public IRoleEx populate(IRoleEx role) throws UserManagementException {
      // Roles have no hierarchy, so only their attributes are read and the id doubles as display
      // id.
      logger.log("ADAPTER: " + name + " Populating role " + role.getId(), Logger.MSG_INFO, "populate(IUserEx)");

      // get connections from the correct pool
      InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":populate(role)");
      boolean destroyContext = false;

      try {
         if (dataSourceInitialized[2]) {
            // read all attributes and namespace bag
            this.readContext(roleContext, role, role.getNameSpaceDataBag(), role.getId(), 2);
         }
         role.setDisplayId(role.getId());
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "populate");
         throw new UserManagementException(nice.getMessage());
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "populate");
         throw new UserManagementException(ce.getMessage());
      } catch (UserManagementException ex) {
         throw ex;
      } finally {
         if (destroyContext)
            connectionPools[2].releaseConnection(roleContext, true);
         else
            connectionPools[2].releaseConnection(roleContext);
      }

      return role;
   }

   /**
    * Method getAllChildUsers.
    * @param gid
    * @return Collection
    */
   public java.util.Collection getAllChildUsers(String gid) {
      InitialDirContext groupContext = null;
      boolean destroyContext = false;
      java.util.Collection tempCollection = null;
      try {

         // On failure null is handed to releaseConnection and the method answers null.
         groupContext = connectionPools[1].getConnection(name + 1 + ":getAllChildUsers(" + gid + ")");
      } catch (UserManagementException umex) {
         logger.log("ADAPTER: " + name + gid + umex, Logger.MSG_INFO, "getAllChildUsers()");
         connectionPools[1].releaseConnection(groupContext);
         return null;
      }
      try {

         // Delegates to the hierarchy object, passing gid unparsed, so the caller supplies the
         // group DN in the form the hierarchy expects.
         tempCollection = getGroupHierarchyObject().getAllChildUsers(groupContext, gid);
      } catch (NoInitialContextException nice) {
         // Failures are logged and the context discarded; the method then returns null.
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "getAllChildUsers");
      } catch (javax.naming.CommunicationException ce) {
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "getAllChildUsers");
         destroyContext = true;
      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return tempCollection;
   }

   /**
    * Method getDirectChildUsers.
    * @param gid
    * @return Collection
    */
   public java.util.Collection getDirectChildUsers(String gid) {
      InitialDirContext groupContext = null;
      boolean destroyContext = false;
      java.util.Collection tempCollection = null;
      try {

         // On failure null is handed to releaseConnection and the method answers null.
         groupContext = connectionPools[1].getConnection(name + 1 + ":getDirectChildUsers(" + gid + ")");
      } catch (UserManagementException umex) {
         logger.log("ADAPTER: " + name + gid + umex, Logger.MSG_INFO, "getDirectChildUsers()");
         connectionPools[1].releaseConnection(groupContext);
         return null;
      }
      try {

         // Only the users that are immediate members of the group.
         tempCollection = getGroupHierarchyObject().getDirectChildUsers(groupContext, gid);
      } catch (javax.naming.CommunicationException ce) {
         // Failures are logged and the context discarded; the method then returns null.
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "getDirectChildUsers");
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "getDirectChildUsers");
      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return tempCollection;
   }

   /**
    * Delegates to the hierarchy object for every group below the given group id; a failed borrow
    * or a broken connection gives null.
    */
   public java.util.Collection getAllChildGroups(String id) {
      InitialDirContext groupContext = null;
      boolean destroyContext = false;
      java.util.Collection tempCollection = null;
      try {

         groupContext = connectionPools[1].getConnection(name + 1 + ":getAllChildGroups(" + id + ")");

      } catch (UserManagementException umex) {
         logger.log("ADAPTER: " + name + id + umex, Logger.MSG_INFO, "getAllChildGroups()");
         connectionPools[1].releaseConnection(groupContext);
         return null;
      }
      try {
         // The id is passed as given, with no parsing or trimming.
         tempCollection = getGroupHierarchyObject().getAllChildGroups(groupContext, id);
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "getAllChildGroups");
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "getAllChildGroups");
      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return tempCollection;
   }

    /**
     * Delegates to the hierarchy object for the immediate child groups; a failed borrow or a
     * broken connection gives null.
     */
    public Collection getDirectChildGroups(String id)
    {
        InitialDirContext groupContext = null;
        Collection tempCollection = null;
        boolean destroyContext = false;

        // get connection from pool
        try
        {
            // On failure null is handed to releaseConnection and the method answers null.
            groupContext = connectionPools[1]
                    .getConnection(name + 1 + ":getDirectChildGroups(" + id + ")");
        }
        catch (UserManagementException umex)
        {
            logger.log("ADAPTER: " + name + id + umex, Logger.MSG_INFO, "getDirectChildGroups()");
            connectionPools[1].releaseConnection(groupContext);
            return null;
        }
        try
        {
            // delegate call
            tempCollection = getGroupHierarchyObject().getDirectChildGroups(groupContext, id);
        }
        catch (javax.naming.CommunicationException ce)
        {
            // the context is broken, destroy it on release
            destroyContext = true;
            logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce,
                    Logger.MSG_ERR,
                    "getDirectChildGroups");
        }
        catch (javax.naming.NoInitialContextException nice)
        {
            // the context is broken, destroy it on release
            destroyContext = true;
            logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice,
                    Logger.MSG_ERR,
                    "getDirectChildGroups");
        }
        finally
        {
            // release the context;
            if (destroyContext)
            {
                connectionPools[1].releaseConnection(groupContext, true);
            }
            else
            {
                connectionPools[1].releaseConnection(groupContext);
            }
        }
        return tempCollection;
    }

    //-------------------------------------------------------------------------------
    // helper functions
    //-------------------------------------------------------------------------------

    /**
     * Builds an array of String from the given attribute
     */
    protected String[] getAttributeValues(Attribute oneAttribute)
            throws NamingException
    {
        int count = 0;
        // A null attribute yields an empty array, never null, so callers can loop without a check.
        if (oneAttribute != null)
        {
            count = oneAttribute.size();
            // Sized from the attribute's value count and filled in enumeration order.
            String valueArray[] = new String[count];
            int i = 0;
            String oneValue;
            NamingEnumeration attributeValues;
            try
            {
                attributeValues = oneAttribute.getAll();
                while (attributeValues.hasMoreElements())
                {
                    Object wert = attributeValues.nextElement();
                    // Each value is converted with toString, so string values come back as stored.
                    oneValue = wert.toString();
                    valueArray[i] = oneValue;
                    i++;
                }
                return valueArray;
            }
            catch (NamingException e)
            {
                // Rewrapped as a plain NamingException, so callers catching CommunicationException
                // do not see failures from this point under that type.
                throw new javax.naming.NamingException("getAttribute: Error getting Attribute values. System Msg: " + e);
            }
        }
        return new String[0];
    }

    /**
     * Builds a search String to get the data from the LDAP
     */
    private String buildSearchFilterFromCriterias(WPDataBag nsBag, String ns, int searchOperationType, int type)
    {
        String givenFilter = dataSource.getSearchFilter(type);
        String operatorChar; // this value is either & or |
        String[] operatorCharsArray = new String[]{"&", "|"};
        // The search method indexes the two operators: 0 gives AND, 1 gives OR, any other value
        // throws ArrayIndexOutOfBoundsException.
        operatorChar = operatorCharsArray[searchOperationType];
        String filter = "(" + operatorChar;
        String attributeArray[] = nsBag.getElementNames(ns);
        // With no criteria an id wildcard is added under ns_default and the names are read again;
        // searchAttributeContext always passes ns_default, so the reread finds it.
        if (attributeArray == null)
        {
            //since no criteria are defined in search customizing must be
            // set to id
            nsBag.addElement(ns_default, "id", new String[]{"*"});
            attributeArray = nsBag.getElementNames(ns);      // get the elements
        }
        for (int attributeIndex = 0; attributeIndex < attributeArray.length; attributeIndex++)
        {
            String logicalAttribute = attributeArray[attributeIndex];  // get attribute from
            // WPDataBag
            String physicalAttribute = null;
            String supplKeys = null;
            // mapping attribute -> physical attribute.
            if (logicalAttribute.equalsIgnoreCase("id"))
            {
                // A search on id targets the primary key and, through the branch below, every
                // supplementary key.
                physicalAttribute = dataSource.getPrimaryKey(type);
                // a search for ID is special: we search for additional keys given in the customizing parameters
                supplKeys = dataSource.getSupplementaryPrimaryKey(type);
            }
            else
            {
                // With a map present but no entry for the logical name, physicalAttribute stays
                // null and that criterion is left out of the filter.
                if (dataSource.getAttributeMap(type) != null)
                {
                    // mapping available?
                    physicalAttribute = (String)dataSource.getAttributeMap(type).get(logicalAttribute);
                }
                else
                {
                    physicalAttribute = logicalAttribute;   // take attribute name
                    logger.log("ADAPTER: " + name + " no mapping found for attribute: " + logicalAttribute + " using " + logicalAttribute, Logger.MSG_INFO, "buildSearchFilterFromCriterias");
                }
            }
            // Primary key "uid", supplementary keys "uid,mail" and value "jo*" give
            // "(|(uid=jo*)(mail=jo*))"; the key equal to the primary key is skipped so it is not
            // repeated. Asterisks are not escaped, so they work as wildcards.
            if (logicalAttribute.equalsIgnoreCase("id") && supplKeys != null && !supplKeys.equalsIgnoreCase(""))
            {
                StringBuffer condition = new StringBuffer();
                String attributeValues[] = nsBag.getElement(ns,
                        logicalAttribute); // Target value
                // Only the first value of the criterion is used.
                String value = escForSearchFilter(attributeValues[0]);
                // for ID we add a condition for the primary key and for each supplementary key
                condition.append("(|(" + physicalAttribute + "=" + escParentheses(value) + ")");
                StringTokenizer strt = new StringTokenizer(supplKeys, ",", false);
                String currentKey = null;
                while (strt.hasMoreTokens())
                {
                    currentKey = strt.nextToken();
                    // avoid duplicate entries in search!
                    if (!physicalAttribute.equalsIgnoreCase(currentKey))
                    {
                        condition.append("(" + currentKey + "=" + escParentheses(value) + ")");
                    }
                }
                condition.append(")");
                filter = filter + condition.toString();
            }
            else
            {
                if (physicalAttribute != null)
                {
                    String attributeValues[] = nsBag.getElement(ns,
                            logicalAttribute); // Target value
                    // Each criterion is appended with a trailing blank, and only its first value
                    // is used.
                    filter = filter + "(" + physicalAttribute + "=" + escForSearchFilter(attributeValues[0]) + ") ";
                }
            }
        }
        // Closes the operator group opened at the start.
        filter = filter + ")";
        // add filter to filter from customize parameters
        int insertIndex = givenFilter.lastIndexOf(")");
        // Expects the configured filter to end in two closing parentheses:
        // "(&(objectclass=person))" with AND criterion sn=Doe gives
        // "(&(objectclass=person)(&(sn=Doe) ))".
        String staticPart = givenFilter.substring(0, insertIndex - 1);
        return staticPart + ")" + filter + ")";
    }

    //-------------------------------------------------------------------------------
    // User Management specific methods
    //-------------------------------------------------------------------------------
    public void setServerId(String id)
            throws UserManagementException
    {
        throw new UserManagementException("This feature is not implemented");
    }

    protected String createEntry(InitialDirContext dirContext, String uid, int type)
            throws UserManagementException,
            CommunicationException,
            NoInitialContextException
    {
        // Names the new entry with the type's primary key attribute.
        return createEntry(dirContext, uid, type, dataSource.getPrimaryKey(type));
    }

    protected String createEntry(InitialDirContext dirContext, String uid, int type, String pk)
            throws UserManagementException,
            CommunicationException,
            NoInitialContextException
    {
        String dn = null;
        NamingEnumeration schemaDefinition = null;
        // Initialize DN
        try
        {
            // With a null id getDN skips the cache and the filter is the configured one alone, so
            // the first existing entry of this type is found and serves as template for the new
            // one.
            dn = getDN(dirContext, (String)null, false, type);
        }
        catch (javax.naming.CommunicationException ce)
        {
            logger.log("ADAPTER " + name + ": Communication Exception when creating entry: " + ce,
                    Logger.MSG_ERR,
                    "createEntry");
            throw ce;
        }
        catch (javax.naming.NoInitialContextException nice)
        {
            logger.log("ADAPTER " + name + ": NoIntialContect Exception when creating entry: " + nice,
                    Logger.MSG_ERR,
                    "createEntry");
            throw nice;
        }
        if (dn != null)
        {
            BasicAttribute objectclassAttribute = new BasicAttribute("objectclass");
            try
            {
                // The MS-ADS decision uses the user section's server type whatever the entry type,
                // as elsewhere in this class.
                if ("MS-ADS".equals(dataSource.getServerType(0)))
                {
                    if (dn != null)
                    {
                        dn = escTwoBackSlash(dn);
                    }
                }
                // The schema class definition context lists the object classes of the template
                // entry; their names become the objectclass values of the new entry.
                DirContext schemaContext = dirContext.getSchemaClassDefinition(dn);
                schemaDefinition = schemaContext.search("", null);
                while (schemaDefinition.hasMore())
                {
                    SearchResult sr = (SearchResult)schemaDefinition.next();
                    String attributeValue = sr.getName();
                    objectclassAttribute.add(attributeValue);
                }
            }
            catch (javax.naming.CommunicationException e)
            {
                StringBuffer logMessage = new StringBuffer();
                logMessage.append("ADAPTER ").append(name);
                logMessage.append(": JNDI Communication Exception in  create Entry. System Msg: ");
                logMessage.append(e);
                logger.log(logMessage.toString(), Logger.MSG_ERR, "createEntry");
                throw e;
            }
            catch (javax.naming.NoInitialContextException nice)
            {
                StringBuffer logMessage = new StringBuffer();
                logMessage.append("ADAPTER ").append(name);
                logMessage.append(": JNDI NoInitialContext Exception in  create Entry. System Msg: ");
                logMessage.append(nice);
                logger.log(logMessage.toString(), Logger.MSG_ERR, "createEntry");
                throw nice;
            }
            catch (NamingException e)
            {
                logger.log("ADAPTER: " + name + "JNDI Exception getting Schema information in DN " + dn +
                        " System Msg:" + e, Logger.MSG_ERR, "createLDAPEntry");
            }
            // !!!don't change this to identity attribute!!!
            BasicAttribute pkAttribute = new BasicAttribute(pk);
            pkAttribute.add(uid);
            Attributes attrs = new BasicAttributes();
            attrs.put(objectclassAttribute);
            attrs.put(pkAttribute);
            // build DN: create entry as subtree
            String rdnValue = Rdn.escapeValue(uid);
            // The template's first RDN is replaced: template "uid=old,ou=people" gives
            // "uid=new,ou=people", keeping the new entry beside the template. This branch names
            // the RDN with the type's primary key, the single-RDN branch with pk.
            int index = dn.indexOf(",");
            if (index != -1)
            {
                dn = dn.substring(dn.indexOf(",") + 1);
                dn = dataSource.getPrimaryKey(type) + "=" + rdnValue + "," + dn;
            }
            else
            {
                dn = pk + "=" + rdnValue;
            }
            try
            {
                logger.log(name + ": createEntry: create subentry with id = " + dn, Logger.MSG_INFO, "createEntry");
                // The returned context is closed immediately because only the creation side effect
                // is wanted.
                DirContext c = dirContext.createSubcontext(dn, attrs);
                if (c != null)
                {
                    try
                    {
                        c.close();
                    }
                    catch (NamingException ne)
                    {
                        logger.log(ne.toString(), Logger.MSG_ERR, "");
                    }
                }
            }
            catch (javax.naming.CommunicationException e)
            {
                String logMessage = "ADAPTER: " + name +
                        " JNDI Communication Exception in  create Entry. System Msg: " + e;
                logger.log(logMessage, Logger.MSG_ERR, "createEntry");
                throw e;
            }
            catch (javax.naming.NoInitialContextException nice)
            {
                String logMessage = "ADAPTER: " + name +
                        " JNDI NoInitialContext Exception in  create Entry. System Msg: " + nice;
                logger.log(logMessage, Logger.MSG_ERR, "createEntry");
                throw nice;
            }
            catch (Exception e)
            {
                logger.log("ADAPTER: " + name + "JNDI Exception creating LDAP entry, DN " + dn + " System Msg: " + e,
                        Logger.MSG_ERR,
                        "createEntry");
            }
            finally
            {
                // The schema enumeration is closed on every path that reaches this try.
                if (schemaDefinition != null)
                {
                    try
                    {
                        schemaDefinition.close();
                    }
                    catch (NamingException ne)
                    {
                        logger.log(ne.toString(), Logger.MSG_ERR, "");
                    }
                }
            }
            logger.log("ADAPTER: " + name + " LDAP entry created on, DN " + dn, Logger.MSG_INFO, "createEntry");
        }
        else
        {
            // DN is not correct
            logger.log("ADAPTER: " + name + " Error creating LDAP entry, no object class as reference found (dn is null) ",
                    Logger.MSG_ERR,
                    "createEntry");
        }
        // Null only when no template entry was found.
        return dn;
    }

    private void readGroupContext(InitialDirContext[] contextArray,
                                  WPDataBag nsBag,
                                  HashSet hashset,
                                  String id,
                                  int typePrincipal
    )
            throws CommunicationException,
            UserManagementException,
            NoInitialContextException
    {
        // monitoring
        IMonitor monitor = TaskMonitor.getRequestMonitor(null, PortalLoginHandler.JARM_PREFIX);
        monitor.startComponent("EP:UM:readGroupContext");

        try
        {
            // get all parent groups of the passed id and add them to the bag and the set
            Collection parents = groupRoleHierarchy.getAllParentGroups(contextArray, id, typePrincipal);
            if (parents != null)
            {
                Iterator tempIterator = parents.iterator();
                while (tempIterator.hasNext())
                {
                    String _id = (String)tempIterator.next();
                    // Each group becomes a name in the bag with no attributes, which is how
                    // populate later reads the group names back.
                    nsBag.addElement(_id, null, null);
                    // make all groups lower case (id's are not case sensitive, searches work case insensitive)
                    hashset.add(_id.toLowerCase());
                }
            }
        } // end try
        finally
        {
            // monitoring
            monitor.endComponent("EP:UM:readGroupContext");
            monitor.endRequest("EP:UM");
        }
    }

    private Vector buildRoleSearchFilters(String uid, String[] groups, int type)
    {
        // Returns one or more complete filters; several appear only when a maximum filter length
        // is configured and the group conditions exceed it.
        Vector filters = new Vector();
        String givenFilter = dataSource.getSearchFilter(2);
        String condition = null;
        String roleAttribute = ((String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE));
        if (roleAttribute == null)
        {
            roleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
        }
        // escape backslashes in the id
        uid = this.escBackSlash(uid);
        if (uid != null)
        {
            // Asterisks are hex-escaped first and parentheses backslash-escaped after, so the uid
            // matches literally.
            uid = escParentheses(escAsterisk(uid));   // escape parentheses meta characters *  ( )
            // Group principals are stored in role member attributes as "gid:" plus their DN, users
            // as the bare id.
            if (type == 1)                 // group principal type
            {
                condition = "(" + roleAttribute + "=gid:" + uid + ")";
            }
            else                                // user principal type
            {
                condition = "(" + roleAttribute + "=" + uid + ")";
            }
        }
        else
        {
            condition = "";
        }
        StringBuffer roleFilter = new StringBuffer();
        roleFilter.append(condition);
        String roleFilterLength = null;
        // get max. role search filter length
        try
        {
            // Without the property, or when it does not parse, roleFilterLength is null and
            // everything goes into one filter.
            roleFilterLength = Parameters.getProperties().getProperty("role.search_filter.length");
        }
        catch (IOException e)
        {
            logger.log("ADAPTER: " + name + " error when getting property role.search_filter.length", Logger.MSG_INFO, "buildRoleSearchFilters");
        }
        int size = 0;
        if (roleFilterLength != null)
        {
            try
            {
                size = Integer.parseInt(roleFilterLength.trim());
                logger.log("ADAPTER " + name + " size defined for role search filter " + size, Logger.MSG_INFO, "buildRoleSearchFilters");
            }
            catch (Exception e)
            {
                logger.log("ADAPTER:" + name + ": Problem when parsing maximum role search filter length", Logger.MSG_WARN, "buildRoleSearchFilters");
                roleFilterLength = null;
            }
        }
        if (groups != null)
        {
            for (int i = 0; i < groups.length; i++)
            {
                String group = groups[i];
                if (group != null)
                {
                    StringBuffer sb = new StringBuffer(group);
                    // Doubles a backslash that precedes a comma: "cn=a\,b" becomes "cn=a\\,b".
                    for (int j = 0; j < sb.length() - 1; j++)
                    {
                        if (sb.charAt(j) == '\\' && sb.charAt(j + 1) == ',')
                        {
                            sb.insert(j, '\\');
                            j++;
                        }
                    }
                    group = sb.toString();
                }
                // build role filters with length limitation
                if (roleFilterLength != null && roleFilter.length() > size)
                {
                    // close roleFilter and init new one
                    // insert condition to given filter
                    // insert condition
                    String _roleFilter = "(| )";
                    int insertIndex = _roleFilter.lastIndexOf(")");
                    // "(| )" minus its last two characters is "(|", so the wrapper becomes "(|"
                    // plus the conditions plus ")".
                    String staticPart = _roleFilter.substring(0, insertIndex - 1);
                    _roleFilter = staticPart + roleFilter.toString() + ")";
                    // add filter result to filter from customize parameters
                    insertIndex = givenFilter.lastIndexOf(")");
                    // Unlike the criteria filter, the configured filter keeps its inner closing
                    // parenthesis: "(&(objectclass=groupofuniquenames))" yields
                    // "(&(objectclass=groupofuniquenames)(|...))".
                    staticPart = givenFilter.substring(0, insertIndex);
                    String returnFilter = staticPart + _roleFilter + ")";
                    logger.log("ADAPTER " + name + " added filter is " + returnFilter, Logger.MSG_INFO, "buildRoleSearchFilters");
                    filters.add(returnFilter);
                    // init next buffer
                    roleFilter = new StringBuffer();
                } // if roleFilterLength
                // Each group condition always uses the "gid:" prefix, whatever the principal type.
                roleFilter.append("(").append(roleAttribute).append("=gid:");
                roleFilter.append(escParentheses(escAsterisk(group))).append(")");
            }
        }
        // insert role condition to given filter
        if (roleFilter.length() > 0)
        {
            String _roleFilter = "(| )";
            int insertIndex = _roleFilter.lastIndexOf(")");
            String staticPart = _roleFilter.substring(0, insertIndex - 1);
            _roleFilter = staticPart + roleFilter.toString() + ")";
            // add filter result to filter from customize parameters
            insertIndex = givenFilter.lastIndexOf(")");
            staticPart = givenFilter.substring(0, insertIndex);
            String returnFilter = staticPart + _roleFilter + ")";
            logger.log("ADAPTER " + name + " added filter is " + returnFilter, Logger.MSG_INFO, "buildRoleSearchFilters");
            filters.add(returnFilter);
        }
        return filters;
    }

    private void readRoleContextForPrincipal(InitialDirContext roleContext,
                                             Collection directRoles,
                                             WPDataBag allRolesBag,
                                             String uid,
                                             String[] groups,
                                             int type)
            throws UserManagementException,
            CommunicationException,
            NoInitialContextException
    {
        // search the whole subtree, return no attributes
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // No attributes are requested; only result names are needed to derive role names.
        searchControls.setReturningAttributes(new String[0]);
        Vector filters = null;
        String filter = null;
        // monitoring
        IMonitor monitor = TaskMonitor.getRequestMonitor(null, PortalLoginHandler.JARM_PREFIX);
        monitor.startComponent("EP:UM:readRoleContextForPrincipal");
        try
        {
            // read role information: read all roles the principal and its groups belong to
            try
            {
                // escape backslash characters in group and user name for ms-ads connectivity
                if ("MS-ADS".equals(dataSource.getServerType(0)) && filters != null)
                {
                    uid = escBackSlash(uid);
                    if (groups != null)
                    {
                        for (int i = 0; i < groups.length; i++)
                        {
                            groups[i] = escBackSlash(groups[i]);
                        }
                    }
                }

                // The group names may include all ancestor groups, so each filter covers the
                // principal and those groups.
                filters = buildRoleSearchFilters(uid, groups, type);
                for (int i = 0; filters != null && i < filters.size(); i++)
                {
                    filter = (String)filters.elementAt(i);
                    logger.log("ADAPTER: " + name + " role access filter for all roles is " + filter +
                                    " baseDN is " +
                                    dataSource.getRoot(2),
                            Logger.MSG_INFO, "readRoleContextForPrincipal");
                    NamingEnumeration answers = roleContext.search("", filter, searchControls);
                    // Roles from every filter accumulate in the same bag; setRoleDataBag closes
                    // each enumeration.
                    setRoleDataBag(allRolesBag, answers);
                } // for
            }
            catch (NoInitialContextException nice)
            {
                logger.log("ADAPTER: " + name + ": NoInitialContext Exception in Search. Search Filter: " + filter +
                                " System Msg: " + nice,
                        Logger.MSG_ERR,
                        "readRoleContextForPrincipal");
                throw nice;
            }
            catch (javax.naming.CommunicationException ce)
            {
                logger.log("ADAPTER: " + name + ": Communication Exception in Search. Search Filter: " + filter +
                                " System Msg: " + ce, Logger.MSG_ERR,
                        "readRoleContextForPrincipal");
                throw ce;
            }
            catch (NamingException e)
            {
                logger.log("ADAPTER: " + name + ": JNDI Exception in Search. Search Filter: " + filter +
                                " System Msg: " + e,
                        Logger.MSG_ERR,
                        "readRoleContextForPrincipal");
                // Other naming errors become a UserManagementException that names the uid.
                throw new UserManagementException("Error getting Roles for " + uid);
            }
            // read role information: read direct roles of the principal
            try
            {
                // escape backslash characters in user name for ms-ads connectivity
                if ("MS-ADS".equals(dataSource.getServerType(0)) && filter != null)
                {
                    uid = escBackSlash(uid);
                }
                // The second search has no groups, so it finds only roles that list the principal
                // itself: the direct roles.
                filter = buildRoleSearchFilter(uid, null, type);  // no group for direct roles
                logger.log("ADAPTER: " + name + " role access filter for direct roles is " + filter +
                                " baseDN is " +
                                dataSource.getRoot(2),
                        Logger.MSG_INFO, "readRoleContextForPrincipal");
                NamingEnumeration answers = roleContext.search("", filter, searchControls);
                // Closes the enumeration and adds the role names to the direct roles collection.
                setDirectRoles(directRoles, answers);
            }
            catch (NoInitialContextException nice)
            {
                logger.log("ADAPTER: " + name +
                                "NoInitialContextException Exception in search for direct roles Search Filter: " +
                                filter + " System Msg: " + nice,
                        Logger.MSG_ERR,
                        "readRoleContextForPrincipal");
                throw nice;
            }
            catch (javax.naming.CommunicationException ce)
            {
                logger.log("ADAPTER: " + name +
                                ": Communication Exception in search for direct roles Search Filter: " + filter +
                                " System Msg: " + ce, Logger.MSG_ERR,
                        "readRoleContextForPrincipal");
                throw ce;
            }
            catch (NamingException e)
            {
                logger.log("ADAPTER: " + name + "JNDI Exception in search for direct roles Search Filter: " + filter +
                                " System Msg: " + e,
                        Logger.MSG_ERR,
                        "readRoleContextForPrincipal");
                throw new UserManagementException("Error getting roles for " + uid);
            }

        } // end try
        finally
        {
            // monitoring
            monitor.endComponent("EP:UM:readRoleContextForPrincipal");
            monitor.endRequest("EP:UM");
        }
    }

    private void updateRoleContextForPrincipal(InitialDirContext roleContext, WPDataBag roleBag, Collection unassignedRoles, String uid, int type) throws CommunicationException, NoInitialContextException, UserManagementException
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        String filter = null;
        String physicalAttribute = null;
        String roleDN = null;
        String extUid = null;
        // Group members are stored as "gid:" plus the DN: "cn=Sales,ou=g" becomes
        // "gid:cn=Sales,ou=g".
        if(type == 1)
            extUid = (new StringBuffer()).append("gid:").append(uid).toString();
        else
            extUid = uid;
        // Can be null only for a user with a null uid, since the group branch always adds the
        // prefix.
        if(extUid == null)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" user ").append(uid).append(" not found ").toString(), Logger.MSG_ERR, "updateRoleContext");
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" no roles updated for user/group").append(uid).toString(), Logger.MSG_ERR, "updateRoleContext");
            return;
        }
        physicalAttribute = (String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);
        if(physicalAttribute == null)
            physicalAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
        try
        {
            // Matches every role named in the assigned or unassigned lists by the role primary
            // key; null means there is nothing to change.
            filter = buildRoleSearchFilterFromAssignment(roleBag, unassignedRoles, uid, type);
            if(filter == null)
            {
                logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append("no roles to update").toString(), Logger.MSG_INFO, "updateRoleContext");
                return;
            }
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append("role access filter is ").append(filter).append(" baseDN is ").append(dataSource.getRoot(2)).toString(), Logger.MSG_INFO, "readRoleContext");
            // Starts with every assigned role name; the first search removes those that already
            // exist, leaving the roles to create.
            String assignedRoles[] = roleBag.getGroupNames();
            HashSet listAssignedRole = new HashSet();
            for(int i = 0; i < assignedRoles.length; i++)
                listAssignedRole.add(assignedRoles[i]);

            for(NamingEnumeration answers = roleContext.search("", filter, searchControls); answers.hasMore();)
            {
                SearchResult sr = (SearchResult)answers.next();
                roleDN = sr.getName();
                // Role name is the text after the first "=" of the result name: "cn=Admin" gives
                // "Admin".
                String roleName = roleDN.substring(roleDN.indexOf("=") + 1);
                if(listAssignedRole.contains(roleName))
                    listAssignedRole.remove(roleName);
            }

            for(Iterator itToCreate = listAssignedRole.iterator(); itToCreate.hasNext();)
            {
                String roleToCreate = (String)itToCreate.next();
                // Missing assigned roles are created with createEntry, which copies the object
                // classes of an existing role.
                roleDN = createEntry(roleContext, roleToCreate, 2);
                if(roleDN != null)
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Role ").append(roleToCreate).append(" created").toString(), Logger.MSG_INFO, "updateRoleContext");
                else
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Role ").append(roleToCreate).append(" not created").toString(), Logger.MSG_ERR, "updateRoleContext");
            }

            // Searches again so roles just created are updated too; with no returning attributes
            // set, all attributes come back, including the member attribute.
            for(NamingEnumeration answers = roleContext.search("", filter, searchControls); answers.hasMore();)
            {
                boolean found = false;
                SearchResult sr = (SearchResult)answers.next();
                roleDN = sr.getName();
                String roleName = roleDN.substring(roleDN.indexOf("=") + 1);
                Attribute oneAttribute = sr.getAttributes().get(physicalAttribute);
                String values[] = getAttributeValues(oneAttribute);
                found = false;
                if(values != null)
                {
                    for(int i = 0; i < values.length; i++)
                        if(values[i].equalsIgnoreCase(extUid))
                            found = true;

                    // Rebuilds the member list: every other member is kept, this principal is kept
                    // unless the role is unassigned, and it is added when missing for an assigned
                    // role. Members {a,b} with principal c assigned become {a,b,c}; members {a,c}
                    // with c unassigned become {a}.
                    BasicAttribute newAttribute = new BasicAttribute(physicalAttribute);
                    int i = 0;
                    do
                    {
                        if(i >= values.length)
                            break;
                        String currentUserDN = values[i];
                        if(!currentUserDN.equalsIgnoreCase(extUid))
                            newAttribute.add(values[i]);
                        else
                        if(!unassignedRoles.contains(roleName))
                            newAttribute.add(values[i]);
                        i++;
                    } while(true);
                    if(!found)
                        if(!unassignedRoles.contains(roleName))
                            newAttribute.add(extUid);
                    ModificationItem mods[] = new ModificationItem[1];
                    // Code 2 is DirContext.REPLACE_ATTRIBUTE, so the whole member attribute is
                    // replaced with the rebuilt list.
                    mods[0] = new ModificationItem(2, newAttribute);
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" updating role dn ").append(roleDN).append(", Attribute: ").append(physicalAttribute).toString(), Logger.MSG_INFO, "updateRoleContext");
                    // The result name is relative to the role context's base, which is what
                    // modifyAttributes expects on that context.
                    roleContext.modifyAttributes(roleDN, mods);
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" update successful for role dn ").append(roleDN).toString(), Logger.MSG_INFO, "updateRoleContext");
                }
            }

            return;
        }
        catch(NoInitialContextException nice)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(nice).toString(), Logger.MSG_ERR, "updateRoleContext");
            throw nice;
        }
        catch(CommunicationException ce)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(ce).toString(), Logger.MSG_ERR, "updateRoleContext");
            throw ce;
        }
        catch(NamingException e)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(e).toString(), Logger.MSG_ERR, "updateRoleContext");
        }
    }

    private void updateRoleContextForRole(InitialDirContext groupContext, InitialDirContext roleContext, String roleID, Collection assignedUsers, Collection unassignedUsers, Collection assignedGroups, Collection unassignedGroups, String roleDescription)
        throws CommunicationException, NoInitialContextException, UserManagementException
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String filter = null;
        String physicalAttribute = null;
        String roleDN = null;
        NamingEnumeration answers = null;
        // Null collections become empty sets so the set arithmetic below needs no null checks.
        if(assignedUsers == null)
            assignedUsers = new HashSet();
        if(assignedGroups == null)
            assignedGroups = new HashSet();
        if(unassignedUsers == null)
            unassignedUsers = new HashSet();
        if(unassignedGroups == null)
            unassignedGroups = new HashSet();
        physicalAttribute = (String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);
        if(physicalAttribute == null)
            physicalAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
        try
        {
            // Selects the role by its id through the role primary key and supplementary keys.
            filter = buildBasicSearchFilter(roleID, 2);
            if(filter == null)
            {
                logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" no roles to update ").toString(), Logger.MSG_INFO, "updateRoleContext");
                return;
            }
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" role access filter is ").append(filter).append(" baseDN is ").append(dataSource.getRoot(2)).toString(), Logger.MSG_INFO, "readRoleContext");
            // Group names are turned into "gid:" plus the absolute DN, the form stored in member
            // attributes; names whose DN cannot be found are dropped.
            assignedGroups = convertNamesToDNs(groupContext, assignedGroups, 1);
            unassignedGroups = convertNamesToDNs(groupContext, unassignedGroups, 1);
            answers = roleContext.search("", filter, searchControls);
            // Only the first matching role is updated; with no match nothing changes.
            if(answers.hasMore())
            {
                SearchResult sr = (SearchResult)answers.next();
                roleDN = sr.getName();
                Attribute oneAttribute = sr.getAttributes().get(physicalAttribute);
                String values[] = getAttributeValues(oneAttribute);
                Collection existingValuesList = new HashSet();
                for(int i = 0; i < values.length; i++)
                    existingValuesList.add(values[i]);

                // Assignment wins over unassignment. Existing {u1, gid:G1}, assigned users
                // {u1,u2}, unassigned {u2,u3}: assigned shrinks to {u2}, unassigned to {u3}, the
                // result is {u1, gid:G1, u2}. These removeAll calls change the user collections
                // the caller passed in.
                assignedUsers.removeAll(existingValuesList);
                assignedGroups.removeAll(existingValuesList);
                unassignedUsers.removeAll(assignedUsers);
                unassignedGroups.removeAll(assignedGroups);
                Iterator itAssignedUsers = assignedUsers.iterator();
                while(itAssignedUsers.hasNext()) 
                    existingValuesList.add(itAssignedUsers.next());
                Iterator itAssignedGroups = assignedGroups.iterator();
                while(itAssignedGroups.hasNext()) 
                    existingValuesList.add(itAssignedGroups.next());
                existingValuesList.removeAll(unassignedUsers);
                existingValuesList.removeAll(unassignedGroups);
                BasicAttribute newAttribute = new BasicAttribute(physicalAttribute);
                for(Iterator itExistingValuesList = existingValuesList.iterator(); itExistingValuesList.hasNext(); newAttribute.add((String)itExistingValuesList.next()));
                // An empty member set gets one null value, so the attribute always has at least
                // one value and the member replacement is always part of the modification.
                if(newAttribute.size() == 0)
                    newAttribute.add(null);
                int count = 0;
                if(newAttribute.size() > 0)
                    count = 1;
                if(roleDescription != null)
                    count++;
                int addCount = 0;
                if(count > 0)
                {
                    ModificationItem mods[] = new ModificationItem[count];
                    if(newAttribute.size() > 0)
                    {
                        mods[addCount] = new ModificationItem(2, newAttribute);
                        addCount++;
                    }
                    if(roleDescription != null)
                    {
                        // The description is written to the role map's physical name for
                        // "description", replacing any previous value.
                        String physicalDescriptionAttribute = (String)dataSource.getAttributeMap(2).get("description");
                        BasicAttribute descriptionAttribute = new BasicAttribute(physicalDescriptionAttribute);
                        descriptionAttribute.add(roleDescription);
                        mods[addCount] = new ModificationItem(2, descriptionAttribute);
                        logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Updating role dn ").append(roleDN).append(" Attribute: ").append(physicalAttribute).toString(), Logger.MSG_INFO, "updateRoleContext");
                    }
                    roleContext.modifyAttributes(roleDN, mods);
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Update successful for role dn ").append(roleDN).toString(), Logger.MSG_INFO, "updateRoleContext");
                }
            }
            try
            {
                // Closed only on the normal path; on the exception paths the enumeration is left
                // open.
                answers.close();
            }
            catch(NamingException ne)
            {
                logger.log(ne.toString(), Logger.MSG_ERR, "");
            }
            return;
        }
        catch(NoInitialContextException nice)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" NoInitialContext Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(nice).toString(), Logger.MSG_ERR, "updateRoleContext");
            throw nice;
        }
        catch(CommunicationException ce)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Communication Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(ce).toString(), Logger.MSG_ERR, "updateRoleContext");
            throw ce;
        }
        catch(NamingException e)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(e).toString(), Logger.MSG_ERR, "updateRoleContext");
            throw new UserManagementException((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(e).toString());
        }
    }

    private String readContext(InitialDirContext dirContext, 
                               IUMPrincipalEx principal, 
                               WPDataBag nsBag, 
                               String uid, 
                               int type) 
        throws UserManagementException, CommunicationException, NoInitialContextException
    {
        
          // Diagnostic dump of the pooled context's provider URL, id, type and context class; any
          // failure here only prints to standard error.
          try 
          {
            Hashtable env = dirContext.getEnvironment();
            StringBuffer sb = new StringBuffer();
            sb.append(name).append(" :environment for used context\n");
            Object path = env.get("java.naming.provider.url");
            if (null != path && path instanceof String) {
                sb.append("ldap url = ").append((String)path).append("\n");
            }
            sb.append("id is :").append(uid).append("\n");
            sb.append("type is :").append(type).append("\n");
            sb.append("dirContext : ").append(dirContext.getClass()).append("\n");
            logger.log(sb.toString(), Logger.MSG_INFO, "readContext");
          } 
          catch(Exception e) 
          {
	    System.err.println(name +        " can't get context environment " + e);
          }        

        String uniqueID = null;        
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String filter = null;
        String dataStoreId = null;
        IMonitor monitor = TaskMonitor.getRequestMonitor(null, PortalLoginHandler.JARM_PREFIX);
        monitor.startComponent("EP:UM:readContext");
        try
        {	    
            // For groups this filter is only logged; the entry is read directly by its DN below.
            filter = buildBasicSearchFilter(uid, type);
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" attribute access filter is ").append(filter).append(" baseDN is ").append(dataSource.getRoot(type)).toString(), Logger.MSG_INFO, "readcontext");
            NamingEnumeration answers = null;
            Attributes attrs = null;
            if(type == 1)
            {
                // Backslashes in the group DN are doubled for MS-ADS before trimming.
                if("MS-ADS".equals(dataSource.getServerType(0)) && uid != null)
                {
                    uid = escBackSlash(uid);
                }
                // The group id is a full DN made relative to the group root, since the group
                // context's provider URL already ends at that root.
                Name relativeGroupDN = trimDN(uid, dataSource.getRoot(type));
                String returnAttr = "";
                if(dataSource.getAttributeMap(type) != null)
                {
                    returnAttr = (String)dataSource.getAttributeMap(type).get("description");
                }
                attrs = dirContext.getAttributes(relativeGroupDN, new String[] {
                    returnAttr
                });
            } else
            {
                // Users request every mapped physical attribute plus the primary key, which
                // getOrdinalUid needs: a map {lastname→sn, email→mail} with primary key uid
                // requests sn, mail and uid.
                if(type == 0 && dataSource.getAttributeMap(type) != null)
                {
                    Collection physicalAttributes = dataSource.getAttributeMap(type).values();
                   // Sized one larger than the mapped attributes to leave the last slot for the
                   // primary key.
                   String retAttributes[] = new String[physicalAttributes.size() + 1];
                    int i = 0;
                    for(Iterator itPhysicalAttributes = physicalAttributes.iterator(); itPhysicalAttributes.hasNext();)
                    {
                        retAttributes[i++] = (String)itPhysicalAttributes.next();
                    }
                    retAttributes[i] = dataSource.getPrimaryKey(0);

                    searchControls.setReturningAttributes(retAttributes);
                    if(logger.isInfo())
                    {
                        StringBuffer buf = new StringBuffer();
                        for(int j = 0; j < retAttributes.length; j++)
                            buf.append("\"").append(retAttributes[j]).append("\" ");

                        logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" returning ").append(retAttributes.length).append(" attributes are: ").append(buf.toString()).toString(), Logger.MSG_INFO, "readcontext");
                    }
                }
                // Roles request only their mapped description attribute.
                if(type == 2)
                {
                    String returnAttr = "";
                    if(dataSource.getAttributeMap(type) != null)
                    {
                        returnAttr = (String)dataSource.getAttributeMap(type).get("description");
                    }
                    searchControls.setReturningAttributes(new String[] {
                        returnAttr
                    });
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" returning attributes of role are: \"").append(returnAttr).append("\"").toString(), Logger.MSG_INFO, "readcontext");
                }
                // Subtree search from the section root; only the first result below is used.
                answers = dirContext.search("", filter, searchControls);
                
                try
                {
                    if(answers.hasMore())
                    {
                        SearchResult sr = (SearchResult)answers.next();
                        String _root = dataSource.getRoot(type);
                        if(!_root.equalsIgnoreCase(""))
                            _root = (new StringBuffer()).append(",").append(_root).toString();
                        // Rebuilds the absolute DN: relative name "uid=jdoe,ou=people" and root
                        // "o=org" give "uid=jdoe,ou=people,o=org"; enclosing double quotes are
                        // stripped first.
                        String currentDN = (new StringBuffer()).append(removeSC(sr.getName())).append(_root).toString();
                        if(principal instanceof WPUser)
                            ((IUser)principal).setTransientAttribute("ldap.distinguished_name", currentDN);
                        // Users found directly under the configured creation subtree are flagged
                        // external.
                        if(type == 0 && checkUserExternal(currentDN) && (principal instanceof WPUser))
                            ((IUserEx)principal).setExternal(true);
                        attrs = sr.getAttributes();
                    }
                }
                catch(PartialResultException prEx)
                {
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Some unrecognized referrals .  System Msg: ").append(prEx).toString(), Logger.MSG_INFO, "readContext");
                }
            }
            // Copies the attributes into the bag under ns_default; a null attrs adds nothing.
            setDataBag(nsBag, attrs, ns_default, type);
            if(type == 0) {
                // Only users get a replacement id; for groups and roles the method returns null,
                // so callers keep their id.
                dataStoreId = getOrdinalUid(uid, attrs, type);
            }            
            return dataStoreId;
        }
        catch(NoInitialContextException nice)
        {
            String logMessage = (new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI NoInitialContext Exception in  reading Context. System Msg: ").append(nice).toString();
            logger.log(logMessage, Logger.MSG_ERR, "readContext");
            throw nice;
        }
        catch(CommunicationException e)
        {
            String logMessage = (new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Communication Exception in  reading Context. System Msg: ").append(e).toString();
            logger.log(logMessage, Logger.MSG_ERR, "readContext");
            throw e;
        }
        catch(NamingException e)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception in search, search filter: ").append(filter).append(" System Msg: ").append(e).toString(), Logger.MSG_ERR, "readContext");
            throw new UserManagementException("Error in search for " + uid);
        }
        finally
        {
            monitor.endComponent("EP:UM:readContext");
            monitor.endRequest("EP:UM");
        }
        
    }    
    
    String getOrdinalUid(String uid, Attributes attrs, int type) 
    {
        String newValue = null;
        if (attrs != null) {
            // Works on the primary key values of the entry; missing attributes give null.
            Attribute oneAttribute = attrs.get(dataSource.getPrimaryKey(type));
            if (oneAttribute != null) 
            {
                try 
                {
                    String[] valueArray = getAttributeValues(oneAttribute);
                   // Primary key values ["JDOE","jdoe2"] with uidCardinality 1 give "jdoe2"; with
                   // uidCardinality 5 the first value "JDOE" is used and a warning logged.
                   if (uidCardinality < valueArray.length) 
                   {
                       newValue = valueArray[uidCardinality];
                       logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" switch Uid from ").append(uid).append(" to ").append(newValue).toString(), Logger.MSG_INFO, "getOrdinalUid");
                   } 
                   else 
                   {
                       if (valueArray.length > 0) 
                       {
                           newValue = valueArray[0];
                       }                           
                       logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" uidcardinality ").append(uidCardinality).append(" exceeds size limit ").append(valueArray.length).toString(), Logger.MSG_WARN, "getOrdinalUid");                   }
                } 
                catch (NamingException e) 
                {
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" NamingException getOrdinalUid ").append(uid).append(" System Msg: ").append(e).toString(), Logger.MSG_ERR, "getOrdinalUid");  
                }
            }
        }    
        return newValue;
    }
    
    public String buildBasicSearchFilter(String uid, int type)
    {
        String givenFilter = dataSource.getSearchFilter(type);
        StringBuffer condition = new StringBuffer();
        String supplKey = dataSource.getSupplementaryPrimaryKey(type);
        // Groups and null ids add no condition, so the configured filter is returned unchanged:
        // the cut below removes its last two characters and the appends put them back.
        if(uid != null && type != 1)
        {
            if(supplKey != null && !supplKey.equalsIgnoreCase(""))
            {
                // Asterisks are hex-escaped after the other escapes, so unlike the search criteria
                // filter the id matches literally: primary key uid, supplementary key "mail" and
                // id "a*b" give "(|(uid=a\2ab)(mail=a\2ab))".
                String value = escAsterisk(escForSearchFilter(uid));
                String pk = dataSource.getPrimaryKey(type);
                String currentKey = null;
                condition.append((new StringBuffer()).append("(|(").append(pk).append("=").append(value).append(")").toString());
                for(StringTokenizer strt = new StringTokenizer(supplKey, ",", false); strt.hasMoreTokens(); )
                {
                    currentKey = strt.nextToken();
                    // A supplementary key equal to the primary key is skipped so the condition is
                    // not repeated.
                    if(!pk.equalsIgnoreCase(currentKey))
                        condition.append((new StringBuffer()).append("(").append(currentKey).append("=").append(value).append(")").toString());
                }

                condition.append(")");
            } else
            {
                condition.append((new StringBuffer()).append("(").append(dataSource.getPrimaryKey(type)).append("=").append(escAsterisk(escForSearchFilter(uid))).append(")").toString());
            }
        }
        // the uid condition is placed inside the outermost parentheses of the configured filter
        int insertIndex = givenFilter.lastIndexOf(")");
        // Expects the configured filter to end in two closing parentheses;
        // "(&(objectclass=person))" with condition "(uid=jdoe)" gives
        // "(&(objectclass=person)(uid=jdoe))".
        String staticPart = givenFilter.substring(0, insertIndex - 1);
        return (new StringBuffer()).append(staticPart).append(")").append(condition.toString()).append(")").toString();
    }

    private void setDataBag(WPDataBag bag, Attributes attrs, String nameSpace, int type) throws NamingException
    {
        if (attrs == null)
        {
            return;
        }

        // With a map, each logical key is filled from its physical attribute under the requested
        // namespace; physical attributes absent from the entry are skipped.
        if (this.dataSource.getAttributeMap(type) != null)
        {
            Set logicalAttributes = this.dataSource.getAttributeMap(type).keySet();
            Iterator itLogicalAttributes = logicalAttributes.iterator();
            int attributeCounter = 0;
            while (itLogicalAttributes.hasNext())
            {
                String currentKey = (String) itLogicalAttributes.next();

                Attribute oneAttribute = attrs.get((String) this.dataSource.getAttributeMap(type).get(currentKey));

                if (oneAttribute != null)
                {
                    String[] valueArray = getAttributeValues(oneAttribute);

                    bag.addElement(nameSpace, currentKey, valueArray);
                    attributeCounter++;
                }

            }
            logger.log("ADAPTER: " + this.name + " Retrieved " + attributeCounter + " logical attributes ",
                       Logger.MSG_INFO, "setDataBag");
            return;
        }
        // Without a map every attribute is copied under its physical name into ns_default,
        // whatever namespace was passed.
        int attributeCounter = 0;
        NamingEnumeration ae = attrs.getAll();
        while (ae.hasMore())
        {
            Attribute oneAttribute = (Attribute) ae.next();
            String currentAttribute = oneAttribute.getID();
            if (oneAttribute != null)
            {
                String[] valueArray = getAttributeValues(oneAttribute);
                bag.addElement(this.ns_default, currentAttribute, valueArray);
                attributeCounter++;
            }

        }
        logger.log("ADAPTER: " + this.name + " No attribute map found, retrieved " + attributeCounter +
                   " physical attributes ", Logger.MSG_INFO, "setDataBag");

    }

    private void setRoleDataBag(WPDataBag bag, NamingEnumeration answers) throws NamingException
    {
        String roleAttribute = null;
        int counter = 0;
        try
        {
            while (answers.hasMore())
            {
                SearchResult sr = (SearchResult) answers.next();
                Name resultDN = this.parser.parse(sr.getName());

                // The parser's first RDN is the leftmost one, so "cn=Admin,ou=roles" gives "Admin"
                // after the cut at the first "=".
                String foundRole = resultDN.get(resultDN.size() - 1);
                foundRole = foundRole.substring(foundRole.indexOf("=") + 1);
                // Each role becomes a name in the bag with no attributes.
                bag.addElement(foundRole, null, null);
                counter++;
            }
        }
        catch (NamingException e)
        {
            logger.log("ADAPTER: " + this.name + " JNDI Exception when reading roles. " +
                       "System Msg: " + e, Logger.MSG_ERR, "setRoleDataBag");
        }
        finally
        {
            // The enumeration is closed here, so callers must not reuse it.
            if (answers != null)
                try
                {
                    answers.close();
                }
                catch (NamingException ne)
                {
                    logger.log(ne.toString(), Logger.MSG_ERR, "");
                }
        }
        logger.log("ADAPTER: " + this.name + " Retrieved " + counter + " roles ", Logger.MSG_INFO, "setRoleDataBag");
    }

    private void setDirectRoles(Collection directRoles, NamingEnumeration answers) throws NamingException
    {
        String roleAttribute = null;
        int counter = 0;
        try
        {
            while (answers.hasMore())
            {
                SearchResult sr = (SearchResult) answers.next();
                Name resultDN = this.parser.parse(sr.getName());

                // Same leftmost-RDN extraction as setRoleDataBag, feeding a plain collection
                // instead of a bag.
                String foundRole = resultDN.get(resultDN.size() - 1);
                foundRole = foundRole.substring(foundRole.indexOf("=") + 1);
                directRoles.add(foundRole);
                counter++;
            }
        }
        catch (NamingException e)
        {
            logger.log("ADAPTER: " + this.name + " JNDI Exception when retreiving direct roles. " +
                       "System Msg: " + e, Logger.MSG_ERR, "setDirectRoles");
        }
        finally
        {
            if (answers != null)
                try
                {
                    answers.close();
                }
                catch (NamingException ne)
                {
                    logger.log(ne.toString(), Logger.MSG_ERR, "");
                }
        }
        logger.log("ADAPTER: " + this.name + " Retrieved " + counter + " direct roles ", Logger.MSG_INFO, "setDirectRoles");
    }

    /**
	 * This method implements the search for a user
	 */

    public String[] search(ISearchUserEx searchUser) throws UserManagementException
    {
        String[] result = null;
        InitialDirContext userContext = connectionPools[0].getConnection(this.name + 0 + ":search(user)");
        boolean destroyContext = false;
        try
        {
            // Null from searchAttributeContext, after a logged naming error, becomes an empty
            // array below.
            Collection foundUsers = searchAttributeContext(userContext, searchUser, 0);
            if (foundUsers != null)
            {
                // Requested display ids without a mapping are filled with each found user's own
                // id.
                changeReturningAttributesWithId(searchUser, new String[] { "displayid" }, 0);
                result = (String[]) foundUsers.toArray(new String[0]);
            }
            else
            {
                result = new String[0];
            }
        }
        catch (CommunicationException ce)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": CommunicationException, destroying used context: " + ce.toString(), Logger.MSG_ERR, "search");
            throw new UserManagementException(ce.getMessage());
        }
        catch (NoInitialContextException nice)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), Logger.MSG_ERR, "search");
            throw new UserManagementException(nice.getMessage());
        }
        catch (UserManagementException ex)
        {
            throw ex;
        }
        finally
        {
            if (destroyContext)
                connectionPools[0].releaseConnection(userContext, true);
            else
                connectionPools[0].releaseConnection(userContext);

        }
        return result;
    }

    /**
	 * This method implements the search for a role
	 */

    public String[] search(ISearchRoleEx searchRole) throws UserManagementException
    {
        Collection foundPrincipals = null;
        InitialDirContext roleContext = connectionPools[2].getConnection(this.name + 2 + ":search(role)");
        boolean destroyContext = false;
        try
        {
            WPDataBag searchBag = searchRole.getNameSpaceDataBag();
            String roleID = searchRole.getId();
            // A missing id means a wildcard search over all roles.
            if (roleID == null) // no id given: match every role
            {
                roleID = "*";
            }
            String[] values =
                    { roleID };
            // The id criterion is added to the caller's own search bag.
            searchBag.addElement(this.ns_default, "id", values);
            // Adds an id mapping to the role section's shared attribute map; it stays for later
            // calls.
            this.dataSource.getAttributeMap(2).put("id", this.dataSource.getPrimaryKey(2));
            foundPrincipals = searchAttributeContext(roleContext, searchRole, 2);
            // Requested display ids and display names without a mapping are filled with each
            // role's name.
            changeReturningAttributesWithId(searchRole, new String[] { "displayid", "displayname" }, 2);
        }
        catch (CommunicationException ce)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": CommunicationException, destroying used context: " + ce.toString(), Logger.MSG_ERR, "search");
            throw new UserManagementException(ce.getMessage());
        }
        catch (NoInitialContextException nice)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), Logger.MSG_ERR, "search");
            throw new UserManagementException(nice.getMessage());
        }
        catch (UserManagementException ex)
        {
            throw ex;
        }
        finally
        {
            if (destroyContext)
                connectionPools[2].releaseConnection(roleContext, true);
            else
                connectionPools[2].releaseConnection(roleContext);

        }
        return (String[]) foundPrincipals.toArray(new String[0]);
    }

    /**
	 * This method implements the search for a group
	 */

    public String[] search(ISearchGroupEx searchGroup) throws UserManagementException
    {
        Collection foundPrincipals = null;
        InitialDirContext groupContext = connectionPools[1].getConnection(this.name + 1 + ":search(group)");
        boolean destroyContext = false;
        try
        {
            // Group results are keyed by absolute DN.
            foundPrincipals = searchAttributeContext(groupContext, searchGroup, 1);
            if (searchGroup != null)
            {
                String[] returningAttributes = searchGroup.getReturningAttributes();
                if (returningAttributes != null)
                {
                    for (int i = 0; i < returningAttributes.length; i++)
                    {
                        String[] attributesToExchange =
                                { "displayid", "displayname" };
                        for (int e = 0; e < attributesToExchange.length; e++)
                        {
                            if (returningAttributes[i].equalsIgnoreCase(attributesToExchange[e]))
                            {
                                // Only unmapped display attributes are replaced; for them every
                                // found group gets the value of its DN's first RDN:
                                // "cn=Sales,ou=groups,o=org" gives "Sales".
                                Map attributeMap = this.dataSource.getAttributeMap(1);
                                if ((attributeMap != null) && !attributeMap.keySet().contains(attributesToExchange[e]))
                                {
                                    WPDataBag resultBag = searchGroup.getResultDataBag();
                                    String[] foundPrincipalsToChange = resultBag.getGroupNames();
                                    for (int p = 0; p < foundPrincipalsToChange.length; p++)
                                    {
                                        String id = getIdFromDN(foundPrincipalsToChange[p]);
                                        resultBag.addElement(foundPrincipalsToChange[p], attributesToExchange[e], new String[] { id });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (CommunicationException ce)
        {
            destroyContext = true;
            logger.log("ADPATER " + this.name + ": CommunicationException, destroying used context: " + ce.toString(), Logger.MSG_ERR, "search");
            throw new UserManagementException(ce.getMessage());
        }
        catch (NoInitialContextException nice)
        {
            destroyContext = true;
            logger.log("ADPATER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), Logger.MSG_ERR, "search");
            throw new UserManagementException(nice.getMessage());
        }
        catch (UserManagementException ex)
        {
            throw ex;
        }
        finally
        {
            if (destroyContext)
                connectionPools[1].releaseConnection(groupContext, true);
            else
                connectionPools[1].releaseConnection(groupContext);

        }
        // Null after a logged naming error becomes an empty array.
        if (foundPrincipals != null)
        {
            return (String[]) foundPrincipals.toArray(new String[0]);
        }
        return new String[0];
    }

    /**
	 * This method implements a credential check
	 */

    public boolean checkCredentials(String login, String password)
    {
        Hashtable env = null;
        boolean result = false;
        String userDN = null;

        // Credentials are checked in two steps: the pooled service connection resolves the login
        // to an absolute DN, then a fresh bind as that DN with the given password decides the
        // answer.
        if (login != null)
        {
            InitialDirContext userContext = null;
            boolean destroyContext = false;
            try
            {
                userContext = connectionPools[0].getConnection(this.name + 0 + ":checkCredentials()");
                // Resolves through id, primary key and supplementary keys, so a login that matches
                // any of them is accepted.
                userDN = getDN(userContext, login, true, 0);
            }
            catch (CommunicationException ce)
            {
                destroyContext = true;
                logger.log("ADAPTER " + this.name + ": CommunicationException, destroying used context: " + ce.toString(), Logger.MSG_ERR, "checkCredentials");
            }
            catch (NoInitialContextException nice)
            {
                destroyContext = true;
                logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), Logger.MSG_ERR, "checkCredentials");
            }

            catch (Exception ex)
            {
                logger.log("ADAPTER " + this.name + " an exception occured getting dn of a user " + ex, Logger.MSG_ERR, "checkCredentials");
            }
            finally
            {
                // The service connection is released before the user bind, so the bind does not
                // hold a pooled connection.
                if (destroyContext)
                    connectionPools[0].releaseConnection(userContext, true);
                else
                    connectionPools[0].releaseConnection(userContext);
            }
        }
        if (userDN != null)
        {
            env = new Hashtable();
            env.put("java.naming.factory.initial", INITCTX);
            env.put("java.naming.security.authentication", ACCESS_CTL);
            env.put("java.naming.security.principal", userDN);
            // Refused before binding: under the LDAP standard a simple bind with an empty password
            // is an unauthenticated bind, which would not prove the password.
            if ((password == null) || ("".equalsIgnoreCase(password)))
            {
                logger.log("ADAPTER: " + this.name + " user \"" + login + "\" no password was supplied", Logger.MSG_ERR, "checkCredentials");
                return false;
            }
            env.put("java.naming.security.credentials", password);
            if ((this.dataSource.getServer(0) != null) && (this.dataSource.getPort(0) != null) &&
                (this.dataSource.getRoot(0) != null))
            {
            	// Built from the user section's server, port and root, not taken from the pool.
            	String providerURL = "ldap://" + this.dataSource.getServer(0) + ":" +this.dataSource.getPort(0) + "/" + this.dataSource.getRoot(0);
                env.put("java.naming.provider.url", providerURL);

            }
            else
            {
                logger.log("ADAPTER: " + this.name + " no server, port provided, hostname:\"" + this.dataSource.getServer(0) + " port:\"" + this.dataSource.getPort(0) + " baseDN:\"" + this.dataSource.getRoot(0), Logger.MSG_ERR, "checkCredentials");
            }
            // Uses the same SSL settings as the user section's pool.
            if ((this.dataSource.getSSL(0)) && (this.dataSource.getSSLFactory(0) != null))
            {
                env.put("java.naming.ldap.factory.socket", this.dataSource.getSSLFactory(0));
                env.put("java.naming.security.protocol", "ssl");
            }
            try
            {
                // The context class loader is swapped as in initConnectionPools and restored in
                // the finally block.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                InitialDirContext context = null;
                try
                {
                    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                    // The bind happens in the constructor, so reaching the next line means the
                    // password was accepted.
                    context = new InitialDirContext(env);
                }
                finally
                {
                    Thread.currentThread().setContextClassLoader(cl);
                }
                result = true;
                context.close();
            }
            catch (Exception e)
            {
                logger.log("ADAPTER: " + this.name + " Could not authenticate user. JNDI Exception when creating initial check context " + "System Msg: " + e + (String) env.get("java.naming.security.principal"), Logger.MSG_ERR, "checkCredentials");
            }
        }
        else
        {
            logger.log("ADAPTER: " + this.name + " user \"" + login + "\" not found, rootDN:\"" + this.dataSource.getRoot(0), Logger.MSG_ERR, "checkCredentials");
        }
        return result;
    }

    /**
	 * This method maps modifications of a user to the underlying LDAP repository
	 * In case the user does not exist and is no service user, it will be created
	 */
    public void updateUser(IUserEx user) throws UserManagementException
    {
        InitialDirContext userContext = connectionPools[0].getConnection(this.name + 0 + ":updateUser(user)");
        InitialDirContext roleContext = connectionPools[2].getConnection(this.name + 2 + ":updateUser(user)");
        boolean destroyContext = false;
        // Checks the data source's flag, set by initConnectionPools, rather than this class's own
        // array.
        if (this.dataSource.isInitialized(0))
        {
            String dn = null;
            try
            {
                // Looks up the absolute DN; a missing non-service user gets an entry created from
                // an existing user template.
                dn = getDN(userContext, user.getId(), true, 0);
                logger.log("ADAPTER: " + this.name + " Updating user " + user.getId() +
                           " on relative DN: " + dn, Logger.MSG_INFO, "updateUser");
                if ((dn == null) && (!user.isServiceUser()))
                {
                    logger.log("ADAPTER: " + this.name + " user " + user.getId() + " not found, create it ! ",
                               Logger.MSG_INFO, "updateUser");
                    dn = createEntry(userContext, user.getId(), 0);
                }
            }
            catch (CommunicationException ce)
            {
                // Failures in the lookup or creation release both connections and return without
                // an exception, so the caller is not told the update was skipped.
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
                logger.log("ADAPTER " + this.name + " CommunicationException, destroying used context: " +
                           ce.toString(), Logger.MSG_ERR, "populate");
                return;
            }
            catch (NoInitialContextException nice)
            {
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
                logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " +
                           nice.toString(), Logger.MSG_ERR, "populate");
                return;
            }
            catch (UserManagementException e)
            {
                logger.log("ADAPTER: " + this.name + " Could not create user entry, baseDN:" + this.dataSource.getRoot(0) + " dn:" + dn + " " + "System Msg: " + e,
                           Logger.MSG_ERR, "createUser");
                connectionPools[0].releaseConnection(userContext);
                connectionPools[2].releaseConnection(roleContext);
                return;
            }
            try
            {
                // Writes the modified attributes; it refuses, with a runtime exception, any
                // attempt to change the naming attribute.
                updateContext(userContext, user.getModifiedNameSpaceDataBag(), this.ns_default, dn, 0);
            }
            catch (CommunicationException ce)
            {
                logger.log("ADAPTER " + this.name + ": CommunicationException, destroying used context: " +
                           ce.toString(), Logger.MSG_ERR, "createUser");
                // These paths release both connections themselves and throw, leaving before the
                // role step and its finally.
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
                throw new UserManagementException(ce.getMessage());
            }
            catch (NoInitialContextException nice)
            {
                logger.log("ADAPTER " + this.name + ": InitialContextException, destroying used context: " +
                           nice.toString(), Logger.MSG_ERR, "createUser");
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
                throw new UserManagementException(nice.getMessage());
            }
            catch (UserManagementException ume)
            {
                connectionPools[0].releaseConnection(userContext);
                connectionPools[2].releaseConnection(roleContext);
                throw ume;
            }
        }
        destroyContext = false;
        try
        {
            // Adds and removes this user in the member attribute of the assigned and unassigned
            // roles.
            if (this.dataSourceInitialized[2])
                updateRoleContextForPrincipal(roleContext, user.getModifiedRoleDataBag(), user.getModifiedUnassignedRoles(), user.getId(), 0);
        }
        catch (NoInitialContextException nice)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), Logger.MSG_ERR, "createUser");
            throw new UserManagementException(nice.getMessage());
        }
        catch (CommunicationException ce)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + ce.toString(), Logger.MSG_ERR, "createUser");
            throw new UserManagementException(ce.getMessage());
        }
        catch (UserManagementException ex)
        {
            throw ex;
        }
        finally
        {
            if (destroyContext)
            {
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
            }
            else
            {
                connectionPools[0].releaseConnection(userContext);
                connectionPools[2].releaseConnection(roleContext);

            }
        }
    }


    /**
     * Searches the whole tree for the entry of the given id and returns its primary key value
     * @param dirContext A logged in connection to the LdapServer
     * @param id The uid to search for
     * @param type The type of principal
     * @throws CommunicationException
     * @throws NoInitialContextException
     */
    protected String getPrimaryKeyEntry(InitialDirContext dirContext, String id, int type)
            throws CommunicationException, NoInitialContextException {
        String dn = null;
        // Returns the uidCardinality-selected primary key value, not a DN, and does not use the DN
        // cache.
        if (id == null) {
            return null;
        }
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        String baseDN = null;
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        baseDN = "";

        String filter = null;

            filter = buildBasicSearchFilter(id, type);


        logger.log("ADAPTER: " + name + " access filter is " + filter + " baseDN is " + baseDN, Logger.MSG_INFO, "getPrimaryKeyEntry");
        NamingEnumeration answers = null;
        try {
            // only the primary key attribute is fetched
            searchControls.setReturningAttributes(new String[] { dataSource.getPrimaryKey(type) });
            answers = dirContext.search(baseDN, filter, searchControls);

            if (answers.hasMore()) {
                SearchResult sr = (SearchResult) answers.next();
                sr.setRelative(false);
                Attributes attrs = sr.getAttributes();
                // The null dn is passed only as the uid used in getOrdinalUid's log message.
                dn = getOrdinalUid(dn, attrs, type);
                // strip surrounding doublequotes, if present
                dn = removeSC(dn);
                // The same backslash corrections getDN applies to names are applied to the key
                // value: for MS-ADS triple backslashes collapse to one.
                if ("MS-ADS".equals(dataSource.getServerType(0)) && dn != null) {
                    dn = unescTwoBackSlash(dn);
                }
                // Elsewhere one backslash is removed from the first run of exactly three: "a\\\b"
                // becomes "a\\b".
                if (!"MS-ADS".equals(dataSource.getServerType(0)) && dn != null && (dn.indexOf("\\\\\\") != -1) && (dn.indexOf("\\\\\\\\") == -1)) {
                    // if type is not a MSADS server and the entry has a \\\, this is never escaped correctly, we have to replace
                    String _my_dn = dn.substring(0, dn.indexOf("\\\\\\")) + dn.substring(dn.indexOf("\\\\\\") + 1);
                    dn = _my_dn;
                }
            }
            else {
                // at this point the entry was not found
                logger.log("ADAPTER:  " + name + " no entry found, filter :" + filter + " baseDN: " + dataSource.getRoot(0), Logger.MSG_INFO, "getPrimaryKeyEntry");
            }
        }
        catch (PartialResultException prEX) {

            logger.log("ADAPTER: " + name + " Some unrecognized referrals .  System Msg: " + prEX, Logger.MSG_INFO, "getPrimaryKeyEntry");
        }
        catch (NameNotFoundException e) {
            // entry couldn't be found
            logger.log("ADAPTER: " + name + " entry not found " + baseDN, Logger.MSG_WARN, "getPrimaryKeyEntry");
        }
        catch (NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception searching entry. System Msg: " + nice;
            logger.log(logMessage, Logger.MSG_ERR, "getPrimaryKeyEntry");
            throw nice;
        }
        catch (CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception searching entry. System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR, "getPrimaryKeyEntry");
            throw e;
        }
        catch (InvalidAttributeValueException e) {
            logger.log("ADAPTER: " + name + " InvalidAttributeValueException getting DN, searchfilter: " + filter + " System Msg: " + e + " id " + id + " " + type, Logger.MSG_ERR, "getPrimaryKeyEntry");
            e.printStackTrace();
        }
        catch (NamingException e) {
            logger.log("ADAPTER: " + name + " JNDI Exception getting DN, searchfilter: " + filter + " System Msg: " + e, Logger.MSG_ERR, "getPrimaryKeyEntry");

        }
        logger.log("ADAPTER: " + name + " DN =\"" + dn + "\" ", Logger.MSG_INFO, "getPrimaryKeyEntry");
        return dn;
    }

    /**
     * For get methods, returns first matching entry DN relative to the <code>baseDN</code> of initialized connection pool
     * @param dirContext A logged in connection to the LdapServer
     * @param id The uid to get the DN for
     * @param returnAbsolut Shall the method return an absolute or trimmed DN?
     * @param type The type of principal
     * @throws CommunicationException
     * @throws NoInitialContextException
     */
    protected String getDN(InitialDirContext dirContext, String id, boolean returnAbsolut, int type)
            throws CommunicationException, NoInitialContextException {
        String dn = null;
        String _adapter = null;
        // must be unique for every uid
        String  entryName = "";
        DNCacheEntry _dn = null;
        // we construct a cache key unique pro type, pro user and pro adapter
        if ( id != null) {
            // The adapter tag keeps cache keys of different adapter classes apart: id "jdoe", type
            // 0 and this class give "jdoe0JNDI".
            if (this instanceof UserPersistenceWPJNDI)
                _adapter = "WPJNDI";
            else if (this instanceof UserPersistenceTTJNDI)
                _adapter = "TTJNDI";
            else
                _adapter = "JNDI";
            
            // this will construct the cache key
            StringBuffer sb = new StringBuffer(id);
            sb.append(type);
            sb.append(_adapter);

            entryName = sb.toString();

            _dn = (DNCacheEntry) dnCache.get(entryName);
        }
        // Expired entries are removed so the lookup below refreshes them.
        if (_dn != null && _dn.expired()) {
            logger.log("Adapter " + name + " : entry in dn cache has expired, trying to get a new one:" + entryName, Logger.MSG_INFO, "getDN");
            dnCache.invalidate(entryName);
                _dn = null;
        }

        if (_dn != null) { // found dn in cache
            logger.log("Adapter " + name + " dn found in dn_cache:\t " + entryName + " \t " + _dn, Logger.MSG_INFO, "getDN");
            if (returnAbsolut) {
                return _dn.getEntryValue();
            }
            else {
                // For groups the relative DN comes from the id itself, trimmed against the group
                // root, not from the cached value.
                if (type == 1) {
                    String _baseDN = null;
                    Name tmpDN = trimDN(id, dataSource.getRoot(type));
                    if (tmpDN != null) {
                        _baseDN = tmpDN.toString();
                    }
                    else {
                        _baseDN = "";
                    }
                    return _baseDN;
                }
                else {
                    // for the other types the relative DN ends at the first unescaped comma
                    String cachedDN = _dn.getEntryValue();
                    int index = cachedDN.indexOf(",");

                    boolean created = false;

                    while (!created) {
                        if (cachedDN.charAt(index - 1) == '\\') { //escaped comma (\,), search next
                            index = cachedDN.indexOf(",", index + 1);
                        }
                        else {
                            created = true;
                        }
                    }

                    return cachedDN.substring(0, index);
                }

            }
        }

        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        String baseDN = null;
        // Group ids are full DNs, so the search starts at the entry itself with object scope; a DN
        // that cannot be parsed leaves baseDN null and no search is done.
        if (type == 1 && id != null) {
            // faster, search returns only one entry
            searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
            // the id is a fully qualified DN
            Name tmpDN = trimDN(id, dataSource.getRoot(type));
            if (tmpDN != null) {
                baseDN = tmpDN.toString();
                // For MS-ADS backslashes become triple before slashes are escaped; elsewhere only
                // slashes are escaped, since "/" would otherwise split a JNDI composite name.
                if ("MS-ADS".equals(dataSource.getServerType(0)) && baseDN != null) {
                    baseDN = escTwoBackSlash(baseDN);
					baseDN= escSlash(baseDN);
                }
                else
                    baseDN= escSlash(baseDN);             
            }

        }
        else {
            // Users and roles are searched across the whole subtree below the section root.
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            baseDN = "";
        }

        String filter = null;
        
            filter = buildBasicSearchFilter(id, type);
        

        logger.log("ADAPTER: " + name + " access filter is " + filter + " baseDN is " + baseDN, Logger.MSG_INFO, "getDN");
        NamingEnumeration answers = null;
        if (baseDN != null) { // do a search only if the baseDN isn't null
        try {
            // only the primary key attribute is fetched
                searchControls.setReturningAttributes(new String[] { dataSource.getPrimaryKey(type) });
                answers = dirContext.search(baseDN, filter, searchControls);

            if (answers.hasMore()) {
                SearchResult sr = (SearchResult) answers.next();
                sr.setRelative(false);

                    if (type != 1) {
                        // The result name is relative to the section root; enclosing double quotes
                        // are stripped.
                        dn = sr.getName();
                    // strip surrounding doublequotes, if present
                        dn = removeSC(dn);
                    // AD escaping is not correct
                        if ("MS-ADS".equals(dataSource.getServerType(0)) && dn != null) {
                            dn = unescTwoBackSlash(dn);
                        }
                        if (!"MS-ADS".equals(dataSource.getServerType(0)) && dn != null && (dn.indexOf("\\\\\\") != -1) && (dn.indexOf("\\\\\\\\") == -1)) {
                            // if type is not a MSADS server and the entry has a \\\, this is never escaped correctly, we have to replace
                            String _my_dn = dn.substring(0, dn.indexOf("\\\\\\")) + dn.substring(dn.indexOf("\\\\\\") + 1);
                            dn = _my_dn;
                        }
                        // The cache holds the absolute DN, the relative name plus the section
                        // root; a null id builds no key, so nothing is cached.
                        if (!entryName.equals("")) { // only insert it into the cache, if there is already a valid cache key generated
                    DNCacheEntry _cacheEntry = new DNCacheEntry(dn + "," + dataSource.getRoot(type));
                    dnCache.put(entryName, _cacheEntry);
                            logger.log("Adapater " + name + " put " + entryName + " into dn_cache", Logger.MSG_INFO, "getDN");
                        }
                    // the search result is relative, append the root for an absolute DN
                    if (returnAbsolut) {
                        // The relative name is returned unless the caller asked for an absolute
                        // DN.
                        dn += "," + dataSource.getRoot(type);
                    }
                }
                else {
                    // the id is already the full DN of the entry
                    if (!entryName.equals("")) { // only insert it into the cache, if there is already a valid cache key generated
                        DNCacheEntry _cacheEntry = new DNCacheEntry(id);
                        dnCache.put(entryName, _cacheEntry);
                        logger.log("Adapater :" + name + "put " + entryName + " into dn_cache", Logger.MSG_INFO, "getDN");
                    }
                    if (returnAbsolut) {
                        dn = id;
                }
                else {
                        dn = baseDN;
                }
            }
            }
            else {
                // at this point the entry was not found
                logger.log("ADAPTER:  " + name + " no entry found, filter :" + filter + " baseDN: " + dataSource.getRoot(0), Logger.MSG_INFO, "getDN");
            }
        }
        catch (PartialResultException prEX) {

            logger.log("ADAPTER: " + name + " Some unrecognized referrals .  System Msg: " + prEX, Logger.MSG_INFO, "getDN");
        }
        catch (NameNotFoundException e) {
            // entry couldn't be found
            logger.log("ADAPTER: " + name + " entry not found " + baseDN, Logger.MSG_WARN, "getDN");
        }
        catch (NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception searching entry. System Msg: " + nice;
            logger.log(logMessage, Logger.MSG_ERR, "getDN");
            throw nice;
        }
        catch (CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception searching entry. System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR, "getDN");
            throw e;
        }
        catch (InvalidAttributeValueException e) {
            logger.log("ADAPTER: " + name + " InvalidAttributeValueException getting DN, searchfilter: " + filter + " System Msg: " + e + " id " + id + " " + returnAbsolut + " " + type, Logger.MSG_ERR, "getDN");
            e.printStackTrace();
        }
        catch (NamingException e) {
            logger.log("ADAPTER: " + name + " JNDI Exception getting DN, searchfilter: " + filter + " System Msg: " + e, Logger.MSG_ERR, "getDN");

        }
        }
        return dn;
    }

    /**
     * updates in the given tree at the position with the given DN all attributes given in the databag
     * in a given namespace
     * @param dirContext A logged in connection to the LdapServer
     * @param nsBag WPDataBag with a key, which has as value a list of attributes ( not only one )
     * @param nameSpace the namespace to go to for these attributes
     * @param dn The dn of the object to manipulate
     * @param type The type pf the object to manipulate
     * @throws CommunicationException
     * @throws NoInitialContextException
     * @throws UserManagementException
     */
    private void updateContext(InitialDirContext dirContext, WPDataBag nsBag, String nameSpace, String dn, int type)
            throws CommunicationException, NoInitialContextException, UserManagementException {
        // No attributes in the namespace means nothing to write.
        String[] attributeArray = nsBag.getElementNames(nameSpace);
        if (attributeArray == null) {
            return;
        }
        Map attributeMap = dataSource.getAttributeMap(type);
        // Only logical names that have a physical mapping are written; the others are ignored.
        String[] mappedAttributesArray = getMappedAttributes(attributeArray, attributeMap);
        // The naming attribute gets no slot in the modification list
        boolean containsNamingAttribute = false;
        // Counts the naming attribute so it gets no slot in the modification array.
        for (int i = 0; i < mappedAttributesArray.length; i++) {
            String key = mappedAttributesArray[i];
            if (attributeMap != null) {
                String physicalKey = (String) attributeMap.get(key);
                if (physicalKey.equalsIgnoreCase(dataSource.getDefaultNamingAttribute(type))) {
                    containsNamingAttribute = true;
                }
            }
        }
        ModificationItem[] mods = null;
        if (containsNamingAttribute) {
            mods = new ModificationItem[mappedAttributesArray.length - 1];
        }
        else {
            mods = new ModificationItem[mappedAttributesArray.length];
        }
        String physicalKey = null;

        for (int attributeIndex = 0; attributeIndex < mappedAttributesArray.length; attributeIndex++) {
            String key = mappedAttributesArray[attributeIndex];
            if (attributeMap != null)
                physicalKey = (String) attributeMap.get(key);
            // A mapping to the naming attribute, a missing mapping or no naming attribute
            // configured throws a runtime exception, so the RDN attribute can never be changed
            // here.
            String value = dataSource.getDefaultNamingAttribute(type);
            if ((physicalKey == null) || (value == null) || value.equalsIgnoreCase(physicalKey))
                throw new UserManagementRuntimeException("ADAPTER: " + name + " cannot update " + physicalKey + "in updateContext");
            String[] valueArray = nsBag.getElement(nameSpace, key);
            if (logger.isInfo())
                logger.log("ADAPTER: " + name + " Updating dn " + dn + " Attribute: " + physicalKey + "Length of attribute: " + (valueArray != null ? valueArray.length : 0), Logger.MSG_INFO, "updateContext");
            boolean valueSet = false;
                {
                    BasicAttribute newAttribute = new BasicAttribute(physicalKey);
                    // the array can be null, cause nameSpace xx doesn't exists
                    if (valueArray != null) {
                        // Every non-empty value is added to one attribute, so a multi-valued bag
                        // entry replaces all stored values at once; null or empty entries add a
                        // null value.
                        for (int valueIndex = 0; valueIndex < valueArray.length; valueIndex++) {
                            if (logger.isInfo()) {
                                logger.log("Values of attribute: " + physicalKey + "\"" + valueArray[valueIndex] + "\"", Logger.MSG_INFO, "updateContext");
                            }
                            if ((valueArray[valueIndex] != null) && !(valueArray[valueIndex].equalsIgnoreCase(""))) {
                                // MS-ADS passwords are written as quoted UTF-16 bytes without the
                                // byte order mark, as in createUser; Java charset names ignore
                                // case, so "unicode" and "Unicode" name the same charset.
                                if ("MS-ADS".equals(dataSource.getServerType(0)) && physicalKey.equals("unicodePwd")) {
                                    logger.log("trying to update the password for MSADS", Logger.MSG_INFO);
                                    // quoted password, encoded without the two-byte byte order mark
                                    String pass = "\"" + valueArray[valueIndex] + "\"";
                                    try {
                                        byte[] _bytes = pass.getBytes("unicode");
                                        byte[] bytes = new byte[_bytes.length - 2];
                                        for (int i = 0; i < _bytes.length - 2; i++) {
                                            bytes[i] = _bytes[i + 2];
                                        }

                                        newAttribute.add(bytes);
                                    }
                                    catch (Exception e) {
                                        logger.log("could not decode password for MSADS : " + e, Logger.MSG_ERR, "updateContext");
                                        newAttribute.add(null);
                                    }
                                }
                                else {
                                    newAttribute.add(valueArray[valueIndex]);
                                }
                            }
                            else {
                                newAttribute.add(null);
                            }
                            // Rewritten for each value with the same attribute object, so the
                            // final item carries all values.
                            mods[attributeIndex] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttribute);
                        }
                    }
                    else {
                        // A logical name present without values replaces the attribute with a
                        // single null value.
                        newAttribute.add(null);
                        mods[attributeIndex] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttribute);
                    }
                }
        }
        try {
            // The DN is made relative to the section root before modifying.
            dirContext.modifyAttributes(trimDN(dn, dataSource.getRoot(type)), mods);
            logger.log("ADAPTER: " + name + " Update successful for dn" + dn, Logger.MSG_INFO, "updateContext");
        }
        catch (CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI CommunicationException when modifying attributes, System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR, "updateContext");
            throw e;
        }
        catch (NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContextException when modifying attributes, System Msg: " + nice;
            logger.log(logMessage, Logger.MSG_ERR, "updateContext");
            throw nice;
        }
        catch (NamingException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Exception when modifying attributes, System Msg: " + e + " ModificationItem " + mods.toString();
            logger.log(logMessage, Logger.MSG_ERR, "updateContext");
            throw new UserManagementException("updateContext() " + e);
        }
        catch (Exception e) {
            String logMessage = "ADAPTER: " + name + " Exception when modifying attributes, System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR, "updateContext");
            throw new UserManagementException("updateContext() " + e);
        }
    }

    /**
     * Update a Group in the LDAP store
     * @param group
     */
    public void updateGroup(IGroupEx group) throws UserManagementException {
        InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":updateGroup(group)");
        InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":updateGroup(group)");
        boolean destroyContext = false;
        try {
            if (dataSource.isInitialized(1)) {
                // The group id is used as the DN; updateContext trims it against the group root.
                String dn = (group.getId());
                logger.log("ADAPTER: " + name + " Updating group" + group.getId() + " on relative DN: " + dn, Logger.MSG_INFO, "updateGroup");
                String nameSpace = ns_default;
                updateContext(groupContext, group.getModifiedNameSpaceDataBag(), nameSpace, dn, 1);
                // Role membership for a group is kept as "gid:" plus this DN in the role member
                // attribute.
                updateRoleContextForPrincipal(roleContext, group.getModifiedRoleDataBag(), group.getModifiedUnassignedRoles(), dn, 1);
            }
            else {
                logger.log("ADAPTER: " + name + " data source not initialized", Logger.MSG_ERR, "updateGroup");
            }
        }
        catch (NoInitialContextException nice) {
            destroyContext = true;
            logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "updateGroup");
            throw new UserManagementException(nice.getMessage());
        }
        catch (CommunicationException ce) {
            destroyContext = true;
            logger.log("ADAPTER " + name + " CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "updateGroup");
            throw new UserManagementException(ce.getMessage());
        }
        catch (UserManagementException ex) {
            throw ex;
        }
        finally {
            if (destroyContext) {
                connectionPools[1].releaseConnection(groupContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
            }
            else {
                connectionPools[1].releaseConnection(groupContext);
                connectionPools[2].releaseConnection(roleContext);
            }
        }
    }

    public void updateRole(IRoleEx role) throws UserManagementException {
        InitialDirContext groupContext = connectionPools[1]
                .getConnection(name + 1 + ":updateRole(role)");
        InitialDirContext roleContext = connectionPools[2]
                .getConnection(name + 2 + ":updateRole(role)");
        boolean destroyContext = false;

        try {

            // Role updates need write access 1 on the role section; otherwise the call only logs
            // and returns normally.
            if (dataSource.getAccess(2) != 1) {
                logger.log("ADAPTER: " + name + " Write access not allowed", Logger.MSG_ERR, "updateRole");
            } else if (!isInitialized(2)) {
                logger.log("ADAPTER: " + name + " data source not initialized", Logger.MSG_ERR, "updateRole");

            } else {
                logger.log("ADAPTER: " + name + " Updating role " + role.getId(), Logger.MSG_INFO, "updateRole");

                // Attributes are written only when the role entry is found; membership is updated
                // regardless.
                String dn = getDN(roleContext, role.getId(), false, 2);
                if (dn != null)
                    updateContext(roleContext, role.getModifiedNameSpaceDataBag(), ns_default, dn, 2);

                Collection assignedUsers = role.getAssignedUsers();
                Collection unassignedUsers = role.getUnassignedUsers();
                Collection assignedGroups = role.getAssignedGroups();
                Collection unassignedGroups = role.getUnassignedGroups();

                // A description in the modified bag wins; otherwise it is read from the role
                // object, which must then be a WPModifyRole.
                String[] _names = role.getModifiedNameSpaceDataBag().getElementNames(ns_default);
                boolean newDescription = false;
                if (_names != null) {
                    for (int i = 0; i < _names.length; i++) {
                        if (_names[i].equalsIgnoreCase("description"))
                            newDescription = true;
                    }
                }
                String _description = null;
                if (newDescription) {
                    String[] descriptionValues = role.getModifiedNameSpaceDataBag().getElement(ns_default, "description");
                    if (descriptionValues.length > 0) {
                        _description = descriptionValues[0];
                    }
                } else {
                    _description = ((WPModifyRole) role).getDescription();
                }
                // Membership and description are written in one modification on the first matching
                // role entry.
                updateRoleContextForRole(groupContext, roleContext, role.getId(), assignedUsers, unassignedUsers, assignedGroups, unassignedGroups, _description);
            }

        } catch(NoInitialContextException nice) {
            destroyContext = true;
            logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "updateGroup");
            throw new UserManagementException(nice.getMessage());
        } catch(CommunicationException ce) {
            destroyContext = true;
            logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, Logger.MSG_ERR, "updateGroup");
            throw new UserManagementException(ce.getMessage());
        } catch(UserManagementException ex) {
            throw ex;
        } finally {
            if (destroyContext) {
                connectionPools[1].releaseConnection(groupContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
            } else {
                connectionPools[1].releaseConnection(groupContext);
                connectionPools[2].releaseConnection(roleContext);
            }
        }

    }
    
    private String buildRoleSearchFilter(String id, String[] groups, int type) {
        String givenFilter = dataSource.getSearchFilter(2);
        String condition = null;
        // Builds one filter with no length limit, unlike buildRoleSearchFilters: uid "jdoe" and
        // group "cn=G" give "(|(uniquemember=jdoe)(uniquemember=gid:cn=G))" inside the configured
        // filter.
        String roleAttribute = (String) dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);

        if (roleAttribute == null)
            roleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;

        //convert  backslash (\) to (\5C)
        id = escBackSlash(id);

        if (id != null) {
            id = escParentheses(escAsterisk(id));
            if (type == 1)
                condition = "(" + roleAttribute + "=gid:" + id + ")";
            else
                condition = "(" + roleAttribute + "=" + id + ")";
        } else {
            condition = "";
        }

        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                String group = groups[i];
                // double a backslash that precedes a comma
                if (group != null) {
                    StringBuffer sb = new StringBuffer(group);
                    for (int j = 0; j < sb.length() - 1; j++) {
                        if ((sb.charAt(j) == '\\') && (sb.charAt(j + 1) == ',')) {
                            sb.insert(j, '\\');
                            j++;
                        }

                    }
                    group = sb.toString();
                }
                condition = condition + "(" + roleAttribute + "=gid:" + escParentheses(escAsterisk(group)) + ")";
            }
        }

        String roleFilter = "(| )";
        String returnFilter = null;

        int insertIndex = roleFilter.lastIndexOf(")");
        String staticPart = roleFilter.substring(0, insertIndex - 1);
        // The wrapper "(| )" loses its last two characters, so the result is "(|" plus the
        // conditions plus ")".
        roleFilter = staticPart + condition + ")";

        insertIndex = givenFilter.lastIndexOf(")");
        // Keeps the configured filter's inner closing parenthesis and appends the wrapper before
        // the outer one.
        staticPart = givenFilter.substring(0, insertIndex);
        returnFilter = staticPart + roleFilter + ")";
        return returnFilter;
    }

    private static String escAsterisk(String value) {
        if (value == null)
            return null;
        // Only asterisks and NUL characters change, to hex escapes, so the value matches them
        // literally in a filter.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*')
                sb.append("\\2a");
            else if (c == '\0')
                sb.append("\\00");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private String buildRoleSearchFilterFromAssignment(WPDataBag roleBag, Collection unassignedRoles, String uid, int type) {
        String givenFilter = dataSource.getSearchFilter(2);
        String condition = null;
        String roleAttribute = (String) dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);
        if (roleAttribute == null)
            roleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;

        String[] assignedRoles = roleBag.getGroupNames();

        String roleFilter = null;
        String returnFilter = null;

        // Null is returned when both lists are absent, so the caller has nothing to update.
        if (assignedRoles == null && unassignedRoles == null) {
            return null;
        }

        roleFilter = "(|";
        // Both lists empty also means no filter.
        if (assignedRoles.length == 0 && unassignedRoles.size() == 0) {
            return null;
        }
        for (int i = 0; i < assignedRoles.length; i++) {
            // Role primary key "cn", assigned {A} and unassigned {B} give "(|(cn=A)(cn=B))" inside
            // the configured filter; each name has backslashes doubled, asterisks hex-escaped and
            // parentheses escaped.
            condition = "(" + dataSource.getPrimaryKey(2) + "=" + escParentheses(escAsterisk(escBackSlash(assignedRoles[i]))) + ")";
            roleFilter = roleFilter + condition;
        }

        Iterator itUnassignedRoles = unassignedRoles.iterator();
        while (itUnassignedRoles.hasNext()) {
            condition = "(" + dataSource.getPrimaryKey(2) + "=" + escParentheses(escAsterisk(escBackSlash((String) itUnassignedRoles.next()))) + ")";
            roleFilter = roleFilter + condition;
        }

        roleFilter = roleFilter + ")";

        int insertIndex = givenFilter.lastIndexOf(")");
        String staticPart = givenFilter.substring(0, insertIndex);
        returnFilter = staticPart + roleFilter + ")";
        return returnFilter;
    }

    protected Collection searchAttributeContext(InitialDirContext dirContext, ISearchUMPrincipalEx searchPrincipal, int type)
            throws CommunicationException, NoInitialContextException, UserManagementException {
        WPDataBag nsBag = null;
        int searchOperationType = 0;
        String[] returningAttributes = null;
        WPDataBag resultBag = null;

        HashSet matchedUsers = null;
        if (searchPrincipal != null) {
            nsBag = searchPrincipal.getNameSpaceDataBag();
            searchOperationType = searchPrincipal.getSearchMethod();
            returningAttributes = searchPrincipal.getReturningAttributes();
            resultBag = searchPrincipal.getResultDataBag();
        }
        // Without a criteria bag every entry is matched by an id wildcard, and an id mapping is
        // added permanently to the shared attribute map.
        if (nsBag == null) {
            nsBag = new WPDataBag();
            String[] values = { "*" };
            nsBag.addElement(ns_default, "id", values);
            dataSource.getAttributeMap(type).put("id", dataSource.getPrimaryKey(type));
        }

        // An unmapped display id criterion becomes a primary key criterion before the filter is
        // built.
        transformSearchDisplayId(nsBag, type);
        // Also fixes the positions that setReturningAttributes uses to pair logical and physical
        // names.
        String[] physicalReturningAttributes = getPhysicalReturningAttributes(returningAttributes, type);
        String searchBagFilter = null;
        try {
            SearchControls ctls = new SearchControls();
            ctls.setTimeLimit(getSearchTimeLimit());
            ctls.setCountLimit(getSearchSizeLimit());
            ctls.setReturningAttributes(physicalReturningAttributes);
            boolean exactGroupSearch = false;
            //check is it exact group search
            if (type == 1 && searchPrincipal != null && searchPrincipal.getSearchMethod() == 0 && searchPrincipal.getId() != null) {
                String groupDN = searchPrincipal.getId();
                //convert strings with  backslashes  
                if ("MS-ADS".equals(dataSource.getServerType(0)) && groupDN != null)
                    groupDN = escBackSlash(groupDN);
                Name baseDNName = trimDN(groupDN, dataSource.getRoot(type));
                if (baseDNName != null) {
                    searchBagFilter = dataSource.getSearchFilter(type);
                    exactGroupSearch = true;
                    ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
                    NamingEnumeration answer = dirContext.search(baseDNName, searchBagFilter, ctls);
                    if (answer.hasMore()) {
                        //convert strings with  backslashes  
                        if ("MS-ADS".equals(dataSource.getServerType(0)) && groupDN != null)
                            groupDN = unescBackSlash(groupDN);
                        matchedUsers = new HashSet();
                        matchedUsers.add(groupDN);
                        SearchResult sr = (SearchResult) answer.next();
                        Vector gdn = new Vector();
                        gdn.add(groupDN);
                        setReturningAttributes(sr, resultBag, returningAttributes, physicalReturningAttributes, gdn, type);
                    }
                }
            }
            if (!exactGroupSearch) {
                // All other searches build a filter from the bag criteria and search the whole
                // subtree below the section root.
                searchBagFilter = buildSearchFilterFromCriterias(nsBag, ns_default, searchOperationType, type);
                logger.log("ADAPTER: " + name + " attribute search filter is " + searchBagFilter + " baseDN is " + dataSource.getRoot(type), Logger.MSG_INFO, "searchAttributeContext");
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                NamingEnumeration answer = dirContext.search("", searchBagFilter, ctls);
                // Collects the ids and copies the requested attributes into the result bag.
                matchedUsers = setAttributeSearchResult(searchPrincipal, answer, resultBag, returningAttributes, physicalReturningAttributes, type);
            }
        }

        catch(CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception in  Search. System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR, "searchAttributeContext");
            throw e;
        } catch(NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception in  Search. System Msg: " + nice;
            logger.log(logMessage, Logger.MSG_ERR, "searchAttributeContext");
            throw nice;

        } catch(NamingException e) {
            logger.log("ADAPTER: " + name + " JNDI Exception in  Search. System Msg: " + e, Logger.MSG_ERR, "searchAttributeContext");
        }
        return matchedUsers;
    }

    protected void checkRepository() {
        for (int i = 0; i < 3; i++) {

            // Only logs; a missing login or password counts as incomplete like a missing host or
            // port.
            boolean result = true;
            if (dataSource.getServer(i) == null) {
                logger.log("ADAPTER: " + name + " Type: " + i + " Host not set", Logger.MSG_ERR, "checkRepository");
                result = false;
            }
            if (dataSource.getPort(i) == null) {
                logger.log("ADAPTER: " + name + " Type: " + i + " Port not set", Logger.MSG_ERR, "checkRepository");
                result = false;
            }
            if (dataSource.getLogin(i) == null) {
                logger.log("ADAPTER: " + name + " Type: " + i + " Login not set", Logger.MSG_WARN, "checkRepository");
                result = false;
            }
            if (dataSource.getPassword(i) == null) {
                logger.log("adapter: " + name + " Type: " + i + " Password not set", Logger.MSG_WARN, "checkRepository");
                result = false;
            }
            if (result) {
                dataSourceComplete[i] = result;
            }
        }
    }

    protected String createSubEntry(InitialDirContext dirContext, String baseDN, String uid, String objectClass, String pk, int type)
            throws UserManagementException, NoInitialContextException, CommunicationException {
        // Creates the entry with only object class and naming value.
        return createSubEntry(dirContext, baseDN, uid, objectClass, pk, null, type);
    }

    protected String createSubEntry(InitialDirContext dirContext, String baseDN, String uid, String objectClass, String pk, Map initialAttributes, int type)
            throws UserManagementException, CommunicationException, NoInitialContextException {
        String dn = null;
        BasicAttribute newAttribute = new BasicAttribute("objectclass");
        newAttribute.add(objectClass);
        BasicAttribute pkAttribute = new BasicAttribute(pk);
        pkAttribute.add(uid);

        Attributes attrs = new BasicAttributes();
        attrs.put(newAttribute);
        attrs.put(pkAttribute);
        // Primary key "uid", uid "jdoe" and base "ou=external" give "uid=jdoe,ou=external",
        // relative to the section root; an empty base places the entry directly under the root.
        dn = pk + "=" + escBackSlash(uid);
        if (!baseDN.equalsIgnoreCase(""))
            dn += "," + baseDN;
        try {

            // Each logical key is translated through the current attribute map, including
            // temporary entries createUser added; unmapped keys are dropped and each value is
            // added as a single value, string or bytes.
            if (initialAttributes != null) {
                Set keys = initialAttributes.keySet();
                Iterator itKeys = keys.iterator();
                while (itKeys.hasNext()) {
                    String logicalKey = (String) itKeys.next();
                    String physicalKey = (String) getDataSource().getAttributeMap(type).get(logicalKey);
                    if (physicalKey != null) {
                        BasicAttribute mappedAttribute = new BasicAttribute(physicalKey);
                        mappedAttribute.add(initialAttributes.get(logicalKey));
                        attrs.put(mappedAttribute);
                    }
                }

            }
            logger.log(name + ": createSubEntry: create subentry with id = " + dn, Logger.MSG_INFO, "createSubEntry");

            DirContext dc = dirContext.createSubcontext(dn, attrs);
            // MS-ADS user objects get their account-control attribute replaced right after
            // creation; a failure there only logs a warning.
            if (type == 0 && dataSource.getServerType(type).equals("MS-ADS") && objectClass.equalsIgnoreCase("user")) {
                // for AD the account must be enabled
                BasicAttribute msAttribute = new BasicAttribute("userAccountControl");
                msAttribute.add("512"); // enabled
                Attributes msAttrs = new BasicAttributes();
                msAttrs.put(msAttribute);
              
    			try {
                    dirContext.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, msAttrs);
    			} catch (Exception e) {
                    logger.log("Adapter: UserPersistenceManagerJNDI: user account "+ dn +" not enabled "+e, Logger.MSG_WARN, "createSubEntry");
    			}
            }
            if (dc != null) {
                try {
                    dc.close();
                } catch (NamingException ne) {
                    logger.log(ne.toString(), Logger.MSG_ERR, "");
                }
            }

        } catch(NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception when creating Entry. System Msg: " + nice;
            logger.log(logMessage, Logger.MSG_ERR, "createSubEntry");
            throw nice;
        } catch(CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception when creating Entry. System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR, "createSubEntry");
            throw e;
        } catch(Exception e) {
            logger.log("ADAPTER: " + name + "JNDI Exception creating entry on adapter: " + name + " in DN " + dn + "Exception:" + e, Logger.MSG_ERR, "createSubEntry");
            throw new UserManagementException("JNDI Exception when trying to create user. Adapter: " + name + ". " + e.toString());
        }
        if (dn != null) {
            logger.log("ADAPTER: " + name + "LDAP entry created, DN: " + dn, Logger.MSG_INFO, "createSubEntry");
        }
        // Never null: the dn is built before the try, and failures leave by exception.
        return dn;
    }
    
    
    protected void readRoleContextForRoleDirectUsersAndGroups(InitialDirContext roleContext, IRoleEx role, int type) throws UserManagementException,
            CommunicationException, NoInitialContextException {
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String filter = null;
        String physicalRoleAttribute = null;
        NamingEnumeration answers = null;

        Collection directUsers = role.getDirectUsersCollection();
        role.getAllUsersCollection();
        Collection directGroups = role.getDirectGroupsCollection();
        role.getAllGroupsCollection();

        // Falls back to the default member attribute when the role map has no mapping for the
        // logical roles attribute.
        physicalRoleAttribute = (String) dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);
        if (physicalRoleAttribute == null) {
            physicalRoleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
        }

        try {

            // The role is found by its id; only the first match is used.
            filter = buildBasicSearchFilter(role.getId(), 2);
            logger.log("ADAPTER: " + this.name + " role access filter is " + filter + " baseDN is " + dataSource.getRoot(2), Logger.MSG_INFO,
                    "readRoleContextForRoleDirectUsersAndGroups");
            answers = roleContext.search("", filter, searchControls);

            if (answers.hasMore()) {
                SearchResult sr = (SearchResult) answers.next();

                Attribute oneAttribute = sr.getAttributes().get(physicalRoleAttribute);
                String[] values = getAttributeValues(oneAttribute);

                for (int i = 0; i < values.length; i++) {
                    boolean isGroup = false;
                    // A local named name hides the field, which is why the log calls below use
                    // this.name.
                    String name = values[i];
                    // Members prefixed "gid:" are groups: values ["jdoe","gid:cn=Sales,ou=g"] put
                    // "jdoe" among direct users and "cn=Sales,ou=g" among direct groups.
                    if (values[i].startsWith("gid:")) {
                        name = values[i].substring("gid:".length());
                        isGroup = true;
                    }
                    if (isGroup) {
                        directGroups.add(name);
                    } else {
                        directUsers.add(name);
                    }
                }
            }

        }
        catch(CommunicationException ce) {
            logger.log("ADAPTER: " + this.name + " JNDI CommunicationException: " + ce, Logger.MSG_ERR, "readRoleContextForRoleDirectUsersAndGroups");
            throw ce;

        } catch(NoInitialContextException nice) {
            logger.log("ADAPTER: " + this.name + " JNDI NoInitialContextException: " + nice, Logger.MSG_ERR, "readRoleContextForRoleDirectUsersAndGroups");
            throw nice;

        }

        catch(NamingException e) {
            logger.log("ADAPTER: " + this.name + " JNDI Exception search filter" + filter + " System Msg: " + e, Logger.MSG_ERR,
                    "readRoleContextForRoleDirectUsersAndGroups");
            throw new UserManagementException("Error getting Attributes for " + role.getId());
        } finally {
            // The enumeration is closed on every path, including a failed search.
            if (answers != null) {
                try {
                    answers.close();
                } catch (NamingException ne) {
                    logger.log(ne.toString(), Logger.MSG_ERR, "");
                }
            }
        }
    }
	

	protected void readRoleContextForRoleAllUsers(InitialDirContext groupContext, InitialDirContext roleContext, IRoleEx role, int type)
		throws CommunicationException, NoInitialContextException, UserManagementException
	{
		SearchControls searchControls = new SearchControls();
		searchControls.setTimeLimit(getSearchTimeLimit());
		searchControls.setCountLimit(getSearchSizeLimit());
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String filter = null;
        String physicalRoleAttribute = null;
		NamingEnumeration answers = null; 
		Collection allUsers = null;
		role.getDirectUsersCollection();
		allUsers = role.getAllUsersCollection();
		role.getDirectGroupsCollection();
		role.getAllGroupsCollection();
      //look for logical to physical mapping
      //substitute logical with physical attribute names
      if ((physicalRoleAttribute = (String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE )) == null)
        physicalRoleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
    try
    {
      // build search filter
     	filter = buildBasicSearchFilter(role.getId(), 2);
      		logger.log (  "ADAPTER: " +  this.name + " role access filter is " + filter
      		            + " baseDN is " + dataSource.getRoot(2),
                      Logger.MSG_INFO, "readRoleContextForRoleAllUsers");
      answers = roleContext.search("", filter, searchControls);
      if (answers.hasMore())
			{
      	SearchResult sr = (SearchResult)answers.next();
				Attribute oneAttribute = sr.getAttributes().get(physicalRoleAttribute);
				String values[] = getAttributeValues(oneAttribute);
				for (int i =0; i<values.length; i++)
				{
					boolean isGroup = false;
					String name = values[i];
					if (values[i].startsWith("gid:"))
					{
						name = values[i].substring("gid:".length());
						isGroup = true;
					}
					if (isGroup)
					{
						// Without a hierarchy object, member groups add no users.
						if (groupRoleHierarchy != null)
						{
							Name groupDN = null;
							// The member group's DN is made relative to the group root before the
							// hierarchy expands it into every user below it.
							groupDN = trimDN(name, dataSource.getRoot(1));
							if (groupDN != null)
							{
								Collection directChildUsers = groupRoleHierarchy.getAllChildUsers(groupContext, groupDN.toString());
								allUsers.addAll(directChildUsers);
							}
						}
					}
					else
					{
						// Direct user members are added as stored.
						allUsers.add(name);
					}
				}
				// Returns inside the try; the finally still closes the enumeration.
				return;
			}
		}
		catch (CommunicationException ce)
		{
			logger.log("ADAPTER: " +this.name +  " CommunicationException :"
                 + ce, Logger.MSG_ERR, "readRoleContextForRoleAllUsers");
			throw ce;
		}
		catch (NoInitialContextException nice)
		{
			logger.log("ADAPTER: " +this.name +  " NoInitialContextException :"
                 + nice, Logger.MSG_ERR, "readRoleContextForRoleAllUsers");
			throw nice;
		}
		catch (NamingException e)
		{
			logger.log("ADAPTER: " + this.name +  " JNDI Exception search filter" + filter + " System Msg: " + e, Logger.MSG_ERR, "readRoleContextForRoleAllUsers");
			throw new UserManagementException("Error getting Attributes for " + role.getId());
		}
		finally
		{
		 	if (answers != null)
			{
				try
				{
					answers.close();
				}
				catch (NamingException ne)
				{
					logger.log(ne.toString(), Logger.MSG_ERR, "");
				}
			}
		}
	}

	protected void readRoleContextForRoleAllGroups(InitialDirContext groupContext, InitialDirContext roleContext, IRoleEx role, int type)
		throws CommunicationException, NoInitialContextException, UserManagementException
	{
		SearchControls searchControls = new SearchControls();
		searchControls.setTimeLimit(getSearchTimeLimit());
		searchControls.setCountLimit(getSearchSizeLimit());
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String filter = null;
        String physicalRoleAttribute = null;
		NamingEnumeration answers = null; 
		role.getDirectUsersCollection();
		role.getAllUsersCollection();
		role.getDirectGroupsCollection();
		Collection allGroups = role.getAllGroupsCollection();
    //look for logical to physical mapping
    //substitute logical with physical attribute name
    if ((physicalRoleAttribute = (String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE )) == null)
      physicalRoleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
    try
    {
 			// build search filter
   		filter = buildBasicSearchFilter(role.getId(), 2);
      logger.log ("ADAPTER: " +  this.name + " role access filter is " + filter + " baseDN is " + dataSource.getRoot(2),
    		          Logger.MSG_INFO, "readRoleContextForRoleAllGroups");
      answers = roleContext.search("", filter, searchControls);
      if (answers.hasMore())
			{
				SearchResult sr = (SearchResult)answers.next();
				Attribute oneAttribute = sr.getAttributes().get(physicalRoleAttribute);
				String values[] = getAttributeValues(oneAttribute);
				for (int i =0; i<values.length; i++)
				{
					boolean isGroup = false;
					String name = values[i];
					if (values[i].startsWith("gid:"))
					{
						name = values[i].substring("gid:".length());
						isGroup = true;
					}
					if (isGroup)
					{
						// Each member group is added, then every group below it when a hierarchy
						// object exists; user members are ignored.
						allGroups.add(name);
						if (groupRoleHierarchy != null)
						{
							Name groupDN = null;
							// Made relative to the group root, as the hierarchy expects.
							groupDN = trimDN(name, dataSource.getRoot(1));
							if (groupDN != null)
							{
								Collection directChildGroups = groupRoleHierarchy.getAllChildGroups(groupContext, groupDN.toString());
								allGroups.addAll(directChildGroups);
							}
						}
					}
				}
				return; 
			}
		}
		catch (CommunicationException ce)
		{
			logger.log("ADAPTER: " +this.name +  " CommunicationException search filter" + filter + " System Msg: " + ce, Logger.MSG_ERR, "readRoleContextForRoleAllGroups");
			throw ce;
		}
		catch (NoInitialContextException ce)
		{
			logger.log("ADAPTER: " +this.name +  " NoInitialContextException search filter" + filter + " System Msg: " + ce, Logger.MSG_ERR, "readRoleContextForRoleAllGroups");
			throw ce;
		}
		catch (NamingException e)
		{
			logger.log("ADAPTER: " + this.name +  " JNDI Exception search filter" + filter + " System Msg: " + e, Logger.MSG_ERR, "readRoleContextForRoleAllGroups");
			throw new UserManagementException("Error getting Attributes for " + role.getId());
		}
		finally
		{
		 	if (answers != null)
			{
				try
				{
					answers.close();
				}
				catch (NamingException ne)
				{
					logger.log(ne.toString(), Logger.MSG_ERR, "");
				}
			}
		}
	}


private Collection convertNamesToDNs(InitialDirContext  dirContext, Collection nameList, int type)
		throws CommunicationException, NoInitialContextException
	{
		HashSet resultSet = new HashSet();
	  Iterator itNameList = nameList.iterator();
	  while (itNameList.hasNext())
	  {
		   String name = (String)itNameList.next();
		   if (name != null)
		   {
				   // For groups getDN checks the DN exists; a found group gets "gid:" plus its
				   // absolute DN, the form stored in role member attributes.
				   String absDN = getDN(dirContext, name, true, type);
				   if (type == 1 && absDN != null)
					absDN = "gid:" + absDN;
				if (absDN != null) resultSet.add (absDN);
		   }
	  }
	  return resultSet;
	}

	protected Name trimDN(String dn, String dnToCut)
	{
		Name groupDN = null;
		if (dn != null)
		{
			try
			{
				// If dn fails to parse null is returned; if only the base fails, the parsed dn
				// comes back untrimmed.
				groupDN = parser.parse(dn);
				Name baseDN = parser.parse(dnToCut);
				// The parser's index 0 is the rightmost RDN, so startsWith means the DN lies under
				// the base: "cn=Sales,ou=groups,o=org" with base "o=org" gives
				// "cn=Sales,ou=groups".
				if (groupDN.startsWith(baseDN))
				{
					groupDN = groupDN.getSuffix(baseDN.size());
				}
				else if (groupDN.endsWith(baseDN))
				{
					groupDN = groupDN.getSuffix (groupDN.size() - baseDN.size());
				}
			}
			catch (NamingException e) 
			{
				logger.log("Adapter " + name + " : naming exception when parsing " + dn, Logger.MSG_WARN, "trimDN");
			}
		}
		return groupDN;
	}

	// returns the group Role cache and Hierarchy lookup object to enable caching of
	// group to role assignments within the adapter
	public IGroupHierarchy getGroupHierarchyObject()
	{
		// Null when no hierarchy class was configured or the group section did not initialize.
		return groupRoleHierarchy;
	}

	protected String getIdFromDN(String dn)
	{
		Name parsedGroupDN = null;
		String id = null;

      // Backslashes are doubled before parsing and the value is unescaped afterwards:
      // "cn=a\,b,ou=g" gives "a,b".
      dn = escBackSlash(dn);
		try
		{
			parsedGroupDN = parser.parse(dn);
			id = getIdFromDN(parsedGroupDN);
		}
		catch (NamingException e)
		{
			logger.log("ADAPTER: " + name + " JNDI Exception parsing dn " + dn + " System Msg: " + e, Logger.MSG_WARN, "getIdFromDn");
		}
      if (id != null)
      {
         id = unescBackSlash (id);
         id = unescComma (id);
      }

		return id;
   }
	protected String getIdFromDN(Name dn)
	{
		String id = null;

		// The last index is the leftmost RDN, and the id is the raw text after its first "=",
		// escapes included.
		id = dn.get(dn.size()-1);
		id = id.substring(id.indexOf("=")+1);

		return id;
	}

	
	protected boolean deleteEntry(InitialDirContext  dirContext, String id, int type)
	throws UserManagementException, CommunicationException, NoInitialContextException
	{
		String dn = null;

		// Groups are addressed by their DN; other types are resolved to an absolute DN by id.
		if (type == 1)
			dn = id;
		else
			dn = getDN(dirContext, id, true, type);

		Name relDN = trimDN(dn, dataSource.getRoot(type));
		// Matches every entry, so each child found is deleted along with its subtree.
		String filter = "(&(objectclass=*))";
		// Made relative to the section root before the recursive delete.
		boolean result = deleteTree ( dirContext, relDN.toString(), filter,type);
		if (result) logger.log("ADAPTER: " + name + " LDAP entry deleted on, DN " + dn, Logger.MSG_INFO, "deleteEntry");
		else logger.log("ADAPTER: " + name + " Error deleting LDAP entry, DN " + dn, Logger.MSG_ERR, "deleteEntry");
		return result;
	}

	public boolean isInitialized(int type)
	{
		// Throws NullPointerException before init, since the array is created there.
		return this.dataSourceInitialized[type];
	}

	protected void retryConnections(String logMessage, String logMethod, int type)
	{
    logger.log (logMessage, Logger.MSG_ERR, logMethod);
		// Each attempt rebuilds all three pools through init; the loop stops once the requested
		// section is initialized, and since init returns normally only when all sections work, a
		// failing attempt always goes on to the next one.
		for (int retryCounter = 0; retryCounter < LDAP_COMMUNICATION_RETRY_COUNTER; retryCounter++)
		{
			// busy-wait for the retry delay before the next attempt
			long begin = System.currentTimeMillis();
			for (long now = begin; now < begin + LDAP_COMMUNICATION_RETRY_DELAY; now = System.currentTimeMillis());
			try
			{
				// Every section is re-initialized, not only the requested type.
				this.init(this.dataSource);
				if (dataSourceInitialized[type]) break;
			}
			catch (UserManagementException e)
			{
					logger.log("ADAPTER: " +  this.name +  " Reeconnect attempt No: " + retryCounter + " failed: " +e, Logger.MSG_ERR, "retryConnections");
			}
		}
	}

  public synchronized void disconnect() {}

	// class LDAP Terrorizer keeps the connection to LDAP open by periodically sending a search
	// to the base of the context
	public static class LDAPTerrorizer extends Thread implements Runnable
	{
		/**
		 * The thread takes over this context and closes it when the loop ends.
		 */
		InitialDirContext context;
		private long keepAliveTime;
		private boolean contextOK;
		private final UserPersistenceJNDI persistence;
		
		/**
		 * A null context leaves contextOK false, so run exits at once and the close call that
		 * follows meets a null context.
		 */
		LDAPTerrorizer(UserPersistenceJNDI persistence, InitialDirContext context, long keepAliveTime)
		{
			this.persistence = persistence;
			this.context = null;
			this.keepAliveTime = 0;
			contextOK = false;
			if (context != null)
			{
				this.context = context;
				this.contextOK = true;
			}
			else
			{
				contextOK = false;
			}
			this.keepAliveTime = keepAliveTime;
		}

		public void run()
		{
			try
			{
				logger.log ("Started thread " + Thread.currentThread().getName() + " sleep time: " + keepAliveTime, Logger.MSG_INFO, "run()");
				// Runs until interrupted, until a query marks the context broken, or immediately
				// when the keep-alive time is not positive; Thread.interrupted also clears the
				// interrupt flag.
				while (!Thread.interrupted() && contextOK && keepAliveTime > 0)
				{
						queryLDAP();
						// An interrupt during the sleep goes to the catch below, which also closes
						// the context.
						Thread.sleep(keepAliveTime);
				}
        try
        {
          context.close();
        }
        catch (NamingException e)
        {
          logger.log ("Thread " + Thread.currentThread().getName() + "JNDI Exception when closing connection " + e, Logger.MSG_INFO, "run()");
        }
			}
			catch (InterruptedException ex)
			{
        try
        {
          context.close();
        }
        catch (NamingException e)
        {
          logger.log ("Thread " + Thread.currentThread().getName() + "JNDI Exception when closing connection " + e, Logger.MSG_INFO, "run()");
        }

			}
		}
		
		private void queryLDAP()
		{
			try
			{
				SearchControls ctls = new SearchControls();
				// An object-scope search reads only the base entry, keeping each keep-alive round
				// trip small.
				ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
				if (context != null)
				{
					// The enumeration returned is discarded; the round trip alone keeps the
					// connection in use.
					context.search("","(&(objectclass=SAPPortals))", ctls);
				}
			}
			catch (CommunicationException e)
			{
				logger.log("JNDI Exception System Msg: " + e, Logger.MSG_ERR, "queryLDAP");
				// Only broken-connection errors stop the thread; other naming errors are logged
				// and the loop continues.
				contextOK = false;
			}
			catch (NoInitialContextException e)
			{
				logger.log("JNDI NoInitialContextException System Msg: " + e, Logger.MSG_ERR, "queryLDAP");
				contextOK = false;
			}
			catch (NamingException e)
			{
				logger.log("JNDI Exception in  Search. System Msg: " + e, Logger.MSG_ERR, "queryLDAP");
			}
		}
	}

  /*
    * requested returning attributes from attributesToExchange that have no
    * physical mapping do not appear in the search result; for them every
    * found principal gets its own id as the attribute value
   */
  private void changeReturningAttributesWithId(ISearchUMPrincipalEx searchPrincipal, String[] attributesToExchange, int type)
  {
    // Search found "jdoe", display id requested and not mapped: the result bag gets displayid
    // ["jdoe"] for "jdoe".
    if(searchPrincipal != null){
      String returningAttributes[] = searchPrincipal.getReturningAttributes();
      if(returningAttributes != null){
        for(int i = 0,size = returningAttributes.length;i < size;i++) {
          for(int e = 0,varSize = attributesToExchange.length;e < varSize;e++) {
            if(returningAttributes[i].equalsIgnoreCase(attributesToExchange[e])){
              Map attributeMap = dataSource.getAttributeMap(type);
              // Attributes with a mapping were already fetched from the directory and are left
              // alone.
              if(attributeMap != null && ! attributeMap.keySet().contains(attributesToExchange[e])){
                WPDataBag resultBag = searchPrincipal.getResultDataBag();
                String foundPrincipalsToChange[] = resultBag.getGroupNames();
                for(int p = 0,pSize = foundPrincipalsToChange.length;p < pSize;p++) {
                  resultBag.addElement(foundPrincipalsToChange[p],attributesToExchange[e],new String[]{foundPrincipalsToChange[p]});
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * @param returningAttributes logical attribute list
   * @param type
   *        determines the corresponding attribute map to retrieve physical
   *        attributes for logical ones
   * @return physical attribute list (unmapped names kept as they are, the
   *         primary key always included), or null if there is no attribute
   *         list or no attribute map
   */
  private String[] getPhysicalReturningAttributes(String[] returningAttributes, int type) {
    String[] physicalReturningAttributes = null;
    String physicalReturningAttribute = null;
    // Logical ["displayid","email","foo"] with map {email→mail} and primary key "uid" give
    // ["uid","mail","foo"]; the key is not appended again because it is already present. Positions
    // match the logical list, and an appended key sits past its end.
    if(returningAttributes != null && dataSource.getAttributeMap(type) != null){
      ArrayList physicalReturningAttributesList = new ArrayList(returningAttributes.length); //coresponding physical
      for(int i = 0, size = returningAttributes.length;i < size;i++) {
        if(returningAttributes[i].equalsIgnoreCase("displayid")){
          physicalReturningAttribute = dataSource.getPrimaryKey(type);
        }else{
          physicalReturningAttribute = (String)dataSource.getAttributeMap(type).get(returningAttributes[i]);
          if(physicalReturningAttribute == null){
            physicalReturningAttribute = returningAttributes[i];
          }
        }
        physicalReturningAttributesList.add(physicalReturningAttribute);
      }
      // The primary key is always requested because setAttributeSearchResult reads it to identify
      // users.
      if(!physicalReturningAttributesList.contains(dataSource.getPrimaryKey(type))){
        physicalReturningAttributesList.add(dataSource.getPrimaryKey(type));
      }
      physicalReturningAttributes = (String[])physicalReturningAttributesList.toArray(new String[]{});
      return physicalReturningAttributes;
    }
    return physicalReturningAttributes;
  }

  /**
   * Reads the search results from the cursor, collects the found ids and copies the
   * returned attributes into the WPDataBag.
   */
  @SuppressWarnings("unchecked")
  private HashSet setAttributeSearchResult(ISearchUMPrincipalEx searchPrincipal,
                                           NamingEnumeration answer,
                                           WPDataBag resultBag,
                                           String[] returningAttributes,
                                           String[] physicalReturningAttributes,
                                           int type) throws NamingException {
    HashSet matchedUsers = new HashSet();
    try {


      while (answer.hasMore()) {
        SearchResult sr = (SearchResult) answer.next();
        Vector foundUser = new Vector();


        // How a result is identified depends on the type: users by primary key value, groups by
        // absolute DN, roles by the value of their first RDN.
        switch (type) {
          case 0: {
            Attribute oneAttribute = sr.getAttributes().get(dataSource.getPrimaryKey(type));
            String[] uids = getAttributeValues(oneAttribute);
            if (uids != null && uids.length > 0) {
              // Same selection as getOrdinalUid: the uidCardinality-th value when present,
              // otherwise the first.
              if (uidCardinality < uids.length) {
                foundUser.add(uids[uidCardinality]);
              } else {
                foundUser.add(uids[0]);
              }
            }
            break;
          }
          case 1: {

            String resultDN = sr.getName();

            if (resultDN.length() > 0) {
              // Quotes are stripped first; MS-ADS names then get two passes of backslash
              // unescaping and slash unescaping, the others only the slash step.
              resultDN = removeSC(resultDN);
              if (("MS-ADS".equals(this.dataSource.getServerType(0))) && resultDN != null) {

                resultDN = unescBackSlash(resultDN);
                resultDN = unescBackSlash(resultDN);
                resultDN = unescSlash(resultDN);

              } else {
                resultDN = unescSlash(resultDN);

              }

            }


            // Relative names are made absolute by appending the group root.
            if (!resultDN.equals("")) {
              //we add only no empty DN to the vector result
              //the empty DN is treated below
              String _root = dataSource.getRoot(type);
              if (!_root.equalsIgnoreCase("")) {
                _root = "," + _root;
              }
              foundUser.add(resultDN + _root);
            } else {
              // An empty name is the base entry itself; it is counted as a group only when the
              // hierarchy object is a GroupRoleHierarchy.
              if (groupRoleHierarchy instanceof GroupRoleHierarchy) {
                foundUser.add(dataSource.getRoot(type));
              }
            }
            break;
          }
          case 2: {
            // Role results are named by the value of their first RDN: "cn=HR Manager" gives "HR
            // Manager".
            Name resultDN = parser.parse(sr.getName());
            if (resultDN.size() > 0) {
              /*
               * get the name from the last RDN ie. cn=HR Manager
               */
              String dummy = resultDN.get(resultDN.size() - 1);

              foundUser.add(dummy.substring(dummy.indexOf("=") + 1));
            }
            break;
          }

        }
        if (foundUser != null && !foundUser.isEmpty()) {
          // The first identifier is both the result id and, via setReturningAttributes, the key of
          // its bag entries.
          matchedUsers.add((String) foundUser.firstElement());
          setReturningAttributes(
            sr,
            resultBag,
            returningAttributes,
            physicalReturningAttributes,
            foundUser,
            type);

        }

      }
    } catch (TimeLimitExceededException e) {
      String logMessage = "ADAPTER: "
        + name
        + " Search took too long.  System Msg: "
        + e;

      logger.log(logMessage, Logger.MSG_ERR, "searchAttributeContext");

      if (searchPrincipal != null) {
        searchPrincipal.setSearchResult(1);
      }
    } catch (SizeLimitExceededException e) {
      String logMessage = "ADAPTER: "
        + name
        + " Too many search results.  System Msg: "
        + e;

      logger.log(logMessage, Logger.MSG_ERR, "searchAttributeContext");


      if (searchPrincipal != null) {
        searchPrincipal.setSearchResult(1);
      }
    } catch (PartialResultException prEx) {
      String logMessage = "ADAPTER: "
        + name
        + " Some unrecognized referrals .  System Msg: "
        + prEx;

      logger.log(logMessage, Logger.MSG_INFO, "searchAttributeContext");
    } finally {
      if (answer != null)
        try {
          answer.close();
        } catch (NamingException ne) {
          logger.log(ne.toString(), Logger.MSG_ERR, "");
        }

    }
    return matchedUsers;
  }

  /**
   * Adds the searched display id to the bag under an id key and maps that key
   * to the primary key.
   */
  private void transformSearchDisplayId(WPDataBag nsBag, int type) {
    // A display id search "jdoe" with no displayid mapping becomes an id criterion on the primary
    // key; the displayid element stays in the bag but, having no mapping, is left out when the
    // filter is built.
    String[] searchDisplayIDs = nsBag.getElement(ns_default, "displayid");
    if (searchDisplayIDs != null) {
      String searchDisplayID = searchDisplayIDs[0];
      if (type != 1) {
        // Both branches add their mapping to the shared attribute map permanently.
        if (!dataSource.getAttributeMap(type).containsKey("displayid")) {

          nsBag.addElement(ns_default, "id", searchDisplayIDs);
          // here is not displaIdMap so we use this map
          dataSource.getAttributeMap(type).put("id", dataSource.getPrimaryKey(type));
        }
      } else {
        // similarly here is not displaIdMap so we use this map
        if (!dataSource.getAttributeMap(type).containsKey("displayid")) {

          // Groups use a separate key, since "id" would get the group-specific handling in the
          // filter builder.
          nsBag.addElement(
            ns_default,
            "thedisplayid",
            searchDisplayIDs);
          dataSource.getAttributeMap(type).put("thedisplayid", dataSource.getPrimaryKey(type));
        }
      }
    }
  }

  /**
   * Adds the returning attributes of a search result to the result bag.
   */
  private void setReturningAttributes(SearchResult sr,
                                      WPDataBag resultBag,
                                      String[] returningAttributes,
                                      String[] physicalReturningAttributes,
                                      Vector foundUser,
                                      int type) throws NamingException {
    Attributes attrs = sr.getAttributes();
    if ((dataSource.getAttributeMap(type) != null) && (physicalReturningAttributes != null)) {
      // Relies on the physical list being position-aligned with the logical list, as
      // getPhysicalReturningAttributes builds it.
      for (int i = 0; i < returningAttributes.length; i++) {
        if (physicalReturningAttributes[i] != null) {

          Attribute oneAttribute = attrs.get(physicalReturningAttributes[i]);

          String[] valueArray = null;

          if (oneAttribute != null) {
            valueArray = getAttributeValues(oneAttribute);
            if (resultBag != null) {
              // For users with a nonzero uidCardinality, the primary key attribute returns only
              // the selected value: values ["A","B"] with cardinality 1 give ["B"].
              if (
                (type == 0)
                  && (uidCardinality != 0)
                  && (physicalReturningAttributes[i]
                  .equalsIgnoreCase(dataSource.getPrimaryKey(type)))
                  && (uidCardinality < valueArray.length)) {
                String[] uidValueArray = { valueArray[uidCardinality]};

                for (int j = 0; j < foundUser.size(); j++) {
                  resultBag.addElement(((String) foundUser.elementAt(j)), returningAttributes[i], uidValueArray);
                }

              } else {
                // Otherwise all values are stored under the logical name for each found id.
                for (int j = 0; j < foundUser.size(); j++) {
                  resultBag.addElement(((String) foundUser.elementAt(j)), returningAttributes[i], valueArray);
                }
              }
            }
          }
        }
      }
    }
  }

  // interface getter
  /**
   * Returns the dataSource for this IUserPersistence
   *
   */
  public IDataSource getDataSource() {
    return dataSource;
  }

  protected static String escForSearchFilter(String aLiteral) {
    // Null becomes an empty string, so no condition value is ever null.
    if (aLiteral == null)
      return "";
    StringBuffer buffer = new StringBuffer(aLiteral);
    int bufferIdx = 0;
    char c;
    for (int i = 0; i < aLiteral.length(); i++) {
      c = aLiteral.charAt(i);
      // Backslash, parentheses and comma get a backslash in front: "a,b(c" becomes "a\,b\(c";
      // asterisks pass unchanged and act as wildcards.
      if ((c == '\\') || (c == '(') || (c == ')') || (c == ',')) {
        buffer.insert(bufferIdx, '\\');
        // Advances past both the inserted backslash and the original character in the growing
        // buffer.
        bufferIdx++;
        bufferIdx++;
      } else {
        bufferIdx++;
      }
    }
    return buffer.toString();
  }

  protected void dumpSchemaDefinition(InitialDirContext dirContext, int type, String objectClass, int loglevel) {
    try {
      StringBuffer sb = new StringBuffer(500);
      sb.append("Required attributes for objectclass ").append(objectClass).append(": ");

      // Schema class definitions are read from the schema tree under "ClassDefinition/" plus the
      // object class name.
      DirContext schema = dirContext.getSchema("");
      if (schema != null) {
        DirContext ocContext = (DirContext) schema.lookup("ClassDefinition/" + objectClass);
        if (ocContext != null) {
          // MUST lists the required attributes, MAY below the optional ones; any failure is only
          // logged.
          Attributes schemaAttributes = ocContext.getAttributes("", new String[] { "MUST" });
          Attribute requiredAttrs = schemaAttributes.get("MUST");
          if (requiredAttrs != null) {
            NamingEnumeration ne = requiredAttrs.getAll();
            while (ne.hasMore()) {
              sb.append((String) ne.next());
              if (ne.hasMore()) {
                sb.append(", ");
              }
            }
          } else {
            sb.append("<NONE>");
          }
          sb.append(System.getProperty("line.separator"));
          sb.append("Optional attributes for objectclass ").append(objectClass).append(": ");
          schemaAttributes = ocContext.getAttributes("", new String[] { "MAY" });
          Attribute allowedAttrs = schemaAttributes.get("MAY");
          if (allowedAttrs != null) {
            NamingEnumeration ne = allowedAttrs.getAll();
            while (ne.hasMore()) {
              sb.append((String) ne.next());
              if (ne.hasMore()) {
                sb.append(", ");
              }
            }
          } else {
            sb.append("<NONE>");
          }

        } else {
          sb.append("<SCHEMA DEFINITION NOT AVAILABLE>");
        }
      } else {
        sb.append("<SCHEMA DEFINITION NOT AVAILABLE>");
      }
      logger.log(sb.toString(), loglevel, "dumpSchemaDefinition");

    } catch (Exception ex) {
      logger.log("Catched exception while trying to dump schema definition: " + ex, Logger.MSG_ERR, "dumpSchemaDefinition");
    }
  }

  /**
   * get the searchable attributes
   * @return
   * A set of searchable attributes
   */
  public Set getSearchableAttributes(int type) {
    Set searchableAttributes = null;
    Map attributeMap = dataSource.getAttributeMap(type);
    if (attributeMap != null) {
      // keySet is a live view of the shared map, so mappings added later by searches, such as id,
      // show up in the returned set.
      searchableAttributes = attributeMap.keySet();
    }
    return searchableAttributes;
  }

  /**
   * deleteTree deletes entry and all entries under dn
   * @param dirContext
   * @param relDN
   * @return
   * true if the entry was deleted
   */
  @SuppressWarnings("unchecked")
  protected boolean deleteTree(InitialDirContext dirContext, String relDN, String filter, int type) throws CommunicationException, NoInitialContextException, UserManagementException {
    boolean result = false;
    try {
      SearchControls searchControls = new SearchControls();
      searchControls.setTimeLimit(getSearchTimeLimit());
      searchControls.setCountLimit(getSearchSizeLimit());
      searchControls.setReturningAttributes(new String[] {});
      // SearchControls uses one-level scope by default, so this lists only the direct children.
      NamingEnumeration answer = dirContext.search(relDN, filter, searchControls);

      while (answer.hasMore()) {
        SearchResult sr = (SearchResult) answer.next();
        sr.setRelative(true);
        String dnToDelete = sr.getName();
        // Child names are relative to the search base, so appending the base gives a name relative
        // to the section root, and each child is deleted depth-first before its parent.
        dnToDelete = dnToDelete + "," + relDN;
        result = deleteTree(dirContext, dnToDelete, filter, type);
      }

      // The parent is deleted after its children, since LDAP refuses to delete an entry that still
      // has entries below it.
      dirContext.destroySubcontext(relDN);
      result = true;
    } catch (CommunicationException e) {
      String logMessage =
        "ADAPTER: "
          + name
          + " JNDI Communication Exception when deleting Entry. System Msg: "
          + e;

      logger.log(logMessage, Logger.MSG_ERR, "deleteEntry");
      throw e;
    } catch (NoInitialContextException e) {
      String logMessage =
        "ADAPTER: "
          + name
          + " JNDI NoInitialContextException when deleting Entry. System Msg: "
          + e;

      logger.log(logMessage, Logger.MSG_ERR, "deleteEntry");
      throw e;
    } catch (Exception e) {
      logger.log(
        "ADAPTER: "
          + name
          + " JNDI Exception deleting LDAP entry, DN "
          + relDN
          + " System Msg: "
          + e, Logger.MSG_ERR, "deleteEntry");

      // Any other failure becomes a UserManagementException naming the entry.
      throw new UserManagementException("error deleting LDAP entry. dn: " + relDN + "root cause: " + e);
    }

    return result;
  }

  /**
   * Get all members of the list <code>attributeArray</code> which are present in the map
   * <code>attributeMap</code> as key.
   * @param attributeArray
   * A list of Strings representing some attributes.
   * @param attributeMap
   * A map where the attributes from <code>attributeArray</code> are looked up.
   * @return
   * All attributes from <code>attributeArray</code> which have an entry in the map <code>attributeMap</code>
   */
  private String[] getMappedAttributes(String[] attributeArray, Map attributeMap) {
    int sumMappedAttributes = 0;
    ArrayList mappedAttributesList = null;
    String[] mappedAttributes = null;
    // Null input returns null; otherwise the keys that have a mapping come back in input order.
    if (attributeArray != null) {
      mappedAttributesList = new ArrayList();
      for (int i = 0; i < attributeArray.length; i++) {
        String key = attributeArray[i];
        String physicalKey = null;
        if (attributeMap != null) {
          physicalKey = (String) attributeMap.get(key);
        }
        if (physicalKey != null) {
          mappedAttributesList.add(key);
        }
      }
      mappedAttributes = (String[]) mappedAttributesList.toArray(new String[0]);

    }
    return mappedAttributes;
  }

  /**
   * Get the first key from the map <code>map</code> for a value <code>value</code>
   * The algorithm ignore case for <code>value</code> as well as the values from
   * the <code>map</code>.
   * @param map
   * The map <code>map</code> is searched using only the values of the key/value pairs
   * inside.
   * @param value
   * The search pattern which should exactly match (but ignore case) the value inside
   * the map <code>map</code>
   * @return
   * One key from the map <code>map</code> which <code>value</code> for the match.
   * Note that this method Could return <code>null</code> either because the map
   * does not have any element inside or because <code>value</code> is not present
   * in the <code>map</code> as value.
   */
  private String getKeyForValue(Map map, String value) {
    String currentKey;
    String currentValue;
    // Returns the first key whose value matches, in the map's iteration order.
    if (map.containsValue(value)) {
      Iterator itMap = map.keySet().iterator();
      while (itMap.hasNext()) {
        currentKey = (String) itMap.next();
        currentValue = (String) map.get(currentKey);
        if (currentValue.equalsIgnoreCase(value)) {
          return currentKey;
        }
      }
    }
    return null;
  }

  /*
   * verifies that a supplied USERDN is in the external USERs subtree
   */
  private boolean checkUserExternal(String userDN) {
    boolean result = false;
    String externalBaseDN = null;
    String _root = null;

    // Creation relative DN "ou=ext" and root "o=org": "uid=a,ou=ext,o=org" is external, while
    // "uid=a,ou=sub,ou=ext,o=org" is not, since only direct children of that subtree match.
    try {
      Name currentDNName = parser.parse(userDN);
      _root = this.dataSource.getRoot(0);
      if (!_root.equalsIgnoreCase("")) {
        _root = "," + _root;
      }
      String relDN = this.dataSource.getCreationRelDn(0);
      // Without a creation relative DN no user counts as external.
      if (relDN == null || relDN.equalsIgnoreCase("")) {
        return result;
      }
      externalBaseDN = this.dataSource.getCreationRelDn(0) + _root;
      Name externalBaseDNName = parser.parse(externalBaseDN);
      //removing the rdn name
      currentDNName.remove(currentDNName.size() - 1);
      if (currentDNName.equals(externalBaseDNName)) {
        result = true;
      }
    } catch (NamingException e) {
      logger.log(
        "ADAPTER: "
        + name
        + " JNDI Exception when parsing user DN "
        + userDN
        + " externalBaseDN "
        + externalBaseDN
        + " _root "
        + _root
        + " System Msg: "
        + e, Logger.MSG_ERR, "checkUserExternal");

    }
    return result;
  }

  /**
   * Escapes all occurance of the SLASH character '/' with a back slash i.e. excape
   * all occurances of "/" with "\/"
   * @param uid
   * @return uid after the SLASH character '/' is escaped with a back slash i.e. "\/"
   */
  protected static String escSlash(String uid) {
    if (uid == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(uid);
    // "cn=a/b" becomes "cn=a\/b"; the index skips the inserted backslash.
    for (int i = 0; i < sb.length(); ++i) {
      if (sb.charAt(i) == '/') {
        sb.insert(i, '\\');
        ++i;
      }
    }
    return sb.toString();
  }

  /**
   * Unescapes all occurances of the SLASH character '/' with a back slash i.e. remove the
   * escape charater from occurance of "\/" i.e. replace all "\/" with "/"
   * @param uid
   * @return uid after removing the escape characer from the SLASH character.
   */
  protected static String unescSlash(String uid) {
    StringBuffer sb = new StringBuffer(uid);
    // "cn=a\/b" becomes "cn=a/b".
    for (int i = 0; i < sb.length() - 1; ++i) {
      if (sb.charAt(i) == '\\' && sb.charAt(i + 1) == '/') {
        sb.deleteCharAt(i);
      }
    }
    return sb.toString();
  }

  /**
   * Escapes all occurances of '\' with another backslash i.e.
   * escape all occurances of the char '\' with "\\".
   * BackSlash is not excaped/esced if it is immediately follwed by a comma
   * @param uid
   * @return uid after excaping/escing backslashes with another backslash i.e. "\\"
   * while ignoring the char '\' which are immediately followed by a comma ',' (escaped already)
   */
  protected static String escBackSlash(String uid) {

    if (uid == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(uid);
    // "a\b\,c" becomes "a\\b\,c": a backslash before a comma is left as it is.
    for (int i = 0; i < sb.length(); ++i) {
      if (sb.charAt(i) == '\\') {

        if (i < sb.length() - 1) {
          if (sb.charAt(i + 1) != ',') {
            sb.insert(i, '\\');
            ++i;
          }
        } else {
          //so ends with '\' and not followed by the ','
          sb.insert(i, '\\');
          ++i;
        }

      }
    }

    return sb.toString();
  }

  /**
   * Escapes all occurances of the COMMA  char ',' with the escape char '\' i.e.
   * excape all occurances of  the char ',' with "\,"
   * @param id
   * @return id after escaping the char ',' with the escape char '\'
   */
  protected static String escComma(String id) {
    if (id == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(id);
    // "a,b" becomes "a\,b".
    for (int i = 0; i < sb.length(); ++i) {
      if (sb.charAt(i) == ',') {
        sb.insert(i, '\\');
        ++i;
      }
    }//for

    return sb.toString();
  }

  /**
   * Unescapes all occurances of the char '\' escaped with another '\' i.e. remove the
   * escape charater from occurance of "\\" i.e. replace all "\\" with "\"
   * @param uid
   * @return uid after removing the escape chaerer from the  "\\"
   */
  protected static String unescBackSlash(String uid) {

    StringBuffer sb = new StringBuffer(uid);
    // "a\\b" becomes "a\b".
    for (int i = 0; i < sb.length() - 1; ++i) {
      if (sb.charAt(i) == '\\' && sb.charAt(i + 1) == '\\') {
        sb.deleteCharAt(i);
      }
    }
    return sb.toString();
  }

  /**
   * Removes the double quotes '"' from the beginning and end of the string
   * when the string both starts and ends with one.
   * @param uid
   * @return uid without the enclosing double quotes
   */
  protected String removeSC(String uid) {
    // Only a string that both starts and ends with a double quote loses them: "\"x\"" becomes "x".
    if (uid.charAt(0) == '"' && uid.charAt(uid.length() - 1) == '"') {
      uid = uid.substring(1, uid.length() - 1);
    }

    return uid;
  }

  /**
   * Unescapes all occurances of the COMMA  char ',' with the escape char '\' i.e. remove the
   * escape charater from occurance of "\," i.e. replace all "\," with ","
   * @param uid
   * @return uid after removing the escape chaerer from the COMMA char ','
   */
  protected static String unescComma(String uid) {

    StringBuffer sb = new StringBuffer(uid);
    // "a\,b" becomes "a,b".
    for (int i = 0; i < sb.length() - 1; ++i) {
      if (sb.charAt(i) == '\\' && sb.charAt(i + 1) == ',') {
        sb.deleteCharAt(i);
      }
    }
    return sb.toString();
  }

  /**
   * Replaces three consecutive backslashes "\\\" with a single '\'
   * (the last characters of the string are not checked)
   * @param id
   * @return id after replacing the triple backslashes with a single '\'
   */
  protected static String unescTwoBackSlash(String id) {
    StringBuffer sb = new StringBuffer(id);

    // "a\\\b" becomes "a\b": the first of three backslashes stays and the next two are deleted.
    for (int i = 0; i < sb.length() - 2; ++i) {

      if (i < sb.length() - 3 && sb.charAt(i) == '\\' && sb.charAt(i + 1) == '\\' && sb.charAt(i + 2) == '\\') {

        sb.deleteCharAt(i + 1);
        sb.deleteCharAt(i + 1);
      }

    }//for

    return sb.toString();
  }

  /**
   * Escapes all occurances of '\' with two more backslashes i.e.
   * replace all occurances of the char '\' with "\\\".
   * BackSlash is not excaped/esced if it is immediately follwed by a comma
   * @param id
   * @return id after escaping backslashes with two more backslashes
   * while ignoring the char '\' which are immediately followed by a comma ',' (escaped already)
   */
  protected static String escTwoBackSlash(String id) {

    StringBuffer sb = new StringBuffer(id);
    int i = 0;
    for (i = 0; i < sb.length(); ++i) {
      // "a\b" becomes "a\\\b"; a backslash before a comma is left alone.
      if (sb.charAt(i) == '\\') {

        if (i < sb.length() - 1) {
          if (sb.charAt(i + 1) != ',') {

            sb.insert(i, '\\');
            sb.insert(i, '\\');
            i += 2; //incrementing the inserted char

          }
        } else {
          sb.insert(i, '\\');
          sb.insert(i, '\\');
          ++i; //incrementing the inserted chars
          ++i; //incrementing the inserted chars
        }

      }
    }
    return sb.toString();

  }

  /**
   * Escapes all occurance of the PARENTHESES char '(' and ')' with  the escape char '\'  i.e.
   * excape all occurances of  the char '(' and ')' with "\(" and "\)"
   * @param id
   * @return id after escaping the char '(' and ')' with "\(" and "\)". Null will be returned
   * when id is null.
   */
  protected static String escParentheses(String id) {
    if (id != null) {
      StringBuffer sb = new StringBuffer(id);
      int i = 0;
      // "f(x)" becomes "f\(x\)": opening parentheses are escaped in the first pass and closing
      // ones in the second.
      for (i = 0; i < sb.length(); ++i) {
        if (sb.charAt(i) == '(') {
          sb.insert(i, '\\');
          ++i;
        }
      }

      for (i = 0; i < sb.length(); ++i) {
        if (sb.charAt(i) == ')') {
          sb.insert(i, '\\');
          ++i;
        }
      }

      return sb.toString();
    }
    return null;
  }

  /**
   * One cached absolute DN with its creation time and lifetime; getDN discards it once expired.
   */
  private class DNCacheEntry {
    private long expirationTime = 0;
    private String distinguishedName = null;
    long timeStamp = 0;
    private String DN_CACHE_LIFE_TIME = "dnCacheLifeTime";
    /**
     * Default lifetime 60000 ms.
     */
    private int DEFAULT_DN_CACHE_LIFE_TIME = 60 * 1000;

    private DNCacheEntry(String value) {
      this.distinguishedName = value;
      this.timeStamp = System.currentTimeMillis();
      //get default exipartion time
      try {

        // The lifetime is read for each new entry, so a property change takes effect for entries
        // created afterwards; a non-number falls into the catch and the default is used.
        String _tmpExTime = Parameters.getProperties().getProperty(DN_CACHE_LIFE_TIME);

        if (_tmpExTime != null) {
          this.expirationTime = Integer.parseInt(_tmpExTime);
        } else {
          this.expirationTime = DEFAULT_DN_CACHE_LIFE_TIME;
        }

      } catch (Exception ex) {
        logger.log("DNCacheEntry: Could not get default expiration time of dn_cache", Logger.MSG_INFO);
        this.expirationTime = DEFAULT_DN_CACHE_LIFE_TIME;
      }
    }

    private boolean expired() {
      // Created at time t with lifetime 60000 ms: still valid at t + 59999 and expired from t +
      // 60000 on.
      if ((System.currentTimeMillis() - timeStamp) < expirationTime) {
        return false;
      } else {
        return true;
      }
    }

    private String getEntryValue() {
      return this.distinguishedName;
    }
  }//DNCacheEntry class 

  public String trimName(String name) {
    try {
      Name _name = this.parser.parse(name);
      // getSuffix(0) returns the whole name, so the result is the input as reformatted by the
      // parser; a parse failure returns the input unchanged.
      return _name.getSuffix(0).toString();
    } catch (Exception e) {
      logger.log("exception when parsing a distinguished name " + name + " Error :" + e.getMessage());
    }
    return name;
  }}
