/*
 * Imports and exports objects as EPT transport archives, either as a file path or as a zip stream.
 * An import parses the archive's object descriptor and resolves an import handler factory from the
 * descriptor's import handler name through the import provider. That factory may be reused per
 * transport process id through ImportHandlerFactoryCache. The handler it yields receives an import
 * descriptor carrying the overwrite mode. An export resolves an export handler from the object
 * name through the export provider and writes its descriptor and data via EptOutput. Failures
 * surface as TransportException, enriched with the object URL and the transport file name or a
 * stream marker.
 */
package com.torberel.portal.transport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

import javax.naming.Context;
import javax.naming.Name;

public class Transport implements ITransport {
  /**
   * Bracketed class name used as a prefix in exception messages.
   */
  private static final String CLASSNAME = "[" + Transport.class.getName() + "]";
  private static ILogger logger = Logger.getLogger(Transport.class.getName());

  /**
   * Both providers are fixed at construction. The export provider serves getExportHandlerFactory,
   * and the import provider serves the private name-based getImportHandlerFactory.
   */
  private ITransportHandlerFactoryProvider exportHandlerFactoryProvider;
  private ITransportHandlerFactoryProvider importHandlerFactoryProvider;

  /**
   * The import provider comes first and the export provider second, which is the reverse of the
   * field order above.
   */
  public Transport(ITransportHandlerFactoryProvider aImportHandlerFactoryProvider, ITransportHandlerFactoryProvider aExportHandlerFactoryProvider) {
    importHandlerFactoryProvider = aImportHandlerFactoryProvider;
    exportHandlerFactoryProvider = aExportHandlerFactoryProvider;
  }

  public Transport() {
    this(new DefaultImportHandlerFactoryProvider(), new DefaultExportHandlerFactoryProvider());
  }

  /**
   * Treats urlOfTransportFile as a local file path, not a URL. The overwrite flag combined with
   * the KEY_OVERWRITE_BEHAVIOUR environment entry picks the overwrite mode. Every failure leaves
   * as a TransportException carrying the object URL and this path.
   */
  public void importObject(String urlOfTransportFile, Hashtable<?,?> aEnvironment, boolean overwrite) throws TransportException {
    //
    // local variables
    //
    IObjectDescriptor objectDescriptor = null;
    // Declared outside the try so the finally block can close it whatever happens.
    EptFile eptFile = null;
    // Stays null if parsing fails before the descriptor is read, so the resulting exception then
    // carries a null object URL.
    String objectUrl = null;

    logger.entering("importObject");

    try {
      //
      // parse ept file
      //
      eptFile = new EptFile(new File(urlOfTransportFile));
      // object url
      objectDescriptor = eptFile.getObjectDescriptor();
      objectUrl = objectDescriptor.getObjectURL();
      //
      // get the import handler
      //
      ITransportHandlerFactory importHandlerFactory = getImportHandlerFactory(objectDescriptor, aEnvironment);
      // A null environment already fails inside getImportHandlerFactory with a
      // NullPointerException, which the generic catch wraps.
      IImportHandler importHandler = (IImportHandler) importHandlerFactory.getTransportHandler(IImportHandler.TRANSPORTHANDLER_ID, aEnvironment);
      if (importHandler == null) {
        throw new NoImportHandlerException("Factory does not provide a IImportHandler implementation.");
      }
      //
      // perform the import
      //
      ImportDescriptorImpl importDescriptor = new ImportDescriptorImpl(objectDescriptor);

      // The cast fails with ClassCastException if the entry is not a String, and that exception is
      // wrapped as unexpected.
      String overwriteModeStr = (String) aEnvironment.get("KEY_OVERWRITE_BEHAVIOUR");


      // Example: with overwrite true and the entry equal to UPDATE's toString() or
      // "VAL_OVERWRITE_UPDATE", the mode is UPDATE. Any other value, including a missing entry,
      // gives FORCE. With overwrite false the mode is NO_OVERWRITE and the entry is ignored.
      if (overwrite) {
        if (IImportDescriptor.OverwriteMode.UPDATE.toString().equals(overwriteModeStr) || "VAL_OVERWRITE_UPDATE".equals(overwriteModeStr)) {
          importDescriptor.setOverwriteMode(IImportDescriptor.OverwriteMode.UPDATE);
        } else {
          importDescriptor.setOverwriteMode(IImportDescriptor.OverwriteMode.FORCE);
        }
      } else {
        importDescriptor.setOverwriteMode(IImportDescriptor.OverwriteMode.NO_OVERWRITE);
      }

      importHandler.importObject(importDescriptor, eptFile, aEnvironment);
    } catch (TransportException tEx) {
      //
      // set some additional context properties
      //
      tEx.setObjectUrl(objectUrl);
      // Handler and parser exceptions are rethrown as-is, with only the import context added.
      tEx.setTransportFilename(urlOfTransportFile);

      logger.throwing("importObject", tEx);
      throw tEx;
    } catch (Exception ex) {
      // Any non-TransportException, including runtime errors, is wrapped together with the URL and
      // path known so far.
      TransportException tEx = new TransportException("Unexpected exception during import.", ex, objectUrl, urlOfTransportFile);
      logger.throwing("importObject", tEx);
      throw tEx;
    } finally {
      //
      // close ept file
      //
      if (eptFile != null) {
        // A close failure is only logged, so it never replaces the result or the exception from
        // the try block.
        try {
          eptFile.close();
          if (logger.isDebug()) {
            logger.fine("Closed EPT file " + eptFile.getName());
          }
        } catch (IOException ioEx) {
          logger.warning("importObject(): Failed to close EPT file" + eptFile.getName(), ioEx);
        }
      }
    }

  }

