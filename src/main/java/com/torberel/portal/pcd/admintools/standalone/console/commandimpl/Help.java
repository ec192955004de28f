/*
 * Lists the console's command titles by copying them from the CommandExecutor singleton into the
 * output. If obtaining the executor throws IOException, a single error line is returned instead.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.CommandExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of all console commands.
 */
public class Help implements CommandExecutable {

  public List<String> execute(Command aCommandObject) {
    List<String> output = new ArrayList<String>();
    try
    {
      List<String> t = CommandExecutor.getInstance().getCommandTitles();
      for (String element : t)
        output.add (element);
    }
    catch (IOException e)
    {
      output.add("IOException while initializing CommandExecutor: " + e.getMessage());
    }
    return output;
  }
}
