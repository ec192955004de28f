package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.gl.WriteProtectException;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.ITransportProcessEvent;
import com.torberel.portal.transport.ITransportProcessListener;
import com.torberel.portal.transport.Logger;
import com.torberel.portal.transport.TransportException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/**
 * Base class for the <code>ImportRunner</code> and the
 * <code>ExportRunner</code> classes to reuse common functionality.
 */
abstract public class TransportRunnerBase
{
  private static ILogger logger                 = Logger.getLogger(TransportRunnerBase.class.getName());
  /**
   * Interval in milleseconds between two refresh cycles during the
   * computation phase.
   */
  protected static final int    STATUS_REFRESH_INTERVAL = 2 * 1000;

  /**
   * Time in milliseconds to wait after the transport status could not be
   * saved because write protect mode is active.
   */
  protected static final int    WRITEPROTECT_TIMEOUT    = 180 * 1000;

  /**
   * PCD filter expression to search for outdated status reports which should
   * be deleted as part clean up.
   */
  protected static final String OUTDATED_STATUS_FILTER  = "(&(com.sap.portal.pcd.gl.ObjectClass="
                                                            + "com.sap.portal.transport.TransportStatus"
                                                            + ")"
                                                            + "(com.sap.portal.pcd.unit.CreatedAt<={0}))";
  /** Look-up environment to be used for all PCD look-ups. */
  protected Hashtable<String, Object>
                statusLookupEnv           = new Hashtable<String, Object>();

  /** List of transport objects. */
  protected List<? extends ITransportObject>
                transportList;
  
  /** Identifier of the transport process. */
  protected String runId;

  /**
   * Options which were passed with initialization of the runner.
   */
  protected Hashtable<String, Object>
                options;

  /** The transport this runner works on. */
  protected ITransport  objectTransport;

  /** User to run ImportRunner. */
  protected String              userId;
  
  /** The URL of the lock recources which should be excluded
   * from lock removal during finalization of a MASS transport. */
  protected String exlcudeLockReleasePackageUrl;
  
  /** Registered transport process listeners, keyed by listener id. */
  protected Map<String, ITransportProcessListener>
                processListenersMap;

  /** Status of ImportRunner. */
  protected ProcessTransportStatusImpl  status;

  /**
   * Unique Id of the status entry in the PCD of the status of ImportRunner.
   */
  protected String              statusId;

  /**
   * Short name of the package currently processed..
   */
  protected String              shortPackageName          = null;

  /** Information about the creation of DC mapping information about imports. */
  protected DcMappingInfo       dcMappingInfo;
  
  /**
   * Dateformat to use to name directories within the report root directory.
   */
  static final DateFormat       REPORTDIR_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
  
  /**
   * private default constructor.
   */
  private TransportRunnerBase()
  {
    // The field initializer already creates this table, so this replaces it with a fresh empty one
    // before the public constructor fills it.
    statusLookupEnv = new Hashtable<String, Object>();
  }