  /**
   * @see com.torberel.portal.transport.ITransport#importObject(java.io.InputStream, java.util.Hashtable, boolean)
   */
  public void importObject(InputStream is, Hashtable<?,?> environment, boolean overwrite) throws TransportException {
    // Passes a null modifier, so the handler always comes from the plain getTransportHandler. This
    // stream path maps overwrite only to FORCE or NO_OVERWRITE and ignores
    // KEY_OVERWRITE_BEHAVIOUR.
    importObject(is,environment,overwrite,null);
  }

  /**
   * @see com.torberel.portal.transport.ITransport#exportObject(java.lang.String, java.util.Hashtable, java.lang.String)
   */
  public void exportObject(String name, Hashtable<?,?> aEnvironment, String urlOfTransportFile) throws TransportException {
    logger.entering("exportObject(String, Hashtable, String)");

    // local variables
    ITransportHandlerFactory factory = null;
    IExportHandler exportHandler = null;

    try {
      // Only handler lookup is guarded here. Write failures get their own context in
      // exportObject(IExportHandler, String).
      exportHandler = getExportHandler(name, aEnvironment);
    } catch (TransportException tEx) {
      //
      // re-throw TransportException (probably thrown by getExportHandler(...)
      // after adding some context information
      //
      tEx.setObjectUrl(name);
      tEx.setTransportFilename(urlOfTransportFile);
      logger.throwing("exportObject", tEx);
      throw tEx;
    } catch (Exception ex) {
      //
      // unexpected exception during export handler retrieval
      //
      TransportException tEx = new TransportException(CLASSNAME + "export Object: lookup failed for " + name, ex);
      tEx.setObjectUrl(name);
      logger.throwing("exportObject", tEx);
      throw tEx;
    }

    exportObject(exportHandler, urlOfTransportFile);
  }

  /**
   * First asks the factory for a handler by id. If that yields null and the factory also
   * implements IExportHandlerFactory, it retries by object path. A null from both throws
   * NotTransportableException.
   */
  private IExportHandler getExportHandler(String name, Hashtable<?,?> aEnvironment) throws TransportException, NotTransportableException {
    //
    // get factory
    //
    ITransportHandlerFactory factory = getExportHandlerFactory(name, aEnvironment);
    // get exporthandler
    IExportHandler exportHandler = (IExportHandler) factory.getTransportHandler(IExportHandler.TRANSPORTHANDLER_ID, aEnvironment);
    if (exportHandler == null) {
      //
      // fall back to factories implementing IExportHandlerFactory
      //
      if (factory instanceof IExportHandlerFactory) {
        //
        // compute object name 
        //
        String path = name;
        // Example: "pcd:a/b" becomes "a/b". Only the text up to the first colon is dropped, so
        // "x:y:z" becomes "y:z", and a name without a colon passes through unchanged.
        int index = path.indexOf(':');
        if (index > -1) {
          path = path.substring(index + 1);
        }
        exportHandler = (IExportHandler) ((IExportHandlerFactory) factory).getExportHandler(path, aEnvironment);
      }
      if (exportHandler == null) {
        throw new NotTransportableException("Factory does not provide a IExportHandler implementation.");
      }
    }
    return exportHandler;
  }

