/*
 * Console command that adds the command group named by its first parameter through the
 * CommandExecutor singleton. It returns an empty list on success, or exactly one message when the
 * parameter is missing or addGroup throws an IOException or an IllegalStateException.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.CommandExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddCommandGroup implements CommandExecutable
{
    public List<String> execute(Command aCommandObject)
    {
        List<String> messages = new ArrayList<>();
        String group = aCommandObject.getParameter(0);
        if(group == null)
            messages.add("You must specify a command group");
        else
        {
            try
            {
                CommandExecutor.getInstance().addGroup(group);
            }
            catch (IOException e)
            {
                messages.add("Could not add command group (IOException)");
            }
            catch (IllegalStateException e)
            {
                // The IllegalStateException text is passed through so the user sees why the group
                // was refused.
                messages.add("Could not add command group: " + e.getMessage());
            }
        }
        return(messages);
    }
}
