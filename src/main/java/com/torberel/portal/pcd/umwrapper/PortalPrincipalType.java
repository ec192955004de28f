/*
 * Models principal kinds as a closed set of six shared instances. The private constructor means no
 * other instance exists, so types can be compared with ==, and fromString maps a name back to its
 * instance through the TYPES array.
 */
package com.torberel.portal.pcd.umwrapper;

/**
 * The kinds of principals.
 */
public final class PortalPrincipalType {

  public static final PortalPrincipalType USER = new PortalPrincipalType("USER");

  public static final PortalPrincipalType GROUP = new PortalPrincipalType("GROUP");

  public static final PortalPrincipalType ROLE = new PortalPrincipalType("ROLE");

  public static final PortalPrincipalType USERACCOUNT = new PortalPrincipalType("USERACCOUNT");

  public static final PortalPrincipalType ANONYMOUS = new PortalPrincipalType("ANONYMOUS");

  public static final PortalPrincipalType ANONYMOUS_REQUEST = new PortalPrincipalType("ANONYMOUS_REQUEST");

  /**
   * fromString scans only this array, so any new constant must also be added here, or looking it
   * up by name throws.
   */
  private static final PortalPrincipalType[] TYPES = { USER, GROUP, ROLE, USERACCOUNT, ANONYMOUS, ANONYMOUS_REQUEST };

  private final String name;

  private PortalPrincipalType(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

  /**
   * Returns the type whose toString() is the given name.
   */
  public static PortalPrincipalType fromString(String name) {
    for (int i = 0; i < TYPES.length; i++) {
      // The match is exact and case-sensitive: fromString("GROUP") returns GROUP, while
      // fromString("group") throws. A null name matches nothing, because equals(null) is false,
      // and also ends in the exception.
      if (TYPES[i].name.equals(name)) {
        return TYPES[i];
      }
    }
    throw new IllegalArgumentException("Unknown principal type: " + name);
  }
}
