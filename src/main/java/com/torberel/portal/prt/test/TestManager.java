/*
 * Static entry point to testing: a factory looked up once at class load supplies suites, results
 * and one shared launcher, and each thread can hold its own result.
 */
package com.torberel.portal.prt.test;

import com.torberel.portal.prt.runtime.AbstractFactoryManager;

public class TestManager {

  private static ITestFactory mm_testFactory;
  private static ITestLauncher mm_testLauncher;
  private static ThreadLocal mm_threadLocal = new ThreadLocal();

  static {
    synchronized (TestManager.class) {
      mm_testFactory = (ITestFactory)AbstractFactoryManager.
              getInstance().get("ITestFactory");
    }
  }

  /**
   * Synchronized, so concurrent first calls create a single launcher that later calls reuse.
   */
  public static synchronized ITestLauncher getTestLauncher() {
    if (mm_testLauncher == null) {
      mm_testLauncher = mm_testFactory.newTestLauncher();
    }

    return mm_testLauncher;
  }

  public static ITestSuite newTestSuite(String sName) {
    return mm_testFactory.newTestSuite(sName);
  }

  public static ITestResult newTestResult() {
    return mm_testFactory.newTestResult();
  }

  public static void releasePerThreadTestResult() {
    mm_threadLocal.set(null);
  }

  /**
   * Creates the result on a thread's first call; after releasePerThreadTestResult, the next call
   * builds a new one.
   */
  public static ITestResult getPerThreadTestResult() {
    ITestResult testResult = (ITestResult) mm_threadLocal.get();
    if (testResult != null) {
      return testResult;
    }

    testResult = newTestResult();
    mm_threadLocal.set(testResult);
    return testResult;
  }

}
