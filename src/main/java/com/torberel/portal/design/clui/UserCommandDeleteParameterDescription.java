/*
 * Removes the description of the interface's current CSS declaration parameter. The command takes
 * no arguments, and any argument gets a usage message instead. Exceptions from the lookup or the
 * deletion are reported with their message and stack trace rather than propagating.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

public class UserCommandDeleteParameterDescription
    extends UserCommand
{
  UserCommandDeleteParameterDescription(CommandLineUserInterface c) {
    super("dltpdsc","deletes the description of the current parameter.", c);
  }

  void execute(String[] args) {
    if (args.length != 0) {
      System.out.println("Usage: dltpdsc ! This command does not have any parameters !");
      return;
    }
    try {
      IPortalCssDeclarationParameter p = c.getCurrentCssDeclarationParameter();
      if (p == null) {
        System.out.println("There is no current parameter.");
        return;
      }
      p.deleteDescription();
      System.out.println("Description has been deleted !.");

    }
    catch (Exception ex) {
      System.out.println("Exception caught while deleting description: " +
                         ex.getMessage());
      ex.printStackTrace();
    }

  }

}
