/*
 * Runs export and import of portal content packages. Export merges configured, package and caller
 * options, expands the requested objects (whole folders and personalization trees) into one list
 * keyed by URL, locks them and hands them to an ExportRunner. Import reads the package descriptor
 * into sorted import objects, picks a file or stream import strategy and an overwrite mode, opens
 * a change-recording operation, locks the objects and hands them to an ImportRunner. Each runner
 * either runs in the caller's thread (SYNC_EXECUTIONMODE) or in a started worker thread; in the
 * second case its client status wrapper is cached in a weak map, which getTransportStatus checks
 * before looking up persisted status. deployArchive and deploy route archives through
 * importPackage synchronously as the service user.
 */
package com.torberel.portal.transport.app;

import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.sap.portal.pcd.cr.TextLocalePair;
import com.sap.tc.pcd.deployment.IDeployItem;
import com.sap.tc.pcd.deployment.IDeploymentProcessor;
import com.sap.tc.pcd.deployment.IDeploymentResult;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdGlContext;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.pcd.gl.pers.PcdPersURLContext;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.transport.EptEntry;
import com.torberel.portal.transport.EptStream;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Each instance holds the status cache, the transport application configuration and the
 * sort-number handler registry, which are shared by every export, import and deploy call made on
 * it.
 */
@SuppressWarnings("unchecked")
public class TransportProcessorImpl implements ITransportProcessor, IExtendedTransportProcessor, IDeploymentProcessor, IPackageFileConstants
{
    /** The prefix of the ID of an import job */
    private static final String IMPORT_ID_PREFIX = "IMPORT-";

    /** The prefix of the ID of an export job */
    private static final String EXPORT_ID_PREFIX = "EXPORT-";
    
    public static final String SERVICE_USER = "com.torberel.portal.transport.app.ServiceUser";
    
    public static final String REPORT_ROOT_CTXT = "/application_data/com.sap.portal.pcd.transportapplication/reports";

    /** Internal constant. Used to disable Namespace protection */
    public static final String NAMESPACE_PROTECTION_ACTIVE = "NAMESPACE_PROTECTION_ACTIVE";

    private static final String TRANSPORT_THREAD_NAME = "TRANSPORT_THREAD"; // name of the worker thread for a transport
    
    public static final String JARM_REQ_NAME = "EP:PP:TRANS";

    /**
     * Vendor IDs for which deployArchive switches namespace protection off; for any other vendor
     * that option is left untouched.
     */
    private static final Set<String> ALLOWED_VENDORS = new HashSet<String>();
    
	static
	{
		ALLOWED_VENDORS.add("sap.com");
	}

    /**
     * Gives the order in which openPackageFile returns the package's import objects, and so the
     * order the import list is processed in.
     */
    private static final SortOrderComparator SORT_ORDER_COMPARATOR = new SortOrderComparator();

    private static final String TA_ROOT_CTXT = "/application_data/com.sap.portal.pcd.transportapplication";

    /**
     * Prefix for exception messages; several call sites append the method name directly, without a
     * space.
     */
    private static final String CLASSNAME = "[" + TransportProcessorImpl.class.getName() + "]";

    private static ILogger logger = Logger.getLogger(TransportProcessorImpl.class.getName());

    /**
     * Pattern month, day, hour, minute, second, millisecond, used as the readable part of every
     * transport ID.
     */
    private static final DateFormat ID_DATEFORMAT = new SimpleDateFormat("MMdd_HHmmss_SSS");

    /**
     * Supplies the random hex suffix that keeps two IDs created in the same millisecond apart.
     */
    private static final Random RANDOM = new Random();

    /** Cache of the ITransportStatus objects of running transport processes, keyed by status ID. */
    private WeakHashMap<String, ITransportStatus> transportStatusMap = null;

    /**
     * Created once in the constructor; provides the temp directory, the clean-temp-dir flag,
     * default option values and the protected-object check.
     */
    private TransportApplicationConfiguration taConfig;

	/**
	 * Filled by registerTransportSortNumberHandler and read on export when the transport order
	 * option names a handler.
	 */
	private Map<String, ITransportSortNumberHandler> registeredSortNumberHandlers = new HashMap<String, ITransportSortNumberHandler>();

    /**
     * Used to build schema attributes and to recreate the schema entries in updatePcdSchema.
     */
    protected static final IPcdUtils PCDUTILS = PcdAccess.getPcdUtils();
    
    /**************************************** Constructor and initialization and Logging **************************************/
    /**
     * Creates the status cache and the transport application configuration.
     */
    public TransportProcessorImpl(IConfigurationService configService)
    {
        transportStatusMap = new WeakHashMap<String, ITransportStatus>();

        taConfig = new TransportApplicationConfiguration(configService);

    }

    /********************************************** Export Methods *************************************************************/

	/**
	 * Exports the list.
	 * @deprecated Use exportList (List, String, Hashtable, String, ITransportObjectAdapterFactory)
	 */
	@Deprecated
	public ITransportStatus exportList(List aTransportList, String aDestination, Hashtable exportOptions) throws TransportApplicationException
	{
        return exportList(aTransportList, aDestination, exportOptions, null);
	}

	/*
	 * @see ITransportProcessor#exportList(List, String, Hashtable, String)
	 */
	public ITransportStatus exportList(List aTransportList, String aDestination, Hashtable theExportOptions, String aPackageUrl, ITransportObjectAdapterFactory transportObjectAdapterFactory) throws TransportApplicationException
	{        
        File destinationDirFile = null; // destination directory in non-ZIP mode, destination file otherwise
        File objectsDirFile = null; // directory where objects find their entries (identical to destinationDirFile in non-ZIP mode)
        boolean successFileOp = false; // indicates whether some file operation was successful
        // Yields IDs such as EXPORT-0315_142530_123_1f3a9c..., also used as the name of the
        // staging subdirectory below.
        String transportId = EXPORT_ID_PREFIX + createTransportId();
        Hashtable newExportOptions = null;
        
        // Options are merged first because the package format chosen below is read from the merged
        // table, which may take it from configuration or from the package.
        newExportOptions = mergeTransportOptions(theExportOptions, aPackageUrl);

		// The configured temp root is checked and created by getTempDirFile; each export then gets
		// its own subdirectory named after the transport ID.
		File tempDirFile = getTempDirFile(getTransportApplicationConfigurationImpl().getTempDir());
		tempDirFile = new File(tempDirFile, transportId);

        successFileOp = false;
	    try
	    {
	        // mkdir creates only this last level and returns false if it already exists, which the
	        // random part of the ID makes unlikely; the parent was ensured above.
	        successFileOp = tempDirFile.mkdir();
	    }
	    catch (Exception ex)
	    {
            throw new TransportApplicationException(CLASSNAME + "exportList: failed to create temporary dir " + tempDirFile, ex);
	    }

        if (!successFileOp)
        {
            throw new TransportApplicationException(CLASSNAME + "exportList: failed to create temporary dir " + tempDirFile);
        }

        // The discrete format writes objects into the directory aDestination; any other value,
        // absent included, treats aDestination as a single package file and stages objects in the
        // temp subdirectory.
        if ("VAL_PACKAGEFORMAT_DISCRETE".equals(newExportOptions.get("KEY_PACKAGEFORMAT")))
        {
            objectsDirFile = new File(aDestination);
            if (!objectsDirFile.exists())
            {
                try
                {
                    objectsDirFile.mkdirs();
                }
                catch (Exception ex)
                {
                    throw new TransportApplicationException(CLASSNAME + "exportList: failed to create destination directory " + aDestination, ex);
                }
            } else
            {
                // An existing non-directory path cannot take discrete output, so the export stops
                // before anything is written.
                if (!objectsDirFile.isDirectory())
                {
                    throw new TransportApplicationException(CLASSNAME + "exportList: destination " + aDestination + " must be a directory in Non-ZIP mode");
                }
            }
            destinationDirFile = objectsDirFile;
        } else
        {
            // In package-file mode objects are staged in the temp subdirectory while aDestination
            // names the file to produce.
            objectsDirFile = tempDirFile;
            destinationDirFile = new File(aDestination);
            if (destinationDirFile.exists())
            {
            // An existing destination file is overwritten later, so it must be writable now.
            if (!destinationDirFile.canWrite())
            {
                TransportApplicationException taEx = new TransportApplicationException(CLASSNAME + "exportList failed: " + "destination file " + 
                        destinationDirFile + " is read-only.");
                if (logger.isDebug())
                {
                    logger.throwing("exportList()", taEx);
                }
                throw taEx;
            }
            } else
            {
                // A missing parent directory chain is created; a false result from mkdirs is
                // treated like an exception.
                if (!destinationDirFile.getParentFile().exists())
                {
                    // Create destination directory
                    successFileOp = false;
                    try
                    {
                        successFileOp = destinationDirFile.getParentFile().mkdirs();
                    }
                    catch (Exception ex)
                    {
                        TransportApplicationException taEx = new TransportApplicationException(CLASSNAME + "exportList: " + 
                        "failed to create destination directory for file " + destinationDirFile, ex);
                        if (logger.isDebug())
                        {
                            logger.throwing("exportList()", taEx);
                        }
                        throw taEx;
                    }   

                    if (!successFileOp)
                    {
                        TransportApplicationException taEx = new TransportApplicationException(CLASSNAME + "exportList: " + 
                        "failed to create destination directory " + destinationDirFile.getParent());
                        if (logger.isDebug())
                        {
                            logger.throwing("exportList()", taEx);
                        }
                        throw taEx;
                    }
                } else
                {
                    // The parent exists but is a file, so the package file cannot be created under
                    // it.
                    if (!destinationDirFile.getParentFile().isDirectory())
                    {
                        TransportApplicationException taEx = new TransportApplicationException(CLASSNAME + "exportList: " + 
                        "failed to create destination directory for file " + destinationDirFile + "; parent must be a directory.");
                        if (logger.isDebug())
                        {
                            logger.throwing("exportList()", taEx);
                        }
                        throw taEx;
                    }
                }
            }
        }
        
        OutputStream os;
        try
        {
            // The stream is passed to the shared export worker; this method does not close it.
            os = new FileOutputStream(aDestination);
        }
        catch (FileNotFoundException e)
        {
            throw new TransportApplicationException(
                    CLASSNAME + "exportList: " + "failed to create a FileOutputStream for file " + aDestination, e);
        }

        // The already merged options and the generated ID are handed on, so the options are not
        // merged a second time.
        return exportList(aTransportList, os, newExportOptions, transportObjectAdapterFactory, transportId, aPackageUrl);
    }

