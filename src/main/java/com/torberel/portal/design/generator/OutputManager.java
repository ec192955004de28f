/*
 * Buffers generated output files in memory and hands them one at a time, in arrival order, to the
 * abstract saveFile. Each put method wraps its arguments and the fully read stream bytes in a
 * FileContainer and appends it to the shared fileData Vector under a lock on that Vector. In
 * threaded mode start() launches a Timer thread that drains the queue through processFileData
 * every frequency milliseconds until stop() clears run; stop(true) then polls ready until that
 * thread has made its last pass, run postProcess and logged the remaining queue size. In
 * single-thread mode no thread is started and stop() drains the queue in the caller's thread.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/**
 * General remarks:
 * - The attribute fileData is synchronized, since it may be accessed by the main thread and the Timer thread.
 */
abstract class OutputManager implements IOutputManager {
  protected ILogger logger = LogManager.getLogger("outputManagerLogger");
  /**
   * Creation time; stop uses it to log how long files were accepted.
   */
  protected final long start;
  /**
   * Also the polling interval of stop(true) while it waits for ready.
   */
  private static int frequency = 100;                    // time (millisecs) OutputManager waits between writing files
  private static int initialFileDataVectorSize = 4096;   // initial size of fileData vector
  /**
   * Loop flag of the Timer thread: stop clears it and start sets it again; in single-thread mode
   * it is false from construction.
   */
  protected boolean run = true;
  /**
   * Determines whether the output manager is ready. If false, the <code>stop</code> method
   * waits at the end. If true, the <code>stop</code> method terminates immediatly.
   */
  private boolean ready = false;
  /**
   * When true no Timer thread ever runs, ready is true from the start, and stop drains the queue
   * itself.
   */
  private final boolean singleThreadMode;
  private final String pathIdentifierLeftToRight;
  private final String pathIdentifierRightToLeft;
  /** The name of the directory which contains all common images. This value is fetched from the configuration
   * file and defaults to "common".
   */
  private final String commonImagesDirectoryName;
  /**
   * Filled once in the constructor; getConfig returns this same object, so changes made through it
   * are seen here too.
   */
  private Properties config = new Properties();

  /**
   * The leading slash makes Class.getResourceAsStream resolve the name from the classpath root,
   * not from this class's package.
   */
  protected final static String CONFIG_FILE = "/META-INF/services/outputManager.properties";

  protected OutputManager(boolean singleThreadMode) {
	start = System.currentTimeMillis();
	this.singleThreadMode = singleThreadMode;
	// Nothing sets ready later in this mode, so it is set now to keep stop(true) from waiting
	// forever.
	if (this.singleThreadMode) {
	  ready = true;
	  run = false;
	}
	try {
	  config.load(this.getClass().getResourceAsStream(CONFIG_FILE));
	  // An empty configuration is only logged; the defaults below still apply.
	  if (config.isEmpty()) {
		if (logger.doLog(LogLevel.FATAL_ERROR)) {
		  logger.fatalError("No configuration available. Config file was: " + CONFIG_FILE);
		}
	  }
	  // Defaults "l" and "r" apply when the keys are absent; the result is what getPathIdentifier
	  // returns.
	  pathIdentifierLeftToRight = config.getProperty(IConfigFileEntries.PATH_IDENTIFIER_LEFT_TO_RIGHT,"l");
	  pathIdentifierRightToLeft = config.getProperty(IConfigFileEntries.PATH_IDENTIFIER_RIGHT_TO_LEFT,"r");
	  commonImagesDirectoryName = config.getProperty(IConfigFileEntries.COMMON_IMAGES_DIRECTORY, "common");
	  // Identifiers that differ only in case, e.g. "L" and "l", throw here just as identical ones
	  // do.
	  if (pathIdentifierLeftToRight.toLowerCase().equals(pathIdentifierRightToLeft.toLowerCase())) {
		throw new PortalDesignException("PathIdentifier LTR and pathIdentifier RTL are equal ignoring case (" + pathIdentifierLeftToRight + "/" + pathIdentifierRightToLeft + ")");
	  }
	  if (logger.doLog(LogLevel.INFO)) {
		logger.info("PathIdentifier LTR is: \"" + pathIdentifierLeftToRight + "\".");
		logger.info("PathIdentifier RTL is: \"" + pathIdentifierRightToLeft + "\".");
	  }
	}
	catch (IOException ex) {
	  if (logger.doLog(LogLevel.FATAL_ERROR)) {
		logger.fatalError("No configuration file found or unable to load the file. The file was expected at " + CONFIG_FILE);
	  }
	  // A load failure makes construction fail instead of continuing with defaults.
	  throw new PortalDesignException("No configuration file found or unable to load the file. The file was expected at \"" + CONFIG_FILE +"\"",ex);
	}
  }

