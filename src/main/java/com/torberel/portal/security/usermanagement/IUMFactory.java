package com.torberel.portal.security.usermanagement;

/**
 * Access point for all objects belonging to this instance of UM.
 */
public interface IUMFactory {

    /**
     * The live configuration of repositories that make up this factory's
     * object space
     * 
     * @return IRepositories
     */
    public IRepositories getRepositories();

    /**
     * The version of UM
     * 
     * @return java.lang.String
     */
    public String getUMVersion();

    /**
     * Returns the default user factory
     * 
     * @return IUserFactory
     */
    public IUserFactory getDefaultFactory();

    /**
     * The group factory of this UM instance.
     * 
     * @return IGroupFactory
     */
    public IGroupFactory getGroupFactory();

    /**
     * The role factory of this UM instance.
     * 
     * @return IRoleFactory
     */
    public IRoleFactory getRoleFactory();

    /**
     * The event handler of this UM instance.
     * 
     * @return IUMEventHandler
     */
    public IUMEventHandler getEventHandler();

    /**
     * The currently used implementation of the IPortalLogin interface.
     * 
     * @return IPortalLogin
     */
    public IPortalLogin getAuthenticator();

}
