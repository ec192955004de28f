package com.torberel.portal.pcd.gl;

import java.util.Locale;

import javax.naming.directory.SearchControls;

/**
 * Search controls of the PCD. Besides the scopes of SearchControls (0 object, 1 one level,
 * 2 subtree) the PCD knows: 3 the units and the objects outside units of the subtree, 4 only the
 * units, 5 only the objects outside units, 6 the subtree without the object itself and 7 the
 * objects above the object. It adds the locale of the filter's texts, a condition that skips a
 * subtree, and whether a tree search follows the physical tree rather than delta links.
 */
public class PcdSearchControls extends SearchControls {

  private static final long serialVersionUID = 1L;

  /**
   * Indexed by scope value, so this order must follow the scope numbers and its length fixes the
   * valid range at 0 to 7.
   */
  private static final String[] SCOPE_DESCRIPTIONS = { "object", "one level", "subtree", "units and objects outside units", "units",
                                                      "objects outside units", "subtree without the object", "level up" };

  private Locale locale;

  private String skipCondition;

  private boolean doPhysicalTreeTraversal;

  public PcdSearchControls() {
    super();
  }

  /**
   * Takes over the settings of the given controls.
   */
  public PcdSearchControls(SearchControls cons) {
    // Copies only the standard SearchControls settings; locale, skip condition and physical
    // traversal keep their defaults of null, null and false.
    super(cons.getSearchScope(), cons.getCountLimit(), cons.getTimeLimit(), cons.getReturningAttributes(), cons.getReturningObjFlag(),
          cons.getDerefLinkFlag());
  }

  public PcdSearchControls(PcdSearchControls cons) {
    // The cast selects the SearchControls constructor; without it the call would resolve to this
    // constructor itself.
    this((SearchControls) cons);
    locale = cons.locale;
    skipCondition = cons.skipCondition;
    doPhysicalTreeTraversal = cons.doPhysicalTreeTraversal;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * A filter; objects that match it are not searched below.
   */
  public String getSkipCondition() {
    return skipCondition;
  }

  public void setSkipCondition(String skipCondition) {
    this.skipCondition = skipCondition;
  }

  public boolean getDoPhysicalTreeTraversal() {
    return doPhysicalTreeTraversal;
  }

  public void setDoPhysicalTreeTraversal(boolean doPhysicalTreeTraversal) {
    this.doPhysicalTreeTraversal = doPhysicalTreeTraversal;
  }

  public static boolean isScopeValid(int scope) {
    return scope >= 0 && scope < SCOPE_DESCRIPTIONS.length;
  }

  public static String getScopeDescription(int scope) {
    // Out-of-range values give text such as "invalid scope 9" instead of throwing.
    return isScopeValid(scope) ? SCOPE_DESCRIPTIONS[scope] : "invalid scope " + scope;
  }
}