  protected OutputManager() {
	// Threaded mode; start() must still be called to launch the Timer.
	this(false);
  }

  public final void putCssFile(IPortalDesignPartInfo designpartInfo, IPortalDesignInfo designInfo, String browserId, String subdesignpartId, TextDirection textDirection,
							   IPortalDesignVersionInfo designpartVersion, InputStream cssData) {
	// Every put method reads the given stream to its end before returning, since FileContainer
	// copies the bytes in its constructor.
	putFile(new FileContainer(FileContainer.CSS, designpartInfo, designInfo, browserId, subdesignpartId, null, textDirection, designpartVersion, cssData));
  }

  public final void putJavaScriptFile(IPortalDesignPartInfo designpartInfo, String browserId, InputStream javaScriptData) {
	putFile(new FileContainer(FileContainer.JAVA_SCRIPT, designpartInfo, null, browserId, null, null, TextDirection.UNKNOWN, null, javaScriptData));
  }

  public final void putJavaScriptIndexFile(String browserId, InputStream indexData) {
	putFile(new FileContainer(FileContainer.JAVA_SCRIPT_INDEX, null, null, browserId, null, null, TextDirection.UNKNOWN, null, indexData));
  }

  public final void putDesignDefinitionFile(InputStream designDefinitionData) {
	putFile(new FileContainer(FileContainer.DESIGN_DEFINITION, null, null, null, null, null, TextDirection.UNKNOWN, null, designDefinitionData));
  }

  public final void putDesignFile(IPortalDesignInfo designInfo, InputStream designData) {
	putFile(new FileContainer(FileContainer.DESIGN, null, designInfo, null, null, null, TextDirection.UNKNOWN, null, designData));
  }

  public final void putBrowserFallbackFile(InputStream browserFallbackData) {
	putFile(new FileContainer(FileContainer.BROWSER_FALLBACK, null, null, null, null, null, TextDirection.UNKNOWN, null, browserFallbackData));
  }

  public final void putDesignFile(IPortalDesignInfo designInfo, ZipInputStream designData) {
	// ZipInputStream.read returns only the decompressed bytes of the current entry, so only that
	// entry is stored.
	putFile(new FileContainer(FileContainer.DESIGN, null, designInfo, null, null, null, TextDirection.UNKNOWN, null, designData));
  }

  public final void putDesignInfoFile(IPortalDesignInfo designInfo, InputStream designInfoData) {
	putFile(new FileContainer(FileContainer.DESIGN_INFO, null, designInfo, null, null, null, TextDirection.UNKNOWN, null, designInfoData));
  }

  /**
   * Queues the given resource data for output.
   *@param resourceLocation relative location to designpart directory. Example:
   <code>icons/pixel.gif</code>.
   *@param resourceData data as InputStream.
   */
  public final void putResource(IPortalDesignInfo design, IPortalDesignPartInfo designpartInfo, TextDirection textDirection, String resourceLocation, InputStream resourceData) {
	putFile(new FileContainer(FileContainer.RESOURCE, designpartInfo, design, null, null, resourceLocation, textDirection, null, resourceData));
  }

