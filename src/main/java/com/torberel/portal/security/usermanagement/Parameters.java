/*
 * Keeps one lazily created Parameters instance that loads usermanagement.properties and hands it
 * to callers such as Logger. The first getProperties call loads the file. It uses either an
 * explicit path and file name, or a search through the resource path, the location of the
 * UMFactory class, the class path, the working directory and the user's home. Path helpers resolve
 * other file names against the resource path and the class path entries. updateParameter changes a
 * value in memory and writes it back to the first file that was opened. It appends new keys, or
 * rewrites the file from a ".bak" copy when a value changes.
 */
package com.torberel.portal.security.usermanagement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p>Description: Singleton holding the user management properties</p>
 */
public class Parameters {

  private static final String SLASH = System.getProperty("file.separator");
  private static final String NEWLINE = System.getProperty("line.separator");

  /**
   * Used only by isOutdated, which multiplies it by 1000 to get milliseconds.
   */
  private final long RELOAD_INTERVAL = 10; // seconds

  public static final String DEFAULT_FILENAME = "usermanagement.properties";

  private static Parameters inst = null;

  /**
   * A null value means nothing has been loaded yet. Both getProperties variants test this before
   * loading.
   */
  private Properties mm_properties = null;
  /**
   * Created only by the two-argument getProperties. While it is null, updateParameter reports to
   * System.out instead.
   */
  private Logger logger = null;
  /**
   * The directory searched first. It is set by getProperties(path, fileName) if not yet set, or
   * derived from where UMFactory was loaded from.
   */
  private String mm_ressourcePath = null;
  /**
   * Set only while null, so later loads never replace it. updateParameter writes to this file.
   */
  private File mm_file = null;

  /**
   * Synchronized so that concurrent first calls still create a single instance.
   */
  static synchronized Parameters getInstance(){
    if ( inst == null ){
      inst = new Parameters();
    }
    return inst;

  }
  /**
   * Returns the properties, loading them on first use
   */
  public static Properties getProperties()throws IOException {
    Parameters l_inst = getInstance();
    // mm_properties is assigned before loading; if loading throws, it and the resource path are
    // reset, so a later call (or init with a path) tries again.
    if (l_inst.mm_properties == null){
      String path = l_inst.mm_ressourcePath;
      l_inst.mm_properties = new Properties();
      try {
        l_inst.loadProperties();
      } catch (IOException e) {
        l_inst.mm_properties = null;
        l_inst.mm_ressourcePath = path;
        throw e;
      }
    }
    return l_inst.mm_properties;
  }

  private static boolean wasInitializedOnce = false;

