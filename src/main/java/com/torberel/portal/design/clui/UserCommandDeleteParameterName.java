/*
 * Removes the name of the interface's current CSS declaration parameter. The command takes no
 * arguments, and any argument gets a usage message instead. Exceptions from the lookup or the
 * deletion are reported with their message and stack trace rather than propagating.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

public class UserCommandDeleteParameterName
    extends UserCommand
{
  UserCommandDeleteParameterName(CommandLineUserInterface c) {
    super("dltpnam","deletes the name of the current parameter.", c);
  }

  void execute(String[] args) {
    if (args.length != 0) {
      System.out.println("Usage: dltpnam ! This command does not have any parameters !");
      return;
    }
    try {
      IPortalCssDeclarationParameter p = c.getCurrentCssDeclarationParameter();
      if (p == null) {
        System.out.println("There is no current parameter.");
        return;
      }
      p.deleteName();
      System.out.println("Name has been deleted !.");

    }
    catch (Exception ex) {
      System.out.println("Exception caught while deleting name: " +
                         ex.getMessage());
      ex.printStackTrace();
    }

  }

}