    /*
     * @see ITransportProcessor#exportList(List, OutputStream, Hashtable, String)
     */
    public ITransportStatus exportList(List aTransportList, OutputStream os, Hashtable theExportOptions, String packageUrl, ITransportObjectAdapterFactory transportObjectAdapterFactory) 
    throws TransportApplicationException
    {
        // Stream exports get their own ID; there is no temp subdirectory in this path.
        String transportId = EXPORT_ID_PREFIX + createTransportId();
        Hashtable newExportOptions = null;

        newExportOptions = mergeTransportOptions(theExportOptions, packageUrl);
        
        return exportList(aTransportList, os, newExportOptions, transportObjectAdapterFactory, transportId, packageUrl);
    }
    
    /*
     * Utility method for common work in export methods. The "newExportOptions" includes all non-standard export options.
     */
    private ITransportStatus exportList(List aTransportList, OutputStream os, Hashtable newExportOptions, ITransportObjectAdapterFactory transportObjectAdapterFactory, String transportId, String transportPackUrl) 
    throws TransportApplicationException
    {
    	// The security principal names the lock owner; without it the export fails before the
    	// transport service is fetched or anything is locked.
    	Object userObject = newExportOptions.get(Context.SECURITY_PRINCIPAL);
    	String userId;
    	if (null != userObject) { 
    		userId = TransportProcessorUtils.getUserName(userObject);
    	}
    	else {
    		throw new TransportApplicationException("Failed to lock objects for transport: user is null");
    	}
        // get Transport
        ITransport objectTransport = null;
        try
        {
            // getBasicTransport wraps every failure in a RuntimeException, which is caught here
            // and turned into a TransportApplicationException.
            objectTransport = getBasicTransport();
        }
        catch (Exception ex)
        {
            throw new TransportApplicationException(CLASSNAME + " " + "exportList: failed to get low-level transportservice", ex);
        }    
        if (objectTransport == null)
        {
            throw new TransportApplicationException(CLASSNAME + " " + "exportList: failed to get low-level transportservice");
        }
        
        ITransportSortNumberHandler transportSortNumberHandler = null;
        // A null or empty handler name means no handler; a non-empty name that is not registered
        // ends the export, e.g. "myOrder" with no registration throws "Transport sort order
        // handler myOrder not found".
        if (newExportOptions.containsKey("com.sap.portal.transport.transport_order") )
        {
        	String handlerName = (String)newExportOptions.get("com.sap.portal.transport.transport_order");
			if (null != handlerName && ! "".equals(handlerName)) {
				transportSortNumberHandler = getTransportSortNumberHandler(handlerName);
				if (null == transportSortNumberHandler) {
					throw new TransportApplicationException("Transport sort order handler " + handlerName + " not found");
				}
			}
        } 
        
        // Items that are already IExportObject are kept as they are; every other item is wrapped
        // with the merged options so it carries the same environment.
        List<IExportObject> expoertObjectList = new ArrayList<IExportObject>(); 
        Iterator<ITransportObject> it = aTransportList.iterator(); 
        while (it.hasNext()) {
            ITransportObject listItem = it.next();
            IExportObject exportObj = null;
            if (listItem instanceof IExportObject) {
                exportObj = (IExportObject) listItem;
            }
            else {
                exportObj = new ExportObject(listItem.getObjectUrl(), newExportOptions);
            }
            expoertObjectList.add(exportObj);
        }
        
        // Expands folders and personalization trees and collapses duplicates by object URL before
        // anything is locked.
        List<? extends ITransportObject> fullExportList = getAllObjects(expoertObjectList, newExportOptions);
        
        try
        {
        	
        	
            // The runner is built before locking so its status and status ID exist when the status
            // is cached and returned.
            ExportRunner runner = new ExportRunner(objectTransport, fullExportList, os, newExportOptions, transportId, getServiceUser(), transportSortNumberHandler);
            
            ITransportStatus status = null;
            
        	String sessionID = (String) newExportOptions.get("sessionID");
        	String executionMode = (String) newExportOptions.get("EXECUTIONMODE");
        	boolean shouldLock = shouldLock(newExportOptions);
            // Synchronous mode returns the runner's own status after run has finished; any other
            // or missing mode runs asynchronously.
            if (executionMode != null && "SYNC_EXECUTIONMODE".equals(executionMode)) {
            	status = runner.getStatus();
            	
            	if (shouldLock)
            	{
            	    if ( sessionID != null )
            	    {
            	        // With a session, locks are taken under the session ID together with the
            	        // package URL, and that URL is handed to the runner via
            	        // setExcludedLockRelease.
            	        TransportProcessorUtils.setAllLocks(fullExportList, userId, sessionID, transportObjectAdapterFactory, null, transportPackUrl);
            	        runner.setExcludedLockRelease(transportPackUrl);
            	    }
            	    else
            	    {
                	// Without a session, the transport ID itself is the lock key and no package
                	// URL is passed.
                	TransportProcessorUtils.setAllLocks(fullExportList, userId, transportId, transportObjectAdapterFactory, null, null);
            	    }
            	} 
                runner.run();
            } else {
            	// The wrapper is cached before the thread starts, so getTransportStatus can find
            	// it as soon as this method returns.
            	status = new ClientTransportStatusImpl(runner.getStatus());
            	putTransportStatus(runner.getStatusId(), status);
            	if (shouldLock)
            	{
            	    if ( sessionID != null )
            	    {
            		TransportProcessorUtils.setAllLocks(fullExportList, userId, sessionID, transportObjectAdapterFactory, null, transportPackUrl);
            		runner.setExcludedLockRelease(transportPackUrl);
            	    }
            	    else
            	    {
                    TransportProcessorUtils.setAllLocks(fullExportList, userId, transportId, transportObjectAdapterFactory, null, null);
            	    }
            	} 
                // The thread starts only after all locks are set, so the runner never works on
                // unlocked objects.
                runThread(transportId, "Execution_Thread_Of_Export", runner);
            }
            
            return status;
        }
        catch (TransportApplicationException taEx)
        {
            // Already typed failures pass through unchanged; any other exception is wrapped with
            // the message "Export failed:".
            throw taEx;
        }
        catch (Exception ex)
        {
            throw new TransportApplicationException("Export failed:", ex);
        }
    }