  /**
   * Example: a class "com.a.B" loaded from "/lib/x.jar" gives
   * "jar:file:/lib/x.jar!/com/a/B.class". Index 9 drops "jar:file:", and cutting rsrc plus 2
   * characters removes "!/com/a/B.class", leaving "/lib/x.jar". A class loaded from a directory
   * yields the path of its .class file. Any exception, such as a null class loader, yields null.
   */
  public static String getClassPath(Class cls){
    try {
      ClassLoader cl = cls.getClassLoader();
      String rsrc = cls.getName().replace('.', '/') + ".class";
      String url = cl.getResource(rsrc).toString();
      if (url.startsWith("jar:file:"))
        return url.substring(9,url.length() - rsrc.length() - 2);
      if (url.startsWith("file:"))
        return url.substring(5);
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Only used for first initialization
   */
  public static Properties getProperties(String path,String fileName)throws IOException {
    // Has an effect only while nothing is loaded. Once properties exist, the arguments are ignored
    // and the cached set is returned.
    Parameters l_inst = getInstance();
    if (l_inst.mm_properties == null){
      // A resource path set earlier is kept, but the file is still read from the given path.
      if ( l_inst.mm_ressourcePath == null )
        l_inst.mm_ressourcePath = path;

      l_inst.mm_properties = new Properties();
      l_inst.loadProperties(path,fileName);
      // The logger is created after loading because Logger's constructor reads these properties
      // through getProperties, which now returns the loaded set.
      l_inst.logger = new Logger(Logger.MSG_WARN,"Parameters");
    }
    return l_inst.mm_properties;
  }

  /**
   * Example: with the 10 second interval, a lastAccess 11 s ago returns true and one 9 s ago
   * returns false.
   */
  public boolean isOutdated(Date lastAccess){
    return lastAccess.getTime() < new Date().getTime() - RELOAD_INTERVAL*1000;
  }


  /**
   * Reads exactly path/fileName. A missing argument or an unreadable file prints a message and
   * ends in an IOException.
   */
  private void loadProperties(String path,String fileName) throws IOException {

    FileInputStream fileInputStream = null;
    boolean found = false;

    try {
      if ( (path != null) && (fileName != null) ){

        File target = new File(path,fileName);
        if (target.exists() && target.canRead() ){

          fileInputStream = new FileInputStream(target);
          if (mm_file == null)
            mm_file=target;
          found = true;
        } else {
          System.out.println("ERROR: Could not access properties file " + path + SLASH + fileName);

        }
      } else {
        System.out.println("ERROR: path \"" + ((path != null)?path:"null") + "\" or fileName \"" +  ((fileName != null)?fileName:"null")   +   "\" not set for properties file ");
      }
    }catch(FileNotFoundException e){
      StringBuffer buf = new StringBuffer().append("FileNotFoundException occured for file: \"").append(path).append(SLASH).append(fileName).append("\"");
      System.out.println(buf.toString());
      throw new IOException(buf.toString());
    }

    // found stays false when an argument is null or the file cannot be read, so both cases throw
    // here.
    if (!found)
      throw new IOException("Could not access properties file " + path + SLASH + fileName);


    // wasInitializedOnce is static and shared by both loaders, so this message is printed only
    // before the first successful load.
    if (!wasInitializedOnce)
      System.out.println ("INFO: Found properties file " + path + SLASH + fileName);

      // Clearing before loading keeps keys that were removed from the file from lingering after a
      // reload.
      mm_properties.clear();
      mm_properties.load(fileInputStream);
      fileInputStream.close();
      wasInitializedOnce = true;

  }

  /**
   * Search order: DEFAULT_FILENAME in the resource path, then getFilePath's search, then the
   * working directory, then user.home. If the last one is missing too, its FileNotFoundException
   * reaches getProperties, which resets the state and rethrows.
   */
  private void loadProperties()throws IOException {

    FileInputStream fileInputStream = null;
    String filename = null;
    File target = null;

    // When UMFactory comes from a jar, getClassPath returns the jar file, which is a file, so its
    // directory is used. From a class directory it returns the .class file, so the package
    // directory is used. The Class object is cached in umFactoryClass and looked up only once.
    if (inst.mm_ressourcePath == null) {
      File tmp = new File(getClassPath(umFactoryClass != null ? umFactoryClass :
                                       (umFactoryClass = classForName("com.torberel.portal.security.usermanagement.UMFactory"))));

      if (tmp.isFile())
        mm_ressourcePath=tmp.getParent();
        else
        mm_ressourcePath=tmp.getPath();
    }

    target = new File(mm_ressourcePath,DEFAULT_FILENAME);
    if (target.exists() && target.canRead() ){

      fileInputStream = new FileInputStream(target);
      if (mm_file == null)
        mm_file=target;
      filename = target.getAbsolutePath();

    } else {

      try {
        filename = getFilePath();

        if (filename == null)
          filename = DEFAULT_FILENAME;
        // When getFilePath returned null, the bare file name is opened relative to the working
        // directory.
        fileInputStream = new FileInputStream(filename);
        if (mm_file == null)
          mm_file=new File(filename);
      } catch ( FileNotFoundException fnf) {
        filename =  new StringBuffer().append(System.getProperty("user.home"))
          .append(System.getProperty("file.separator"))
          .append(DEFAULT_FILENAME).toString();
        fileInputStream = new FileInputStream(filename);
        if (mm_file == null)
          mm_file=new File(filename);
      }
    }

    if (!wasInitializedOnce)
      System.out.println ("INFO: Found properties file " + filename);
    mm_properties.clear();
    mm_properties.load(fileInputStream);
    fileInputStream.close();
    wasInitializedOnce = true;

  }

  /**
   * Tries to locate usermanagement.properties in the resource path or via -classpath setting.
   */
  public String getFilePath() {
    // Returns DEFAULT_FILENAME as given if it exists, else the first readable copy in the resource
    // path, else the first class path entry holding it, else null.
    return getCompletePathI(DEFAULT_FILENAME);
  }

  public static String getCompletePath(String fileName) {
    return getInstance().getCompletePathI(fileName);
  }

  public static String getResourcePath() {
    return getInstance().mm_ressourcePath;
  }

  /**
   * Example: with resource path "/conf" and "a.txt" absent from the working directory,
   * "/conf/a.txt" is tried first, then each class path entry. The first hit is returned as the
   * directory plus separator plus name.
   */
  private String getCompletePathI(String fileName) {
    StringTokenizer paths = new StringTokenizer(System.getProperty("java.class.path"),
      System.getProperty("path.separator"));
    if (fileName == null)
    {
      System.out.println ("fileName is null");
      (new UserManagementException ()).printStackTrace ();
      return null;
    }
    if ( new File (fileName).exists() )
      return fileName;

    StringBuffer ErrorBuf = new StringBuffer();
    String confFile = new StringBuffer().append(System.getProperty("file.separator")).append(fileName).toString();
    String path = null;
    boolean found = false;

    // The resource path copy must exist and be readable. Class path entries are checked for
    // existence only.
    if (mm_ressourcePath != null) {
      ErrorBuf.append("Tried path ").append(mm_ressourcePath).append(confFile).append("\n");
      File target = new File(mm_ressourcePath,confFile);
      if (target.exists() && target.canRead() ){
        return new StringBuffer().append(mm_ressourcePath).append(confFile).toString();
      } else {
        found = false;
      }
    }

    while (!found && paths.hasMoreTokens()) {
      path = paths.nextToken();
      ErrorBuf.append("Tried path ").append(path).append(" ").append(confFile).append("\n");
      found = new File(path, confFile).exists();
      if ( found )
        return new StringBuffer().append(path).append(confFile).toString();
    }

    return null;
  }

  /**
   * Returns the resource path, or else the -classpath entry containing usermanagement.properties.
   */
  public static String getPath() {
    return getInstance().getPathI();
  }

  /**
   * Unlike getCompletePathI, returns the directory rather than the file. The resource path is
   * returned without checking that the file is there.
   */
  private String getPathI() {
    StringTokenizer paths = new StringTokenizer(System.getProperty("java.class.path"),
      System.getProperty("path.separator"));
    String confFile = new StringBuffer().append(System.getProperty("file.separator")).append("usermanagement.properties").toString();
    String path = null;
    boolean found = false;

    if (mm_ressourcePath != null) {
    	return mm_ressourcePath;
    	}

    while (!found && paths.hasMoreTokens()) {
      path = paths.nextToken();
      found = new File(path, confFile).exists();
      if ( found )
        return path;
    }

    return null;
  }
  /**
   * Must be called after properties are loaded, since mm_properties and mm_file are used without
   * null checks. An absent key is set and appended, a different value rewrites the file, and an
   * equal value does nothing.
   */
  public static void updateParameter(String key,String value) {

    Parameters inst = Parameters.getInstance();

    StringBuffer buf = new StringBuffer().append(key).append("=").append(value);

    // Locking the singleton keeps concurrent updates from interleaving their file writes.
    synchronized(inst) {
      String existingValue = inst.mm_properties.getProperty(key);
      if (existingValue == null) {
        inst.mm_properties.setProperty(key,value);

        if (inst.logger != null)
          inst.logger.log("Trying to add " + inst.mm_file.getAbsolutePath(), Logger.MSG_INFO, "updateParameter(" + key + " " + value + ")");
        else
          System.out.println("Trying to add " + inst.mm_file.getAbsolutePath() + " updateParameter(" + key + " " + value + ")");

        try {
          // The true flag opens the file for appending, so its current contents are kept.
          BufferedWriter out = new BufferedWriter(new FileWriter(inst.mm_file.getAbsolutePath(),true));

          // start on a new line so the entry is not joined to the previous one
          out.write (NEWLINE);
          out.write (buf.toString());
          out.close();

        } catch (IOException ex) {

          if (inst.logger != null)
            inst.logger.log("Cannot update usermanagement.properties file " + inst.mm_file.getName(), Logger.MSG_ERR, "updateParameter(" + key + " " + value + ")");
          else {

            ex.printStackTrace();
            System.out.println("Cannot update usermanagement.properties file " + inst.mm_file.getName() + "updateParameter(" + key + " " + value + ")" + ex.toString());
          }
        }

      } else if (!existingValue.equals(value)){

        // Reached only when the value differs, including a change in case alone.
        if (inst.logger != null)
          inst.logger.log("Trying to update " + inst.mm_file.getAbsolutePath(), Logger.MSG_INFO, "updateParameter(" + key + " " + value + ")");
        else
          System.out.println("Trying to update " + inst.mm_file.getAbsolutePath() + " updateParameter(" + key + " " + value + ")");

        // the value has to be replaced in the file. Therefore, the file is
        // copied and the value is updated, all other sub-keys are replaced
        // The changed value in the original file is commented out by a
        // date timestamp
        try {

          // The ".bak" copy is the source of the rewrite: the FileWriter below truncates the
          // original and rebuilds it line by line.
          String destFileName = new StringBuffer().append(inst.mm_file.getAbsolutePath()).append(".bak").toString();
          File target = new File(destFileName);
          // A failed delete is only reported, and the copy still goes ahead.
          if (target.exists()) {
            if (false == target.delete()) {
              if (inst.logger != null)
                inst.logger.log("Could not delete file " + target.getAbsolutePath(), Logger.MSG_WARN, "updateParameter(" + key + " " + value + ")");
              else
                System.out.println("Could not delete file " + target.getAbsolutePath() + " updateParameter(" + key + " " + value + ")");
            }
          }

          Configuration.copyStreamFile(inst.mm_file.getAbsolutePath(),destFileName);
          // The in-memory value is set before the file is rewritten. If the rewrite then fails,
          // memory keeps the new value.
          inst.mm_properties.setProperty(key,value);

          BufferedReader in = new BufferedReader(new FileReader(destFileName));
          BufferedWriter out = new BufferedWriter(new FileWriter(inst.mm_file));

          String line = "";
          // Example: with key "a.b", the line "a.b = old" becomes "#<date> a.b = old" followed by
          // "a.b=new". The lines "a.bc=1" and "#a.b=x" are copied unchanged.
          while ((line = in.readLine()) != null) {

            // A line matches when its key, the text before the first '=', ':' or whitespace, equals
            // key. Every such uncommented line is kept as a dated comment and followed by the new entry.
            if (line.trim().split("[=:\\s]", 2)[0].equals(key) && !line.startsWith("#")) {

              // Line is commented out an written back
              StringBuffer myBuf = new StringBuffer().append("#").append(new Date().toString())
                .append(" ").append(line);

              out.write(myBuf.toString());
              out.write(NEWLINE);
              // line is replaced
              line = buf.toString();
            }
            // Every line is written with the platform line separator, whatever the file used
            // before.
            out.write(line);
            out.write(NEWLINE);

          }

          in.close();
          out.close();

        } catch (IOException ex) {

          if (inst.logger != null)
            inst.logger.log("Cannot update usermanagement.properties file " + inst.mm_file.getName(), Logger.MSG_ERR, "updateParameter(" + key + " " + value + ")");
          else {
            ex.printStackTrace();
            System.out.println("Cannot update usermanagement.properties file " + inst.mm_file.getName() + "updateParameter(" + key + " " + value + ")" + ex.toString());
          }
        }
      }
    }
  }

  /**
   * Cached UMFactory class, filled on the first loadProperties() call that has no resource path.
   */
  static Class umFactoryClass;
  
  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, an Error, so a missing class passes
   * through the IOException handlers of getProperties.
   */
  static Class classForName (String className) {
    try {
    return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
