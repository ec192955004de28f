/*
 * Console command that takes a start path from its first parameter, constructs a PcdTreeObject for
 * it from the initial PCD context together with a RoleOutCounter, and prints the counts held by
 * that counter through TestLogger. The returned list is always empty, because all output goes to
 * the logger; a NamingException while getting the context returns null instead. The static
 * missingReferences flag is read right after construction, reported once, and cleared.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.standalone.Init;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

/* ***************************************************************************************

  Describe the contents of a Repository PCD Folder

 */

public class ContextSizing implements CommandExecutable
{

    // Set when referenced objects were not found in PCD

    static boolean missingReferences = false;

    public ContextSizing()
    {
    }

    public List<String> execute(Command aCommandObject)
    {
        List<String> messages = new ArrayList<>();
        IPcdContext initialContext;
        try
        {
            // The context must be obtained before the parameter is checked, so a naming failure
            // returns null even when no start path was given.
            initialContext = Init.getInstance().getInitialPcdContext(null);
            initialContext.addToEnvironment(Context.
                                            OBJECT_FACTORIES,
                                            "__IPcdContext__");
        }
        catch(NamingException e1)
        {
            TestLogger.getInstance().severe("There was a NamingException while getting the InitialContext of PCD",
                           e1);
            // Callers must handle null here, unlike every other path, which returns a list.
            return (null);
        }

        TestLogger out = TestLogger.getInstance();

        String parm1 = aCommandObject.getParameter(0);

        // A null or empty start path only writes an error line; the caller still gets the empty
        // message list.
        if (parm1 == null || parm1.length() < 1)
        {
            out.writeln("Error: No start path specified");
        }
        else
        {
            RoleOutCounter c = new RoleOutCounter();
            PcdTreeObject obj = new PcdTreeObject(parm1,
                                                  initialContext, null,
                                                  false, initialContext, c);
            if (missingReferences)
            {
                out.writeln("Error: There were referenced object(s) which were not found in PCD. Start path = " +
                               parm1);
                // The flag is static, so it is reset after reporting; otherwise a later run in the
                // same process would repeat the error.
                missingReferences = false;
            }
            c.checkIdx(obj); // Check the index for inconsistencies

            // cnttab maps each class type name to its object count, and each entry is printed as
            // "name: count objects".
            Map<String, Integer> ht = c.cnttab;
            out.writeln("");
            out.writeln("Object list for " + parm1 + " by class type");
            out.writeln("");
            Iterator<String> it = ht.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                Integer val = ht.get(key);
                out.writeln(key + ": " + val + " objects");
            }

            out.writeln("");
            out.writeln("Total objects          : " + c.cntTotal);
            out.writeln("Total physical objects : " + c.cntPhysical);
            out.writeln("Total virtual objects  : " + c.cntVirtual);
            out.writeln("Total Units            : " + c.cntUnits);
            out.writeln("");
            return (messages);
        }
        return (messages);
    }

}