    /**
     * Locking is on by default; only the value Boolean.TRUE under the disable key turns it off, so
     * the string "true" still locks.
     */
    private boolean shouldLock(Hashtable options)
	{
    	boolean shouldLock = true;
        if ( options.containsKey("com.sap.portal.pcd.gl.transport.disableLocking") ) {
        	shouldLock = !Boolean.TRUE.equals(options.get("com.sap.portal.pcd.gl.transport.disableLocking"));
        }
        return shouldLock;
	}

	/**
     * Retrieves all the objects found in a folder.
     * 
     * This operation will create a Map with all objects found in the folders that are going to be exported.
     * The key for the map is the object URL of the object.
     * Folders that cannot be read are skipped.
     * 
     * @param transportList
     * @param options
     */
    private List<? extends ITransportObject> getAllObjects( List<IExportObject> transportList, Hashtable<String,Object> options )
    {
    		// Keyed by object URL: a later put for the same URL replaces the earlier one, so an
    		// object found inside an expanded folder replaces an explicitly listed entry with that
    		// URL.
    		Map<String, IExportObject> allObjects = new HashMap<String, IExportObject>(transportList.size());
    		
	    	for (Iterator<IExportObject> itrTransport = transportList.iterator(); 
	    		 itrTransport.hasNext(); ) {
	    		IExportObject item = itrTransport.next();
	    		String objectUrl = item.getObjectUrl();
	    		
	    		allObjects.put(objectUrl, item);
	    		
	    		// For a personalization URL the text after the prefix is the user name; that
	    		// user's tree (tree ID 3) is added and any naming failure is ignored, leaving only
	    		// the item itself.
	    		if ( objectUrl.startsWith(PcdPersURLContext.PCDPERS_SCHEMA_PREFIX)) {
                    String shortUserName = objectUrl.substring(PcdPersURLContext.PCDPERS_SCHEMA_PREFIX.length());
                    try
                    {
                        allObjects.putAll(getEntireFolder(shortUserName, 3, false, options));
                    }
                    catch (NamingException e)
                    {
                    }
                }
	    		
                // This check comes after the personalization expansion, so that expansion happens
                // even when folder expansion is switched off or the item is not flagged for
                // entire-folder export.
                Boolean alreadySync = (Boolean) options.get("resolve_synch_folders");
                if ( (alreadySync != null && alreadySync.booleanValue() == true) || item.getIsExportEntireFolder() == false)
                	continue;

                try
                {
                	// Tree 1 with failOnNotFound true; a lookup or search failure is caught and
                	// the item stays in the list on its own.
                	allObjects.putAll(getEntireFolder(objectUrl, 1, true, options));
                }
                catch (NamingException e)
                {
                	continue;
                }
	    	}
	    		    	
	    	// The result follows HashMap iteration order, not the order of the input list.
	    	List<ITransportObject> returnValue = new ArrayList<ITransportObject>(allObjects.size());
	    	for (IExportObject exportObject : allObjects.values()) {
	    		returnValue.add(exportObject);
	    	}
	    	
	    	return returnValue;
    }
    
    /**
     * Returns a map of IExportObject for the objects found in a PCD folder. This operation 
     * will retrieve the objects using an initial context pointing to a PcdGlContext retrieved
     * by using folderUrl as key to perform the initial context lookup.
     * 
     * The treeId determines how the folderUrl is used for looking up the actual object
     * (1 and 2: PCD tree, 3: personalization tree of the principal given by folderUrl).
     * 
     * The key of the map is the object URL of the object.
     * 
     * @param folderUrl
     * @param treeId
     * @param failOnNotFound
     * @param options
     * @throws NamingException
     */
    private Map<String,IExportObject> getEntireFolder(String folderUrl, int treeId, boolean failOnNotFound, Hashtable<String,Object> options) throws NamingException {
    		// The options are copied (Hashtable.clone is shallow), so the keys added below do not
    		// reach the caller's table.
    		Hashtable<String,Object> env = null;
    		if ( options == null )
    			env = new Hashtable<String,Object>();
    		else
    			env = (Hashtable<String,Object>) options.clone();
    		
    		env.put("com.sap.portal.jndi.requested_aspect", "aspect_transport");
    		// A caller-supplied factory wins; tree IDs 1 and 2 use the PCD factory, 3 the
    		// personalization root factory, and any other ID leaves the key unset.
    		if ( ! env.containsKey("java.naming.factory.initial") ) {
        		switch ( treeId ) {
        			case 1:
        			case 2: 
        				env.put("java.naming.factory.initial","com.torberel.portal.pcd.gl.PcdInitialContextFactory");
        				break;
        			case 3: 
        				env.put("java.naming.factory.initial","com.torberel.portal.pcd.gl.ucd.UcdRootInitialContextFactory");
        				break;
        		}
        	}

    		if (treeId == 3)
            {
                // For tree 3 folderUrl is a principal ID, and that principal's user-management
                // object replaces any security principal from the options.
                IPortalPrincipal principal = Pcd.getInstance().getPrincipalFactory().getPrincipalById(folderUrl);
                env.put(Context.SECURITY_PRINCIPAL, principal.getUmObject());
            }

    		HashMap<String,IExportObject> newObjects = new HashMap<String,IExportObject>();
    		Context initialCtx;
    		PcdGlContext ctx;
    		try {
    			initialCtx = new InitialContext(env);
                if (treeId == 3)
                {
                    // The encoded principal ID is the name looked up; the looked-up root context
                    // is itself added as an export object under its access URL.
                    String encodedPath = PcdPersObjectFactory.encodePrincipalId(folderUrl);
                    ctx = (PcdGlContext) initialCtx.lookup(encodedPath);
                    String objectUrl = ctx.getAccessUrl();                    
                    IExportObject exportObject = new ExportObject(objectUrl, ctx.getObjectClass(null, ""), env);
                    newObjects.put(objectUrl, exportObject);
                }
                else
                {
                    ctx = (PcdGlContext) initialCtx.lookup(folderUrl);
                }
    		}
    		catch (NamingException e) {
    			// With failOnNotFound false the map is returned as filled so far, which is
    			// normally empty; otherwise the failure is logged at info level and rethrown.
    			if ( ! failOnNotFound )
    				return newObjects;
    			
    			if ( logger.isInfo() ) {
    				logger.info("Error while trying to add export objects from a folder");
    			}
    			throw e;
    		}
    		
			try {
				// Search failures are logged and rethrown whatever failOnNotFound says.
				addEntireSyncFolderToMap(ctx, env, newObjects);
				return newObjects;
			} catch (NamingException e) {
    			if ( logger.isInfo() ) {
    				logger.info("Error while trying to add export objects from a folder");
    			}
				throw e;
			}
    }
    
    private void addEntireSyncFolderToMap(PcdGlContext folderContext, Hashtable<String,Object> env, Map<String,IExportObject> newObjects ) throws NamingException 
    {    	
    	// Only names and class names are requested (no object returns); the filter matches every
    	// entry that has an object class attribute.
    	PcdSearchControls cons = new PcdSearchControls();
		cons.setReturningObjFlag(false);
		cons.setSearchScope(3);
		NamingEnumeration<SearchResult> ne = folderContext.search("", "(com.sap.portal.pcd.gl.ObjectClass=*)", cons);
		while ( ne.hasMore() ) {
			SearchResult obj = ne.next();
			// Names are made non-relative so they can be compared with the folder's name in the
			// namespace and used as object URLs.
			obj.setRelative(false);
			// The search can return the folder itself; it is skipped so only its contents are
			// added.
			if ( obj.getName().equals(folderContext.getNameInNamespace()) )
				continue;
			// The class name of the search result becomes the object type; all entries share the
			// same environment table.
			ExportObject tli = new ExportObject(obj.getName(),obj.getClassName(), env);			
			newObjects.put(obj.getName(), tli);
		}
    }

