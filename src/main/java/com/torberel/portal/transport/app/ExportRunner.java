/*
 * Streams a list of portal objects into a zip package written to the caller's output stream, with
 * one entry per exported object plus package metadata. The constructor wraps the stream in a
 * ZipOutputStream and copies selected options into the package descriptor: package URL, changelist
 * id, transport mode and, in text-only mode, the locales. run() walks the transport list. Deletion
 * items get a success status without content; other items get a unique entry name and are exported
 * through exportObject; each successful item is added to the descriptor. After the loop it writes
 * change-recording version data, the descriptor and a manifest. Whatever happens, it then finishes
 * the zip, releases locks and ends the run.
 */
package com.torberel.portal.transport.app;

import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.sap.portal.pcd.cr.ITransportProxy;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.ITransportProcessEvent;
import com.torberel.portal.transport.Logger;
import com.torberel.portal.transport.NotTransportableException;
import com.torberel.portal.transport.ObjectNotFoundException;
import com.torberel.portal.transport.TransportException;
import com.torberel.portal.transport.TransportSecurityException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * run() closes zos in its finally block, so one instance serves a single run; status and process
 * events report progress and cancellation to listeners.
 */
public class ExportRunner extends TransportRunnerBase implements Runnable, IPackageFileConstants {
  private static final String CLASSNAME = "[" + ExportRunner.class.getName() + "] ";
  private static ILogger LOGGER = Logger.getLogger(ExportRunner.class.getName());
  protected ZipOutputStream zos;
  protected PackageDescriptorHandler packageDescHandler = null;
  /**
   * Lower-cased entry names already used in this run, without the .ept suffix; handleExportObjects
   * checks it to keep zip entry names unique, and run() clears it at the end.
   */
  protected Set<String> entryNameSet = null;
  /**
   * Optional; when null, updatePackageDescriptor leaves each item's transport order as it was.
   */
  protected ITransportSortNumberHandler transportSortNumberHandler = null;
  private static final String TEMP_PACKAGE_FOLDERNAME = "temp_epa_dir";

  public ExportRunner(ITransport theTransport, List<? extends ITransportObject> anExportList, OutputStream os,
                      Hashtable<String, Object> theOptions, String aRunId, Object theSecurityPrincipal)
      throws TransportApplicationException {
    // Delegates with no sort-number handler, so exported items keep their existing transport
    // order.
    this(theTransport, anExportList, os, theOptions, aRunId, theSecurityPrincipal, null);
  }

  public ExportRunner(ITransport theTransport, List<? extends ITransportObject> anExportList, OutputStream os,
                      Hashtable<String, Object> theOptions, String aRunId, Object theSecurityPrincipal,
                      ITransportSortNumberHandler transportSortNumberHandler) throws TransportApplicationException {

    super(theTransport, anExportList, theOptions, aRunId, theSecurityPrincipal);

    // The caller's stream is wrapped here, and closing zos at the end of run() also closes it.
    this.zos = new ZipOutputStream(os);
    this.shortPackageName = "Stream";
    this.transportSortNumberHandler = transportSortNumberHandler;
    this.packageDescHandler = new PackageDescriptorHandler();
    // Each option below is copied only when present; an absent option leaves the descriptor
    // without that property.
    String packageUrl = (String)this.options.get("com.sap.portal.transport.app.package_url");
    if (packageUrl != null) {
      this.status.setPackageUrl(packageUrl);
      this.packageDescHandler.setPackageProperty("com.sap.portal.transport.app.package_url", packageUrl);
    }

    String changelistId = (String)this.options.get("com.sap.portal.transport.app.changelist_id");
    if (changelistId != null) {
      this.packageDescHandler.setPackageProperty("com.sap.portal.transport.app.changelist_id", changelistId);
    }

    this.status.setFileName("Stream");
    String transportMode = (String)this.options.get("com.sap.portal.transport.transport_mode");
    if (transportMode != null) {
      this.packageDescHandler.setPackageProperty("com.sap.portal.transport.transport_mode", transportMode);
      if ("textonly".equals(transportMode)) {
        Locale[] transportLocales = (Locale[])this.options.get("com.sap.portal.transport.transport_locales");
        if (transportLocales != null) {
          // Locales are joined with commas and no spaces, e.g. en_US and de give "en_US,de"; six
          // characters per locale only presizes the builder.
          StringBuilder sb = new StringBuilder(transportLocales.length * 6);
          for(int idx = 0; idx < transportLocales.length; ++idx) {
            sb.append(transportLocales[idx].toString());
            if (idx < transportLocales.length - 1) {
              sb.append(",");
            }
          }
          this.packageDescHandler.setPackageProperty("com.sap.portal.transport.transport_locales", sb.toString());
        }
      }
    }

    this.entryNameSet = new HashSet();
  }

