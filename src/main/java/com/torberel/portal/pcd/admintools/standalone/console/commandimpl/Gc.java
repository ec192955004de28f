/*
 * Reports free heap memory before and after requesting a garbage collection, plus the difference.
 * Runtime.gc() is only a request, so the difference can be zero or negative.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests a garbage collection and reports the free memory
 * before and after it.
 */
public class Gc implements CommandExecutable {

  public List<String> execute(Command aCommandObject) {
    
    List<String> output = new ArrayList<String>();
    long freeBefore = Runtime.getRuntime().freeMemory();
    output.add("Free memory before GC: " + freeBefore + " bytes");
    Runtime.getRuntime().gc();
    long freeAfter = Runtime.getRuntime().freeMemory();
    output.add("Garbage Collection was requested");
    output.add("Free memory after GC: " + freeAfter + " bytes");
    // A positive difference means memory was freed: 10000000 free before and 14000000 after gives
    // 4000000.
    output.add("Difference in memory = " + (freeAfter-freeBefore) );
    return output;
  }

}