	/*
	 * @see ITransportProcessor#openPackageFile(String, Hashtable)
	 */
	public IPackageFile openPackageFile(String aPackageFileName, Hashtable theOptions) throws TransportApplicationException
	{
		// Read package descriptor from epa file
		EpaFile epaFile = null;
		try 
		{
			// The archive is opened only to read its descriptor; the finally block closes it on
			// success and failure alike, and a failed close is only logged.
			epaFile = new EpaFile(new File(aPackageFileName));
			PackageDescriptorHandler packageDescriptor = epaFile.getPackageDescriptor();
			return openPackageFile(packageDescriptor);
		} 
		catch (IOException ioEx) 
		{
			// Only IOException is converted here; the error is logged through throwing before it
			// is raised.
			TransportApplicationException taEx = new TransportApplicationException(CLASSNAME + ".openPackageFile(): failed to read file " + aPackageFileName, ioEx);
			logger.throwing("openPackageFile()", taEx);
			throw taEx;
		}
		finally 
		{
			if (epaFile != null) 
			{
				try 
				{
					epaFile.close();
				}
				catch (IOException ioEx) 
				{
					if (logger.isWarning()) 
					{
						logger.warning("openPackageFile(): failed to close file " + aPackageFileName, ioEx);
					}
				}
			}
		}
	}

	/*
	 * @see ITransportProcessor#openPackageFile(EptStream, Hashtable)
	 */
	public IPackageFile openPackageFile(EptStream eptStream, Hashtable theOptions) throws TransportApplicationException 
	{
		// Read package descriptor from ept stream
		try 
		{
			// The descriptor is read from the stream without closing it, because
			// importPackage(InputStream) passes the same EptStream on to the import.
			EptEntry packageEptEntry = eptStream.getEntry("PACKAGE-INF/package.xml");
			InputStream packageDescriptorInputStream = eptStream.getInputStream(packageEptEntry);
			PackageDescriptorHandler packageDescriptor = new PackageDescriptorHandler();
			packageDescriptor.read(packageDescriptorInputStream);
			return openPackageFile(packageDescriptor);
		} 
		catch (IOException ioEx) 
		{
			TransportApplicationException taEx = new TransportApplicationException(CLASSNAME + ".openPackageFile(): failed to read stream", ioEx);
			logger.throwing("openPackageFile()", taEx);
			throw taEx;
		}
	}

	private IPackageFile openPackageFile(PackageDescriptorHandler packageDescriptor)
	{
		// Each descriptor entry becomes one ImportObject; the list is pre-sized to the entry
		// count.
		List<IPackageEntry> packageEntryList = packageDescriptor.getEntries();
		List<IImportObject> importList = new ArrayList<IImportObject>(packageEntryList.size());

		Iterator<IPackageEntry> it = packageEntryList.iterator();
		while (it.hasNext())
		{
			IPackageEntry packageEntry = it.next();

			ImportObject listItem = new ImportObject(packageEntry);
			// The configuration decides per object URL whether the entry is protected.
			listItem.setProtected(getTransportApplicationConfiguration().isProtectedObject(packageEntry.getObjectUrl()));

			importList.add(listItem);
		}

		// Sorted in place, so the list returned to callers is already in import order.
		Collections.sort(importList, SORT_ORDER_COMPARATOR);

		// Only the known package properties are copied; the DC-Name, DC-Vendor, DC-Location and
		// DC-Counter entries are stored under the transport application's own keys.
		Hashtable<String,Object> properties = new Hashtable<String,Object>();
		
		Properties epaProperties = packageDescriptor.getPackageProperties();
		
		String property = epaProperties.getProperty("com.sap.portal.transport.app.package_url");
		if (property != null)
		{
			properties.put("com.sap.portal.transport.app.package_url",property);
		}
		
		property = epaProperties.getProperty("com.sap.portal.transport.transport_mode");
		if (property != null)
		{
			properties.put("com.sap.portal.transport.transport_mode",property);
		}
		
		property = epaProperties.getProperty("com.sap.portal.transport.app.changelist_id");
		if (property != null)
		{
			properties.put("com.sap.portal.transport.app.changelist_id",property);
		}
		
		property = epaProperties.getProperty("com.sap.portal.transport.transport_locales");
		if (property != null)
		{
			// A value such as "en, de_DE" gives two tokens, each trimmed and parsed into a Locale.
			StringTokenizer st = new StringTokenizer(property, ",");
			// The array is sized by countTokens before the loop consumes tokens, so its length
			// matches the number of locales written.
			Locale[] locales = new Locale[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens() )
			{
				String token = st.nextToken().trim();
				locales[i++] = TransportProcessorUtils.parseLocale(token);
			}		
			properties.put("com.sap.portal.transport.transport_locales",locales);
		}

		property = epaProperties.getProperty("DC-Name");
		if (property != null)
		{
		    properties.put("com.sap.portal.transport.app.dc_name",property);
		}

		property = epaProperties.getProperty("DC-Vendor");
		if (property != null)
		{
		    properties.put("com.sap.portal.transport.app.dc_vendor",property);
		}

		property = epaProperties.getProperty("DC-Location");
		if (property != null)
		{
		    properties.put("com.sap.portal.transport.app.dc_location",property);
		}
		
		property = epaProperties.getProperty("DC-Counter"); 
		if (property != null)
		{
		    properties.put("com.sap.portal.transport.app.dc_counter",property);
		}
		
		// The value is trimmed and mapped to a mode; an unknown string falls back to NO_OVERWRITE,
		// and the mode's string form is stored under the overwrite option key.
		property = epaProperties.getProperty("overwrite"); 
		if (property != null)
		{
			String trimmedProperty = property.trim();
			IImportDescriptor.OverwriteMode mode = IImportDescriptor.OverwriteMode.getOverwriteModeByString(trimmedProperty);
		    if (mode == null) 
		    {
		    	mode = IImportDescriptor.OverwriteMode.NO_OVERWRITE;
		    }
		    properties.put("KEY_OVERWRITE_BEHAVIOUR",mode.toString());
		}

		// The returned object hands back the same list and table on every call, so changes by a
		// caller are seen by later callers.
		return new IPackageFile()
		{
            

            public List<IImportObject> getObjectList()
            {
                return importList;
            }

            public Hashtable<String, Object> getProperties()
            {
                return properties;
            }
		};
	}
	
    /*
     * @see ITransportProcessor#importPackage(String, Hashtable)
     */
    public ITransportStatus importPackage(String packageFileName, Hashtable importOptions, ITransportObjectAdapterFactory transportObjectAdapterFactory) 
    throws TransportApplicationException
    {
        // Package properties go in first and caller options second, so on a shared key (for
        // example the overwrite behaviour) the caller's value wins.
        Hashtable usedImportOptions = new Hashtable();
        
        IPackageFile packageFile = openPackageFile(packageFileName, importOptions);
        
        Hashtable<String, ?> packageProperties = packageFile.getProperties();
        if (packageProperties != null)
        {
        	usedImportOptions.putAll(packageProperties);
		}
        
        usedImportOptions.putAll(importOptions);
        
    	// Only the file name is passed on; the file import strategy works from the file again,
    	// independently of the descriptor read above.
    	return importList(packageFileName, packageFile.getObjectList(), usedImportOptions, transportObjectAdapterFactory);
    }
    
    public ITransportStatus importPackage(InputStream packageStream, Hashtable importOptions, ITransportObjectAdapterFactory transportObjectAdapterFactory) 
    throws TransportApplicationException
    {
        Hashtable usedImportOptions = new Hashtable();
        
        // The same EptStream is used for the descriptor read and for the import that follows.
        EptStream eptStream = new EptStream(new ZipInputStream(packageStream));
        IPackageFile packageFile = openPackageFile(eptStream, importOptions);
        
        Hashtable<String, ?> packageProperties = packageFile.getProperties();
        if (packageProperties != null)
        {
        	usedImportOptions.putAll(packageProperties);
		}
        
        usedImportOptions.putAll(importOptions);
        
    	return importList(eptStream, packageFile.getObjectList(), usedImportOptions, transportObjectAdapterFactory);
    }
    