  /**
   * run() cannot throw checked exceptions, so every failure is caught below, logged and turned
   * into an error status on the shared status object.
   */
  public void run() {
    try {
      if (LOGGER.isInfo()) {
        StringBuilder sb = new StringBuilder(300);
        sb.append(CLASSNAME);
        sb.append("-- Starting export run for file ");
        sb.append("Stream");
        sb.append(" --");
        this.dumpOptions(sb);
        LOGGER.info(sb.toString());
      }

      this.initProcessListeners();
      this.sendProcessEvent(ITransportProcessEvent.START);
      // The start status is given the total number of items in the list, deletion items included.
      this.status.setStartStatus(this.transportList.size());
      StringBuilder messageBuilder = new StringBuilder(300);
      messageBuilder.append(CLASSNAME);
      messageBuilder.append("Export for package file ");
      messageBuilder.append("Stream");
      messageBuilder.append(": ");
      // messageBuilderLen marks the end of the fixed log prefix; per-item text is appended after
      // it, and the builder is cut back to this length after each log line.
      int messageBuilderLen = messageBuilder.length();
      StringBuilder prefixBuilder = new StringBuilder(300);
      prefixBuilder.append("EPT");
      prefixBuilder.append(File.separator);
      // prefixBuilder holds "EPT" plus the platform separator, e.g. "EPT/" on Unix; each object's
      // file name is appended and then trimmed back to this length.
      int prefixBuilderFilesDirLen = prefixBuilder.length();
      ITransportStatusItem objectExportStatusItem = null;
      Iterator iterator = this.transportList.iterator();

      long lastRefresh = System.currentTimeMillis();

      // The outer loop body runs once: it ends in break after the finishing steps.
      while(true) {
        IExportObject item;
        while(iterator.hasNext()) {
          ITransportObject transportObject = (ITransportObject)iterator.next();

          // Re-read the status every two seconds to pick up an interruption request
          if (System.currentTimeMillis() - lastRefresh > 2000L) {
            this.status = this.getStatus();
            lastRefresh = System.currentTimeMillis();
          }

          // On interruption the method returns without writing version data, descriptor or
          // manifest; finally still finishes and closes the zip, so it holds only the object
          // entries written so far.
          if (this.status.isInterrupted()) {
            this.status.setStoppedStatus();
            if (LOGGER.isInfo()) {
              StringBuilder sb = new StringBuilder(300);
              sb.append(CLASSNAME);
              sb.append("-- Export run interrupted for package file ");
              sb.append("Stream");
              sb.append(" --");
              LOGGER.info(sb.toString());
            }

            this.sendProcessEvent(ITransportProcessEvent.CANCEL);
            return;
          }

          item = (IExportObject)transportObject;
          // Deletion items produce no zip entry; they are reported with state 0 and zero timings,
          // so they still reach the package descriptor below.
          if (item.isForDeletion()) {
            String url = item.getObjectUrl();
            objectExportStatusItem = new TransportStatusItemImpl((byte)0, url, item.getObjectType(), "Successfully exported object " + url + " for deletion", 0L, 0L);
          } else {
            objectExportStatusItem = this.handleExportObjects(prefixBuilder, prefixBuilderFilesDirLen, item);
          }

          this.status.addDetailItem(objectExportStatusItem);
          // State 0 is success; exportObject yields 1 for a general error, 3 for access denied, 4
          // for not found and 5 for not transportable.
          if (0 == objectExportStatusItem.getState()) {
            this.updatePackageDescriptor(messageBuilder, messageBuilderLen, item);
          } else if (LOGGER.isInfo()) {
            messageBuilder.append(objectExportStatusItem.getObjectUrl());
            switch(objectExportStatusItem.getState()) {
              case 1:
                messageBuilder.append(" ERROR: ");
                messageBuilder.append(objectExportStatusItem.getMessage());
                break;
              case 2:
              default:
                // exportObject as shown never produces state 2, so it is reported as unexpected
                // together with any unknown state.
                LOGGER.severe("run(): unexpected object state: " + objectExportStatusItem.getState());
                break;
              case 3:
                messageBuilder.append(" NOT EXPORTED: Access denied.");
                break;
              case 4:
                messageBuilder.append(" NOT EXPORTED: Object does not exist.");
                break;
              case 5:
                messageBuilder.append(" NOT EXPORTED: Object is not transportable.");
            }

            LOGGER.info(messageBuilder.toString());
            messageBuilder.setLength(messageBuilderLen);
          }
        }

        // Returns null when change recording is off, and writeVersionData then writes no version
        // entry.
        InputStream crMetadataStream = this.getChangeRecordingMetadata();
        this.writeVersionData(crMetadataStream);
        // This path is used only in the warning message below; the descriptor itself goes to the
        // fixed entry PACKAGE-INF/package.xml.
        prefixBuilder.setLength(prefixBuilderFilesDirLen);
        prefixBuilder.append("temp_epa_dir");
        prefixBuilder.append(File.separator);
        prefixBuilder.append(PACKAGE_DESC_FILENAME);
        this.writePackageDescriptor();

        // A manifest failure is only logged, so the run still ends with an end status and the
        // package simply lacks a manifest.
        try {
          EpaManifest epaManifest = new EpaManifest();
          epaManifest.setCreatorContext("Portal Export");
          this.writeManifest(epaManifest);
        } catch (IOException ioEx) {
          LOGGER.warning(CLASSNAME + "Failed to write Manifest to " + prefixBuilder.toString(), ioEx);
        }

        // The END event is sent before saveDcInfo and the end status.
        this.sendProcessEvent(ITransportProcessEvent.END);
        this.saveDcInfo();
        this.status.setEndStatus();
        if (LOGGER.isInfo()) {
          StringBuilder sb = new StringBuilder(300);
          sb.append(CLASSNAME);
          sb.append("-- Export run finished for package file ");
          sb.append(" --");
          LOGGER.info(sb.toString());
        }
        break;
      }
    } catch (TransportApplicationException taEx) {
      // setErrorStatus is guarded as well, so a failure while recording the error is logged and
      // cannot escape the thread.
      try {
        StringBuilder sb = new StringBuilder(300);
        sb.append(CLASSNAME);
        sb.append("Export of package file ");
        sb.append(" failed.");
        LOGGER.severe(sb.toString(), taEx);
        this.status.setErrorStatus(taEx);
      } catch (Exception ex) {
        LOGGER.severe(CLASSNAME + "Failed to set error status.", ex);
      }
    } catch (Throwable t) {
      try {
        StringBuilder sb = new StringBuilder(300);
        sb.append(CLASSNAME);
        sb.append("Unexpected error during export of package file ");
        LOGGER.severe(sb.toString(), t);
        this.status.setErrorStatus(t);
      } catch (Exception ex) {
        LOGGER.severe(CLASSNAME + "Failed to set error status.", ex);
      }
    } finally {
      // Runs on success, failure and interruption alike: the zip is finished and closed, and a
      // close failure is only logged, so locks are still released and the run finished.
      try {
        this.zos.finish();
        this.zos.close();
      } catch (IOException e) {
        LOGGER.severe(CLASSNAME + "Failed to close zip stream");
      }

      this.entryNameSet.clear();
      if (LOGGER.isDebug()) {
        LOGGER.debug(CLASSNAME + "Cleanup for export run " + this.runId + ": releasing all locks...");
      }

      this.releaseAllLocks();
      this.finishRun();
    }

  }

