package com.torberel.portal.navigation.aliasmanager;

import com.torberel.portal.prt.service.IService;

import java.util.List;
import java.util.Map;

/**
 * The URLAliasManagerService is used to manage aliases for URLs.
 */
public interface IURLAliasManagerService extends IService{

  /**
   * This is the constant for the service key.
   */
  public final static String KEY = "com.sap.portal.navigation.service.URLAliasManagerService";
  /**
   * This is the constant for the aliasName config parameter
   */
  public final static String NAME = "aliasName";
  /**
   * This is the constant for the anonymous parameter
   */
  public final static String ANONYMOUS = "anonymous";
  /**
   * This is the constant for the entity that is proxied
   */
  public final static String PROXY = "proxy";
  /**
   * This is the constant for the low bandwith constant parameter
   */
  public final static String LOW_BANDWIDTH = "lowBandwidth";
  /**
   * This is the constant for the flag that switches name included in url on/off
   */
  public final static String ALIAS_NAME_INCLUDED = "includeInUrl";
  
  /**
   * This is the constant for the flag whether app name should be included in url 
   */
  public final static String APPLICATION_NAME_INCLUDED = "includeApplicationNameInUrl";

  /**
   * This is the constant for additional values related to the specific alias.
   */
  public final static String ADDITIONAL_VALUES = "additionalValues";

  /**
   * This is the constant for the description in the pcd
   */
  public final static String DESCRIPTION = "com.sap.portal.pcm.Description";

  /**
   * This is the constant for the flag that determines whether the alias was saved in PCD
   */
  public final static String SAVED_IN_PCD = "savedInPcd";
  
  
  /**
   * Add a new alias to the system.
   * The map has to contain at least following 
   * parameters: ANONYMOUS, NAME and PROXY.
   * @param properties 
   * @return int indication whether setting the alias was a success
   */
  public int addAlias(Map<String,String> properties);

  /**
   * Remove an alias from the system
   * @param aliasname
   * @return int indication whether removing the alias was a success
   */
  public int removeAlias(String aliasname);

  /**
   * Rename an existing alias
   * 
   * @param aliasname
   * @param newAliasname
   * @param properties
   *          is an optional parameter that changes the attributes associated
   *          with an alias at the same time.
   * @return int indication whether renaming the alias was a success
   */
  public int renameAlias(String aliasname, String newAliasname, Map<String,String> properties);

  /**
   * Update the attributes of an alias. If one of the exist is modified, it is
   * overwritten.
   * 
   * @param aliasname
   * @param properties
   * @return int indication whether removing updating the alias's attributes was a success
   */
  public int updateAliasAttributes(String aliasname, Map<String,String> properties);
  
  /**
   * Retuns a list of all aliases that is configured on this 
   * portal system. 
   * @return a List of all aliases - if one alias is retrieved a map
   *  containing at least following entries (the KEY is a constant
   *  defined in this interface) NAME/alias_name ANONYMOUS/anonymous PROXY/proxy_url
   */
  public List<Map<String,String>> getAllAliases();

  /**
   * Try to retrieve additional attributes from the given properties
   * ADDITIONAL_VALUES is optional as well as its content
   * @param properties
   */
  public String retrieveAdditionalAttributes(Map<String,String> properties);

}