    /**
     * Utility method that offers chaining of logical steps for the import.
     */
    public ITransportStatus importList(String aPackageFileName, List anImportList, Hashtable theImportOptions, ITransportObjectAdapterFactory transportObjectAdapterFactory) 
    throws TransportApplicationException
    {
        // IDs here look like IMPORT-0315_142530_123_ followed by the hex suffix.
        String transportId = IMPORT_ID_PREFIX + createTransportId();

        ITransport objectTransport = getTransport();
        
        // Merged without a package URL: configured defaults first, then the given options, and the
        // transport mode is normalized.
        Hashtable importOptions = mergeTransportOptions(theImportOptions);
        
        // getOverwriteMode may add the overwrite option from the global configuration, so it runs
        // on the merged table before the strategy receives it.
        boolean isOverwriteMode = getOverwriteMode(importOptions);
        // The file strategy gets the temp directory and clean-up flag from the configuration along
        // with the transport service and options.
        IImportStrategy importStrategy = new FileImportStrategy(aPackageFileName, transportId, 
                getTransportApplicationConfigurationImpl().getTempDir(), 
                getTransportApplicationConfigurationImpl().isCleanTempDir(), objectTransport, importOptions, isOverwriteMode);
        
        return importList(importStrategy, anImportList, importOptions, transportObjectAdapterFactory, transportId);
    }

    private ITransportStatus importList(IImportStrategy importStrategy, List anImportList, Hashtable theImportOptions, ITransportObjectAdapterFactory transportObjectAdapterFactory, String transportId)
    throws TransportApplicationException
    {
        // A set import lock refuses the import before any option is read or any object locked.
        if (isImportLocked())
        {
            throw new TransportApplicationException(CLASSNAME + " importList: imports are locked.");
        }
    	// The security principal names the lock owner; without it the import fails before anything
    	// changes.
    	Object userObject = theImportOptions.get(Context.SECURITY_PRINCIPAL);
    	String userId;
        if (null != userObject) { 
        	userId = TransportProcessorUtils.getUserName(userObject);
        } else {
        	throw new TransportApplicationException("Failed to lock objects for import: user is null");
        }
        // The principal is also stored under the reporting key so the runner can attribute the
        // import.
        theImportOptions.put("com.torberel.portal.pcd.gl.reporting_principal",userObject);
        Context ctx;
        try
		{
			// The strategy's toString becomes the English description of the change operation, and
			// its ID is stored in the options for the runner.
			ctx = new InitialContext();
			IAccessToAdminFunctions pcdAdminAccess =           
				(IAccessToAdminFunctions) 
					ctx.lookup("com.sap.tc.pcd.gl.srv");
			IChangeRecordingProxy crp = (IChangeRecordingProxy) pcdAdminAccess.getChangeRecordingProxy();
			String operationId = crp.getChangeRecordingSession(userObject, Locale.ENGLISH)
					.createChangeOperation(new TextLocalePair[] { new TextLocalePair(importStrategy.toString(), Locale.ENGLISH)});
			theImportOptions.put("com.sap.portal.pcd.cr.changeOperationId", operationId);
		}
		catch (NamingException e)
		{			
			// A naming failure only prints the stack trace; the import continues with no change
			// operation ID in the options.
			e.printStackTrace();
		}
        try 
        {        	
			ITransportStatus status = null;
	
            ImportRunner runner = new ImportRunner(anImportList, theImportOptions, importStrategy, transportId, getServiceUser());
        
            // In overwrite mode locks are taken with forceTakeLock set; otherwise the locking
            // options stay null.
            Hashtable lockingOptions = null;
            if (importStrategy.getIsOverwriteMode())
            {
                lockingOptions = new Hashtable(1);
                lockingOptions.put("com.torberel.portal.transport.forceTakeLock", Boolean.TRUE);
            }
            String executionMode = (String) theImportOptions.get("EXECUTIONMODE");
          	boolean shouldLock = shouldLock(theImportOptions);
            // Synchronous mode returns the runner's own status after run has finished; otherwise a
            // cached wrapper is returned and the runner moves to a worker thread.
            if (executionMode != null && "SYNC_EXECUTIONMODE".equals(executionMode)) {
            	status = runner.getStatus();
            	if (shouldLock)
            	{
            	    TransportProcessorUtils.setAllLocks(anImportList, userId, transportId, transportObjectAdapterFactory, lockingOptions, null);
            	}
                runner.run();
            } else {
            	status = new ClientTransportStatusImpl(runner.getStatus());
            	putTransportStatus(runner.getStatusId(), status);
            	if (shouldLock)
            	{
                	TransportProcessorUtils.setAllLocks(anImportList, userId, transportId, transportObjectAdapterFactory, lockingOptions, null);
            	}
                // As on export, the thread starts only after locking and after the wrapper has
                // been cached.
                runThread(transportId, "Execution_Thread_Of_Import", runner);
            }

            return status;
        }
        catch (TransportApplicationException taEx)
        {
            throw taEx;
        }
        catch (Exception ex)
        {
            throw new TransportApplicationException("Import failed:", ex);
        }
    }

    private static void runThread(String transportId, String prefixName, Runnable runner)
    {
    	// Every transport thread runs under the common name; the description reads, for example,
    	// "Execution_Thread_Of_Import: T-IMPORT-0315_142530_123_1f3a".
    	Pcd.getInstance().getThreadSystem().startThread(runner, TRANSPORT_THREAD_NAME, prefixName+": T-" + transportId);
    }
    
    /**************************************** Status methods *******************************************************/

    /**
     * @see ITransportProcessor#getTransportStatus(String)
     */
    public ITransportStatus getTransportStatus(String aTransportStatusId) throws TransportApplicationException
    {
        ITransportStatus status = null;

        // The map is not thread-safe itself, so the read is synchronized on it, like the put and
        // remove paths.
        synchronized (transportStatusMap)
        {
            status = transportStatusMap.get(aTransportStatusId);
        }

        if (status != null)
        {
            ((ClientTransportStatusImpl)status).refresh();
            if (logger.isDebug())
            {
                logger.debug("Got transport status from cache: " + status);
            }
            
            return status;
        }

        // Not in the cache, so the status is looked up in the persistence layer as the service
        // user.
        Hashtable env = new Hashtable();
		try
		{
			env.put(Context.SECURITY_PRINCIPAL, getServiceUser());
		}
		catch (Exception ex)
		{
			// Failing to get the service user is logged, and the lookup is still tried with an
			// empty environment.
			logger.severe("getTransportStatus(): Failed to get service user, perform lookup without security principal.", ex);
		}
		try
		{
			Context ctxt = TransportProcessorUtils.getInitialPcdContext(env);
			// The status ID itself is the name looked up in the PCD context.
			status = (ITransportStatus) ctxt.lookup(aTransportStatusId);
			if (logger.isDebug())
			{
			    logger.debug("Got status from persistence: " + status);
			}
		}
		catch (NameNotFoundException nnfEx)
		{
		    if (logger.isDebug())
		    {
		        logger.debug("No status found for ID: " + aTransportStatusId);
		    }
			// ignored - status null indicates that the status has not been found
		}
		catch (Exception ex)
		{
			TransportApplicationException taEx = new TransportApplicationException("Failed to get transport status for ID " + aTransportStatusId, ex);
			if (logger.isDebug())
			{
			    logger.throwing("getTransportStatus()", taEx);
			}
			throw taEx;
		}

        return status;
    }

    /***************************************** Utility methods *****************************************************************/

    protected static ITransport getBasicTransport()
    {
    	try {        	
    		// Looks up the PCD admin service by its name and asks it for the basic transport; any
    		// failure becomes a RuntimeException, which callers catch as Exception.
    		Context ctx = new InitialContext();
    		IAccessToAdminFunctions pcdAdminAccess =           
    			(IAccessToAdminFunctions) 
    				ctx.lookup("com.sap.tc.pcd.gl.srv");
    		return (ITransport) pcdAdminAccess.getBasicTransport();
        } 
        catch (Exception e){
        	throw new RuntimeException(e);
        }    		    		
    }

    private String createTransportId()
    {
        // Long.toHexString prints the value as unsigned, so a negative random long still gives up
        // to 16 hex digits without a minus sign.
        return ID_DATEFORMAT.format(new Date()) + "_" + Long.toHexString(RANDOM.nextLong());
    }