  /**
   * Standard constructor.
   * 
   * @param theTransport
   *          the transport this runner works on.
   * @param aTransportList
   *          list of download objects.
   * @param theOptions
   *          options for import run.
   * @param aRunId
   *          String.
   * @param theSecurityPrincipal
   *          user performing the import.
   * 
   * @throws TransportApplicationException
   *           if no user is given in the options.
   */
  public TransportRunnerBase(ITransport theTransport,
                             List<? extends ITransportObject> aTransportList,
                             Hashtable<String, Object> theOptions,
                             String aRunId,
                             Object theSecurityPrincipal)
    throws TransportApplicationException
  {
    // Must run before the puts below, because the private constructor replaces statusLookupEnv.
    this();
    objectTransport = theTransport;
    transportList = aTransportList;
    // Copies the run id, so a null aRunId fails here with a NullPointerException before any option
    // is touched.
    runId = new String(aRunId);
    this.options = theOptions;

    // Transport-Process ID put into the transport options.
    options.put("com.sap.portal.transport.transport_process_id", aRunId);
    
    // The options table must be non-null and must carry a principal; the run id was already
    // written into it above, so the caller's table is changed even if this check throws.
    Object userObject = options
      .get("java.naming.security.principal");
    if (userObject == null)
    {
      throw new TransportApplicationException(
        "User must not be null");
    }
    userId = TransportProcessorUtils.getUserName(userObject);

    // The principal for PCD status access comes from the constructor argument, not from the
    // options; the two may differ.
    statusLookupEnv.put(Context.SECURITY_PRINCIPAL,
                        theSecurityPrincipal);
    // The detail level is only copied when present, because a Hashtable rejects null values.
    Object statusDetailLevel = theOptions.get("Pcd.TransportApplication.StatusDetailLevel");
    if (statusDetailLevel != null)
    {
      statusLookupEnv.put("Pcd.TransportApplication.StatusDetailLevel", statusDetailLevel);
    }
    // Runs after userId and the lookup environment are set, because the status object is built
    // from both.
    createStatus();
    
    // Create object store for mapping information.
    if (isDcMappingGenerationEnabled(theOptions))
    {
      // DC mapping is only set up when both vendor and name are given; otherwise dcMappingInfo
      // stays null and saveDcInfo does nothing.
      String dcVendor = (String) theOptions.get("com.sap.portal.transport.app.dc_vendor");
      String dcName = (String) theOptions.get("com.sap.portal.transport.app.dc_name");
      if((dcVendor != null)&&(dcName != null))
      {
        dcMappingInfo = new DcMappingInfo(statusLookupEnv, dcVendor, dcName);
        dcMappingInfo.setDcLocation((String) theOptions.get("com.sap.portal.transport.app.dc_location"));
        dcMappingInfo.setDcCounter((String) theOptions.get("com.sap.portal.transport.app.dc_counter"));
      }
    }
  }

  /**
   * Called from the constructor, so subclass fields are not yet initialized when this runs;
   * implementations should rely only on the argument.
   */
  abstract protected boolean isDcMappingGenerationEnabled(Hashtable<String, Object> theOptions);
  
  /**
   * Getter for protected member variable status.
   * 
   * @return ProcessTransportStatusImpl
   */
  public ProcessTransportStatusImpl getStatus()
  {
    return status;
  }

  /**
   * Creates the PCD object representing the transport status.
   */
  private void createStatus()
  {
    // getTransportMode is abstract and is called here during construction, so it must not depend
    // on subclass fields.
    status = new ProcessTransportStatusImpl(statusLookupEnv, runId, getTransportMode());
    status.setUserId(userId);
    statusId = new String(status.getId());
  }

  /**
   * Retrieves the transport mode represented by the particular import or export runner implementation.
   * Will be used as second level directory of the status.
   * @return the transport mode.
   */
  abstract protected String getTransportMode();

  /**
   * Cleans up all PCD transporttatus objects whose createdat attribute is older than the specified timestamp.
   * 
   * @param outdatedTsMillis Timestamp in milliseconds since 1970.
   */
  private void cleanupPcdStatusReports(long outdatedTsMillis)
  {
    if (logger.isDebug())
    {
      logger.debug("Cleanup for transport run " + runId
        + ": cleaning old PCD status reports...");
    }
    try
    {
      // determine the objects to be deleted (outdated status reports
      // of this transport type):
      StringBuilder sb = new StringBuilder(100);
      // Status reports are grouped per transport mode, so this cleanup only touches reports of
      // this runner's mode.
      sb.append("/application_data/com.sap.portal.pcd.transportapplication/reports");
      sb.append("/").append(getTransportMode());
      
      // Outdated status objects have been stored within the directory of a 
      // particular transport mode. In case this directory does not exist,
      // an exception is thrown, even though a successful search would have
      // returned an empty result set.
      IPcdContext folderCtxt = null;
      try
      {
        folderCtxt = TransportProcessorUtils.lookupPcdContext(sb.toString(), statusLookupEnv);
      }
      catch (NameNotFoundException nnfEx)
      {
        // the raising of this exception is acceptable and can occur in case
        // that there are no outdated status objects whithing a particular
        // transport mode.
        return;
      }
      PcdSearchControls searchControls = new PcdSearchControls();
      searchControls.setReturningAttributes(new String[]
      { });
      searchControls.setReturningObjFlag(false);
      // The scope value is handed to the PCD search unchanged.
      searchControls.setSearchScope(4);
      // Fills the {0} placeholder of OUTDATED_STATUS_FILTER with a millisecond timestamp. With
      // outdatedTs 0 the filter is CreatedAt<=0.
      String outdatedDateStr = Long.toString(outdatedTsMillis);
      NamingEnumeration<SearchResult> outdatedStatusEnum = folderCtxt.search("",
                                                                             OUTDATED_STATUS_FILTER,
                                                                             new String[]
                                                                             { outdatedDateStr },
                                                                             searchControls);
      // Names are collected in full before anything is destroyed, so the search enumeration is
      // never read while objects are being deleted.
      Set<String> outdatedStatusNameSet = new HashSet<String>();
      while (outdatedStatusEnum.hasMoreElements())
      {
        NameClassPair ncp = outdatedStatusEnum.nextElement();
        outdatedStatusNameSet.add(ncp.getName());
      }
      // remove all found objects:
      for (String atomicName : outdatedStatusNameSet)
      {
        // A failure here ends the loop; any remaining names stay for a later run, and the
        // exception is logged below.
        folderCtxt.destroySubcontext(atomicName, true);
        if (logger.isDebug())
        {
          logger.debug("Destroyed outdated status report: " + atomicName);
        }
      }
    }
    catch (WriteProtectException ex)
    {
      if (logger.isDebug())
      {
        logger.debug("Write protect mode active - cannot cleanup status reports.", ex);
      }
    }
    catch (Exception ex)
    {
      if (logger.isWarning())
      {
        logger.warning("Exception during cleanup of old PCD transport status reports.", ex);
      }
    }
  }

