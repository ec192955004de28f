/*
 * Walks an image depot on disk and reports each .gif or .jpg image that no portal image parameter
 * points to, plus any .css file placed below a theme part. run loads two classpath property files
 * and builds the depot path from a base-directory system property and two configured folder names.
 * It then descends through theme folders, optional text-direction folders, theme-part folders and
 * their subfolders. For each image, the theme name, the theme-part name and the path within the
 * theme part are found by walking up a depth-dependent number of parent folders, then matched
 * against the image parameters of every browser. The counters and text-direction names are
 * instance state set during run, so the helpers rely on run having loaded the configuration first.
 */
package com.torberel.portal.design.generator;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class checks the theme in image depot for files that belong to no
 * image parameter. Css files found in the image depot are reported as well.
 */
public class PortalImageCompletenessChecker implements Runnable {

   /**
    * System property naming the design data root; if it is unset or empty, run logs a warning and
    * checks nothing.
    */
   private static final String SYS_PROP_BASE_DIR = "com.torberel.portal.design.designdata.baseDirectory";
   private static final String CONFIG_FILE_FILE_SYSTEM_PERSISTENCY_MANAGER = "/META-INF/services/FileSystemPersistencyManagerConfig.properties";
   private static final String CONFIG_FILE_PERSISTENCY_MANAGER = "/META-INF/services/PersistencyManagerConfig.properties";
   /**
    * Keys read from the merged configuration; the mime and portal folder names are appended under
    * the base directory to form the image depot path.
    */
   private static final String CONFIG_MIME_DIR = "mime.directory";
   private static final String CONFIG_PORTAL_DIR = "portal.mime.dir";
   /**
    * The values of these keys name folders under a theme that hold theme parts laid out in one
    * text direction.
    */
   private static final String CONFIG_LTR_PATH_ID = "pathIdentifierLeftToRight";
   private static final String CONFIG_RTL_PATH_ID = "pathIdentifierRightToLeft";   

   private final IPortalDesignDataManager dataManager;
   private final ILogger logger;
   
   /**
    * Filled from the configuration at the start of run; a missing key leaves null, and no folder
    * name equals null, so no folder is then treated as a text-direction folder.
    */
   private String ltrPathIdentifier = null;   
   private String rtlPathIdentifier = null;   
   /**
    * The counters accumulate across calls to run and are never reset; checkedFiles counts every
    * image reached, errorFiles only images without a matching parameter.
    */
   private int checkedFiles=0;
   private int errorFiles=0;

   public PortalImageCompletenessChecker(IPortalDesignDataManager dataManager) {
      this.logger = LogManager.getLogger("generatorLogger");
      this.dataManager = dataManager;
   }

