package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;

import java.util.List;

/**
 * Writes all role names to a CSV file.
 */
public class DumpRoles implements CommandExecutable {

  public List<String> execute(Command aCommandObject) {
    
    // Internally we are calling DumpObjects, but for roles directly and with units only
    aCommandObject.addParameter("-type=rol");
    // These added parameters change the caller's Command object. A "-type=" the caller passed
    // earlier is overridden by this one.
    aCommandObject.addParameter("unitsOnly");
    DumpObjects dp = new DumpObjects();
    return dp.execute(aCommandObject);
  }

}
