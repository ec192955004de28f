package com.torberel.portal.design.generator;

import com.sap.tc.css.sprite.Context;
import com.sap.tc.css.sprite.ModifyableContext;
import com.sap.tc.css.sprite.TextDirection;
import com.sap.tc.stylesheetparsing.Mode;
import com.sap.tc.stylesheetparsing.StyleSheetDocumentHandlerException;
import com.sap.tc.stylesheetparsing.StyleSheetParserException;
import com.sap.tc.stylesheetparsing.ZipStyleSheetParserLauncher;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Image spriting output manager
 */
public class SpriteOutputManager extends OutputManager {
  
  /**
   * Collects the CSS, design info and resource files of each theme in an in-memory ZIP, one ZIP
   * per design info. Every other file type is written straight to disk by the file system
   * delegate. In postProcess each ZIP is optionally sprited and then expanded to a directory named
   * after the theme id below the output base directory.
   */
  private static final String SEPARATOR = "/";
  
  private static final String UNDERSCORE = "_";
  
  private static final String COMMON_FOLDER_NAME = "common";

  // map containing the OutputStreams for each theme, created on the first file saved for a theme:  map[theme] = [outputStreamPlain, outputStreamZip];   
  private final Map zipFiles = new HashMap();
  
  /**
   * This indexes references the index of outputStream at position 0:
   */
  private static final int INDEX_BYTE_ARRAY_INPUT_STREAM = 0;

  /**
   * This indexes references the index of outputStream at position 1:
   */
  private static final int INDEX_ZIP_OUTPUT_STREAM = 1;
  
  // file system output manager capable of persisting the single css files on file system
  private final FileSystemOutputManager fileSystemOutputManager;

  // file name appendix for a css file
  private String styleSheetFileAppendix = ".css";

  // name of desing info file 
  private String designInfoFileName = "themeInfo.properties";

  // version granularity representing the minimal version chunk considered during file name creation
  private final int versionGranularity;

  /**
   * image spriting mode
   */
  private final Mode spriteMode;

  /**
   * OutputManager ctor
   * 
   * @param outputBaseDirLaf
   *          directory in which LAFs should be persisted
   * @param singleThreadMode
   *          switch for running the output manager in single thread mode
   */
  public SpriteOutputManager(final File outputBaseDirLaf, final boolean singleThreadMode) {
    // A non-numeric versionGranularity makes the constructor throw NumberFormatException. The
    // spritemode value is passed to Mode.valueOf unchanged, so it must match a mode name exactly.
    super(singleThreadMode);
  
    // create the file system output manager acting as delegate, meaning for persisting the css files on filesystem
    fileSystemOutputManager = new FileSystemOutputManager(outputBaseDirLaf, singleThreadMode);

    // get version granularity
    versionGranularity = Integer.parseInt(getConfig().getProperty("versionGranularity", "0"));
    
    // get design info file name
    designInfoFileName = getConfig().getProperty("designInfoFileName", designInfoFileName);

    // check spritemode
    spriteMode = Mode.valueOf(getConfig().getProperty("spritemode", "OFF"));

    // start() runs only after every field has been assigned, so anything it triggers sees the
    // configured values.
    start();
  }

  protected void printProtocol() {

    return;
    // no implementation needed, should be overwritten e. g. for domain statistics

  }

  /**
   * Creates and initializes the OutputStreams for a theme.
   * 
   * @return the output streams array: [outputStreamPlain, outputStreamZip]
   */
  private static OutputStream[] initOutputStreams() {
    // output stream to temporary persist the plain zip on main memory
    ByteArrayOutputStream byteOs = new ByteArrayOutputStream(100000); // initial size of about 100KB
    // output stream to persist zip entries
    ZipOutputStream zipOs = new ZipOutputStream(new BufferedOutputStream(byteOs));

    // The array order must match INDEX_BYTE_ARRAY_INPUT_STREAM (0) and INDEX_ZIP_OUTPUT_STREAM
    // (1). The ZIP writes through a BufferedOutputStream, so byteOs holds complete data only after
    // the ZIP stream has been closed.
    return new OutputStream[] { byteOs, zipOs };
  }