  /**
   *  Cleans up all reports based on File objects whose creation date is older than the specified timestamp.
   * @param outdatedTsMillis Timestamp in milliseconds sinze 1970.
   */
  private void cleanupFileStatusReports(long outdatedTsMillis)
  {
    if (logger.isDebug())
    {
      logger.debug("Cleanup for transport run " + runId
        + ": cleaning old transport report files...");
    }
    try
    {
      // determine the directory to be used as root for the transport report:
      File reportDir = getProcessReportRootDir();
      if (reportDir == null)
      {
        logger.warning("cleanupFileStatusReports(): " +
        	"cannot cleanup old report files: parameter " +
        	"Pcd.TransportApplication.ProcessReportDir" + " not set in options.");
        return;
      }
      
      // scan reportDir for directories with a timestamp older than outdatedTs:
      final Date outdatedDate = new Date(outdatedTsMillis);
      // listFiles returns null when reportDir does not exist or is not a directory; the loop below
      // would then throw, and that is caught and logged as a warning.
      File[] outdatedFiles = reportDir.listFiles(new FileFilter()
      {
        public boolean accept(File file)
        {
          if (file.isDirectory())
          {
            try
            {
              // if the name parses to the format "yyyy-MM-dd" and before
              // the outdated date, add it to the found files:
              Date fileDate;
              synchronized (REPORTDIR_DATEFORMAT)
              {
                fileDate = REPORTDIR_DATEFORMAT.parse(file.getName());
              }
              // Day directories are compared at midnight of their date. With a 7-day interval and
              // the current time 2024-03-10 15:00, the cutoff is 2024-03-03 15:00, so 2024-03-03
              // is deleted and 2024-03-04 is kept.
              return fileDate.before(outdatedDate);
            }
            catch (ParseException e)
            {
              // parse exception is thrown if the name does not fit into
              // the proper format. Those are just ignored...
              return false;
            }
          }
          else
          {
            return false;
          }
        };
      });

      // delete the found files:
      for (int i = 0; i < outdatedFiles.length; i++)
      {
        if (logger.isDebug())
        {
          logger.debug("cleanupFileStatusReports(): deleting directory " + outdatedFiles[i]);
        }
        FileUtils.delTree(outdatedFiles[i]);
      }
    }
    catch (Exception ex)
    {
      if (logger.isWarning())
      {
        logger.warning("Exception during cleanup of old transport report files.", ex);
      }
    }
  }
  
