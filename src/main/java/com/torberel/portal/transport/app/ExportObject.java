package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.PcdSchemaManager;
import com.torberel.portal.pcd.gl.transport.PcdTransportLockHandler;
import com.torberel.portal.transport.IExportHandler;
import com.torberel.portal.transport.IExportHandlerFactory;
import com.torberel.portal.transport.ILockHandler;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.IObjectDescriptor;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.ITransportHandlerFactory;
import com.torberel.portal.transport.ITransportProcessListener;
import com.torberel.portal.transport.Logger;
import com.torberel.portal.transport.NotTransportableException;
import com.torberel.portal.transport.ObjectNotFoundException;
import com.torberel.portal.transport.TransportDelegationException;
import com.torberel.portal.transport.TransportException;
import com.torberel.portal.transport.TransportSecurityException;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Wraps an object URL for export. The handlers and the state are resolved lazily through the
 * transport factory. The handlers and the environment are transient, so after deserialization the
 * object has to be re-initialized.
 */
public class ExportObject extends ExtendedTransportObject implements IExportObject, Serializable, Cloneable {
  private static final long serialVersionUID = 0L;

  private static ILogger logger = Logger.getLogger(ExportObject.class.getName());

  private transient IExportHandler exportHandler = null;
  private transient TransportException exportHandlerInitException = null;

  /** The user defined optional process listener */
  private transient ITransportProcessListener processListener = null;

  private transient ILockHandler lockHandler = null;
  private transient boolean transportHandlersInitialized = false;

  /** user data collection */
  private transient Hashtable environment = null;

  /** Flag indicating whether the old PCD GL transport (as opposed to the new transport SPI)
   * is to be used on this object. Computed and cached by isPcdGlTransportUsed().
   */
  private Boolean pcdGlTransportUsed;

  // for making a difference if we're exporting a folder or an object
  // if isExportEntireFolder == true => exporting folder e.g. export entire folder
  // if isExportEntireFolder == false => exporting object e.g. export single object
  private boolean isExportEntireFolder = false;
  
    /**
     * Create an export object instance without an object type.
     * @param anObjectUrl the URL of the export object
     */
    public ExportObject(String anObjectUrl, Hashtable aEnvironment) {
        super(anObjectUrl, null);

        environment = aEnvironment;
    }


    /**
     * Create an export object instance.
     * @param anObjectUrl the URL of the export object
     * @param anObjectType the type URL of the export object
     */
    public ExportObject(String anObjectUrl, String anObjectType, Hashtable aEnvironment) {
        super(anObjectUrl, anObjectType);

        environment = aEnvironment;
    }


    /**
     * Create an export object instance without an object type.
     * @param anObjectUrl the URL of the export object
     * @param isForDeletion the value which indicates that the object is for deletion
     */
    public ExportObject(String anObjectUrl, Hashtable aEnvironment, boolean isForDeletion) {
        super(anObjectUrl, null, isForDeletion);

        environment = aEnvironment;
    }


    /**
     * Create an export object instance.
     * @param anObjectUrl the URL of the export object
     * @param anObjectType the type URL of the export object
     * @param isForDeletion the value which indicates that the object is for deletion
     */
    public ExportObject(String anObjectUrl, String anObjectType, Hashtable aEnvironment, boolean isForDeletion) {
        super(anObjectUrl, anObjectType, isForDeletion);

        environment = aEnvironment;
    }


    /**
     * @see IExportObject#getObjectType()
     */
    public String getObjectType() {
        // If the type was not given, it is filled in from the export handler's descriptor as a
        // side effect of initialization.
        if(objectType == null && objectUrl != null) {
            initTransportHandlerFactory();
        }

        return objectType;
    }


  /**
   * Set user environment data
   * @param aEnvironment user environment
   */
  public void setEnvironment(Hashtable aEnvironment) {
    environment = aEnvironment;
  }

  /**
   * Check if the objet is available
   * @return <strong>true</strong> if the object is available, <strong>false</strong> otherwise
   */
  public boolean isAvailable() {
    // State 0 means an export handler was found. Any other value means initialization failed; see
    // initTransportHandlerFactory.
    return getState() == 0;
  }

  /**
   * get the user environment.
   * @return the user environment.
   */
  public Hashtable getEnvironment() {
    return environment;
  }

  /**
   * @see java.lang.Object#clone()
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * @see IExportObject#getImportHandlerFactoryName()
   */
  public String getImportHandlerFactoryName() {
    // The name is fetched once from the object descriptor. If that fails, the error is logged and
    // null is returned, so the next call tries again.
    if (importHandlerFactoryName == null && isAvailable()) {
      try {
        IObjectDescriptor objDesc = getExportHandler().getObjectDescriptor();
        setImportHandlerFactoryName(objDesc.getImportHandler());
      } catch (Exception ex) {
          logger.severe("Failed to set importhandler in object " + getObjectUrl(), ex);
      }
    }

    return importHandlerFactoryName;
  }


  /**
   * Get the exporthandler for the export object.
   * @return the exporthandler for this object
   */
  public IExportHandler getExportHandler() {
    initTransportHandlerFactory();

    return exportHandler;
  }


  /**
   * @see java.lang.Object#equals(Object)
   */
  public boolean equals(Object aObj) {
    if(aObj instanceof ExportObject) {
      ExportObject exportObj = (ExportObject) aObj;
      // Identity is the object URL alone, so two instances with different types or deletion flags
      // still count as equal. A null URL throws here.
      return objectUrl.equals(exportObj.objectUrl);
    }

    return false;
  }


  /**
   * Generate hash code of this object
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    return objectUrl.hashCode();
  }

  /**
   * Get the state of the export object
   * @return the state of the object
   */
  public byte getState() {
    // -1: state not yet determined
    if (state == -1) {
      initTransportHandlerFactory();
    }

    return state;
  }


