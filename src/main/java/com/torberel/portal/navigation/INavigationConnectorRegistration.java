package com.torberel.portal.navigation;

import java.util.Map;
import java.util.Set;

/**
 * Registry for connectors and redirectors, each looked up by its key.
 */
public interface INavigationConnectorRegistration {

	/**
	   * Registration part of the connector.
	   * This method is used by the external (none SAP system) programer to register a connector with all it's parameters
	   * 
	   * @param connectorKey Meta name for the connector. connector input paramater. we recommend to use unique name
	   * @param connector connector object that should handle connector functionallity
	   */

	public void registerConnector(String connectorKey, INavigationConnector connector);
	
	/**
	 * Overload for extended connectors; with no naming handler given, the default handler
	 * presumably applies, as the three-argument form documents for null.
	 */
	public void registerConnector(String connectorKey, INavigationConnectorExt connector);

	/**
	 * Separate overload for the abstract base class, so passing one does not match two interface
	 * overloads ambiguously.
	 */
	public void registerConnector(String connectorKey, AbstractNavigationConnector connector);
	/**
	   * Registration part of the connector.
	   * This method is used by the external (none SAP system) programer to register a connector with all it's parameters
	   * 
	   * @param connectorKey Meta name for the connector. connector input paramater. we recommend to use unique name
	   * @param connector connector object that should handle connector functionallity
	   * @param connectorNamingHandler handle the naming building of physical nodes. null force usage of DefaultNamingHandler
	   */
	public void registerConnector(String connectorKey, INavigationConnector connector,
		INavigationConnectorNamingHandler connectorNamingHandler);
	
	/**
	 * Extended-connector variant; a null naming handler falls back to the default handler as
	 * documented above.
	 */
	public void registerConnector(String connectorKey, INavigationConnectorExt connector,
		INavigationConnectorNamingHandler connectorNamingHandler);

	/**
	 * Abstract-base variant with a naming handler, kept distinct so calls do not resolve
	 * ambiguously.
	 */
	public void registerConnector(String connectorKey, AbstractNavigationConnector connector,
		INavigationConnectorNamingHandler connectorNamingHandler);
	/**
	   * Registration part of the connector.
	   * This method is used by the external (none SAP system) programer to register a connector with all it's parameters
	   * 
	   * @param connectorKey Meta name for the connector. connector input paramater. we recommend to use unique name
	   * @param connector connector object that should handle connector functionallity
	   * @param connectorNamingHandler handle the naming building of physical nodes. null force usage of DefaultNamingHandler
	   * @param connectorProperties defined the navigation tree implementation context.
	   */
	public void registerConnector(String connectorKey, INavigationConnector connector,
		INavigationConnectorNamingHandler connectorNamingHandler, Map connectorProperties);
	
	/**
	 * Extended-connector variant that also takes connectorProperties.
	 */
	public void registerConnector(String connectorKey, INavigationConnectorExt connector,
		INavigationConnectorNamingHandler connectorNamingHandler, Map connectorProperties);

	/**
	   * Removes the referene to an already registered connector
	   * 
	   * @param connectorKey The key used for registrating the connector that will be removed
	   */
	public void unregisterConnector(String connectorKey);

	
	/**
	 * Takes a map of active connectors; the parameter type alone does not say how redirectors are
	 * chosen from it.
	 */
	public void registerRedirectors(Map activeConnectors);
	/**
	   * Registration of a redirector.
	   * 
	   * @param redirectorKey Meta name for the redirector. we recommend to use unique name
	   * @param redirector redirector object that should handle redirector functionallity
	   */
	public void registerRedirector(String redirectorKey, INavigationRedirector redirector);
	/**
	 * Overload for the abstract redirector base, so calls with a subclass do not resolve
	 * ambiguously.
	 */
	public void registerRedirector(String redirectorKey, AbstractNavigationRedirector redirector);

	/**
	   * Removes the referene to an already registered redirector
	   * 
	   * @param redirectorKey The key used for registrating the redirector that will be removed
	   */
	public void unregisterRedirector(String redirectorKey);

	/**
	 * Returns the keys of the registered connectors.
	 */
	public Set getAllConnectorKeys();
	/**
	   * This method is used by the interface call returning the connector implementation which is registered
	   * for the given connector key
	   * */
	public INavigationConnector getConnector(String connectorKey);
}
