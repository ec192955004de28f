/*
 * Writes the personalization of each user found under the USER namespace to the log file,
 * optionally only for users whose name contains a given text. It lists the top-level entries of
 * the initial USER context under a new transaction handle and skips three fixed queue and update
 * entries. For each remaining entry it reads the user-name attribute and hands the context to
 * PlCtxDumper, which prints the context and then recurses through its children. The returned list
 * is always empty.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlNameClassPair;
import com.torberel.portal.pcd.pl.PlNamespace;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class PersDump
  implements CommandExecutable
{
  public synchronized List<String> execute(Command aCommandObject)
  {
    List<String> v = new ArrayList<String>();

    // Only the first parameter is used, as a case-sensitive substring filter on the user name; any
    // further parameters are ignored.
    List<String> parms = aCommandObject.getParameters();
    int len = parms.size();
    String filter = null;
    if (len > 0) {
      filter = parms.get(0);
    }

    TestLogger out = TestLogger.getInstance();

    // The dump is written mostly with writelnToFileOnly, so the command stops before any lookup
    // unless file logging is on.
    if (!out.isFileLoggingActive())
    {
      out.severe("Please enable the file logging first. See manual page for 'logger'");
      return v;
    }

    out.writeln("Personalization Dump");
    out.writeln("--------------------");
    out.writeln("");

    PlFactory factory = PlFactory.getInstance();
    PlContext iCtx = factory.getInitialContext(PlNamespace.USER);
    TransactionHandle handle = null;
    try {
      // This single handle is shared by every listing and lookup below, including the recursive
      // ones inside PlCtxDumper.
      handle = 
        TransactionHandleFactory.getInstance().requireNewTransactionHandle().getHandle();
    } catch (NamingException e1) {
      e1.printStackTrace();
    }

    boolean personalizationFound = false;
    try
    {
      NamingEnumeration<PlNameClassPair> persUser = iCtx.list(handle);
      while (persUser.hasMore()) {
        // Declared outside the inner try so the error message can name the user; it is still null
        // if the failure happens before the user-name attribute is read.
        String userName = null;
        try {
          PlNameClassPair ncp = persUser.next();
          String name = ncp.getAtomicName();

          // These entries in the user namespace are not user personalization contexts and are
          // skipped.
          if ((name.equals("com.sap.portal.pcd.gl.PersCleanupQueue")) || 
            (name.equals("com.sap.portal.pcd.gl.NonUnitPersCleanupQueue")) || 
            (name.equals("com.sap.pcd.gl.PersonalizationUpdate")))
          {
            continue;
          }
          PlContext plCtx = (PlContext)iCtx.lookup(handle, name);
          PlAttributes atts = plCtx.getAttributes(0);
          Attribute att = atts.get("com.sap.pcd.gl.UserName");
          userName = (String)att.get();

          if ((filter != null) && (userName.indexOf(filter) == -1)) {
            continue;
          }

          out.writelnToFileOnly("========================================================================");
          out.writeln("Personalization for user: " + userName);
          out.writelnToFileOnly("");
          personalizationFound = true;

          PlCtxDumper dmp = new PlCtxDumper(plCtx, handle);
          dmp.dumpActualCtx();
          dmp.dumpDirectChildren();
        } catch (Exception e) {
          out.severe("An error occured while evaluation personalization for user " + userName, e);
        }

      }

      // This message also appears when entries exist but none of their user names contains the
      // filter text.
      if (!personalizationFound)
        out.writeln("No personalization data were found");
    }
    catch (NamingException e)
    {
      e.printStackTrace();
    }
    return v;
  }
}