  /**
   * @param fileContainer
   */
  protected void saveFile(final OutputManager.FileContainer fileContainer) {

    // create top level container if necessary
    if (fileContainer.getDesignInfo() != null //
        && !(zipFiles.keySet().contains(fileContainer.getDesignInfo()))) {

      // Created lazily on the first file of a design. The HashMap key relies on the design info's
      // equals and hashCode, so equal design infos share one ZIP.
      zipFiles.put(fileContainer.getDesignInfo(), initOutputStreams());
    }

    // save all types of files
    switch (fileContainer.getType()) {
      // Only types 0, 4 and 7 go into the theme ZIP and so take part in spriting. Everything else
      // bypasses the ZIP.
      case FileContainer.CSS:
        saveCssFile(fileContainer);
        break;
      case FileContainer.DESIGN_INFO:
        saveDesignInfo(fileContainer);
        break;
      case FileContainer.RESOURCE:
        saveResource(fileContainer);
        break;
      default:
        // each other file than css, design info and resource: use file system output manager
        fileSystemOutputManager.saveFile(fileContainer);
    }

  }

  /**
   * @param fileContainer
   */
  private void saveDesignInfo(final OutputManager.FileContainer fileContainer) {

    // possibly just rename the design info file 
    save(fileContainer.getDesignInfo(), designInfoFileName.replace('\\', '/'), fileContainer.getData());
  }

  /**
   * @param fileContainer
   */
  private void saveResource(final OutputManager.FileContainer fileContainer) {

    // get postfix for text direction
    final String pathIdentifierTextDirection = getPathIdentifier(fileContainer.getTextDirection());

    // create resource file name from chunks
    StringBuffer sb = new StringBuffer(128);
    // A null or empty identifier puts the file directly under the design part folder, without a
    // text direction folder.
    if (pathIdentifierTextDirection != null && pathIdentifierTextDirection.length() > 0) {
      sb.append(pathIdentifierTextDirection).append(SEPARATOR);
    }
    // Resources without a design part are grouped under "common".
    if (fileContainer.getDesignPartInfo() != null) {
      sb.append(fileContainer.getDesignPartInfo().getId());
    } else {
      sb.append(COMMON_FOLDER_NAME);
    }
    // With identifier "x", no design part and location "img/a.gif", the entry name is
    // "x/common/img/a.gif".
    sb.append(SEPARATOR).append(fileContainer.getResourceLocation());

    // save file
    save(fileContainer.getDesignInfo(), sb.toString(), fileContainer.getData());
  }

  /**
   * @param fileContainer
   */
  private void savePreloadImageFile(final OutputManager.FileContainer fileContainer) {

    // get postfix for text direction
    String pathIdentifierTextDirection = getPathIdentifier(fileContainer.getTextDirection());
    StringBuffer path = new StringBuffer();
    if (pathIdentifierTextDirection != null && pathIdentifierTextDirection.length() > 0) {
      path.append(pathIdentifierTextDirection).append(SEPARATOR);
    }

    String themeType = System.getProperty("serverType");
    path.append(((themeType != null && themeType.trim().length() > 0) ? themeType.trim().toLowerCase() + UNDERSCORE : "")
        + "preloadImages.html");

    // save file
    save(fileContainer.getDesignInfo(), path.toString(), fileContainer.getData());
  }

