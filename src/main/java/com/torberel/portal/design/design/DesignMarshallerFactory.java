/*
 * Finds a design marshaller implementation through a service file on the class path and builds it
 * reflectively. getFullQualifiedClassName reads the first line of
 * META-INF/services/com.torberel.portal.design.DesignMarshaller using this class's class loader,
 * and getDesignMarshaller calls that class's constructor taking a persistency manager and a
 * browser descriptor handler. The Class objects for those parameter types and for this factory are
 * looked up once through loadClass and cached in static fields. Exceptions during lookup or
 * construction are logged and lead to a null result.
 */
package com.torberel.portal.design.design;

import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.persistency.IDesignPersistencyManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class DesignMarshallerFactory {

  private static final String DESIGN_MARSHALLER = "com.torberel.portal.design.DesignMarshaller";
  private static final String SERVICE_DIR = "META-INF/services/";

  private static ILogger logger = LogManager.getLogger("designManagerLogger");

  /**
   * Filled lazily on first use and reused afterwards.
   */
  static Class persistencyManagerClass;
  static Class browserDescriptorHandlerClass;
  static Class designMarshallerFactoryClass;

  private DesignMarshallerFactory() {}

  /**
   * Instantiates the design marshaller named in the service file, or returns null
   * if none is configured or it cannot be created.
   */
  static IDesignMarshaller getDesignMarshaller(IDesignPersistencyManager persistenceManager,
                                               IBrowserDescriptorHandler browsers) {

    IDesignMarshaller result = null;
    // The type order matches the argument order below, and the implementation must declare a
    // constructor with exactly these two parameter types. A NoClassDefFoundError from loadClass is
    // thrown outside the try block and reaches the caller.
    final Class [] parameterTypes = {(persistencyManagerClass == null)?(persistencyManagerClass = loadClass("com.torberel.portal.design.persistency.IDesignPersistencyManager")):(persistencyManagerClass),(browserDescriptorHandlerClass == null)?(browserDescriptorHandlerClass = loadClass("com.torberel.portal.design.browser.IBrowserDescriptorHandler")):(browserDescriptorHandlerClass)};
    final Object [] arguments = {persistenceManager, browsers};

    try {

      String fullQualifiedClassName = DesignMarshallerFactory.getFullQualifiedClassName();

      // No configured class name means no marshaller; this case is not logged as an error.
      if ( fullQualifiedClassName == null ) return null;

      // A missing class or constructor, a failing constructor, or a class not implementing
      // IDesignMarshaller all end in the catch below, leaving the result null.
      result = (IDesignMarshaller)Class.forName(fullQualifiedClassName).
        getDeclaredConstructor(
          parameterTypes).
        newInstance(arguments);
    }
    catch (Exception ex) {

      logger.error(new StringBuffer(128).
                   append("Exception caught during getting design marshaller: ").
                   append(ex.getMessage()),
                   ex);
    }

    // Debug output is written only when the global level is exactly DEBUG.
    if (LogManager.getLogLevel() == LogLevel.DEBUG) {

      logger.debug(new StringBuffer(128).
                   append("DesignMarshallerFactory returns the following instance: \"").
                   append(result).
                   append("\"."));
    }

    return result;
  }

  private static String getFullQualifiedClassName() {

    InputStream is = null;
    String fullQualifiedClassName = null;

    try {
      is = new BufferedInputStream(((designMarshallerFactoryClass == null)?(designMarshallerFactoryClass = loadClass("com.torberel.portal.design.design.DesignMarshallerFactory")):(designMarshallerFactoryClass)).
                                         getClassLoader().
                                         getResourceAsStream(SERVICE_DIR+DESIGN_MARSHALLER));

      if ( is != null ) {

        BufferedReader br = new BufferedReader(
                              new InputStreamReader(
                                is));
        // Only the first line is used, decoded with the platform default charset; an empty
        // resource yields null.
        fullQualifiedClassName = br.readLine();
      }
    }
    catch (IOException ex) {

      if (logger.doLog(LogLevel.ERROR)) {

        logger.error(new StringBuffer(128).
                     append("Exception caught during getting fullQualifiedClassName of designManager: ").
                     append(ex.getMessage()),
                     ex);
      }
    }
    finally {

      try {

        // Failures while closing are logged and not rethrown.
        if (is != null) is.close();
      } catch (Exception ex) {

        if (logger.doLog(LogLevel.ERROR)) {

          logger.error(new StringBuffer(128).
                       append("Exception caught during closing inputStream after getting fullQualifiedClassName of designManager: ").
                       append(ex.getMessage()),
                       ex);
        }
      }
    }

    if (LogManager.getLogLevel() == LogLevel.DEBUG) {

      logger.debug(new StringBuffer(128).
                   append("DesignMarshallerFactory has found the following full qualified class name: \"").
                   append(fullQualifiedClassName).append("\"."));
    }

    return fullQualifiedClassName;
  }

  static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an Error, which catch blocks for Exception do not trap.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