  public void stop(boolean stopSynchron) {
	// An asynchronous stop returns at once and the Timer ends on its own. A synchronous stop
	// blocks until ready is set in the Timer's finally block.
	run = false;
	if (stopSynchron) {
	  logger.info("Stopping OutputManager (synchron). Remaining files will be processed.");
	} else {
	  logger.info("Stopping OutputManager (asynchron). Remaining files will be processed.");
	}
	logger.info("Outputmanager was " + (System.currentTimeMillis() - start) + " milliseconds in status \"accept files\"");
	// The caller drains the queue here; ready is already true, so the wait below ends at once, and
	// postProcess and printProtocol are not called in this mode.
	if (singleThreadMode) {
	  processFileData();
	}
	if (stopSynchron) {
	  long timeStamp = System.currentTimeMillis();
	  // Polled every frequency ms (100 by default), so the return can lag the end of the thread by
	  // up to about one interval.
	  while (!ready) {
		try {
		  Thread.sleep(frequency);
		}
		catch (InterruptedException ex) {
		  // An interruption becomes a PortalDesignException rather than an early return.
		  throw new PortalDesignException(ex.getClass().getName() + " caught but it is not expected to get interrupted here.",ex);
		}
	  }
	  logger.info("Processing of remaining files took " + (System.currentTimeMillis() - timeStamp) + " milliseconds.");
	}
  }

  /** Returns the path identifier for the given text direction. The path identifier
   * identifies a fragment of a url indicating the text direction and has to be configured
   * in the configuration file of the output manager.
   *@param textDirection {@link TextDirection#LEFT_TO_RIGHT} or {@link TextDirection#RIGHT_TO_LEFT}.
   */
  public String getPathIdentifier(TextDirection textDirection) {
	if (textDirection == null) {
	  throw new IllegalArgumentException("textDirection was null.");
	}
	// With the defaults, RIGHT_TO_LEFT yields "r"; TextDirection.UNKNOWN, which several put
	// methods store, reaches the throw below.
	if (textDirection == TextDirection.LEFT_TO_RIGHT) {
	  return pathIdentifierLeftToRight;
	}
	if (textDirection == TextDirection.RIGHT_TO_LEFT) {
	  return pathIdentifierRightToLeft;
	}
	throw new IllegalStateException("Cannot handle textDirection \"" + textDirection + "\".");
  }

  /** The name of the directory which contains all common images. This value is fetched from the configuration
   * file and defaults to "common".
   */
  protected String getCommonImagesDirecoryName() {
	return commonImagesDirectoryName;
  }

  /**
   * @return Properties representation of configuration file.
   */
  protected Properties getConfig() {
	return config;
  }

  /**
   * Method is called at the end of the <code>run</code> method.
   */
  protected void postProcess() {
	// Empty hook; only the Timer thread calls it, after its loop ends, so it never runs in
	// single-thread mode.
	;
  }

  /** Print protocol of output manager runtime.
   */
  protected abstract void printProtocol();

  /**
   * Set by the Timer around each drain pass so that a new pass is not started while one is in
   * progress; processFileData itself does not check it.
   */
  private boolean processFileDataActive = false;
  private void processFileData() {
	logger.info("Method \"processFileData invoked\".");
	// isEmpty is read outside the lock; in the shown code only one thread drains at a time: the
	// Timer thread, or in single-thread mode the caller of stop.
	while (!fileData.isEmpty()) {
	  OutputManager.FileContainer currentFileContainer;
	  // Reading and removing the head under one lock keeps concurrent appends from interleaving;
	  // saveFile runs outside the lock, so put methods are not blocked while a file is written.
	  synchronized (fileData) {
		currentFileContainer = (OutputManager.FileContainer)fileData.get(0);
		fileData.remove(0);
	  }
	  // The file is already removed, so if saveFile throws, it is not retried and the files behind
	  // it wait for the next pass.
	  saveFile(currentFileContainer);
	}
  }

