package com.torberel.portal.navigation.tabset;

import com.sap.security.api.IUser;
import com.torberel.portal.prt.service.IService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

/**
 * Service for administering tabsets and their entry points.
 */
public interface ITabsetService extends IService {

    /**
     * Service Key
     */
    public static final String KEY = "com.sap.portal.navigation.service.TabsetService";

    /**
     * Get all tabsets of user.
     *
     * @param user User to retrieve the tabsets
     *          
     * @return List of tabsets
     */
    public List<ITabset> getAllTabsets(IUser user);

    /**
     * Get the tabset by tabset ID.
     *
     * @param user User to retrieve the tabsets
     * @param tabsetId unique tabsetId
     * @return Returns a tabset if found, null otherwise         
     * @throws NameNotFoundException if the tabset was not found
     */
    public ITabset getTabset(IUser user, String tabsetId) throws NameNotFoundException;

    /**
     * Create a new tabset.
     * All the parameters manadatory
     *
     * @param user User to retrieve the tabsets
     * @param id Unique tabset id
     * @param title Tabset title
     * @param locale Originial locale title
     *           
     * @return Returns a tabset
     * @throws NameAlreadyBoundException if the tabset already exists
     */
    public ITabset createTabset(IUser user, String id, String title, Locale locale) throws NameAlreadyBoundException;

    /**
     * Update the tabset by tabset ID.
     * ID, title, locale are manadatory
     * 
     * @param user User to retrieve the tabsets
     * @param tabset Tabset
     * @throws NameNotFoundException if the tabset was not found
     */
    public void updateTabset(IUser user, ITabset tabset) throws NameNotFoundException;

    /**
     * Delete the tabset by tabset ID.
     * @param user User to retrieve the tabsets
     * @param id Unique tabset Id
     * @throws NameNotFoundException if the tabset was not found
     */
    public void deleteTabset(IUser user, String id) throws NameNotFoundException;

    /**
     * Returns List of entrypoints, satisfying search criterias.
     * @param user
     * @param search
     *          KEY - displayable name for UI, VALUE - category key values
     *          satisfying filter
     * @param returnAttributesKeys
     *          KEY - displayable name for UI, VALUE - AdminBase Ids, which are
     *          keys
     * @param sortKey
     *          KEY - key for sorting (
     *          displayable name for UI, VALUE=AdminBase key)
     * @return List of entry points
     */
    public List<IEntryPoint> searchEntryPoints(IUser user, Map<String, String> search, List<String> returnAttributesKeys,
        String sortKey);

    /**
     * Save EntryPoint into given Tabset
     * @param user User
     * @param tabsetId tabsetId
     * @param entryPointIds array of entryPointIds
     */
    public void assignEntryPoint(IUser user, String tabsetId, String[] entryPointIds);

    /**
     * Remove EntryPoint from the given Tabset
     * @param user user
     * @param tabsetId tabsetId
     * @param entryPointIds array of entryPointIds
     */
    public void removeEntryPoint(IUser user, String tabsetId, String[] entryPointIds);

    /**
     * Get all entry point assigned to tabset
     * 
     * @param user User to retrieve the tabsets
     * @param tabsetId Unique tabset Id
     * @return List of entry points assigned to tabset
     * @throws NameNotFoundException if the tabset was not found
     */
    public List<IEntryPoint> getTabsetEntryPoints(IUser user, String tabsetId) throws NameNotFoundException;

    /**
     * Get All the allowed actions for the user based on his role like ReadAll, WriteAll, DeleteAll
     * 
     * @param user User to retrieve the tabsets
     * @return Set of allowed actions
     */
    public Set<TabsetAdministrativeActions> getAllowedActions(IUser user);

}
