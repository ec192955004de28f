package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;

import java.util.List;

/* *****************************************************************************************
 * public interface CommandExecutable
 * 
 * The command class of any executable console command implements this interface.
 * 
 * The interface provides only one method which gets an object of type Command and returns
 * a list of Strings.
 */

public interface CommandExecutable
{
    /**
     * Implementations return user-facing messages; an empty list signals success with nothing to
     * report.
     */
    public List<String> execute(Command aCommandObject);
}