  protected abstract void saveFile(FileContainer fileContainer);

  // Container for files for file output
  protected Vector fileData = new Vector(initialFileDataVectorSize);
  
  /**
   * Keys of outputManager.properties; this class reads only the two path identifiers and the
   * common images directory, and the rest are there for code reading getConfig().
   */
  protected static interface IConfigFileEntries {
	public final static String OUTPUT_BASE_DIR_LAF = "com.torberel.portal.design.baseDir.laf";
	public final static String OUTPUT_BASE_DIR_STYLE_EDITOR = "com.torberel.portal.design.baseDir.styleEditor";
	public final static String STYLE_SHEET_APPENDIX = "styleSheetAppendix";
	public final static String JAVA_SCRIPT_FILE_APPENDIX = "javaScriptFileAppendix";
	public final static String SCRIPT_FILE_FOLDER = "scriptFilesFolder";
	public final static String INDEX_FILE_FOLDER = "indexFilesFolder";
	public final static String DESIGN_FILE_APPENDIX = "designFileAppendix";
	public final static String DESIGN_INFO_FILE_NAME = "designInfoFileName";
	public final static String DESIGN_DEFINITION_FILE_NAME = "designDefinitionFileName";
	public final static String DESIGN_FILES_FOLDER = "designFilesFolder";
	public final static String JAVA_SCRIPT_INDEX_FILE_APPENDIX = "javaScriptIndexFileAppendix";
	public final static String PRIVATE_RESOURCES_DIR = "privateResourceDir";
	public final static String PATH_IDENTIFIER_LEFT_TO_RIGHT = "pathIdentifierLeftToRight";
	public final static String PATH_IDENTIFIER_RIGHT_TO_LEFT = "pathIdentifierRightToLeft";
	/** The name of the directory on file system which contains all common images. */
	public final static String COMMON_IMAGES_DIRECTORY = "commonImagesDirectory";
	public final static String VERSION_GRANULARITY = "versionGranularity";
  }

  /**
   * One queued file: its metadata plus an in-memory copy of its bytes, with type choosing how
   * toString, and the saveFile implementation, treat it.
   */
  protected class FileContainer {
	private final IPortalDesignPartInfo designpartInfo;

	private final IPortalDesignInfo designInfo;

	private final String browserId;

	private final String subdesignpartId;

	private final IPortalDesignVersionInfo designpartVersion;

	private byte[] data;

	private final String resourceLocation;

	private final short type;

	private final TextDirection textDirection;

	// FileTypes
	public final static short CSS = 0;
	public final static short JAVA_SCRIPT = 1;
	public final static short DESIGN_DEFINITION = 2;
	public final static short DESIGN = 3;
	public final static short DESIGN_INFO = 4;
	public final static short BROWSER_FALLBACK = 5;
	public final static short JAVA_SCRIPT_INDEX = 6;
	public final static short RESOURCE = 7;

	FileContainer(short type, IPortalDesignPartInfo designpartInfo, IPortalDesignInfo designInfo,
				  String browserId, String subdesignpartId, String resourceLocation, TextDirection textDirection,
				  IPortalDesignVersionInfo designpartVersion, InputStream data) {
	  this.designpartInfo = designpartInfo;
	  this.browserId = browserId;
	  this.subdesignpartId = subdesignpartId;
	  this.type = type;
	  this.resourceLocation = resourceLocation;
	  this.designInfo = designInfo;
	  this.textDirection = textDirection;
	  this.designpartVersion = designpartVersion;
	  // The whole stream is copied into memory one byte at a time; the flush is needed because
	  // toByteArray sees only what the BufferedOutputStream has already passed on.
	  ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
	  BufferedOutputStream buffOs = new BufferedOutputStream(bos);
	  try {
		int value;
		while ((value = data.read()) != -1) {
		  buffOs.write(value);
		}
		buffOs.flush();
		this.data = bos.toByteArray();
	  } catch (IOException ex) {
		// Read errors surface to the caller of the put method as an unchecked
		// PortalDesignException.
		throw new PortalDesignException(ex.getMessage(),ex);
	  }
	}

