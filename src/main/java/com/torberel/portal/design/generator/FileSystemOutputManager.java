/*
 * Writes generated design output, handed over as FileContainer objects in the inherited fileData
 * queue, to two local directory trees: one for LAF resources and one for style editor files. The
 * constructor resolves both roots from system properties, the config file or an argument, applies
 * optional name overrides, creates the roots and only then calls start(). processFileData takes
 * containers off the queue one at a time, and saveFile dispatches each by type to a method that
 * builds the target path. A shared saveFile overload then streams the bytes to disk, and the
 * container's stream is closed. Per-type counters feed the summary logged by printProtocol.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.persistency.FileAssistant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This OutputManager implements a file based output. That is that all files to save
 * are stored locally on file system. All files which are not LAF controlled are stored
 * in a directory structure based on outputBaseDirStyleEditor.
 * All files which are LAF controlled will be stored in a directory structure based
 * on outputBaseDirLaf. These two directories are taken from system properties or
 * from the config file (com.torberel.portal.design.baseDir.styleEditor and
 * com.torberel.portal.design.baseDir.laf).
 * <br>
 * The single files are named as follows:<br>
 * <blockquote>
 *    css file               : designPartInfo.getId() + potential subdesignpartId + version info + browserId + .css<br>
 *    js file                : designPartInfo.getId() + "_" + browserId + .js<br>
 *    js index file          : browserId + .properties<br>
 *    design definition file : theme.xml (prefixed by the server type, if given)<br>
 *    design info file       : designInfo.properties<br>
 *    design file            : designInfo.getId() + .zip<br>
 *    resource file          : path pointing to the file<br>
 *    browser fallback file  : browserFallback.properties<br>
 *  </blockquote>
 */

class FileSystemOutputManager extends OutputManager {

  /**
   * Root for CSS, resource, design info and design definition files; set once in the constructor.
   */
  private File outputBaseDirLaf = null;
  /**
   * Root for JavaScript, JavaScript index, design zip and browser fallback files.
   */
  private File outputBaseDirStyleEditor = null;

  private static final String UNDERSCORE = "_";

  // CSS files are stored below the LAF output directory.
  private String styleSheetFileAppendix = ".css";
  // JavaScript files are stored below the style editor output directory.
  private String javaScriptFileAppendix = ".js";
  /**
   * Folder names below the style editor root: scriptFilesFolder holds JavaScript files,
   * designFilesFolder the design zips and the browser fallback file, and indexFilesFolder the
   * JavaScript index files. Each can be overridden in the constructor by a config entry.
   */
  private String scriptFilesFolder = "script";
  private String indexFilesFolder  = "indexFiles";
  private String designFilesFolder = "designs";
  private String designFileAppendix = ".zip";

  private String designDefinitionFileName = "theme.xml";
  private String designInfoFileName = "designInfo.properties";
  /**
   * A dot is added before this value when the path is built, so unlike the other appendices it
   * carries no leading dot of its own.
   */
  private String javaScriptIndexFileAppendix = "properties";

  /**
   * Extra folder between the style editor root and indexFilesFolder, used only for JavaScript
   * index files; its config key is privateResourceDir, without the s.
   */
  private String privateResourcesDir = "PORTAL-INF";

  // number of processed files per file type
  private int[] counters = new int[8];

  /**
   * The default 2 puts major, minor and service pack into CSS file names; see saveCssFile.
   */
  private int versionGranularity = 2;

  /**
   * Passes no directory, so the LAF root comes from the system property or the config file, and
   * uses multi-thread mode.
   */
  public FileSystemOutputManager() {
    this(null, false);
  }

