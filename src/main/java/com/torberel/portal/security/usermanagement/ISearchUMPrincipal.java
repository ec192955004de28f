/*
 * Criteria a principal search is built from: attribute values by key, an int search method, group,
 * parent group, direct parent group, role, and the attributes to return. Only the parent groups
 * and returning attributes can be read back.
 */
package com.torberel.portal.security.usermanagement;

/**
 * Search criteria for users, groups or roles.
 */
public interface ISearchUMPrincipal {
    public void setValuesForKey(String key, String[] value);

    public void setSearchMethod(int searchMethod);

    public void setGroup(String groupId);

    public void setParentGroup(String groupId);

    public String getParentGroup();

    public void setDirectParentGroup(String directParentGroup);

    public String getDirectParentGroup();

    public void setRole(String roleId);

    public void setReturningAttributes(String[] returningAttributes);

    public String[] getReturningAttributes();

    public void clear();
}
