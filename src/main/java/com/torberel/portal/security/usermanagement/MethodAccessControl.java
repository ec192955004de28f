/*
 * Decides whether a call to a protected method may go ahead by reading a stack trace passed in as
 * text. The constructor maps the callee key "PortalLoginHandler.getSuperAdminToken" to a list of
 * class patterns. checkAccess parses the "at " frames and walks down from just below the top
 * frame. Every frame must match a pattern until one of them starts with a privileged caller
 * prefix, and only that grants access.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class MethodAccessControl {

  /**
   * Entries are fully qualified class names, or a package prefix ending in ".*". isClassInArray
   * matches them against frame text, so a plain entry covers the methods of that class and of its
   * nested classes.
   */
  private final String[] allowedClasses = {"com.torberel.pct.troom.infrastructure.iviewserver.IViewServer",
                                           "com.torberel.pct.troom.infrastructure.TeamRoom",
                                           "com.torberel.pct.troom.trwizard.TRWizardPage",
                                           "java.lang.reflect.Method",
                                           "com.torberel.htmlb.page.*",
                                           "com.torberel.portal.htmlb.page.PageProcessorComponent",
                                           "com.torberel.portal.prt.service.exportal.Exportal",
                                           "com.torberel.wcm.control.generic.SaveAsIViewControl",
                                           "com.torberel.wdf.stack.Control",
                                           "com.torberel.wdf.WdfEventDispatcher",
                                           "com.torberel.wdf.BaseDynPage",
                                           "javax.servlet.http.HttpServlet",
                                           "com.torberel.wcm.app.servlet.WcmHtmlbBaseServlet",
                                           "com.torberel.wcm.portal.proxy.PCProxyServlet",
                                           "com.torberel.portal.prt.core.broker.ServletComponentItem$ServletWrapperComponent",
                                           "com.sap.pct.hcmlwe.lweprocessbuilder.util.persistency.IViewServerCommunication",
                                           "com.sap.pct.hcmlwe.lweprocessbuilder.util.persistency.LwePcdObjectManager",
                                           "com.sap.pct.hcmlwe.lweprocessbuilder.overview.LweOverviewPage",
                                           "com.sap.pct.hcmlwe.util.persistency.iviewserver.IViewServerCommunication",
                                           "com.sap.pct.hcmlwe.util.persistency.command.CreateCommandQueue",
                                           "com.sap.pct.hcmlwe.util.persistency.command.CreateStartIViewCommand",
                                           "com.sap.pct.hcmlwe.util.persistency.LwePersistency",
                                           "com.torberel.pct.util.pdv.PDVDynPage"
  };

  /**
   * These are compared with a plain startsWith against each frame's "class.method(...)" text. The
   * first entry names one method and the second names a class.
   */
  private final String[] privilegedCallers = {"com.torberel.portal.prt.component.AbstractPortalComponent.service",
                                              "com.torberel.portal.sapmigration.roles.RoleMigrationThread"
  };

  /**
   * Maps a callee key to its array of allowed class patterns. checkAccess denies any callee that
   * has no entry here.
   */
  private Hashtable ACEs = new Hashtable();

  public MethodAccessControl() {
    // classes allowed to call PortalLoginHandler.getSuperAdminToken
    ACEs.put("PortalLoginHandler.getSuperAdminToken", allowedClasses);
  }

  /**
   * Example: the lines "java.lang.Exception", "at X.check(..)", "at <allowed class>.run(..)", "at
   * <privileged prefix>(..)". The header line is skipped and X.check is dropped. The allowed frame
   * passes, and the privileged frame then returns true.
   */
  public boolean checkAccess(String callee, String callStack) {
    String[] ok_classes = (String[]) ACEs.get(callee);
    if (ok_classes == null) return false;

    // After trimming, lines without the "at " prefix are skipped, such as the exception header or
    // "Caused by" lines. Only the frame text after "at " is kept.
    StringTokenizer st = new StringTokenizer(callStack, "\n");
    Vector v = new Vector(10);
    while(st.hasMoreElements()) {
      String t = st.nextToken().trim();
      if (!t.startsWith("at ")) continue;
      v.add(t.substring("at ".length()));
    }
    // drop the topmost frame
    v.removeElementAt(0);
    String[] call_stack = (String[]) v.toArray(new String[0]);

    // The privileged test runs before the allowed-class test for each frame, so a privileged frame
    // is accepted even when it is not in ok_classes. Every frame above it must be allowed. A stack
    // with no privileged frame ends with false even when every frame is allowed.
    for(int i = 0; i < call_stack.length; i++) {
      for(int j = 0; j < privilegedCallers.length; j++) {
        if (call_stack[i].startsWith(privilegedCallers[j]))
          return true;
      }
      if (!isClassInArray(call_stack[i], ok_classes)) {
        return false;
      }
    }
    return false;
  }

  /**
   * With the plain entry "com.a.B", "com.a.B.run(..)" and "com.a.B$In.run(..)" match but
   * "com.a.BC.run(..)" does not. With "com.x.*", idx is the index of the dot, so the region
   * compared is "com.x.", including the dot.
   */
  private boolean isClassInArray(String class_, String[] arr) {
    int idx;
    for(int i = 0; i < arr.length; i++) {
      // A ".*" entry matches any frame starting with the text before "*". Plain entries match
      // the named class and its nested classes only.
      if (-1 != (idx = arr[i].indexOf(".*"))) {
        if (class_.regionMatches(0, arr[i], 0, idx + 1))
          return true;
      } else if (class_.startsWith(arr[i] + ".") || class_.startsWith(arr[i] + "$")) {
        return true;
      }
    }
    return false;
  }
}