  /**
   * Releases all locks which were created during the run.
   */
  protected void releaseAllLocks()
  {
    try
    {
      if (logger.isDebug())
      {
        logger.debug("Finishing transport run " + runId
          + ": releasing all locks...");
      }
      // When a session id is given, locks are released under that session and the excluded package
      // URL is honoured. Otherwise they are released under the run id with no exclusion.
      String sessionID= (String)this.options.get("sessionID");
      if(sessionID != null)
        TransportProcessorUtils.releaseAllLocks(transportList, userId, sessionID, this.exlcudeLockReleasePackageUrl,null);
      else
        TransportProcessorUtils.releaseAllLocks(transportList, userId, runId, null,null);
    }
    catch (Exception ex)
    {
      if (logger.isWarning())
      {
        logger.warning("Failed to release locks after " + getTransportMode(), ex);
      }
    }
  }

  /**
   * Initializes processs object listeners for all the transport objects. The registered listeners are stored
   * within the member variable <code>processListenersMap</code>.
   */
  protected void initProcessListeners()
  {
    this.processListenersMap = new HashMap<String, ITransportProcessListener>();
    ITransportProcessListener processListener = null;
    String objectUrl = null;

    // Loop through all transport objects (each of which represents a download object here)
    // and check whether they provide process listeners...
    Iterator<? extends ITransportObject> it = transportList.iterator();
    while (it.hasNext())
    {
      // Every transport object must implement IExtendedTransportObject; any other object throws
      // ClassCastException, which is not caught here.
      IExtendedTransportObject item = (IExtendedTransportObject) it.next();
      try
      {
        processListener = item.getTransportProcessListener();
        if (processListener != null)
        {
          String listenerId = processListener.getTransportProcessListenerId();
          // The first listener registered with a given id wins; later objects that return the same
          // id are ignored.
          if (!processListenersMap.containsKey(listenerId))
          {
            processListenersMap.put(listenerId, processListener);
          }
        }
      }
      catch (TransportException ex)
      {
        // objectUrl is never assigned, so this message always prints null.
        logger.severe("Failed to initialize process listener for object "
              + objectUrl + ".", ex);
      }
    }
  }

  /**
   * Sends an event to all registered transport process listeners. If listeners
   * are registered and the argument <code>aEventType</code> is an admissible
   * value of the <code>aType</code> fields of 
   * <code>ITransportProcessEvent</code>, then the method
   * <code>transportProcessEventRaised</code> of all registered listeners is
   * called.
   * 
   * @param aEventType
   *          One of the values defined in 
   *          <code>ITransportProcessEvent</code>.
   */
  protected void sendProcessEvent(int aEventType)
    throws TransportApplicationException
  {
    ITransportProcessListener listener = null;
    // Copied into final locals so the anonymous event class can capture them; these locals are
    // built once and shared by every listener.
    final int type = aEventType;
    final String processId = runId;
    StringBuilder sb = null;

    // send event to all registered listeners:
    for(Map.Entry<String, ITransportProcessListener> entry : processListenersMap.entrySet())
    {
      listener = entry.getValue();
      try
      {
        listener.transportProcessEventRaised(new ITransportProcessEvent()
        {
          public int getType()
          {
            return type;
          }

          public String getProcessId()
          {
            return processId;
          }
        });
      }
      catch (Exception e)
      {
        TransportRunnerBase.logger.warning(this + ".sendProcessEvent(): "
          + "caught exception during notification of transport process listener "
          + listener.getTransportProcessListenerId(), e);
        // Notification goes on after a listener fails. All failures are gathered into one message,
        // with each one after the first on a new line.
        if (sb == null)
        {
          sb = new StringBuilder(200);
          sb.append("Error during transport process event handling. ");
        }
        else
        {
          sb.append(System.getProperty("line.separator"));
        }
        sb.append("Exception caught from listener ").append(listener.getTransportProcessListenerId())
          .append(": ").append(e.toString());
      }
    }
    
    // If there were exceptions during listener notification, throw out
    // a sumary of the exception messages:
    if(sb != null)
    {
      // Thrown only after every listener has been called.
      throw new TransportApplicationException(sb.toString());
    }
  }

