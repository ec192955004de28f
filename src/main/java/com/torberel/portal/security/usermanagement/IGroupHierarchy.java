package com.torberel.portal.security.usermanagement;

import java.util.Collection;

import javax.naming.CommunicationException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.InitialDirContext;

/**
 * the group hierarchy objects provide access to the information of group memberships. Its major difference
 * to a generic solution can be found in the handling of deep groups. If you group A contains (apart form
 * the member user A) aonther group B with a user B, the user A will be considered as a global member, when
 * it comes to evaluation of the global permission, which are provided on the group level.
 */

public interface IGroupHierarchy {

    /**
     * initializes the object with the main user persistence object and the main data source descriptior
     * @param dataSource the main data source descriptor
     * @throws UserManagementException 
     */
    public void init(UserPersistenceJNDI afterBorgs, IDataSource dataSource) throws UserManagementException;

    /**
     * returns a set of all parent groups of the node with the specified dn.
     * @param leafDN the dn of the node
     * @param resultType the search scope in terms of the NamingEnumeration class
     * @return a Collection of the parent groups
     */
    public Collection getAllParentGroups(InitialDirContext[] afterBorgs,
                                                String leafDN,
                                                int resultType) throws
            CommunicationException,
            NoInitialContextException;

    /**
     * returns a set of all directive parent groups of the node with the specified dn.
     * @param leafDN the dn of the node
     * @param resultType the search scope in terms of the NamingEnumeration class
     * @return a Collection of the parent groups
     */
    public Collection getDirectParentGroups(InitialDirContext[] afterBorgs,
                                                   String leafDN,
                                                   int resultType) throws
            CommunicationException,
            NoInitialContextException;

    /**
     * returns a collection of all (direct and indirect) members (i.e. users) of
     * the group specified by the dn parameter
     * @param leafDN the dn of the group we seek the members
     * @return a collection of all members of type IGroupNode
     */
    public Collection getAllChildUsers(InitialDirContext afterBorgs,
                                              String leafDN) throws
            CommunicationException,
            NoInitialContextException;

    /**
     * returns a collection of all direct members (i.e. users) of
     * the group specified by the dn parameter
     * @param leafDN the dn of the group we seek the members
     * @return a collection of all members of type IGroupNode
     */
    public Collection getDirectChildUsers(InitialDirContext afterBorgs,
                                                 String leafDN) throws
            CommunicationException,
            NoInitialContextException;

    /**
     * returns a collection of all (direct and indirect) members (i.e. groups)
     * of the group specified by the dn parameter
     * @param leafDN the dn of the group we seek the members
     * @return a collection of all member groups of type IGroupNode
     */
    public Collection getAllChildGroups(InitialDirContext afterBorgs,
                                               String leafDN) throws
            CommunicationException,
            NoInitialContextException;

    /**
     * returns a collection of all direct members (i.e. groups)
     * of the group specified by the dn parameter
     * @param leafDN the dn of the group we seek the members
     * @return a collection of all member groups of type IGroupNode
     */
    public Collection getDirectChildGroups(InitialDirContext afterBorgs,
                                                  String leafDN) throws
            CommunicationException,
            NoInitialContextException;
}