  /**
   * @see com.torberel.portal.transport.ITransport#exportObject(java.lang.String, java.util.Hashtable, java.io.OutputStream)
   */
  public void exportObject(String name, Hashtable<?,?> aEnvironment, OutputStream os) throws TransportException {
    logger.entering("exportObject(String, Hashtable<?, ?>, OutputStream)");

    // local variables
    ITransportHandlerFactory factory = null;
    IExportHandler exportHandler = null;

    try {
      exportHandler = getExportHandler(name, aEnvironment);
    } catch (TransportException tEx) {
      //
      // re-throw TransportException (probably thrown by getExportHandler(...)
      // after adding some context information
      //
      tEx.setObjectUrl(name);
      // Streams have no file name, so the literal "stream" marks the destination.
      tEx.setTransportFilename("stream");
      logger.throwing("exportObject", tEx);
      throw tEx;
    } catch (Exception ex) {
      //
      // unexpected exception during export handler retrieval
      //
      TransportException tEx = new TransportException(CLASSNAME + "export Object: lookup failed for " + name, ex);
      tEx.setObjectUrl(name);
      logger.throwing("exportObject", tEx);
      throw tEx;
    }

    exportObject(exportHandler, os);

  }

  /**
   * Both Name overloads delegate through name.toString(), so lookup behaves exactly as for the
   * equivalent string.
   */
  public void exportObject(Name name, Hashtable<?,?> aEnvironment, String urlOfTransportFile) throws TransportException {
    logger.entering("exportObject(Name,Hashtable,String)");

    //
    // delegate to the string based version
    //
    exportObject(name.toString(), aEnvironment, urlOfTransportFile);
  }

  public void exportObject(Name name, Hashtable<?,?> aEnvironment, OutputStream os) throws TransportException {
    logger.entering("exportObject(Name,Hashtable,OutputStream)");

    exportObject(name.toString(), aEnvironment, os);
  }

  //----------------------------------------------------------------------
  // helper methods
  //----------------------------------------------------------------------

  protected void writeTransportData(IExportHandler aExportHandler, File aExportFile) throws IOException {
    // Prepares the destination file, then delegates the EPT writing to the stream overload and
    // closes the file stream afterwards.
    logger.entering("writeTransportData(IExportHandler,File)");

    //
    // initialize outputstream
    //
    OutputStream os = null;
    try {
      //
      // destination folder does not exist
      //
      File parentDir = aExportFile.getParentFile();
      // getParentFile() is null for a bare file name, which skips directory creation. The canWrite
      // check runs only when the parent already existed, since a freshly created directory cannot
      // yet hold the file.
      if (parentDir != null && ! parentDir.exists()) {
        if (! parentDir.mkdirs()) {
          throw new IOException(CLASSNAME + "failed to create parent directories for eport file " + aExportFile);
        }
      } else if (aExportFile.exists() && ! aExportFile.canWrite()) {
        throw new FileNotFoundException(CLASSNAME + "writeTransportData(): cannot overwrite exsiting file " + aExportFile);
      }

      // FileOutputStream truncates an existing file before any data is written.
      os = new FileOutputStream(aExportFile);
      writeTransportData(aExportHandler, os);
    } catch (SecurityException sEx) {
      throw new SystemAccessControlException(CLASSNAME + "<init>: access to transport file " + aExportFile + " denied by security manager.", sEx);
    } finally {
      if (os != null) {
        try {
          // A close failure is logged and swallowed so it does not hide an exception already
          // thrown by the write.
          os.close();
        } catch (IOException ioEx) {
          if (logger.isWarning()) {
            logger.warning("Failed to close output stream for file " + aExportFile, ioEx);
          }
        }
      }
      logger.exiting("writeTransportData(IExportHandler,File)");
    }
  }

