/*
 * Deletes the declaration sequence with the given id from the current designpart, within the
 * current browser section. A current browser, a current designpart and an id argument are all
 * required, checked in that order. After a successful delete, the current sequence is cleared if
 * it is the one just removed.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.PortalDesignException;

public class UserCommandDeleteSequence
    extends UserCommand
{
  public UserCommandDeleteSequence(CommandLineUserInterface c) {
    super("delseq", "Deletes a sequence.", c);
  }

  void execute(String[] args) {
    if (c.getCurrentBrowser() == null) {
      System.out.println("No current browser set.");
      return;
    }
    if (c.getCurrentDesignpart() == null) {
      System.out.println("No current designpart set.");
      return;
    }
    if (args.length == 0) {
      System.out.println("No id specified.");
      return;
    }

    try {
      if (c.getCurrentDesignpart().deleteCssDeclarationSequence(c.getCurrentBrowser(), args[0])) {
        System.out.println("Sequence with id \"" + args[0] + "\" deleted.");
        // The current sequence is cleared only when both its browser descriptor id and its own id
        // match. A sequence with the same id in another browser section stays current.
        if (c.getCurrentSequence() != null
            && c.getCurrentSequence().getBrowserDescriptor().getId().equals(c.getCurrentBrowser().getId())
            && c.getCurrentSequence().getId().equals(args[0])) {
          c.setCurrentSequence(null);
        }

      }
      else {
        System.out.println("Unable to delete sequence with id \"" + args[0] + "\".");
      }
    }
    catch (PortalDesignException ex) {
      System.out.println(ex.getMessage());
    }

  }
}
