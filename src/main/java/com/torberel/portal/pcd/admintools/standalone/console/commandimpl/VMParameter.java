/*
 * Returns every JVM system property as a "key = value" line, in the order the Properties key
 * enumeration yields them, which is not sorted.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class VMParameter implements com.torberel.portal.pcd.admintools.standalone.console.commandimpl.CommandExecutable {
	
  public VMParameter() {
  }

  public List<String> execute(Command aCommandObject) {
    Properties sysprops = System.getProperties();
    Enumeration<Object> en = sysprops.keys();
    List<String> v = new ArrayList<String>();

    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      String value = sysprops.getProperty(key);
      v.add(key + " = " + value);
    }
   return v;
  }
}