  /**
   * Requires the handler to supply a non-null object descriptor, because EptOutput is built from
   * it before the handler writes. The caller's stream is not closed here.
   */
  protected void writeTransportData(IExportHandler aExportHandler, OutputStream aOutputStream) throws IOException {
    logger.entering("writeTransportData(IExportHandler,OutputStream)");

    //
    // local variables
    //
    EptOutput eptOutput = null;

    try {
      //
      // initialize ept output
      //
      IObjectDescriptor objectDescriptor = aExportHandler.getObjectDescriptor();
      if (objectDescriptor == null) {
        throw new TransportException(CLASSNAME + "writeTransportData(): missing object descriptor.");
      }

      eptOutput = new EptOutput(aOutputStream, objectDescriptor);

      aExportHandler.writeTransportData(eptOutput);
    } finally {
      //
      // finish ept output
      //
      if (eptOutput != null) {
        // finish runs even after a failed write, and an exception from finish would replace the
        // original one.
        eptOutput.finish();
      }

      logger.exiting("writeTransportData(IExportHandler,OutputStream)");
    }
  }

  /**
   * The object URL is read first so that later failures carry it. A null descriptor makes this
   * read throw NullPointerException, which is wrapped with a null object URL.
   */
  public void exportObject(IExportHandler aExportHandler, String urlOfTransportFile) throws TransportException {
    logger.entering("exportObject(IExportHandler,String)");

    String objectUrl = null;
    try {
      objectUrl = aExportHandler.getObjectDescriptor().getObjectURL();
      writeTransportData(aExportHandler, new File(urlOfTransportFile));
    } catch (TransportException tEx) {
      //
      // set some additional context properties
      //
      tEx.setObjectUrl(objectUrl);
      tEx.setTransportFilename(urlOfTransportFile);

      logger.throwing("exportObject", tEx);
      throw tEx;
    } catch (Exception ex) {
      TransportException tEx = new TransportException("Unexpected exception during export (object ID: " + objectUrl + ")", ex);
      tEx.setObjectUrl(objectUrl);
      tEx.setTransportFilename(urlOfTransportFile);
      logger.throwing("exportObject", ex);
      throw tEx;
    }
  }

  /**
   * Same flow as the file variant, but writes directly to the caller's stream and reports "stream"
   * as the file name.
   */
  public void exportObject(IExportHandler aExportHandler, OutputStream os) throws TransportException {
    logger.entering("exportObject(IExportHandler, OutputStream)");

    String objectUrl = null;
    try {
      objectUrl = aExportHandler.getObjectDescriptor().getObjectURL();
      writeTransportData(aExportHandler, os);
    } catch (TransportException tEx) {
      //
      // set some additional context properties
      //
      tEx.setObjectUrl(objectUrl);
      tEx.setTransportFilename("stream");

      logger.throwing("exportObject", tEx);
      throw tEx;
    } catch (Exception ex) {
      TransportException tEx = new TransportException("Unexpected exception during export (object ID: " + objectUrl + ")", ex);
      tEx.setObjectUrl(objectUrl);
      tEx.setTransportFilename("stream");
      logger.throwing("exportObject", ex);
      throw tEx;
    }

  }

  /**
   * Resolved purely by the export provider from the full object name, including any prefix before
   * a colon.
   */
  public ITransportHandlerFactory getExportHandlerFactory(String aObjectUrl, Hashtable<?,?> aEnvironment) throws TransportException {
    return exportHandlerFactoryProvider.getTransportHandlerFactory(aObjectUrl, aEnvironment);
  }

  /**
   * No initial context factory is given, so the provider receives a null environment.
   */
  @Deprecated
  public ITransportHandlerFactory getImportHandlerFactory(String aName) throws TransportException {
    return getImportHandlerFactory(aName, (String) null);
  }

  /**
   * Bypasses the process-id cache and ignores any caller environment.
   */
  @Deprecated
  public ITransportHandlerFactory getImportHandlerFactory(IObjectDescriptor aObjectDescriptor) throws TransportException {
    // The initial context factory, if any, is taken from the descriptor value
    // "com.torberel.portal.transport.importHandlerInitialContextFactory".
    return getImportHandlerFactory(aObjectDescriptor.getImportHandler(),
        aObjectDescriptor.getValue("com.torberel.portal.transport.importHandlerInitialContextFactory"));
  }

