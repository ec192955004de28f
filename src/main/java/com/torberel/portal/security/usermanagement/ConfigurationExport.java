package com.torberel.portal.security.usermanagement;

import java.util.Enumeration;
import java.util.Properties;

public class ConfigurationExport {
  private static boolean bDLLLoaded = false;
  private String strCurrentConfig = null;
  private String strCurrentProject = null;

  // Load dll into process.
  public ConfigurationExport() {
    synchronized(this.getClass()) {
      // load dll only once
      if (bDLLLoaded==false) {
        System.loadLibrary("ConfigurationExportJNI");
        bDLLLoaded = true;
      }

      // set the instance members to the config and project strings
      // from the native dll.
      setProjectAndConfig();
    }
  }


  /**
   * Set the current config and project members from the native library.
   */
  public native void setProjectAndConfig();

  public String getCurrentConfig() {
    return strCurrentConfig;
  }

  public String getCurrentProject() {
    return strCurrentProject;
  }


  /**
   * Return a single key value.
   * @param strConfigPathAndKey the registry key
   * @return the key's value
   */
  public native String getStringValue(String strConfigPathAndKey);


  /**
   * Read a complete section of config data. The section will be
   * returned as tuples, i. e. every other line will be treaded as key, every
   * other as value.
   * @param strConfigPathAndKey the section to read
   * @return the sections contents
   */
  public native Properties getMultiValuedString(String strConfigPathAndKey);


  /**
   * Read a single registry value.
   * @param strConfigName the configuration name
   * @param strKey the key
   * @param strSection the section
   * @return the value
   */
  public native String getRegValue(String strConfigName, String strKey, String strSection);



  /**
   * Just for testing JNI
   */
  public static void  main ( String args[] ) {
    ConfigurationExport TestClass = new ConfigurationExport();
    TestClass.setProjectAndConfig();
    System.out.println("strCurrentConfig = " + TestClass.strCurrentConfig);
    System.out.println("strCurrentProject= " + TestClass.strCurrentProject);
    String s = TestClass.getStringValue(args[1]);
    if(s == null) {
      Properties p = TestClass.getMultiValuedString(args[1]);
      if(p == null) {
        System.out.println("Nothing found.");
        return;
      }
      Enumeration e = p.propertyNames();
      while (e.hasMoreElements()) {
        String t = (String)e.nextElement();
        System.out.println(t+" = "+p.getProperty(t));
      }
    } else {
      System.out.println(args[1]+" = "+s);
    }


  }
}