    /**
     * Loads package descriptor from package file
     */
    protected PackageDescriptorHandler getPackageDescriptor(String packageFileName) throws TransportApplicationException 
    {
        // Opens the package as a ZIP file and parses PACKAGE-INF/package.xml; each failure step is
        // reported with its own message.
        ZipFile zipFile = null;
        InputStream is = null;

        try 
        {
            try
            {
                zipFile = new ZipFile(packageFileName);
            }
            catch (Exception ex)
            {
                throw new TransportApplicationException(CLASSNAME + " getPackageDescriptor: failed to open package file " + packageFileName, ex);
            }
            
            ZipEntry packageDescEntry = zipFile.getEntry("PACKAGE-INF/package.xml");
            if (packageDescEntry == null)
            {
                // A package without a descriptor entry is rejected outright instead of yielding an
                // empty handler.
                throw new TransportApplicationException(CLASSNAME + " getPackageDescriptor: package file " + packageFileName + " does not contain a package descriptor (" + "PACKAGE-INF/package.xml" + ").");
            }

            try
            {
                is = zipFile.getInputStream(packageDescEntry);
            }
            catch (Exception ex)
            {
                throw new TransportApplicationException(CLASSNAME + " getPackageDescriptor: failed to read package descriptor in file " + packageFileName, ex);
            }

            PackageDescriptorHandler packageDescHandler = new PackageDescriptorHandler();
            try
            {
                packageDescHandler.read(is);
            }
            catch (Exception ex)
            {
                throw new TransportApplicationException(CLASSNAME + " getPackageDescriptor: failed to parse package descriptor in file " + packageFileName, ex);
            }

            return packageDescHandler;
        } 
        finally
        {
            // Closing the ZipFile also closes the input stream taken from it; a close failure is
            // ignored.
            try
            {
                if (zipFile != null)
                {
                    zipFile.close();
                }
            } 
            catch (Exception ex)
            {
                // ignored - if close fails there's nothing I can do
            }
        }
    }

    public Object getServiceUser() throws TransportApplicationException
    {
        try
        {
            // Naming failures are wrapped so callers see only TransportApplicationException.
            return Pcd.getInstance().getServiceUser();
        }
        catch (NamingException e)
        {
            throw new TransportApplicationException(e);
        }
    }
    
    protected Hashtable mergeTransportOptions(Hashtable theOptions) throws TransportApplicationException
    {
    	return mergeTransportOptions(theOptions, null);
    }
    
    protected Hashtable mergeTransportOptions(Hashtable theOptions, String aPackageUrl) throws TransportApplicationException
    {
        // Precedence from lowest to highest: configured defaults, then the package's stored
        // options and its URL, then the caller's options; e.g. a package mode "data" is replaced
        // by a caller mode "all", which is then normalized.
        Hashtable result = new Hashtable();

        try
        {
    	    getTransportApplicationConfigurationImpl().fillInParameters(result);

    	    if ( aPackageUrl != null )
    	    {
    	        // The caller's options serve as the naming environment for looking up the package
    	        // object.
    	        Context rootCtxt = TransportProcessorUtils.getInitialPcdContext(theOptions);
          
    	        ITransportPackage tPackage = (ITransportPackage) rootCtxt.lookup(aPackageUrl);
    	        Hashtable packageOptions = tPackage.getTransportOptions();
    	        if (packageOptions != null)
    	        {
    	            result.putAll(packageOptions);
    	        }
  
    	        // The package URL is set after the package's options, so those cannot replace it,
    	        // but caller options still can.
    	        result.put("com.sap.portal.transport.app.package_url", aPackageUrl);
    	    }
   
            result.putAll(theOptions);
  
    	    // A missing transport mode defaults to "data", and the value "all" is treated as
    	    // "data".
    	    if (! result.containsKey("com.sap.portal.transport.transport_mode"))
    	    {
    	        result.put("com.sap.portal.transport.transport_mode", "data");
    	    } else
    	    {
    	    	// mode ALL is deprecated, treat it as DATA
    	        String transportMode = (String) result.get("com.sap.portal.transport.transport_mode");
    	        if ("all".equals(transportMode))
    	        {
    	            if (logger.isDebug())
    	            {
    	                logger.debug("mergeTransportOptions(): deprecated transport mode " + transportMode + " used. Changing to " 
    	                        + "data", new Exception());
    	            }
    	            result.put("com.sap.portal.transport.transport_mode", "data");
    	        }
    	    }
        }
        catch (NamingException ne)
        {
            // Only naming failures from the package lookup land here; the message names the
            // package URL, which is null when no package was given.
            throw new TransportApplicationException("Failed to merge export options for package " + aPackageUrl, ne);
        }
      
        return result;
    }
    
    /*********************************** Internal interface methods (for Runner) *****************************************************/    
    
    /**
     * Adds the transport status to the map used to remember all status objects currently running.
     */
    public void putTransportStatus(String aStatusId, ITransportStatus aTransportStatus) throws TransportApplicationException
    {
        // Holds the map's monitor for both the put and the debug dump, so the dump sees a
        // consistent map.
        synchronized (transportStatusMap)
        {
        	transportStatusMap.put(aStatusId, aTransportStatus);
            
            if (logger.isDebug())
            {
            	// Debug-only dump; the identity hashes show whether the stored key and the
            	// status's own ID are the same string object, which matters for how long the weak
            	// key keeps the entry.
            	StringBuilder sb = new StringBuilder(transportStatusMap.size()*50);
                sb.append("putTransportStatus(): status map size=").append(transportStatusMap.size());
                sb.append(" content={");
                
                Iterator<String> it = transportStatusMap.keySet().iterator();
                while (it.hasNext())
                {
                    String key = it.next();
                    ITransportStatus status = transportStatusMap.get(key);
                    sb.append("[ID=").append(key);
                    sb.append("; system-hash-key=").append(System.identityHashCode(key));
                    sb.append("; system-hash-status-id=").append(System.identityHashCode(status.getId()));
                    sb.append("]");
                }
                sb.append("}");
                logger.debug(sb.toString());
            }
        }
    }    
    
    /**
     * Removing under the same monitor keeps it in step with readers in getTransportStatus.
     */
    public void removeTransportStatus(String aTransportStatusId)
    {
        synchronized (transportStatusMap)
        {
        	transportStatusMap.remove(aTransportStatusId);
        }
    }
    
//*************************** Methods internal to the subsystem ****************************************************************/

    /**
     * In read-only mode the import lock is set; otherwise the PCD schema of the
     * transport status objects is updated.
     * 
     * @param isReadOnly
     * @throws NamingException
     */
    public void init(boolean isReadOnly) throws NamingException
    {
    	// Read-only mode only sets the import lock; otherwise the schema entries are recreated.
    	if ( isReadOnly )
    		setNoImportLock(true);
    	else
    		updatePcdSchema();
    }

    /**
     * Recreates the three schema entries (transport status, status item, transport package), each
     * bound to the same object and state factories and to its own implementation class and
     * interface.
     */
    private void updatePcdSchema() throws NamingException {
    
    	IPcdAttributes schemaAttrs = null;
		String objectFactoryName = TransportProcessorObjectFactory.class.getName();
		String stateFactoryName = TransportProcessorStateFactory.class.getName();

		schemaAttrs = getSchemaAttributes(
				"com.sap.tc.pcd.gl.srv",
				objectFactoryName, stateFactoryName,
				ProcessTransportStatusImpl.class.getName(),
				ITransportStatus.class.getName());
		PCDUTILS.recreateSchemaEntry("com.sap.portal.transport.TransportStatus",
				schemaAttrs, null);

		schemaAttrs = getSchemaAttributes(
				"com.sap.tc.pcd.gl.srv",
				objectFactoryName, stateFactoryName,
				TransportStatusItemImpl.class.getName(),
				ITransportStatusItem.class.getName());
		PCDUTILS
				.recreateSchemaEntry("com.sap.portal.transport.TransportStatusItem",
						schemaAttrs, null);

		schemaAttrs = getSchemaAttributes(
				"com.sap.tc.pcd.gl.srv",
				objectFactoryName, stateFactoryName,
				TransportPackageImpl.class.getName(),
				ITransportPackage.class.getName());
		PCDUTILS.recreateSchemaEntry("com.sap.portal.transport.TransportPackage",
				schemaAttrs, null);
    }
    