   /**
    * A missing base-directory property ends the check with a warning. IO and runtime failures,
    * including a NullPointerException if listFiles returns null for an unreadable folder, are
    * printed rather than passed to the caller.
    */
   public final void run() {
      try {
         Properties configuration = getConfiguration();
         ltrPathIdentifier = configuration.getProperty(CONFIG_LTR_PATH_ID);
         rtlPathIdentifier = configuration.getProperty(CONFIG_RTL_PATH_ID);                  
         File[] themeFolders = getImageBaseDir(configuration).listFiles();
         // Entries are visited from the last listed to the first; the order changes only the order
         // of log messages.
         for (int i = themeFolders.length; --i >= 0;) {
            checkTheme(themeFolders[i]);
         }
         if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
            logger.importantInfo(new StringBuffer(128).append(checkedFiles).append(" files checked by PortalImageCompletenessChecker, ").append(errorFiles).append(" suspect files detected."));
         }
      } catch (BaseDirNotFoundException ex) {
         if (logger.doLog(LogLevel.WARNING)) {
            logger.warning("PortalImageCompletnessChecker can only work in nightly build.");
         }
      } catch (IOException ex) {
         ex.printStackTrace();
      } catch (RuntimeException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Each entry of a theme folder is either a text-direction folder, whose children are theme
    * parts, or a theme part itself; a plain file at theme level only produces a warning.
    */
   private void checkTheme(File themeFolder) {
      if (logger.doLog(LogLevel.DEBUG)) {
         logger.debug(new StringBuffer().append("Checking theme \"").append(themeFolder.getName()).append("\".").toString());
      }
      if (themeFolder.isFile()) {
         if (logger.doLog(LogLevel.WARNING)) {
            logger.warning(new StringBuffer().append("File \"").append(themeFolder.getName()).append("\" found on theme level in hierarchy. This file was not expected to be there.").toString());
         }
      } else {
         File[] themePartsOrTd = themeFolder.listFiles();
         for (int i = themePartsOrTd.length; --i >= 0;) {
            // There may be themeParts directly in theme, or a folder in Theme that
            // presents the textdirection in which the themeParts are laid out.
            if(themePartsOrTd[i].getName().equals(ltrPathIdentifier) ||
               themePartsOrTd[i].getName().equals(rtlPathIdentifier)) {
               checkTextDirection(themePartsOrTd[i]);               
            } else {
              checkThemePart(themePartsOrTd[i],false);
            }
         }
      }
   }

   private void checkTextDirection(File textDirectionFolder) {
      File[] themeParts = textDirectionFolder.listFiles();
      for (int i = themeParts.length; --i >= 0;) {
         checkThemePart(themeParts[i],true);
      }
   }   
   
   /**
    * Reports only .css files directly inside the given folder. checkDirectory calls it for each
    * folder it recurses into, so every folder below a theme part is covered, but theme and
    * text-direction folders are not.
    */
   private void checkCssFiles(File folder) {
      if(! folder.isDirectory()) {
         throw new IllegalStateException("File received but folder expected.");
      }
      File[] cssFiles = folder.listFiles(new FileFilter() {
         public boolean accept(File f) {
            if(f.getName().endsWith(".css")) {
               return true;
            }
            return false;
         }
      });
      if(logger.doLog(LogLevel.WARNING)) {
         for(int i = cssFiles.length; --i>=0; ) {
            logger.warning(new StringBuffer(128).append("CssFile \"").append(cssFiles[i].getName()).append("\" has been found in image depot. Please remove this file."));
         }
      }
   }
   
   /**
    * Starts the recursion at depth 0, meaning images lying directly in the theme-part folder. The
    * flag is passed down unchanged so checkFile knows whether an extra folder sits between theme
    * and theme part.
    */
   private void checkThemePart(File themePartFolder, boolean textDirectionFolderPresent) {
      if (themePartFolder.isFile()) {
         if (logger.doLog(LogLevel.WARNING)) {
            logger.warning(new StringBuffer().append("File \"").append(themePartFolder.getName()).append("\" found on theme part level in design \""+themePartFolder.getParentFile().getName()+"\". This file was not expected to be there.").toString());
         }
      } else {
         if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer().append("Checking themepart \"").append(themePartFolder.getName()).append("\".").toString());
         }
         checkDirectory(themePartFolder, 0, textDirectionFolderPresent);
      }
   }

   /**
    * deep is the number of folders between the theme-part folder and the file. For
    * theme/td/part/a/x.gif, deep is 1, so themepartId is "part" and portalFilePath is "a" plus
    * separator plus "x.gif". With the text-direction flag set, the design id walk goes deep+1 and
    * reaches "theme".
    */
   private void checkFile(File file, int deep, boolean tdFolderPresent) {
      checkedFiles++;
      boolean found = false;
      String themepartId = resolveThemepartId(file, deep );
      String portalFilePath = resolvePortalFilePath(file, deep );
      if (logger.doLog(LogLevel.DEBUG)) {
         logger.debug(new StringBuffer().append(resolveDesignId(file, tdFolderPresent ? deep+1 : deep)).append(":").append(themepartId).append(":").append(portalFilePath).toString());
      }
      // If no design with that id exists, the file is warned about and counted as checked but not
      // as suspect.
      IPortalDesignInfo designInfo = dataManager.getDesignInfo(resolveDesignId(file, tdFolderPresent ? deep+1 : deep));
      if (designInfo == null) {
         if (logger.doLog(LogLevel.WARNING)) {
            logger.warning(new StringBuffer().append("Design \"").append(resolveDesignId(file, tdFolderPresent ? deep+1 : deep)).append("\" was requested but could not be found.").toString());
         }
      } else {
         IBrowserDescriptor[] browsers = dataManager.getBrowsers();
         IPortalCssDeclarationParameter[] params;
         // The labelled loop lets a match in the inner parameter loop end the search across all
         // browsers at once.
         search:
         for (int i = browsers.length; --i >= 0;) {
            params = dataManager.getDesignParameterPool().getRulingParameters(browsers[i], false );
            for (int j = params.length; --j >= 0;) {
               if (!(params[j] instanceof IPortalCssDeclarationPortalImageParameter)) {
                  continue;
               }
               IPortalCssDeclarationPortalImageParameter portalImageParameter = (IPortalCssDeclarationPortalImageParameter) params[j];
               IPortalDesignPartInfo dp = portalImageParameter.getDesignpartInfo();
               String designpartIdOfParameter;
               if (dp == null) {
                  // a parameter without design part is treated as belonging to "common"
                  designpartIdOfParameter = "common";
               } else {
                  designpartIdOfParameter = dp.getId();
               }
               // Both sides are normalised to forward slashes, so a location written with
               // backslashes still matches a path built with the platform separator.
               String imageLocation = portalImageParameter.getImageLocation().replace('\\', '/');
               // NOTE: a leading / in an image location needs to be removed for this check.
               if(imageLocation.startsWith("/")) {
                  imageLocation = imageLocation.substring(1);
               }
               if (designpartIdOfParameter.equals(themepartId) &&
                       imageLocation.equals(portalFilePath.replace('\\', '/'))) {
                  found = true;
                  break search;
               }
            }
         }
         // An image reaches this point only if no image parameter of any browser has both the same
         // design part id and the same relative location.
         if (!found) {
            errorFiles++;
            if (logger.doLog(LogLevel.INFO)) {
               StringBuffer sb = new StringBuffer(256);
               sb.append("No image parameter available for image: \"").append(resolveDesignId(file, tdFolderPresent ? deep+1 : deep)).append("/");
               if (tdFolderPresent) {
                  sb.append(resolveTdFolderIdentifier(file, deep)).append("/");
               }
               sb.append(themepartId).append("/").append(portalFilePath.replace('\\', '/')).append(". Create image parameter or remove image.");
               logger.info(sb);
            }
         }
      }
   }

   /**
    * Walks up deep+2 levels: with deep 0 that is file, theme part, theme, so the theme folder name
    * is returned. checkFile passes deep+1 when a text-direction folder sits in between.
    */
   private static String resolveDesignId(File file, int deep ) {
      return deep >= -1 ? resolveDesignId(file.getParentFile(), deep - 1) : file.getName();
   }

   /**
    * Walks up deep+1 levels, so with deep 0 the file's parent, the theme-part folder, is returned.
    */
   private static String resolveThemepartId(File file, int deep) {            
      return deep >= 0 ? resolveThemepartId(file.getParentFile(), deep - 1) : file.getName();
   }

   /**
    * Joins the names of the last deep+1 path elements with the platform separator; deep 0 gives
    * just the file name, and deep 2 gives "a/b/x.gif" on a slash-separated system.
    */
   private static String resolvePortalFilePath(File file, int deep ) {
      return deep>0 ? new StringBuffer().append(resolvePortalFilePath(file.getParentFile(), deep - 1)).append(File.separator).append(file.getName()).toString() : file.getName();
   }
   
   /**
    * Uses the same deep+2 walk as resolveDesignId; it is only called when a text-direction folder
    * exists, and the walk then lands on that folder.
    */
   private static String resolveTdFolderIdentifier(File file, int deep) {
      return deep >= -1 ? resolveTdFolderIdentifier(file.getParentFile(), deep - 1) : file.getName();
   }
   
   /**
    * Only subfolders and .gif or .jpg files are visited, and each subfolder raises deep by one.
    * Other files such as .png are neither counted nor reported, except .css, which checkCssFiles
    * warns about.
    */
   private void checkDirectory(File dir, int deep, boolean textDirectionFolderPresent) {
      if(! dir.isDirectory()) {
         throw new IllegalStateException(new StringBuffer().append("checkDirectory called with file (").append(dir.getAbsolutePath()).append(")").toString());
      }
      checkCssFiles(dir);
      File[] files = dir.listFiles(new FileFilter() {
         public boolean accept(File f) {
            if (f.isDirectory() || f.getName().endsWith(".gif") ||
                    f.getName().endsWith(".jpg")) {
               return true;
            } else {
               return false;
            }
         }
      });
      for (int i = files.length; --i >= 0;) {
         if (files[i].isFile()) { 
            checkFile(files[i], deep, textDirectionFolderPresent);
         } else if (files[i].isDirectory()) {
            checkDirectory(files[i], deep + 1, textDirectionFolderPresent);
         } else {
            // Reached only for an entry that is neither a file nor a directory, for instance a
            // .gif or .jpg entry removed between listing and this check.
            throw new IllegalStateException("file is neither file nor folder.");
         }
      }
   }

   /**
    * A missing or empty property throws the checked BaseDirNotFoundException, which run turns into
    * a warning; a property that is set but points at no directory is treated as an error instead.
    */
   private static final File getBaseDir() throws BaseDirNotFoundException {
      // baseDir is found as systemproperty
      String baseDirName = System.getProperty(SYS_PROP_BASE_DIR);
      if (baseDirName != null && baseDirName.length() != 0) {
         if (baseDirName != null && baseDirName.length() != 0) {
            File baseDir = new File(baseDirName);
            if (!baseDir.exists()) {
               throw new IllegalStateException("baseDir is not available.");
            }
            if (!baseDir.isDirectory()) {
               throw new IllegalStateException("baseDir is not a directory.");
            }
            return baseDir;
         } else {
            throw new IllegalStateException("No baseDirectory available.");
         }
      } else {
         throw new BaseDirNotFoundException();
      }
   }

   private File getImageBaseDir(Properties config) throws IOException, BaseDirNotFoundException {
      // The path is baseDir/mime.directory/portal.mime.dir, using values from the merged
      // configuration.
      File imageBaseDir = new File(new StringBuffer(256).append(getBaseDir().getAbsolutePath()).append(File.separator).append(config.getProperty(CONFIG_MIME_DIR)).append(File.separator).append(config.getProperty(CONFIG_PORTAL_DIR)).toString());
      // look if it exists and is an directory
      if (!imageBaseDir.exists()) {
         throw new IllegalStateException(new StringBuffer().append("imageBaseDir \"").append(imageBaseDir).append("\" doesn't exist.").toString());
      }
      if (!imageBaseDir.isDirectory()) {
         throw new IllegalStateException("imageBase dir is not an directory.");
      }
      return imageBaseDir;
   }

   /**
    * Both resources must exist on the classpath. The second file is loaded into the same
    * Properties object after the first, so a key present in both takes the second file's value.
    */
   private Properties getConfiguration() throws IOException {
      InputStream is = null;
      try {
         Properties config = new Properties();
         is = getClass().getResourceAsStream(CONFIG_FILE_FILE_SYSTEM_PERSISTENCY_MANAGER);
         if (is == null) {
            throw new IllegalStateException("Configuration file \"" + CONFIG_FILE_FILE_SYSTEM_PERSISTENCY_MANAGER + "\" not found.");
         }
         config.load(is);
         // The first stream is closed here because the variable is reused; finally only closes the
         // stream held at exit, which is the first one if loading it threw.
         is.close();
         is = getClass().getResourceAsStream(CONFIG_FILE_PERSISTENCY_MANAGER);
         if (is == null) {
            throw new IllegalStateException("Configuration file \"" + CONFIG_FILE_PERSISTENCY_MANAGER + "\" not found.");
         }
         config.load(is);
         return config;

      } finally {
         if (is != null) {
            is.close();
         }
      }
   }
}
