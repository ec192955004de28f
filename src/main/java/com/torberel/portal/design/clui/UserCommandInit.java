/*
 * Creates the data manager that every other command depends on and stores it in the shared
 * interface. It can run only once, because a data manager that is already set blocks it. Any
 * failure while building the manager prints diagnostics and stops the interface, since the tool
 * cannot work without a data manager.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.PortalDesignDataManagerFactory;
import com.torberel.portal.design.PortalDesignException;

import java.util.Properties;

public class UserCommandInit extends UserCommand {
  private static final boolean DEBUG = false;
  private static final String CONFIG_BASE_DIR = "com.torberel.portal.design.designdata.baseDirectory";

  public UserCommandInit (CommandLineUserInterface c) {
      super("init", "performs the initialization.", c);
  }

  void execute (String[] args) {

      // The guard stops a second run from replacing the data manager that is already in use.
      if (c.getDataManager() != null) {
      	System.out.println("Initialization has been already performed.");
      	return;
      }

      long start = System.currentTimeMillis();
      System.out.println("Starting initialization (This may take a few seconds).");
      try {
        Properties config = new Properties();
		// The base directory is forwarded only when the JVM system property is set, and otherwise
		// the factory gets an empty Properties object.
		String baseDir = System.getProperty(CONFIG_BASE_DIR);
		if (baseDir != null) {
		  config.setProperty(CONFIG_BASE_DIR, baseDir);
		}

		// The factory is built with this class's own class loader, and the manager it returns is
		// stored so that later commands can reach it through c.getDataManager().
		c.setDataManager(PortalDesignDataManagerFactory.newInstance(getClass().getClassLoader()).getPortalDesignDataManager(config));
        System.out.println("Initialization performed in " + (System.currentTimeMillis() - start) + " milliseconds.");
      } catch (PortalDesignException ex) {
      	Exception containedException = ex.getContainedException();
        System.err.println("PortalDesignException caught: " + ex.getMessage());
        ex.printStackTrace();
        // The wrapped cause, when there is one, is printed between separator lines so that it
        // stands apart from the outer trace.
        if (containedException != null) {
	        System.err.println();
	        System.err.println("original exception: ---------------");
	        System.err.println(containedException.getMessage());
  	        containedException.printStackTrace();
	        System.err.println();
	        System.err.println("-----------------------------------");
	    } else {
	        System.err.println();
	        System.err.println("No contained exception available.");
	        System.err.println();
	    }
        c.stop();
      } catch (Throwable thr) {
        thr.printStackTrace();
        c.stop();
      }
  }
}
