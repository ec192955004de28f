/*
 * Shared constants for the portal: role names, output format codes with their string names,
 * authentication requirement values and error keys, and labels for runtime parts and status
 * messages. It also holds user and profile defaults, a component name separator and logger names.
 * Nothing here holds behaviour; other classes compare against these values.
 */
package com.torberel.portal.prt.runtime;

public abstract interface IPortalConstants
{
  public static final String PORTAL_DEMO_ROLE = "portal_demo";
  public static final String PORTAL_USER_ROLE = "portal_user";
  public static final String PORTAL_ADMIN_ROLE = "portal_admin";
  public static final String PORTAL_DEMO_TITLE = "Portal DEMO";

  /**
   * Format codes run from 0 to 4 in the same order as the *_STRING names below. For example, HTML
   * is 1 and HTML_STRING is "HTML".
   */
  public static final int XML = 0;

  public static final int HTML = 1;

  public static final int TEXT = 2;

  public static final int WML = 3;

  public static final int URL = 4;

  public static final String XML_STRING = "XML";

  public static final String HTML_STRING = "HTML";

  public static final String TEXT_STRING = "TEXT";

  public static final String WML_STRING = "WML";

  public static final String URL_STRING = "URL";
  public static final String USERNAME = "username";
  public static final String PASSWD = "passwd";
  /**
   * The requirement levels "admin", "user" and "none" follow, and then the "error.*" keys.
   */
  public static final String AUTH_REQUIREMENT_ERROR = "UserModeError";
  public static final String AUTH_REQUIREMENT_ADMIN = "admin";
  public static final String AUTH_REQUIREMENT_USER = "user";
  public static final String AUTH_REQUIREMENT_NONE = "none";
  public static final String AUTH_REQUIREMENT_ERROR_ADMIN = "error.admin";
  public static final String AUTH_REQUIREMENT_ERROR_USER = "error.user";
  public static final String AUTH_REQUIREMENT_ERROR_ROLES = "error.roles";
  /**
   * DEPLOYMENT_MANAGER and DEPLOYMENT_MANAGER_COUNT differ in their text, so the two labels stay
   * distinct.
   */
  public static final String DEPLOYMENT_MANAGER = "Deployment Manager";
  public static final String DEPLOYMENT_MANAGER_COUNT = "Deployment Status";
  public static final String DISPATCHER = "Dispatcher";
  public static final String RESOURCE_MANAGER = "Resource Manager";
  public static final String SERVICE_MANAGER = "Service Manager";
  public static final String LOGGER_MANAGER = "Logger Manager";
  public static final String PORTAL_INIT = "Portal";
  public static final String INITIALISATION_CORRECT = "Initialization done";
  public static final String SERVICE_CORRECT = "First Service method run successfully";
  public static final String NEW_INSTANCE = "new:";
  /**
   * ANONYMOUS_USER and DEFAULT_PROFILE_NAME both hold "default", so a comparison by value cannot
   * tell them apart.
   */
  public static final String ANONYMOUS_USER = "default";
  /**
   * The only char constant, '.'.
   */
  public static final char COMPONENT_NAME_SEPARATOR = '.';
  public static final String DEFAULT_PROFILE_NAME = "default";
  /**
   * Logger names. Each value is distinct, so no two constants select the same name.
   */
  public static final String DEBUG_LOGGER = "debug_logger";
  public static final String IVIEW_LOGGER = "iview_logger";
  public static final String SERVICE_LOGGER = "service_logger";
  public static final String NOTIFICATION_LOGGER = "notification_logger";
  public static final String USERMANAGEMENT_LOGGER = "usermanagement_logger";
  public static final String USERMANAGEMENT_INFOLOGGER = "um_info_logger";
  public static final String MONITOR_LOGGER = "monitor_logger";
  public static final String JSP_LOGGER = "jsp_logger";
}