  /**
   * The provider never sees the caller's environment. It gets either null or a new table holding
   * only INITIAL_CONTEXT_FACTORY, taken from the descriptor value. A null name throws
   * NoImportHandlerException before the provider is asked.
   */
  private ITransportHandlerFactory getImportHandlerFactory(String aName, String aImportHandlerInitialContextFactory) throws TransportException {
    if (aName == null) {
      //
      // no import handler specified
      //
      throw new NoImportHandlerException(CLASSNAME + " getImportHandlerFactory: import handler factory name is null.");
    }

    Hashtable<String,Object> environment = null;

    if (aImportHandlerInitialContextFactory != null) {
      //
      // specify additional environment properties
      //
      environment = new Hashtable<String,Object> ();
      environment.put(Context.INITIAL_CONTEXT_FACTORY, aImportHandlerInitialContextFactory);
    }

    return importHandlerFactoryProvider.getTransportHandlerFactory(aName, environment);
  }

  /**
   * With a transport process id in the environment, a factory cached under that id and handler
   * name is returned. Otherwise the factory is resolved through the provider and then cached, so
   * later imports in the same process reuse it. Without an id nothing is cached.
   */
  public ITransportHandlerFactory getImportHandlerFactory(IObjectDescriptor objectDescriptor, Hashtable<?,?> environment) throws TransportException {
    String importHandlerFactoryName = objectDescriptor.getImportHandler();
    String transportProcessId = (String) environment.get("com.sap.portal.transport.transport_process_id");
    if (transportProcessId != null) {
      ITransportHandlerFactory factory = ImportHandlerFactoryCache.getImportHandler(transportProcessId, importHandlerFactoryName);
      if (factory != null) {
        return factory;
      }
    }
    ITransportHandlerFactory factory = getImportHandlerFactory(importHandlerFactoryName, objectDescriptor
        .getValue("com.torberel.portal.transport.importHandlerInitialContextFactory"));
    if (transportProcessId != null) {
      ImportHandlerFactoryCache.addImportHandler(transportProcessId, importHandlerFactoryName, factory);
    }
    return factory;
  }

  public void importObject(InputStream is, Hashtable<?,?> environment, boolean overwrite, IImportModifier importModifier) throws TransportException {

    logger.entering("importObject");

    //
    // local variables
    //
    IObjectDescriptor objectDescriptor = null;
    String objectUrl = null;
    EptStream ept = null;

    try {

      //
      // parse ept stream
      //
      ept = new EptStream(new ZipInputStream(is));
      // object url
      objectDescriptor = ept.getObjectDescriptor();
      objectUrl = objectDescriptor.getObjectURL();

      //
      // get the import handler
      //
      ITransportHandlerFactory importHandlerFactory = getImportHandlerFactory(objectDescriptor, environment);
      IImportHandler importHandler;
      // The modifier takes effect only when the factory implements
      // IModifiableTransportHandlerFactory. Otherwise it is silently ignored and the plain handler
      // is used.
      if (importModifier != null && importHandlerFactory instanceof IModifiableTransportHandlerFactory) {
        importHandler = (IImportHandler) ((IModifiableTransportHandlerFactory) importHandlerFactory).getTransportHandler(IImportHandler.TRANSPORTHANDLER_ID,importModifier,environment);
      } else {
        importHandler = (IImportHandler) importHandlerFactory.getTransportHandler(IImportHandler.TRANSPORTHANDLER_ID, environment);
      }

      if (importHandler == null) {
        throw new NoImportHandlerException("Factory does not provide a IImportHandler implementation.");
      }

      //
      // perform the import
      //
      ImportDescriptorImpl importDescriptor = new ImportDescriptorImpl(objectDescriptor);
      if (overwrite) {
        importDescriptor.setOverwriteMode(IImportDescriptor.OverwriteMode.FORCE);
      } else {
        importDescriptor.setOverwriteMode(IImportDescriptor.OverwriteMode.NO_OVERWRITE);
      }

      importHandler.importObject(importDescriptor, ept, environment);
    } catch (TransportException tEx) {
      //
      // set some additional context properties
      //
      tEx.setObjectUrl(objectUrl);
      // "Stream" stands in for a file name, because no file path exists for stream imports.
      tEx.setTransportFilename("Stream");

      logger.throwing("importObject", tEx);
      throw tEx;
    } catch (Exception ex) {
      TransportException tEx = new TransportException("Unexpected exception during import.", ex, objectUrl,
          "Stream");
      logger.throwing("importObject", tEx);
      throw tEx;
    }

  }

}
