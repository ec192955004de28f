package com.torberel.portal.navigation;

/**
 * Runtime Personalization Service Interface
 * Used to define and get runtime Attribute of navigationNode
 */

public interface IRuntimePersonalizationService{
/**
 * The only lifecycle constant defined; the value 2 is what gets passed as lifecycle.
 */
public final static int SESSION_LIFE_CYCLE=2;
public final static String DEFAULT_NODES="com.sap.portal.navigation.defaultNodes";


/**
 * Defines runtime Attribute of NavigationNode
 * @param node - Navigaion node to set the attribute for.
 * @param attrName - attribute name to set value to
 * @param attrValue - attribute value to set
 * @param lifecycle - lifecycle of the attrubute, e.g. SESSION_LIFE_CYCLE
 * @return false - in case of error, true - in case of success
 */
public boolean setRuntimeAttribute(INavigationNode node,String attrName,String attrValue,int lifecycle);

/**
 * Returns runtime Attribute for node
 * @param node - Navigation node to get the attribute for.
 * @param attrName - attibute name to get value for
 * @param lifecycle - lifecycle of the attrubute, e.g. SESSION_LIFE_CYCLE
 * @return value of attribute
 */

public String getRuntimeAttribute(INavigationNode node,String attrName,int lifecycle);

}
