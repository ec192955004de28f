package com.torberel.portal.security.usermanagement;

import java.util.HashMap;

/**
 * A repository (data source) of the user management, with a user, a group and a role section,
 * indexed by TypeString's order.
 */
public interface IRepository {
    /**
     * Index 0 is user, 1 is group and 2 is role. The int type of fill and checkRepository selects
     * one of these.
     */
    public static final String[] TypeString = {"user", "group", "role"};

    public String getName();

    /**
     * Every setting is passed as a String except attributeMap and SSLFlag.
     */
    public void fill(int type, String root, String server, String port, String servertype, String searchFilter,
        String primaryKey, String supplementaryPrimaryKey, String authentication, String user, String password,
        String accessRight, String hierarchy, HashMap attributeMap, String groupHierarchyClass, boolean SSLFlag,
        String SSLFactory, String defaultObjectClass, String defaultNamingAttribute, String relDn,
        String additionalRequiredAttributes, String passwordAttribute);

    public boolean checkRepository(int type);
}