  /**
   * @param fileContainer
   */
  private void saveCssFile(final OutputManager.FileContainer fileContainer) {

    // get postfix for text direction
    final String pathIdentifierTextDirection = getPathIdentifier(fileContainer.getTextDirection());

    // get subdesignpart id
    final String subDesignpartId = fileContainer.getSubdesignpartId();

    // create css file name from chunks
    StringBuffer sb = new StringBuffer(128);
    if (pathIdentifierTextDirection != null && pathIdentifierTextDirection.length() > 0) {
      sb.append(pathIdentifierTextDirection).append(SEPARATOR);
    }
    // file name precondition: all files are persisted in a directory called like the "theme"
    sb.append(fileContainer.getDesignPartInfo().getId()).append(SEPARATOR).append(fileContainer.getDesignPartInfo().getId()).append(
        UNDERSCORE);

    // An empty subdesignpart id adds nothing, so no double underscore appears.
    if (subDesignpartId != null && subDesignpartId.length() > 0) {
      sb.append(subDesignpartId).append(UNDERSCORE);
    }

    if (fileContainer.getDesignpartVersion() != null) {
      IPortalDesignVersionInfo version = fileContainer.getDesignpartVersion();
      // Build the version string in accordance with the configured version granularity
      if (versionGranularity >= 0) {
        sb.append(version.getPortalMajorVersion());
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

      sb.append(UNDERSCORE);
    }
    // The browser id always ends the name, so each browser gets its own CSS file per version.
    sb.append(fileContainer.getBrowserId());
    sb.append(styleSheetFileAppendix);

    // save file
    save(fileContainer.getDesignInfo(), sb.toString(), fileContainer.getData());
  }

  /**
   * Save the passed InputStream into the zipOutputStream represented by the passed String
   * 
   * @param design
   *          a portal design info
   * @param path
   *          the path to be used for saving
   * @param is
   *          the InputStream
   * 
   */
  private void save(final IPortalDesignInfo design, final String path, final InputStream is) {

    InputStream buffIs = null;

    try {

      // Only the ZIP entry is closed here. The passed stream is left open for the caller.
      buffIs = new BufferedInputStream(is);

      // get OutputStreams
      OutputStream[] os = (OutputStream[]) zipFiles.get(design);

      // create a new entry for the file
      ((ZipOutputStream) os[INDEX_ZIP_OUTPUT_STREAM]).putNextEntry(new ZipEntry(path));

      // write out the data
      byte[] bytes = new byte[1024];
      int count;

      // Copies in 1 KB chunks until read returns -1. An empty stream still produces an empty
      // entry.
      while ((count = buffIs.read(bytes)) != -1) {
        os[INDEX_ZIP_OUTPUT_STREAM].write(bytes, 0, count);
      }

      // close current entry
      ((ZipOutputStream) os[INDEX_ZIP_OUTPUT_STREAM]).closeEntry();

    } catch (IOException ex) {

      // The IOException is rethrown unchecked, with an empty message and the cause kept.
      throw new PortalDesignException("", ex);
    }

  }

  /**
   * Do clean up and final calculations and file creations
   */
  protected void postProcess() {

    // The base class and the file system delegate are post-processed before the ZIPs are expanded.
    super.postProcess();

    // post process of file system file persistence persistence
    fileSystemOutputManager.postProcess();

    try {

      // A snapshot of the keys, taken so the loop does not iterate the map directly.
      IPortalDesignInfo[] designs = (IPortalDesignInfo[]) zipFiles.keySet().toArray(new IPortalDesignInfo[zipFiles.size()]);

      for (int i = designs.length; --i >= 0;) {

        // True only on the first pass (the loop runs backwards), so the mode is logged once, and
        // only if at least one theme was collected.
        if (i == (designs.length - 1)) {
          LogManager.getLogger("persistencyLogger").importantInfo("Image spriting mode is: " + spriteMode);
        }

        // get OutputStreams
        OutputStream[] os = (OutputStream[]) zipFiles.get(designs[i]);

        // close stream
        os[INDEX_ZIP_OUTPUT_STREAM].flush();
        // Closing finishes the ZIP (the central directory is written on close) and flushes the
        // buffer into byteOs. toByteArray below must therefore come after this call.
        os[INDEX_ZIP_OUTPUT_STREAM].close();

        byte[] bytes = ((ByteArrayOutputStream) os[INDEX_BYTE_ARRAY_INPUT_STREAM]).toByteArray();

        // do image spriting if activated
        if (spriteMode != Mode.OFF) {

          // get text directions considered by image spriting
          Set textDirections = new HashSet();
          // Read again for every theme. Ids are split on commas without trimming, so each one must
          // match a TextDirection name exactly. The set drops duplicates.
          String[] textDirectionIds = getConfig().getProperty("spritable.text.directions", "LEFT_TO_RIGHT,RIGHT_TO_LEFT").split(",");

          for (int j = textDirectionIds.length; --j >= 0;) {

            textDirections.add(TextDirection.valueOf(textDirectionIds[j]));
          }

          // bytes is replaced only when spriting succeeds. On any of the caught failures the error
          // is logged and the unsprited ZIP is persisted instead.
          try {
            ModifyableContext context = Context.createModifyableContext();
            context.setTextDirections((TextDirection[]) textDirections.toArray(new TextDirection[textDirections.size()]));
            context.setMode(spriteMode);

            // do spriteing
            bytes = new ZipStyleSheetParserLauncher(bytes).sprite(context);

            LogManager.getLogger("persistencyLogger").importantInfo("Theme \"" + designs[i].getId() + "\" has been sprited.");

          } catch (RuntimeException ex) {
            LogManager.getLogger("persistencyLogger").error("Cannot sprite images.", ex);

          } catch (StyleSheetParserException ex) {
            LogManager.getLogger("persistencyLogger").error("Cannot sprite images.", ex);

          } catch (StyleSheetDocumentHandlerException ex) {
            LogManager.getLogger("persistencyLogger").error("Cannot sprite images.", ex);

          } catch (IOException ex) {
            LogManager.getLogger("persistencyLogger").error("Cannot sprite images.", ex);

          }

        }

        // persist zip file expanded to file system
        persistZipFileExpanded(designs[i].getId(), fileSystemOutputManager.getOutputBaseDirLaf(), bytes);
        
      }
    } catch (IOException ex) {

      // Any IOException stops processing of the remaining themes.
      throw new PortalDesignException("Problems during persisting theme ZIP stream.", ex);
    }

  }

  /**
   * Stops the theme file persistence manager
   * 
   * @param synchron
   */
  public void stop(final boolean synchron) {

    // Stops the base manager first, then the delegate, with the same synchron flag.
    super.stop(synchron);

    // stop file system output manager
    fileSystemOutputManager.stop(synchron);
  }

  /**
   * Persists a ZIP file expanded to a directory on file system.
   * 
   * @param designId
   *          the theme id
   * @param themesRoot
   *          the themes directory
   * @param zipBytes
   *          the ZIP file
   * @throws IOException
   */
  private void persistZipFileExpanded(final String designId,
                                      final File themesRoot,
                                      final byte[] zipBytes) throws IOException {

    // Closed in the outer finally even when writing an entry fails.
    ZipInputStream zipIs = null;

    // initialize theme root
    File themeRoot = new File(themesRoot, designId);
    // An existing directory is reused. Files with the same entry name are overwritten.
    themeRoot.mkdirs();

    try {
      // initialize zip input stream
      zipIs = new ZipInputStream(new ByteArrayInputStream(zipBytes));

      ByteArrayOutputStream byteOs = new ByteArrayOutputStream();

      ZipEntry ze;

      while ((ze = zipIs.getNextEntry()) != null) {

        // Reset per entry so each file receives only its own entry's bytes.
        byteOs.reset();

        byte[] buffer = new byte[1024];
        int count;

        while ((count = zipIs.read(buffer)) != -1) {
          byteOs.write(buffer, 0, count);
        }

        OutputStream os = null;

        // ZIP entry names use '/'. Both '/' and '\' are mapped to the platform separator before
        // the file is created below the theme root.
        try {
          // generate zip entry file
          final File f = new File(themeRoot, ze.getName().replace('/', File.separatorChar).replace('\\', File.separatorChar));

          // create enclosing dirs
          f.getParentFile().mkdirs();

          os = new FileOutputStream(f);
          os.write(byteOs.toByteArray());

          os.flush();
          os.close();

        } finally {

          if (os != null) {
            os.close();
          }

          byteOs.reset();
        }
      }
    } finally {
      if (zipIs != null) {
        zipIs.close();
      }
    }

  }
}