  /**
   * Looks up the admin-functions service through JNDI; a NamingException propagates to run(),
   * whose Throwable catch marks the whole run as failed.
   */
  private InputStream getChangeRecordingMetadata() throws NamingException {
    InitialContext initCtx = new InitialContext();
    IAccessToAdminFunctions adminAccess = (IAccessToAdminFunctions)initCtx.lookup("com.sap.tc.pcd.gl.srv");
    IChangeRecordingProxy crProxy = (IChangeRecordingProxy)adminAccess.getChangeRecordingProxy();
    boolean isChangeRecordingActive = crProxy.getConfiguration().isChangeRecordingActive();
    if (isChangeRecordingActive) {
      ITransportProxy transportProxy = crProxy.getTransportProxy(this.userId);
      // Collects the URLs of every item in the list, including deletion items and items whose
      // export failed.
      List<String> objectIds = new ArrayList(this.transportList.size());
      Iterator iterator = this.transportList.iterator();

      while(iterator.hasNext()) {
        ITransportObject exportObject = (ITransportObject)iterator.next();
        objectIds.add(exportObject.getObjectUrl());
      }

      String changelistId = (String)this.options.get("com.sap.portal.transport.app.changelist_id");
      // A changelist id that is blank after trimming counts as absent, so the stream is requested
      // for the object ids alone.
      return changelistId != null && !changelistId.trim().isEmpty() ? transportProxy.getCrDataExportStream(changelistId, objectIds) : transportProxy.getCrDataExportStream(objectIds);
    } else {
      return null;
    }
  }