  /**
   *
   * @param outputBaseDirLaf allows to override the config file entry with respect
   * to the LAF output base dir, if no system property is given.
   * @param singleThreadMode specifies if the OutputManager shall be implemented
   * with a single thread solution or not.
   */
  public FileSystemOutputManager(File outputBaseDirLaf, boolean singleThreadMode) {
    super(singleThreadMode);
    if (logger.doLog(LogLevel.INFO)) {
      logger.info(new StringBuffer().append("Implementing class of this OutputManager is: ").append(getClass().getName()).toString());
    }
    // A missing configuration is only logged; the lookups below then rely on system properties and
    // defaults, and they throw if the style editor root has no value anywhere.
    if (getConfig().isEmpty()) {
      if (logger.doLog(LogLevel.FATAL_ERROR)) {
        logger.fatalError("No configuration available. Config file was: /META-INF/services/outputManager.properties");
      }
    }

    // Throws IllegalStateException when neither a system property nor a config entry exists; an
    // empty value gets through and is only logged below.
    String outputBaseDirStyleEditorPath = getValueFromSystemPropertyOrFromConfigFile(getConfig(),
      "com.torberel.portal.design.baseDir.styleEditor");
    if ((outputBaseDirStyleEditorPath == null) || (outputBaseDirStyleEditorPath.length() == 0)) {
      if (logger.doLog(LogLevel.FATAL_ERROR)) {
        logger.fatalError("OutputBaseDirStyleEditor could not be resolved.");
      }
    }
    // a system property for the LAF output dir takes precedence over the passed directory
    String outputBaseDirLafPath = getValueFromSystemProperty(
      "com.torberel.portal.design.baseDir.laf");
    // A passed directory is used only when the system property is unset. Otherwise the system
    // property path is used, unless no directory was passed, in which case the config-file entry
    // is read and replaces that path.
    if ((outputBaseDirLafPath == null) && (outputBaseDirLaf != null)) {
      this.outputBaseDirLaf = outputBaseDirLaf;
    }
    else {
      if (outputBaseDirLaf == null) {
        outputBaseDirLafPath = getValueFromConfigFile(getConfig(),
          "com.torberel.portal.design.baseDir.laf");
      }
      if ((outputBaseDirLafPath == null) || (outputBaseDirLafPath.length() == 0)) {
        if (logger.doLog(LogLevel.FATAL_ERROR)) {
          throw new IllegalStateException("Cannot determine the output base directory for LAF resources.");
        }
      }
      this.outputBaseDirLaf = new File(outputBaseDirLafPath);
    }

    this.outputBaseDirStyleEditor = new File(outputBaseDirStyleEditorPath);

    // Optional path infos
    styleSheetFileAppendix = getConfig().getProperty("styleSheetAppendix", styleSheetFileAppendix);
    // Each optional entry keeps the field's default when its key is absent from the config.
    javaScriptFileAppendix = getConfig().getProperty("javaScriptFileAppendix", javaScriptFileAppendix);
    designFileAppendix = getConfig().getProperty("designFileAppendix", designFileAppendix);
    designInfoFileName = getConfig().getProperty("designInfoFileName", designInfoFileName);
    designDefinitionFileName = getConfig().getProperty("designDefinitionFileName", designDefinitionFileName);
    scriptFilesFolder = getConfig().getProperty("scriptFilesFolder", scriptFilesFolder);
    indexFilesFolder = getConfig().getProperty("indexFilesFolder", indexFilesFolder);
    designFilesFolder = getConfig().getProperty("designFilesFolder", designFilesFolder);
    javaScriptIndexFileAppendix = getConfig().getProperty("javaScriptIndexFileAppendix", javaScriptIndexFileAppendix);
    privateResourcesDir = getConfig().getProperty("privateResourceDir", privateResourcesDir);

    //number of text elements of a dp version to be used for its file name: 0 = major, 1 = minor, 2 = sp, 3 = patch
    String versionGranum = getConfig().getProperty("versionGranularity", String.valueOf(versionGranularity));
    // A non-numeric value makes parseInt throw NumberFormatException, which aborts construction.
    versionGranularity = Integer.parseInt(versionGranum);

    // check if needed dirs exist. If necessary, create them.
    if (!this.outputBaseDirLaf.exists()) {
      // mkdirs also creates any missing parent directories; a failure is only logged here and
      // becomes an exception in the check below.
      if (this.outputBaseDirLaf.mkdirs()) {
        if (logger.doLog(LogLevel.INFO)) {
          logger.info("OutputBaseDirectory for lafService files created.");
        }
      }
      else {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error(new StringBuffer().append("Unable to create OutputBaseDirectory for lafService files (")
            .append(this.outputBaseDirLaf.getPath()).append(")").toString());
        }
      }
    }
    if (!outputBaseDirStyleEditor.exists()) {
      if (outputBaseDirStyleEditor.mkdirs()) {
        if (logger.doLog(LogLevel.INFO)) {
          logger.info("OutputBaseDirectory for styleEditor files created.");
        }
      }
      else {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error(new StringBuffer().append("Unable to create OutputBaseDirectory for styleEditor files (")
            .append(outputBaseDirStyleEditor.getPath()).append(")").toString());
        }
      }
    }

    // Construction fails here if either root is still absent after the creation attempts above.
    if (!this.outputBaseDirLaf.exists() || !outputBaseDirStyleEditor.exists()) {
      throw new PortalDesignException("OutputBaseDir laf or OutputBaseDir se or both are missing.");
    }

    if (logger.doLog(LogLevel.INFO)) {
      logger.info(new StringBuffer().append("OutputBaseDir for lafServiceFiles is: ").append(this.outputBaseDirLaf.getPath()).toString());
      logger.info(new StringBuffer().append("OutputBaseDir for styleEditorFiles is: ").append(outputBaseDirStyleEditor.getPath()).toString());
      logger.info("OutputManager is ready for work.");
    }

    // Invoked only after every field above has its final value.
    start();
  }

  /**
   * Package-private access to the resolved LAF root.
   */
  File getOutputBaseDirLaf() {
    return this.outputBaseDirLaf;
  }


  /**
   * Empties the queue in order, oldest first. Only the removal of the head happens while holding
   * the fileData lock; saving runs outside it, so other threads can keep adding containers during
   * slow disk writes.
   */
  protected void processFileData() {
    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug("Method \"processFileData invoked\".");
    }
    while (!fileData.isEmpty()) {
      FileContainer currentFileContainer;
      synchronized (fileData) {
        currentFileContainer = (FileContainer)fileData.get(0);
        fileData.remove(0);
      }
      saveFile(currentFileContainer);
    }
  }

  /**
   * Each case increments the counter whose index matches the position of its name in
   * printProtocol's counterNames, so the two orders must stay aligned. An unknown type is only
   * logged.
   */
  protected void saveFile(FileContainer fileContainer) {
    // read Type and take the file to the suiting function
    switch (fileContainer.getType()) {
      case FileContainer.CSS:
        counters[0]++;
        saveCssFile(fileContainer);
        break;
      case FileContainer.JAVA_SCRIPT:
        counters[1]++;
        saveJavaScriptFile(fileContainer);
        break;
      case FileContainer.DESIGN_DEFINITION:
        counters[2]++;
        saveDesignDefinitionFile(fileContainer);
        break;
      case FileContainer.DESIGN:
        counters[3]++;
        saveDesignFile(fileContainer);
        break;
      case FileContainer.DESIGN_INFO:
        counters[4]++;
        saveDesignInfoFile(fileContainer);
        break;
      case FileContainer.BROWSER_FALLBACK:
        counters[5]++;
        saveBrowserFallbackFile(fileContainer);
        break;
      case FileContainer.JAVA_SCRIPT_INDEX:
        counters[6]++;
        saveJavaScriptIndexFile(fileContainer);
        break;
      case FileContainer.RESOURCE:
        counters[7]++;
        saveResource(fileContainer);
        break;
      default:
        if (logger.doLog(LogLevel.WARNING)) {
          logger.warning(new StringBuffer(128)
                         .append("File of type \"")
                         .append(fileContainer.getType())
                         .append(
            "\" occured in the queue. Files of this type could not be handled by this outputManager.")
            );
        }
    }
    // The data stream is closed here after every type, including unknown ones and failed saves,
    // because the save methods only read it; a close failure is logged and processing goes on.
    try {
      fileContainer.getData().close();
    }
    catch (IOException ex) {
      LogManager.getLogger("com.torberel.portal.design").error(ex.getMessage(), ex);
    }
  }

  // e.g. "2 CssFiles processed."
  // e.g. "1 DesignDefinitionFile processed."
  protected void printProtocol() {
    // Logs one line per counter. The plural s is added for 0 and for values above 1, so 1 gives "1
    // DesignFile processed." and 3 gives "3 DesignFiles processed.".
    int i;
    StringBuffer sb;
    String[] counterNames = {"CssFile", "JavaScriptFile", "DesignDefinitionFile",
      "DesignFile", "DesignInfoFile", "BrowserFallbackFile", "JavaScriptIndexFile",
      "ResourceFile"};
    if (logger.doLog(LogLevel.INFO)) {
      for (i = 0; i < counters.length; i++) {
        sb = new StringBuffer(512);
        sb.append(counters[i]);
        sb.append(" ");
        sb.append(counterNames[i]);
        if ((counters[i] == 0) || (counters[i] > 1)) {
          sb.append("s");
        }
        sb.append(" processed.");
        logger.info(sb.toString());
      }
    }
    if (logger.doLog(LogLevel.INFO)) {
      // start is an inherited timestamp; the difference to the current time is logged as elapsed
      // milliseconds.
      logger.info(new StringBuffer(128)
                  .append("The logger has been active for ")
                  .append(System.currentTimeMillis() - start)
                  .append(" milliseconds."));
    }
  }

  /**
   * Places a resource at LAF root / design id / optional text direction folder / design part id /
   * resource location. Without design part info, the common images directory name takes the part's
   * place. For example, design "d1", an empty text direction identifier, no part and location
   * "/img/a.gif" give <laf>/d1/<common images dir>/img/a.gif.
   */
  private void saveResource(FileContainer fileContainer) {
    String designpartId, pathIdentifierTextDirection;
    File designFolder, textDirectionFolder, designpartFolder;
    // determine part of the file path based on the location of the file (e.g. footer, header, etcpp.)
    designpartId = getCommonImagesDirecoryName();
    pathIdentifierTextDirection = getPathIdentifier(fileContainer.getTextDirection());

    if (fileContainer.getDesignPartInfo() != null) {
      designpartId = fileContainer.getDesignPartInfo().getId();
    }

    designFolder = getFolder(outputBaseDirLaf, fileContainer.getDesignInfo().getId());
    // An empty identifier means no extra folder level for the text direction.
    if (pathIdentifierTextDirection.length() == 0) {
      textDirectionFolder = designFolder;
    }
    else {
      textDirectionFolder = getFolder(designFolder, pathIdentifierTextDirection);
    }
    designpartFolder = getFolder(textDirectionFolder, designpartId);

    String resLoc = fileContainer.getResourceLocation();
    // Leading slashes and backslashes are stripped, so the location is appended as a relative path
    // under the design part folder.
    while (resLoc.startsWith("/") || resLoc.startsWith("\\")) {
      resLoc = resLoc.substring(1);
    }


    File resourceFile = new File(new StringBuffer(256)
                                 .append(designpartFolder.getPath())
                                 .append(File.separator)
                                 .append(resLoc)
                                 .toString()
                                 );
    // Rejects locations such as "../../x.gif" whose canonical path leaves the design part folder;
    // such a resource is logged and not written.
    if (!isInsideFolder(designpartFolder, resourceFile)) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(new StringBuffer(128).append("Unable to save file \"")
                     .append(resourceFile.getPath())
                     .append("\". The resource location points outside of folder \"")
                     .append(designpartFolder.getPath())
                     .append("\"."));
      }
      return;
    }

    saveFile(resourceFile,
             fileContainer.getData());

  }

  /**
   * Compares canonical paths, so .. segments are resolved first. The trailing separator keeps a
   * sibling such as /out/header2/a.gif from counting as inside /out/header. If either path cannot
   * be resolved, the file counts as outside.
   */
  private boolean isInsideFolder(File folder, File file) {
    try {
      String folderPath = folder.getCanonicalPath();
      if (!folderPath.endsWith(File.separator)) {
        folderPath = folderPath + File.separator;
      }
      return file.getCanonicalPath().startsWith(folderPath);
    }
    catch (IOException ex) {
      return false;
    }
  }

  /**
   * Writes <style editor root>/<designFilesFolder>/browserFallback.properties; this file name is
   * fixed, not configurable.
   */
  private void saveBrowserFallbackFile(FileContainer fileContainer) {
    File designFolder = getFolder(outputBaseDirStyleEditor, designFilesFolder);
    StringBuffer sb = new StringBuffer(64);
    sb.append(designFolder.getPath());
    sb.append(File.separator);
    sb.append("browserFallback.properties");
    saveFile(new File(sb.toString()),
             fileContainer.getData());
  }

  /**
   * Writes the design info file directly in the design's folder below the LAF root, e.g.
   * <laf>/d1/designInfo.properties with default names.
   */
  private void saveDesignInfoFile(FileContainer fileContainer) {
    File designFolder = getFolder(outputBaseDirLaf, fileContainer.getDesignInfo().getId());
    StringBuffer sb = new StringBuffer(64);
    sb.append(designFolder.getPath())
        .append(File.separator)
        .append(designInfoFileName);
    saveFile(new File(sb.toString()),
             fileContainer.getData());
  }

  /**
   * Writes <style editor root>/<designFilesFolder>/<design id><designFileAppendix>. Zip data is
   * unpacked and written entry by entry into a new archive, and any other stream is copied byte
   * for byte.
   */
  private void saveDesignFile(FileContainer fileContainer) {
    InputStream is;
    File designFolder = getFolder(outputBaseDirStyleEditor, designFilesFolder);
    StringBuffer sb = new StringBuffer(64);
    sb.append(designFolder.getPath());
    sb.append(File.separator);
    sb.append(fileContainer.getDesignInfo().getId());
    sb.append(designFileAppendix);

    is = fileContainer.getData();
    if (is instanceof ZipInputStream) {
      saveFile(new File(sb.toString()),
               (ZipInputStream)is);
    }
    else {
      saveFile(new File(sb.toString()),
               is);
    }
  }

  /**
   * Writes the design definition directly into the LAF root. A non-empty serverType system
   * property becomes a prefix, so serverType "x" gives <laf>/x_theme.xml, otherwise
   * <laf>/theme.xml.
   */
  private void saveDesignDefinitionFile(FileContainer fileContainer) {
    String serverType = System.getProperty("serverType");
    StringBuffer sb = new StringBuffer();
    sb.append(outputBaseDirLaf)
        .append(File.separator);

    if (serverType != null && serverType.length() > 0) {
      sb.append(serverType).append(UNDERSCORE);
    }
    sb.append(designDefinitionFileName);
    saveFile(new File(sb.toString()), fileContainer.getData());
  }

  private void saveCssFile(FileContainer fileContainer) {

    String pathIdentifierTextDirection = getPathIdentifier(fileContainer.getTextDirection());

    File designFolder = getFolder(outputBaseDirLaf, fileContainer.getDesignInfo().getId());
    File textDirectionFolder = (pathIdentifierTextDirection == null ||
                                pathIdentifierTextDirection.length() == 0) ? designFolder :
      getFolder(designFolder, pathIdentifierTextDirection);
    File designPartFolder = getFolder(textDirectionFolder,
                                      fileContainer.getDesignPartInfo().getId());
    StringBuffer sb = new StringBuffer(128);
    sb.append(designPartFolder.getPath())
        .append(File.separator)
        .append(fileContainer.getDesignPartInfo().getId());
    if (fileContainer.getSubdesignpartId() != null) {
      sb.append(UNDERSCORE).append(fileContainer.getSubdesignpartId());
    }

    // involve the passed version infos into the name, as far as versionGranularity allows
    if (fileContainer.getDesignpartVersion() != null) {
      IPortalDesignVersionInfo version = fileContainer.getDesignpartVersion();
      // Each level adds one more version element; a negative granularity leaves the version out
      // entirely, and any value above 3 acts like 3.
      if (versionGranularity >= 0) {
        sb.append(UNDERSCORE).append(version.getPortalMajorVersion());
      }
      if (versionGranularity >= 1) {
        sb.append(".").append(version.getPortalMinorVersion());
      }
      if (versionGranularity >= 2) {
        sb.append(".").append(version.getServicePack());
      }
      if (versionGranularity >= 3) {
        sb.append(".").append(version.getPatchLevel());
      }
    }

    sb.append(UNDERSCORE).append(fileContainer.getBrowserId()).append(styleSheetFileAppendix);
    saveFile(
      new File(sb.toString()),
      fileContainer.getData());
  }

  /**
   * With the default names, this writes <style editor root>/PORTAL-INF/indexFiles/<browser
   * id>.properties. The parent folder of that exact path is created in saveFile if it is missing.
   */
  private void saveJavaScriptIndexFile(FileContainer fileContainer) {
    StringBuffer sb = new StringBuffer();
    //create outputfolder
    getFolder(outputBaseDirStyleEditor, indexFilesFolder);
    sb.append(outputBaseDirStyleEditor.getPath())
      .append(File.separator)
      .append(privateResourcesDir)
      .append(File.separator)
      .append(indexFilesFolder)
      .append(File.separator)
      .append(fileContainer.getBrowserId())
      .append(".")
      .append(javaScriptIndexFileAppendix);
    saveFile(new File(sb.toString()), fileContainer.getData());
  }

  /**
   * Writes <style editor root>/<scriptFilesFolder>/<part id>_<browser id>.js, e.g. header_ie6.js;
   * the script folder is created on demand by saveFile.
   */
  private void saveJavaScriptFile(FileContainer fileContainer) {
    StringBuffer sb = new StringBuffer(128);
    sb.append(outputBaseDirStyleEditor.getPath())
      .append(File.separator)
      .append(scriptFilesFolder)
      .append(File.separator)
      .append(fileContainer.getDesignPartInfo().getId())
      .append(UNDERSCORE)
      .append(fileContainer.getBrowserId())
      .append(javaScriptFileAppendix);
    saveFile(new File(sb.toString()), fileContainer.getData());
  }



  // In consideration that huge data tends to be stored, the
  // stream is not read into a memory and saved to the file system.
  // Instead, the stream is read and write byte by byte.
  private void saveFile(File file, InputStream is) {
    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug(new StringBuffer(128).append("Saving file: \"").append(file.getPath()).append("\"."));
    }
    if (ensureFolderAvailability(file)) { //ensure that folder of the file exists
      try {
        // FileOutputStream truncates an existing file, so earlier output at the same path is
        // overwritten.
        OutputStream os = new BufferedOutputStream(
          new FileOutputStream(file));
        int c;
         // The input stream is left open; saveFile(FileContainer) closes it after this returns.
         while ((c = is.read()) != -1) {
           os.write(c);
         }
        os.flush();
        os.close();
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("File \"").append(file.getPath()).append("\" has been saved."));
        }
      } catch (IOException ex) {
        // Write errors are only logged; the caller carries on with the next container.
        logger.error(new StringBuffer().append("IOException caught during saving file ")
                      .append(file.getPath())
                      .append(". ")
                      .append(ex.getMessage()).toString(), ex);
      }
    } else {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(new StringBuffer(128).append("Unable to save file \"")
                     .append(file.getPath())
                     .append("\". Can not create folder in which the file is located."));
      }
    }
  }

  /**
   * Rebuilds the archive entry by entry from the source zip stream instead of copying its raw
   * bytes.
   */
  private void saveFile(File file, ZipInputStream zipData) {
    if (logger.doLog(LogLevel.INFO)) {
      logger.info(new StringBuffer(128).append("Saving ZipFile \"").append(file.getPath()).append("\"."));
    }
    if (ensureFolderAvailability(file)) { // ensure that folder in which the file shall reside is available
      try {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
          new FileOutputStream(file)));

        // The loop has no update part; the next entry is fetched at the end of the body, after
        // read has returned -1 for the current one.
        for (ZipEntry ze = zipData.getNextEntry(); ze != null; ) {
          // Clears the compressed size taken from the source entry, because the entry is
          // compressed anew and ZipOutputStream rejects a deflated entry whose recorded compressed
          // size differs from what it wrote.
          ze.setCompressedSize(-1);
          zos.putNextEntry(ze);
          int c;
          while ((c = zipData.read()) != -1) {
            zos.write(c);
          }
          ze = zipData.getNextEntry();
        }
        zos.flush();
        zos.close();
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("ZipFile \"").append(file.getPath()).append("\" has been saved."));
        }
      } catch (IOException ex) {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error(new StringBuffer(128).append("IOException caught during saving zipFile \"")
                       .append(file.getPath())
                       .append("\" due to: ")
                       .append(ex.getMessage()), ex);
        }
      }
    } else {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(new StringBuffer(128).append("Unable to save file \"")
                     .append(file.getPath())
                     .append("\". Can not create folder in which the file is located."));
      }
    }
  }

  /**
   * Returns true when the file or its parent directory exists; otherwise it tries to create the
   * parent with all missing ancestors and returns whether that worked.
   */
  private boolean ensureFolderAvailability(File file) {
    File parentFile;
    if (file.exists()) {
      return true;
    }
    parentFile = file.getParentFile();
    if (parentFile.exists()) {
      return true;
    }
    return parentFile.mkdirs();
  }

  /**
   * Joins baseDir with folderName, first passed through FileAssistant.adjustFileSeparator, and
   * creates the folder if it is missing. A failed creation is only logged and the File is returned
   * anyway, leaving the later save to report the problem.
   */
  private File getFolder(File baseDir, String folderName) {
    StringBuffer sb = new StringBuffer(128);
    sb.append(baseDir.getPath())
        .append(File.separator)
        .append(FileAssistant.adjustFileSeparator(folderName));
    File f = new File(sb.toString());
    if (!f.exists()) {
      if (!f.mkdirs()) {
        if (logger.doLog(LogLevel.ERROR)) {
          logger.error(new StringBuffer(128).append("Unable to create folder \"").append(f.getPath()).append("\"."));
        }
      }
    }
    return f;
  }

  /**
   * Checks the system property first, then the config file. Only a value missing from both throws
   * IllegalStateException; an empty string is returned as it is.
   */
  private String getValueFromSystemPropertyOrFromConfigFile(Properties config, String key) {
    String value = getValueFromSystemProperty(key);
    if (value == null) {
      value = getValueFromConfigFile(config, key);
    }
    if (value == null) {
      throw new IllegalStateException(new StringBuffer().append("Value for key \"").append(key).append(
        "\" cannot be detected.").toString());
    }
    return value;
  }

  /**
   * Returns null when the property is unset; a found value is logged at DEBUG level.
   */
  private String getValueFromSystemProperty(String key) {
    String result = System.getProperty(key);
    if (result != null) {
      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer(128).append("Value for key \"").append(key).append(
          "\" got from system property. Value is \"").append(result).append("\"."));
      }
    }
    return result;
  }

  /**
   * Returns null when the config has no such key.
   */
  private String getValueFromConfigFile(Properties config, String key) {
    String result = config.getProperty(key);
    if (result != null) {
      if (logger.doLog(LogLevel.DEBUG)) {
        logger.debug(new StringBuffer(128).append("Value for key \"").append(key).append(
          "\" got from config file. Value is \"").append(result).append("\"."));
      }
    }
    return result;
  }



}
