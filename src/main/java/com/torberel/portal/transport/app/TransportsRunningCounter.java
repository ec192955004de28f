package com.torberel.portal.transport.app;

/**
 * Helper class to store number of currently running transports (import or export) and
 * to lock new import or export processes. 
 */
public class TransportsRunningCounter
{
  /**
   * Private constructor to prevent instantiation.
   */
  private TransportsRunningCounter(){}

  /** Number of currently running transport processes. */
  private static int importsRunning = 0;
  
  /** 
   * Flag which indicates that new transport processes should be denied.
   */
  private static boolean isImportLocked = false;
  
  
  /**
   * Adds one to the process count in a synchronized way.
   */
  protected static synchronized void addToTransportsRunningCounter()
  {
    // These counters are plain ints that nothing bounds; each add must be matched by exactly one
    // remove, or the count drifts and can go negative.
    importsRunning++;
  }

  /**
   * Subtracts one from the process count in a synchronized way.
   */
  protected static synchronized void removeFromTransportsRunningCounter()
  {
    importsRunning--;
  }
  
  /**
   * Retrieves the number of currently running imports (synchronized).
   * 
   * @return number of imports running.
   */
  protected static synchronized int numberOfProcessesRunning()
  {
    return importsRunning;
  }
  
  /**
   * Locks / unlocks imports.
   * @param isLocked
   */
  protected static synchronized void setNoImportLock(boolean isLocked)
  {
    // This flag is only stored; numberOfProcessesRunning does not check it, so callers must test
    // isImportLocked themselves.
    isImportLocked = isLocked;
  }

  /**
   * Checks whether new imports are locked.
   * @return true if new imports are locked, otherwise false. 
   */
  protected static synchronized boolean isImportLocked()
  {
    return isImportLocked;
  }
}