	IPortalDesignPartInfo getDesignPartInfo() {
	  return designpartInfo;
	}

	IPortalDesignInfo getDesignInfo(){
	  return designInfo;
	}

	String getBrowserId(){
	  return browserId;
	}

	String getSubdesignpartId(){
	  return subdesignpartId;
	}

	IPortalDesignVersionInfo getDesignpartVersion(){
	  // Returns the result of cloneVersionInfo rather than the stored object.
	  return designpartVersion == null ? null : designpartVersion.cloneVersionInfo();
	}

	TextDirection getTextDirection(){
	  return textDirection;
	}

	InputStream getData(){
	  // Each call returns a new stream over the same bytes, so the data can be read any number of
	  // times, as putFile does for the nosprite copy.
	  return new BufferedInputStream (new ByteArrayInputStream(data));
	}

	String getResourceLocation(){
	  return resourceLocation;
	}

	short getType(){
	  return type;
	}

	public String toString(){
	  final StringBuffer sb = new StringBuffer(128);
	  sb.append("Type: ");
	  // JAVA_SCRIPT_INDEX has no case, so its text is just "Type: "; the CSS case reads both
	  // designpart and design, JAVA_SCRIPT the designpart, DESIGN the design.
	  switch (getType()) {
		case OutputManager.FileContainer.CSS:
		  sb.append("CSSFile");
		  sb.append(", BrowserSection: ");
		  sb.append(getBrowserId());
		  sb.append(", Designpart: ");
		  sb.append(getDesignPartInfo().getId());
		  sb.append(", Design: ");
		  sb.append(getDesignInfo().getId());
		  break;
		case OutputManager.FileContainer.JAVA_SCRIPT:
		  sb.append("JavaScriptFile");
		  sb.append(" DesignPart: , ");
		  sb.append(getDesignPartInfo().getId());
		  sb.append(" BrowserSection: ");
		  sb.append(getBrowserId());
		  break;
		case OutputManager.FileContainer.DESIGN_DEFINITION:
		  sb.append("DesignDefinitionFile");
		  break;
		case OutputManager.FileContainer.DESIGN:
		  sb.append("DesignFile");
		  sb.append(", Design: ");
		  sb.append(getDesignInfo().getId());
		  break;
		case OutputManager.FileContainer.DESIGN_INFO:
		  sb.append("DesignInfoFile");
		  break;
		case OutputManager.FileContainer.BROWSER_FALLBACK:
		  sb.append("BrowserFallbackFile");
		  break;
		case OutputManager.FileContainer.RESOURCE:
		  sb.append("ResourceFile").append(" DesignPart: ").append(getDesignPartInfo() == null ? "<no designpart>" : getDesignPartInfo().getId()).append(", TextDirection: ").append(getTextDirection());
		  break;
	  }
	  return sb.toString();
	}
  }


  /**
   * Processes the queued files periodically in a separate thread, so that the
   * files are written with a delay to disk.
   * @TODO The while loop of the timer starts with a pause and not with the check for shutdown.
   * So the method stop may produce the impression it does not work immediatly, while in fact it waits a while.
   */
  private class Timer implements Runnable {
	private final Thread timerThread;
	private final OutputManager outputManager;

	Timer(OutputManager outputManager) {
	  this.outputManager = outputManager;
	  // The thread starts from the constructor, so creating a Timer is all start() has to do.
	  timerThread = new Thread(this, "DesignGeneratorOutputManagerThread");
	  timerThread.start();
	}

