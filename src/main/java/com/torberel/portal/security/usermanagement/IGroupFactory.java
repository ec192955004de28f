package com.torberel.portal.security.usermanagement;

/**
 * A public interface to the group management services.
 * The SearchGroup object is a paradigm that is used throughout the UM interface.
 * SearchObject in a utility class that is used to search for an entity.
 * To create a request for a new object, the factory gets an empty SearchObject on which special methods are invoked. Then the factory
 * is called again and returns the result list. Search is always invoked in a "late-binding" manner, to allow searching of external mappings.
 *  Search for groups is always on internal or external mappings, depending on the mode flg, which defines this.
 * Neither the group factory nor its results have information about security policies or a current caller: thus, group create/delete/modify
 * operations can generally not be executed by this class.
 */
public interface IGroupFactory {


    /**
     * Returns the IGroup for groupId, which must be an external, internal or somehow known identifier
     * @param groupId String The inernal or external group/role ID
     * @return IGroup
     * @throws UserManagementException
     */
    public IGroup getGroup(String groupId) throws UserManagementException;
//-------------------------------------------------------------------------------------
    // Mode flags for retrieving an object, or its DT equivalent
    public static final int FULL = 0;
    /**
     * Mode values for getGroup are 0, 1 and 2, not separate bits, so the "|" in the parameter docs
     * cannot combine them: MINIMUM | TRUSTED gives 3, which matches no constant, and FULL |
     * anything drops FULL. IUserFactory and IRoleFactory use the same numbers, so one mode int
     * works for all three factories.
     */
    public static final int MINIMUM = 1; // IDs, displaynames, descriptions only
    /**
     * These flags are not the mode of findGroups, which is documented against
     * Repositories.INTERNAL_MAPPINGS and EXTERNAL_MAPPINGS, so do not pass these constants there.
     * A MINIMUM or TRUSTED object is documented as smaller than a FULL one, so request FULL before
     * reading anything beyond IDs, display names and descriptions.
     */
    public static final int TRUSTED = 2; // Smaller object in case of trusted call to search methods
//-------------------------------------------------------------------------------------

    /**
     * Returns the IGroup for groupId, which must be an external, internal or somehow known identifier
     * @param groupId String The inernal or external group/role ID
     * @param mode int FULL, MINIMUM, TRUSTED | ...
     * @return IGroup
     * @throws UserManagementException
     */

    public IGroup getGroup (java.lang.String groupId,int mode) throws UserManagementException;
    /**
     * Returns a modifyable group, along the lines of java SUN best practices...
     * @param groupId String The inernal or external group ID
     * @return IModifyGroup
     * @throws UserManagementException
     */

    public IModifyGroup getModifyGroup(String groupId) throws UserManagementException;
    /**
     * Returns a modifyable group, along the lines of java SUN best practices...
     * @param group IGroup
     * @return IModifyGroup
     * @throws UserManagementException
     */
    public IModifyGroup getModifyGroup (IGroup group) throws UserManagementException;

//-------------------------------------------------------------------------------------
   /**
    * Returns all groups that match 'similar' according to mode; similar is of class ISearchGroup, which in turn maps 1:1
    * to the repository search filters. Rules:
    * - Search is done against UM  (mode=Repositories.INTERNAL_MAPPINGS) or against all decendants of all external repositories that support search(Repositories.EXTERNAL_MAPPINGS)
    * - May return any IGroup object such that ISearchGroup matches
    * - All fields in ISearchGroup set must match, specified semantics if not 'trusted'
    * - Empty result set except for catastrophic errors
    * @param similar ISearchGroup
    * @param mode int
    * @return String[]
    * @throws UserManagementException
    */
   public String[] findGroups(ISearchGroup similar, int mode) throws UserManagementException;


//-------------------------------------------------------------------------------------

    /**
     * Returns a search object for groups.
     * @return ISearchGroup
     * @throws UserManagementException
     */
    public ISearchGroup getSearchGroup() throws UserManagementException;

}