  /**
   * Dumps the most important options for an import run into the
   * given StringBuilder.
   * 
   * @param aStringBuilder
   */
  protected void dumpOptions(StringBuilder aStringBuilder)
  {
    if (options
      .containsKey("java.naming.security.principal"))
    {
      aStringBuilder.append(" User: ");
      aStringBuilder
        .append(TransportProcessorUtils
          .getUserName(options
            .get("java.naming.security.principal")));
    }
    if (options
      .containsKey("KEY_OVERWRITE_BEHAVIOUR"))
    {
      aStringBuilder.append("; Overwrite-Behaviour: ");
      aStringBuilder.append(options
        .get("KEY_OVERWRITE_BEHAVIOUR"));
    }
    if (options.containsKey("EXECUTIONMODE"))
    {
      aStringBuilder.append("; Execution-Mode: ");
      aStringBuilder.append(options
        .get("EXECUTIONMODE"));
    }
    if (options.containsKey("com.sap.portal.transport.transport_mode"))
    {
      aStringBuilder.append("; Transport-Mode: ");
      aStringBuilder.append(options
        .get("com.sap.portal.transport.transport_mode"));
    }
    if (options.containsKey("com.sap.portal.transport.transport_locales"))
    {
      aStringBuilder.append("; Transport-Locales: [");
      // The option must hold a Locale[]; any other type throws ClassCastException.
      Locale[] locales = (Locale[])options.get("com.sap.portal.transport.transport_locales");
      for(int i=0; i<locales.length; i++)
      {
        aStringBuilder.append(locales[i]);
        if(i < locales.length - 1)
        {
          aStringBuilder.append(",");
        }
      }
      aStringBuilder.append("]");
    }
    if(options.containsKey("NAMESPACE_PROTECTION_ACTIVE"))
    {
      aStringBuilder.append("; Namespace-Protection-Active: ");
      aStringBuilder.append(options.get("NAMESPACE_PROTECTION_ACTIVE"));      
    }
  }

  /**
   * Getter for the pcd id of this transport run's status object.
   * 
   * @return pcd id of the status object.
   */
  public String getStatusId()
  {
    return statusId;
  }


  /**
   * Contains stuff to be done in both
   * the case of a successful import and a failed import. (e.g. release locks)
   * Cannot contain code specific to the import mode (block/pair)
   */
  protected void finishRun()
  {
		// Locks are released and the report file is written before status is nulled below, because
		// writeReportFile reads status.
		releaseAllLocks();
    writeReportFile();
    
    if(isSyncExecMode())
    {
      if (logger.isDebug()) {
        logger.debug("Finishing transport run " + runId
            + ": skip saving of transport status in synchronous execution mode...");
      }
    }
    else
    {
      if (logger.isDebug())
      {
        logger.debug("Finishing transport run " + runId
          + ": saving transport status...");
      }

      try
      {
        status.save();
      }
      catch (WriteProtectException e)
      {
       logger.warning("Write protect mode is active - cannot save transport status: " + getStatusId());
       try
       {
         // After a write-protect failure the thread blocks for 180 s (WRITEPROTECT_TIMEOUT) and
         // the status is not saved again.
         Thread.sleep(WRITEPROTECT_TIMEOUT);
       }
       catch (InterruptedException e2)
       {
         // Ignore any interruption during sleep.
       }
      }
      catch (Exception ex)
      {
        logger.severe("Failed to save transport status: " + getStatusId(),ex);
      }
    }
    // Cleared even when saving failed, so getStatus and getStatusId return null after the run
    // finishes.
    status = null;
    statusId = null;

    // do cleanup of the storage of transport process reports:
    // files / objects older than the cleanup interval (in days) are deleted.
    long timeDifferenceMillis = getStatusReportCleanupInterval() * 1L
            * 24 * 60 * 60 * 1000;
    long currentMillis = System.currentTimeMillis();
    long outdatedTs = 0;
    // When the interval is 0, negative, or larger than the time since 1970, outdatedTs stays 0.
    // Then only report directories dated before 1970-01-01 are removed, and only PCD reports with
    // CreatedAt<=0.
    if(timeDifferenceMillis > 0 && timeDifferenceMillis < currentMillis)
    {
        outdatedTs = (currentMillis - timeDifferenceMillis);
    }
    cleanupFileStatusReports(outdatedTs);
    if(!isSyncExecMode())
    {
      // PCD status reports are never saved in sync mode, so their cleanup is skipped as well.
      cleanupPcdStatusReports(outdatedTs);
    }
    if (logger.isDebug()) {
      logger.debug("Cleanup for transport run " + runId + ": finished.");
    }
  }