    /**
     * Utility method that creates a set of attributes.
     */
    private static IPcdAttributes getSchemaAttributes (
    		String aApplicationId, String aObjectFactoryId, String aStateFactoryId, String aJavaClassId, String aJavaInterfaceId 
    )
    {
        // The ObjectClass attribute is set to its own name, with the application, factory, class
        // and interface names given by the caller.
        IPcdAttributes attributes = PCDUTILS.createPcdAttributes();
        attributes.put("com.sap.portal.pcd.gl.ObjectClass", "com.sap.portal.pcd.gl.ObjectClass");
        attributes.put("com.sap.portal.pcd.gl.Application",aApplicationId);
        attributes.put("com.sap.portal.pcd.gl.ObjectFactory",aObjectFactoryId);
        attributes.put("com.sap.portal.pcd.gl.StateFactory",aStateFactoryId);
        attributes.put("com.sap.portal.pcd.gl.JavaClass", aJavaClassId);
        attributes.put("com.sap.portal.pcd.gl.JavaInterface", aJavaInterfaceId );
        return attributes;
    }
    
    public TransportApplicationConfiguration getTransportApplicationConfigurationImpl()
	{
		return taConfig;
	}

    /**
     * Returns the temporary directory that will be used for transport, creating it if necessary.
     * 
     */
    protected static File getTempDirFile(String tempDir) throws TransportApplicationException
    {
        // Get temporary dir
        if (tempDir == null)
        {
            throw new TransportApplicationException(CLASSNAME + "getTempDirFile(): missing configuration parameter " + 
                    "Pcd.TransportApplication.TempDir");
        }
        File tempDirFile = new File(tempDir);
        // Create temporary dir (if necessary)
        if (!tempDirFile.exists())
        {
            try
            {
                // Creates every missing parent level of the configured path.
                tempDirFile.mkdirs();
            }
            catch (Exception ex)
            {
                throw new TransportApplicationException(CLASSNAME + "getTempDirFile(): failed to create temporary directory " + tempDir, ex);        
            }
        } else
        {
            if (!tempDirFile.isDirectory())
            {
                throw new TransportApplicationException(CLASSNAME + "getTempDirFile(): temporary dir " + 
                        tempDir + " must be a directory.");
            }
        }

        // Check if temp dir is writable
        if (!tempDirFile.canWrite())
        {
            throw new TransportApplicationException(CLASSNAME + "getTempDirFile(): cannot write to temporary dir " + tempDir);
        }

        return tempDirFile;
    }    

	public ITransportApplicationConfiguration getTransportApplicationConfiguration()
	{
		return getTransportApplicationConfigurationImpl();
	}
	
    public IExportObject createExportObject(String anObjectUrl, String anObjectType, Hashtable aEnvironment)
    {
        return new ExportObject(anObjectUrl, anObjectType, aEnvironment);
    }

    public IExportObject createDeletionExportObject(String anObjectUrl, String anObjectType, Hashtable aEnvironment)
    {
        // The extra true argument marks the export object as a deletion entry rather than a
        // content entry.
        return new ExportObject(anObjectUrl,anObjectType, aEnvironment, true);
    }

    public List deployArchive(File aArchiveFile, String vendorID) throws IOException {
    	// Delegates with no component name, so vendor and component options are not set.
    	return deployArchive(aArchiveFile, vendorID, null);
    }
    
    
    public List deployArchive(File aArchiveFile, String vendorID, String componentName) throws IOException {
		Hashtable options = new Hashtable();
		
    	if ( logger.isInfo() ) {
    		logger.info("deployArchive() called for file " + aArchiveFile + "(vendor: " + vendorID + (componentName != null ? "componentname: "+componentName : "") +")");
    	}
    	
		
		// Deployments always run as the service user and synchronously, so the status read below
		// is final when importPackage returns.
		options.put(Context.SECURITY_PRINCIPAL, getServiceUser());
		options.put("EXECUTIONMODE", "SYNC_EXECUTIONMODE");

    	if ( vendorID != null ) {
        	// A vendor in the allowed set switches namespace protection off; component options are
        	// set only when both vendor and component name are given.
        	if ( ALLOWED_VENDORS.contains(vendorID) ) {
        		options.put(NAMESPACE_PROTECTION_ACTIVE, Boolean.FALSE);
        	} 
        	if ( componentName != null ) {
        		options.put("com.sap.portal.transport.app.dc_vendor", vendorID);
        		options.put("com.sap.portal.transport.app.dc_name", componentName);
        	}
    	}
	        
		// Uses the two-argument importPackage, so no transport object adapter factory is passed.
		ITransportStatus status = importPackage(aArchiveFile.getAbsolutePath(), options);
		// A whole-transport error becomes an exception carrying the status's error message.
		if ( ITransportStatus.StatusCode.ERROR.equals(status.getStatusCode()) ) {
			
			TransportApplicationException ex = new TransportApplicationException(status.getErrorMessage());
			logger.throwing("deployArchive()", ex);
			throw ex;
		} else if ( ITransportStatus.StatusCode.FINISHED.equals(status.getStatusCode()) ) {
			// Finished with failed objects still counts as failure; e.g. 2 of 10 failing gives
			// "Import failed for 2 of 10 objects." followed by the URL and message of each item
			// whose state is not 0.
			if ( status.getErrorObjectsCount() > 0 ) {
				
				
				StringBuilder msgBuf = new StringBuilder(300);
				msgBuf.append("The archive ");
				msgBuf.append(aArchiveFile);
				msgBuf.append(" could not be deployed completely. ");
				msgBuf.append("Import failed for ");
				msgBuf.append(status.getErrorObjectsCount());
				msgBuf.append(" of ");
				msgBuf.append(status.getTotalObjectsCount());
				msgBuf.append(" objects.");
			
				List<ITransportStatusItem> statusDetails = status.getStatusDetails(0);
				if (statusDetails != null) {
					msgBuf.append(" [");				
					for (Iterator<ITransportStatusItem> it = statusDetails.iterator(); it.hasNext();) {
						ITransportStatusItem detailItem = it.next();
						if ( detailItem.getState() != 0 ) {
							msgBuf.append(detailItem.getObjectUrl());
							msgBuf.append(": ");
							msgBuf.append(detailItem.getMessage());
							if ( it.hasNext() )
								msgBuf.append(", ");			
						}
					}
					msgBuf.append("]");
				}
				TransportApplicationException pdEx = new TransportApplicationException(msgBuf.toString());
				logger.throwing("deployArchive", pdEx);
				throw pdEx;
			}

			// On full success the message of every status item is returned, in status-detail
			// order.
			List<String> detailMessages = new ArrayList<String>();
			List<ITransportStatusItem> statusDetails = status.getStatusDetails(0);
			if (statusDetails != null) {
				for (Iterator<ITransportStatusItem> it = statusDetails.iterator(); it.hasNext();) {
					ITransportStatusItem detailItem = it.next();
					detailMessages.add(detailItem.getMessage());
				}
			}	
			
			return detailMessages;
		} else {
			// Any status code other than ERROR or FINISHED is reported as an IllegalStateException
			// naming that code.
			RuntimeException ex = new IllegalStateException(this.getClass().getName() + ".deployArchive(): illegal state in transport status: " + status.getStatusCode());
			logger.throwing("deployArchive()", ex);
            throw ex;
		}
	}