  /**
   * Example: three items whose URLs end in Page, page and PAGE all map to "page"; they are stored
   * as page.ept, page_1.ept and page_2.ept under EPT/, and the chosen name is also set on the
   * item.
   */
  private ITransportStatusItem handleExportObjects(StringBuilder prefixBuilder, int prefixBuilderFilesDirLen, IExportObject item) {
    String entryName = TransportProcessorUtils.extractAtomicNameFromURL(item.getObjectUrl()).toLowerCase(Locale.ENGLISH);
    StringBuilder entryNameBuilder = new StringBuilder(300);
    entryNameBuilder.append(entryName);
    if (this.entryNameSet.contains(entryName)) {
      // Append a numeric suffix until the entry name is unique
      String oldEntryName = entryName;
      entryNameBuilder.append('_');
      int sbLen = entryNameBuilder.length();
      int i = 1;

      do {
        entryNameBuilder.setLength(sbLen);
        entryNameBuilder.append(i++);
        entryName = entryNameBuilder.toString();
      } while(this.entryNameSet.contains(entryName));

      if (LOGGER.isDebug()) {
        LOGGER.debug(CLASSNAME + "Duplicate entry name: renaming " + oldEntryName + " to " + entryName);
      }
    }

    // The renamed form is recorded too, so a later item whose own name is page_1 would become
    // page_1_1.
    this.entryNameSet.add(entryName);
    entryNameBuilder.append(".ept");
    String atomicFileName = entryNameBuilder.toString();
    item.setFileName(atomicFileName);
    prefixBuilder.append(atomicFileName);
    String absFileName = prefixBuilder.toString();
    // Restores the directory prefix for the next item before the export runs.
    prefixBuilder.setLength(prefixBuilderFilesDirLen);
    ITransportStatusItem objectExportStatusItem = this.exportObject(absFileName, item);
    return objectExportStatusItem;
  }

  /**
   * Called only for items in state 0. If the sort-number handler throws, the failure is logged at
   * info level and the item's order becomes Integer.MIN_VALUE.
   */
  private void updatePackageDescriptor(StringBuilder messageBuilder, int messageBuilderLen, IExportObject item) {
    if (this.transportSortNumberHandler != null) {
      int sortNumber = Integer.MIN_VALUE;

      try {
        sortNumber = this.transportSortNumberHandler.getSortNumber(item);
      } catch (Exception e) {
        if (LOGGER.isInfo()) {
          StringBuilder errorMessageBuilder = (new StringBuilder(400)).append(CLASSNAME).append("Error while trying to get the sort number for object: ").append(item.getObjectUrl()).append(", ").append(e.getMessage());
          LOGGER.info(errorMessageBuilder.toString());
        }
      }

      item.setTransportOrder(new Integer(sortNumber));
    }

    this.packageDescHandler.addEntry(item);
    if (LOGGER.isInfo()) {
      messageBuilder.append(item.getObjectUrl());
      messageBuilder.append(" OK");
      LOGGER.info(messageBuilder.toString());
      messageBuilder.setLength(messageBuilderLen);
    }

  }