  /**
   * Writes a report of the transport process and its result into the
   * report directory. The exact location of the report file is 
   * given by the option <code>Pcd.TransportApplication.ProcessReportDir</code>
   * within the options. The file portion of the report file is generated
   * from the transport process id. If the specified location does not exist,
   * the method tries to generate all necessary directory levels.<br>
   *  
   * Any problem during the generation of the report file is reported using
   * the default logger, but otherwise ignored.
   */
  protected void writeReportFile()
  {
    // write transport report file only if cleanup is enabled...
	if(getStatusReportCleanupInterval() > 0)
	{
	  if (logger.isDebug()) {
	    logger.debug("Cleanup for import run " + runId + ": writing transport report...");
	  }
	  OutputStream os = null;
	  File reportDir = null;
	  File reportFile = null;
	  try
	  {
      // determine the directory to be used as root for the transport report
	    // generate the directory required for storing reports of this mode:
      reportDir = getProcessReportRootDir();
      if (reportDir == null)
      {
        logger.warning("writeReportFile(): " +
                "cannot write transport report: parameter " +
                "Pcd.TransportApplication.ProcessReportDir" + " not set in options.");
        return;
      }
      
      // generate the directory required for storing reports of this day:
		  String dayDirName;
		  synchronized (REPORTDIR_DATEFORMAT)
		  {
		    dayDirName = REPORTDIR_DATEFORMAT.format(new Date());
		  }
		  reportDir = new File(reportDir, dayDirName);
		  if(!reportDir.exists() && !reportDir.mkdirs())
		  {
		    logger.warning("writeReportFile(): failed to create transport report directory: " + reportDir);
		    return;
		  }
		  
		  // now write the report into a file whose name corresponds to the
		  // unique process id of the this transport:
      reportFile = new File(reportDir, this.status.getProcessId() + ".xml");
      os = new FileOutputStream(reportFile);
      status.toXml(os);
      return;
	  }
	  catch(Exception e)
	  {
	    logger.warning("writeReportFile(): failed to write transport report: " + reportFile, e);
	  }
	  finally
	  {
	    if(os != null)
	    {
        try
        {
          os.close();
        }
        catch (Exception e)
        {
          logger.warning("writeReportFile(): failed to close stream for report file: " + reportFile, e);
        }
	    }
	  }
	}
  }
  
  /**
   * Retrieves the cleanup interval for the transport status reports from
   * the options of this instance. If not set, 0 is returned.
   * 
   * @return the number of days after the reports are removed (0 = never). 
   */
  private int getStatusReportCleanupInterval()
  {
    // Get cleanup interval from options:
    Integer interval = (Integer) options.get("Pcd.TransportApplication.ProcessReportCleanupInterval");
    // The option must be an Integer; any other type throws ClassCastException.
    return (interval != null) ? interval.intValue() : 0;
  }
  
  /**
   * Retrieves the root directory for the transport status reports from
   * the options of this instance.
   * 
   * @return the root directory for storing transport process reports, or
   *         <code>null</code> if not set.
   */
  private File getProcessReportRootDir()
  {
    String reportRootDirStr = (String) options.get("Pcd.TransportApplication.ProcessReportDir");
    if(reportRootDirStr == null)
    {
      return null;
    }
    return new File(reportRootDirStr, getTransportMode());
  }
  
  /**
   * Saves the DC mapping information collected so far. Problems during
   * saving are logged and otherwise ignored.
   */
  protected void saveDcInfo() throws TransportApplicationException
  {
    if(dcMappingInfo != null)
    {
      try
      {
        dcMappingInfo.save();
      }
      catch (Exception e)
      {
        logger.warning("Failed to save DC mapping information for package " + shortPackageName, e);
      }
    }
  }
  
  /**
   * In case the SYNC_EXECUTIONMODE is turned on, saving of results etc. is skipped.
   */
  protected boolean isSyncExecMode()
  {
    String executionMode = (String)options.get("EXECUTIONMODE");
    // Any other value, or a missing one, counts as asynchronous mode.
    return (executionMode != null) && "SYNC_EXECUTIONMODE".equals(executionMode);
  }

  protected void setExcludedLockRelease(String exlcudeLockReleasePackageUrl)
  {
    this.exlcudeLockReleasePackageUrl = exlcudeLockReleasePackageUrl;
  }
}