  /**
   * Initializes the transport handler factory. Called implicitely by various methods which
   * require the factory to be initialized
   */
  protected void initTransportHandlerFactory() {
    // The flag is set before any work is done, so initialization is attempted only once, even if
    // it fails. Later calls see the state left by the first attempt.
    if (!transportHandlersInitialized) {
      transportHandlersInitialized = true;

      Exception exception = null;

      try {
        ITransport transport = TransportProcessorImpl.getBasicTransport();
        ITransportHandlerFactory factory = transport.getExportHandlerFactory(objectUrl, environment);
        try {
            exportHandler = (IExportHandler) factory.getTransportHandler(IExportHandler.TRANSPORTHANDLER_ID, environment);
            if (exportHandler == null && factory instanceof IExportHandlerFactory) {
              // For the path-based factory call, everything up to and including the first ':' is
              // dropped; for example "pcd:a/b" becomes "a/b".
              String path = objectUrl;
              int index = path.indexOf(':');
              if (index > -1) {
                  path = path.substring(index + 1);
              }
              exportHandler = (IExportHandler) ((IExportHandlerFactory)factory).getExportHandler(path,environment);
              }

            if (exportHandler == null) {
                // State codes set in this method: 0 handler found, 1 unexpected error, 3 security,
                // 4 not found, 5 not transportable or no handler, 6 delegation failure.
                state = 5;
            } else {
                state = 0;

                if (objectType == null) {
                    objectType = exportHandler.getObjectDescriptor().getObjectType();
                }
            }
        } catch (TransportDelegationException ex) {
          exception = ex;
          exportHandlerInitException = ex;
          // After a delegation failure the exception is kept for getExportHandlerInitException(),
          // and the lock handler and process listener are still looked up.
          state = 6;
        }

          // These lookups are skipped when the factory lookup fails, so both handlers stay null in
          // that case.
          lockHandler = (ILockHandler) factory.getTransportHandler(ILockHandler.TRANSPORTHANDLER_ID, environment);
          processListener = (ITransportProcessListener) factory.getTransportHandler(ITransportProcessListener.TRANSPORTHANDLER_ID, environment);
      } catch (ObjectNotFoundException ex) {
        exception = ex;
        state = 4;
      } catch (TransportSecurityException ex) {
        exception = ex;
        state = 3;
      } catch (NotTransportableException ex) {
        exception = ex;
        state = 5;
      } catch (Exception ex) {
        exception = ex;
        state = 1;
        logger.severe("initTransportHandlerFactory(): Catched exception. URL=" + objectUrl, exception);
      }

      if (logger.isDebug()) {
          logger.debug("initTransportHandlerFactory(): initialized object " + this);
      }
    }
  }


    /**
     * get the exception thrown while obtaining the export handler
     * @return the Exception
     * @see com.torberel.portal.transport.TransportException
     */
    public TransportException getExportHandlerInitException() {
        initTransportHandlerFactory();

        return exportHandlerInitException;
    }        


  /**
   * get the lock handler for the object pointed to by this ExportObject instance
   * @return the lock handler for the object
   * @throws TransportException if the lock handler cannot be obtained
   */
  protected ILockHandler getLockHandler() throws TransportException {
    if (lockHandler == null) {
      if (isPcdGlTransportUsed()) {
        // Content that uses the old PCD GL transport always gets the shared PCD lock handler
        // instead of the factory one.
        lockHandler = PcdTransportLockHandler.getInstance();
      } else {
         // Non-PcdGl content uses the SPI based transport handlers
         initTransportHandlerFactory();
      }
    }

    return lockHandler;
  }

    /**
     * get the process listener for the object pointed to by this ExportObject instance
     * @return the process listener
     */
    public ITransportProcessListener getTransportProcessListener() throws TransportException {
        // For content that uses the old PCD GL transport, the listener is returned without
        // initialization and may therefore be null.
        if(!isPcdGlTransportUsed()) {
            // Non-PcdGl content uses the SPI based transport handlers
            initTransportHandlerFactory();
        }

        return processListener;
    }


  /**
   * Find out whether the content pointed to by this ExportObjects url is likely to be "old PcdGl based" content
   * (Check out PcdSchemaManager.semanticImplementationAvailable(String processName, String schemaElementURL)).
   * If the method determins that the object type is not initilaized, it will do a lookup to obtain knowledge
   * about the object type.
   * The result is cached for subsequent calls
   * @return <tt>true</tt> if the object represents "old PcdGl" content, <tt>false</tt> otherwise
   */
  private boolean isPcdGlTransportUsed() {
    if (pcdGlTransportUsed == null) {
      String theObjectType;
      if (objectType == null) {
          logger.info("ExportObject.isPcdGlTransportUser(): lookup required for getting the object type of export object " + this);
          // Resolving the type here can start full handler initialization.
          theObjectType = getObjectType();
      } else {
          theObjectType = objectType;
      }

      if (theObjectType == null) {
        // With no type known, the URL scheme alone decides. A "pcd:" object that has a transport
        // aspect implementation uses the SPI path instead.
        pcdGlTransportUsed = objectUrl.startsWith("pcd:");
      } else {
        pcdGlTransportUsed = objectUrl.startsWith("pcd:")
                             && !PcdSchemaManager.getInstance().semanticImplementationAvailable("aspect_transport", theObjectType);
      }
    }

    return pcdGlTransportUsed;
  }






  public boolean getIsExportEntireFolder() {
    return isExportEntireFolder;
  }


  public void setIsExportEntireFolder(boolean isExportEntireFolder) {
    this.isExportEntireFolder = isExportEntireFolder;
  }
}