  /**
   * The object is first exported into memory and only then written as one zip entry, so an export
   * that throws adds no entry. The four checked transport exceptions map to states 4, 3, 5 and 1.
   * Runtime exceptions are not caught here and reach run(), failing the whole run.
   */
  protected ITransportStatusItem exportObject(String absFileName, IExportObject anObject) {
    long startMillis = 0L;
    long endMillis = 0L;
    TransportStatusItemImpl statusItem = null;

    try {
      startMillis = System.currentTimeMillis();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // An item's own export handler takes precedence over exporting by URL with the run options.
      if (anObject.getExportHandler() != null) {
        this.objectTransport.exportObject(anObject.getExportHandler(), baos);
      } else {
        this.objectTransport.exportObject(anObject.getObjectUrl(), this.options, baos);
      }

      try {
        // Zip entry names need forward slashes, so e.g. EPT\page.ept built on Windows becomes
        // EPT/page.ept.
        String entryName = absFileName.replace(File.separatorChar, '/');
        this.zos.putNextEntry(new ZipEntry(entryName));
        this.zos.write(baos.toByteArray());
        this.zos.closeEntry();
      } catch (IOException e) {
        // This TransportException is caught by the last catch below, so a write failure is
        // reported as state 1 for this object only.
        throw new TransportException("Couldn't add " + absFileName + " to the EPA file", e);
      }

      endMillis = System.currentTimeMillis();
      StringBuilder sb = new StringBuilder(200);
      sb.append("Successfully exported object ");
      sb.append(anObject.getObjectUrl());
      sb.append(" to file ");
      sb.append(absFileName);
      statusItem = new TransportStatusItemImpl((byte)0, anObject.getObjectUrl(), anObject.getObjectType(), sb.toString(), startMillis, endMillis);
      // Only successfully exported objects are added to the DC mapping info.
      if (this.dcMappingInfo != null) {
        this.dcMappingInfo.addObject(anObject);
      }
    } catch (ObjectNotFoundException ex) {
      endMillis = System.currentTimeMillis();
      statusItem = new TransportStatusItemImpl((byte)4, anObject.getObjectUrl(), anObject.getObjectType(), ex.getMessage(), startMillis, endMillis);
    } catch (TransportSecurityException ex) {
      endMillis = System.currentTimeMillis();
      statusItem = new TransportStatusItemImpl((byte)3, anObject.getObjectUrl(), anObject.getObjectType(), ex.getMessage(), startMillis, endMillis);
      statusItem.setErrorCause(ex);
    } catch (NotTransportableException ex) {
      endMillis = System.currentTimeMillis();
      statusItem = new TransportStatusItemImpl((byte)5, anObject.getObjectUrl(), anObject.getObjectType(), ex.getMessage(), startMillis, endMillis);
      statusItem.setErrorCause(ex);
    } catch (TransportException ex) {
      LOGGER.severe(CLASSNAME + "Exception during object export", ex);
      endMillis = System.currentTimeMillis();
      statusItem = new TransportStatusItemImpl((byte)1, anObject.getObjectUrl(), anObject.getObjectType(), ex.getMessage(), startMillis, endMillis);
      statusItem.setErrorCause(ex);
    }

    return statusItem;
  }

  /**
   * Must run after the object loop, because the descriptor includes only entries added by
   * updatePackageDescriptor up to this point.
   */
  private void writePackageDescriptor() throws IOException {
    if (LOGGER.isDebug()) {
      LOGGER.entering((new StringBuilder()).append(CLASSNAME).append("writePackageDescriptor(").append("PACKAGE-INF/package.xml").append(")").toString());
    }

    try {
      this.zos.putNextEntry(new ZipEntry("PACKAGE-INF/package.xml"));
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      this.packageDescHandler.write(baos);
      this.zos.write(baos.toByteArray());
      this.zos.closeEntry();
    } catch (IOException ioe) {
      // The IOException becomes a TransportException, which run() reports as an error status for
      // the whole run.
      throw new TransportException("Couldn't add package file to the zip stream");
    }
  }

  /**
   * Copies the change-recording stream into memory in 1024-byte chunks and stores it as
   * PACKAGE-INF/version.dat; a null stream writes nothing.
   */
  private void writeVersionData(InputStream versionDataStream) throws IOException {
    if (versionDataStream == null) {
      if (LOGGER.isDebug()) {
        LOGGER.entering((new StringBuilder()).append(CLASSNAME).append("writeVersionData(").append("PACKAGE-INF/version.dat").append(")").append(" - Change Recording is turned off").toString());
      }

    } else {
      if (LOGGER.isDebug()) {
        LOGGER.entering((new StringBuilder()).append(CLASSNAME).append("writeVersionData(").append("PACKAGE-INF/version.dat").append(")").toString());
      }

      try {
        this.zos.putNextEntry(new ZipEntry("PACKAGE-INF/version.dat"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedOutputStream destination = new BufferedOutputStream(out, 1024);
        byte[] input_buffer = new byte[1024];

        int len;
        while((len = versionDataStream.read(input_buffer, 0, 1024)) != -1) {
          out.write(input_buffer, 0, len);
        }

        destination.flush();
        out.close();
        this.zos.write(out.toByteArray());
        this.zos.closeEntry();
      } catch (IOException ioe) {
        throw new TransportException("Couldn't add version data to the zip stream");
      }
    }
  }

  @Override
  protected String getTransportMode() {
    return "Export";
  }

  /**
   * The manifest is serialized into memory and written as META-INF/MANIFEST.MF; an IOException
   * propagates to the caller, which only logs it.
   */
  protected void writeManifest(Manifest manifest) throws IOException {
    this.zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF".replace(File.separatorChar, '/')));
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    manifest.write(baos);
    this.zos.write(baos.toByteArray());
    this.zos.closeEntry();
  }

  @Override
  protected boolean isDcMappingGenerationEnabled(Hashtable<String, Object> theOptions) {
    Boolean dcMappingEnabledOption = (Boolean)theOptions.get("Pcd.TransportApplication.Export.DcMappingGenerationEnabled");
    return dcMappingEnabledOption != null && dcMappingEnabledOption;
  }
}