	public void run() {
	  try {
		logger.debug("thread start:" + Thread.currentThread().getName());
		// Because the sleep comes first, after run is cleared the loop still finishes its sleep
		// and makes one more drain pass before it exits.
		while (run) {
		  try {
			Thread.sleep(frequency);
			if (!processFileDataActive) {
			  processFileDataActive = true;
			  try {
				outputManager.processFileData();
			  } catch (RuntimeException ex) {
				logger.error("OutputManager could not save a file: " + ex, ex);
			  } finally {
				processFileDataActive = false;
			  }
			}
		  } catch (InterruptedException ex) {
			logger.warning("InterruptedException caught: " + ex.getMessage(), ex);
		  }
		}
		// loop has been stopped. Report remaining fileContainers.
		int size = -1;
		// Files added after the final pass are counted here as an error but never saved by this
		// thread.
		synchronized (fileData) {
		  size = fileData.size();
		}
		if (size == 0) {
		  logger.info("OutputManager is halted. No files in queue.");
		} else {
		  logger.error("OutputManager is halted. Files in queue: " + size + ".");
		}
		outputManager.postProcess();
		if (logger.doLog(LogLevel.INFO)){
		  logger.info("PostProcess has been executed.");
		}
	  } catch (RuntimeException ex) {
		if (logger.doLog(LogLevel.ERROR)){
		  logger.error("OutputManager has caught exception: " + ex, ex);
		}
		// Rethrown after logging, which skips printProtocol below.
		throw ex;
	  } finally {
		// In finally so that stop(true) stops waiting even when the thread ends with an exception.
		ready = true;
		logger.debug("thread end:" + Thread.currentThread().getName());
		logger.flush();
	  }
	  // Reached only when the thread ends normally.
	  outputManager.printProtocol();
	}

  }

  /**
   * Called by every put method on the producer's thread; the lock is held only for the append and
   * size read, not for logging.
   */
  private void putFile(FileContainer fileContainer){
	int fileCount;
	synchronized (fileData) {
	  fileData.add(fileContainer);
	  fileCount = fileData.size();
	}
	StringBuffer sb = new StringBuffer ();
	sb.append("File received. ");
	sb.append(fileContainer.toString());
	sb.append(". File(s) in queue: " + fileCount);
	logger.info(sb.toString());
	// produce a file without sprite
	if (fileContainer.getType() == FileContainer.CSS
		&& (fileContainer.getDesignPartInfo().getId().equals("ls"))) {
	  // For CSS of the designpart with id "ls", a second container is queued with ".nosprite"
	  // added to the browser id, e.g. "xyz" becomes "xyz.nosprite", and the same bytes and other
	  // metadata.
	  FileContainer nospriteContainer = new FileContainer(FileContainer.CSS,
		fileContainer.getDesignPartInfo(),
		fileContainer.getDesignInfo(),
		fileContainer.getBrowserId() + ".nosprite", //changed browserId -> we need nosprite files
		fileContainer.getSubdesignpartId(),
		null,
		fileContainer.getTextDirection(),
		fileContainer.getDesignpartVersion(),
		fileContainer.getData());
	  synchronized (fileData) {
		fileData.add(nospriteContainer);
		fileCount = fileData.size();
	  }
	  sb = new StringBuffer ();
	  sb.append("File received. ");
	  sb.append(fileContainer.toString());
	  sb.append(". File(s) in queue: " + fileCount);
	  logger.info(sb.toString());
	}
  }

  protected final void start() {
	if (singleThreadMode) {
	  if (logger.doLog(LogLevel.INFO)) {
		logger.info("OutputManagerTimerThread not started since we are running in singlethread mode.");
	  }
	  return;
	}
	if (logger.doLog(LogLevel.INFO)){
	  logger.info("Starting OutputManagerTimerThread.");
	}
	run = true;
	// ready is cleared so stop(true) waits for the new thread, and run is set before the thread
	// starts so its loop does not exit at once.
	ready = false;
	new Timer(this);
  }


}