    public IDeploymentResult deploy(IDeployItem aDeployItem) throws IOException {
 	   // Deployment failures surface only as exceptions from deployArchive; the result returned is
 	   // always null.
 	   deployArchive(aDeployItem.getArchive(), aDeployItem.getDcVendor(), aDeployItem.getDcName());
 	   return null;
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.ITransportProcessor#exportList(List, String, Hashtable, String)
     */
    public ITransportStatus exportList(List transportList, String aDestinationDirectory, Hashtable options, String packageUrl) throws TransportApplicationException
    {
        // Delegates with a null adapter factory.
        return exportList(transportList, aDestinationDirectory, options, packageUrl, null);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.ITransportProcessor#exportList(List, OutputStream, Hashtable, String)
     */
    public ITransportStatus exportList(List transportList, OutputStream os, Hashtable options, String packageUrl) throws TransportApplicationException
    {
        // Delegates with a null adapter factory.
        return exportList(transportList, os, options, packageUrl, null);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.ITransportProcessor#importPackage(java.lang.String, java.util.Hashtable) */
    public ITransportStatus importPackage(String packageFileName, Hashtable importOptions) throws TransportApplicationException
    {
        // The cast picks the three-argument overload with a null adapter factory.
        return importPackage(packageFileName, importOptions, (ITransportObjectAdapterFactory) null);
    }
     
    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.ITransportProcessor#importPackage(java.io.InputStream, java.util.Hashtable) */
    public ITransportStatus importPackage(InputStream packageStream, Hashtable importOptions) throws TransportApplicationException
    {
        // The cast picks the three-argument overload with a null adapter factory.
        return importPackage(packageStream, importOptions, (ITransportObjectAdapterFactory) null);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.ITransportProcessor#importList(java.lang.String, java.util.List, java.util.Hashtable)
     */
    public ITransportStatus importList(String packageFileName, List importList, Hashtable importOptions) throws TransportApplicationException
    {
        // The cast picks the file-based overload with a null adapter factory.
        return importList(packageFileName, importList, importOptions, (ITransportObjectAdapterFactory) null);
    }

	/* (non-Javadoc)
	 * @see com.torberel.portal.transport.app.IExtendedTransportProcessor#importList(java.io.InputStream, java.util.List, java.util.Hashtable, ITransportObjectAdapterFactory)
	 */
	public ITransportStatus importList(InputStream packageStream, List importList, Hashtable theImportOptions, ITransportObjectAdapterFactory transportObjectAdapterFactory) throws TransportApplicationException 
	{
        String transportId = IMPORT_ID_PREFIX + createTransportId();

        ITransport objectTransport = getTransport();

        Hashtable importOptions = mergeTransportOptions(theImportOptions);

        boolean isOverwriteMode = getOverwriteMode(importOptions);
        // Unlike importPackage(InputStream), no descriptor is read here: the caller's list is
        // imported and the raw stream goes straight to the strategy.
        IImportStrategy importStrategy = new StreamImportStrategy(packageStream, objectTransport, importOptions, isOverwriteMode);
        return importList(importStrategy, importList, importOptions, transportObjectAdapterFactory, transportId);               
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.transport.app.IExtendedTransportProcessor#importList(java.io.InputStream, java.util.List, java.util.Hashtable)
	 */
	public ITransportStatus importList(InputStream inputStream, List importList, Hashtable theImportOptions) throws TransportApplicationException 
	{
	    // Delegates with a null adapter factory.
	    return importList(inputStream, importList, theImportOptions, null);
	}
	
	/**
     * Utility method that offers chaining of logical steps for the import.
     */
    private ITransportStatus importList(EptStream eptStream, List anImportList, Hashtable theImportOptions, ITransportObjectAdapterFactory transportObjectAdapterFactory) 
    throws TransportApplicationException
    {
        String transportId = IMPORT_ID_PREFIX + createTransportId();

        ITransport objectTransport = getTransport();
        
        Hashtable importOptions = mergeTransportOptions(theImportOptions);
        
        boolean isOverwriteMode = getOverwriteMode(importOptions);
        
        // The stream strategy works from the EptStream whose descriptor entry was already read in
        // importPackage.
        IImportStrategy importStrategy = new StreamImportStrategy(eptStream, objectTransport, importOptions, isOverwriteMode);
                
        return importList(importStrategy, anImportList, importOptions, transportObjectAdapterFactory, transportId);        
    }
    
    /**
     * Returns true unless the effective mode is NO_OVERWRITE; a missing or unknown option falls
     * back to the global configured mode, e.g. a configured UPDATE yields true and the type
     * "VAL_OVERWRITE_UPDATE".
     */
    private boolean getOverwriteMode(Hashtable importOptions)
    {
    	boolean isOverwriteMode = true;
        String overwriteModeStr = (String) importOptions.get("KEY_OVERWRITE_BEHAVIOUR");
        IImportDescriptor.OverwriteMode overwriteMode = IImportDescriptor.OverwriteMode.getOverwriteModeByString(overwriteModeStr); 
        if (overwriteMode == null)
        {
        	overwriteMode = GlConfiguration.getInstance().getImportOverwriteMode();
            String type = null;
            if (IImportDescriptor.OverwriteMode.NO_OVERWRITE.equals(overwriteMode)) { type = "VAL_OVERWRITE_NONE"; isOverwriteMode = false; }
            else if (IImportDescriptor.OverwriteMode.UPDATE.equals(overwriteMode)) type = "VAL_OVERWRITE_UPDATE";
            else type = "VAL_OVERWRITE_ALL";
            if ( ! importOptions.contains("KEY_OVERWRITE_BEHAVIOUR") )
            	importOptions.put("KEY_OVERWRITE_BEHAVIOUR", type);
        } 
        else if (IImportDescriptor.OverwriteMode.NO_OVERWRITE.equals(overwriteMode)) { isOverwriteMode = false; }
        
        return isOverwriteMode;
    }
    
    private ITransport getTransport() throws TransportApplicationException
    {
        // get Transport
        ITransport objectTransport = null;
        try
        {
            // Same checks as on the export path, with messages naming importList.
            objectTransport = getBasicTransport();
        }
        catch (Exception ex)
        {
            throw new TransportApplicationException(CLASSNAME + " " + "importList: failed to get low-level transportservice", ex);
        }    
        if (objectTransport == null)
        {
            throw new TransportApplicationException(CLASSNAME + " " + "importList: failed to get low-level transportservice");
        }
        return objectTransport;
    }

	/* (non-Javadoc)
	 * @see com.torberel.portal.transport.app.IExtendedTransportProcessor#registerTransportSortNumberHandler(java.lang.String, com.torberel.portal.transport.app.ITransportSortNumberHandler)
	 */
	public void registerTransportSortNumberHandler(String handlerName, ITransportSortNumberHandler transportSortNumberHandler) throws TransportApplicationException 
	{
		// A null name defaults to the handler's class name; a name already taken throws and keeps
		// the existing handler.
		if (handlerName == null)
			handlerName = transportSortNumberHandler.getClass().getName();
		if (getTransportSortNumberHandler(handlerName) != null) 
		{
			throw new TransportApplicationException("Transport Sort Number Handler is already registered");
		} 
		else 
		{
			registeredSortNumberHandlers.put(handlerName, transportSortNumberHandler);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.transport.app.IExtendedTransportProcessor#getTransportSortNumberHandlerNames()
	 */
	public Collection<String> getTransportSortNumberHandlerNames() 
	{
		// Returns the registry's key set itself, so later registrations show up in it.
		if (registeredSortNumberHandlers != null) 
		{
			return registeredSortNumberHandlers.keySet();				
		} 
		else 
		{
			return Collections.emptySet();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.transport.app.IExtendedTransportProcessor#unregisterTransportSortNumberHandler(java.lang.String)
	 */
	public void unregisterTransportSortNumberHandler(String handlerName) 
	{
		// A null name is ignored; an unknown name leaves the registry unchanged.
		if (handlerName!=null) 
			registeredSortNumberHandlers.remove(handlerName);			
	}
	
	public ITransportSortNumberHandler getTransportSortNumberHandler(String handlerName)
	{
		return registeredSortNumberHandlers.get(handlerName);
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.transport.app.IExtendedTransportProcessor#isImportLocked()
	 */
	public boolean isImportLocked() 
	{
		// Delegates to the shared running-transports counter, so the lock applies across
		// instances.
		return TransportsRunningCounter.isImportLocked();
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.transport.app.IExtendedTransportProcessor#numberOfImportsRunning()
	 */
	public int numberOfImportsRunning() 
	{
		// Reads the process count kept by the shared running-transports counter.
		return TransportsRunningCounter.numberOfProcessesRunning();
	}
	
	public void setNoImportLock(boolean isLocked) throws NamingException 
	{
		// Unlocking also recreates the schema entries, matching what init does in writable mode.
		TransportsRunningCounter.setNoImportLock(isLocked);
		
		// The PCD schema is updated only when imports are unlocked.
		if ( !isLocked )
			updatePcdSchema(); 
	}
}
