package com.torberel.portal.navigation;

import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.pom.IComponentNode;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.INodeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class POMInspector {
	public POMInspector(){
	}	 


	/**
	 * Returns the resource bundle of the node's component for the request locale.
	 */
	public ResourceBundle getResorceBundle(IPortalComponentRequest request, INode node){

			// Fails with NullPointerException for nodes that are not component nodes, since the
			// context is null.
			IPortalComponentContext nodesContext = getComponentContext(node);
			ResourceBundle resourceBundle =
					nodesContext.getResourceBundle(request.getLocale());
			return resourceBundle;
	
	}


	/**
	 * Returns the node's component name with the NLS suffix appended.
	 */
	public String getResorceBundleName(INode node){
		 // Null component name gives "null_nls" when the node has no component context.
		 String[] nodeName = getNodeName(node);
		 String resourceBundleName = nodeName[0] + NLS_SUFFIX;
		 return resourceBundleName;
	}
	


	public IPortalComponentProfile getNodesProfiler(INode node){
		IPortalComponentContext nodesContext = getComponentContext(node);
	 	IPortalComponentProfile nodeProfile = nodesContext.getProfile();
	 	return nodeProfile;
	}

		
	/**
	 * Returns the profile properties that are marked as client side attributes.
	 */
	public Map getClientSideAttributes(IPortalComponentProfile profile){
		
		Map attributes = new HashMap();
		
		Enumeration properties = profile.getProperties();
		while(properties.hasMoreElements()){
			String key= (String)properties.nextElement();
			String value = profile.getProperty(key);
			boolean isClientSide = isClientSideAttribute(profile, key);
			if (isClientSide)
				attributes.put(key, value);
		}
    	return attributes;
	}
	
	
	//**********************************************
	//***** auxilary methods for dealing with POM **
	//**********************************************
	

	/**
	 * Returns the component context of the node, or null if it is not a component node.
	 */
	public IPortalComponentContext getComponentContext(INode node){
        IPortalComponentContext componetContext=null;
    	try{
      		// Nodes that are not component nodes throw ClassCastException here, so null is
      		// returned for them.
      		componetContext = ((IComponentNode)node).getComponentContext();
    	}catch(ClassCastException ex){
    	}		
		return componetContext;
	}


	/**
	 * Checks all attributes of the property.
	 */
	public boolean isClientSideAttribute(IPortalComponentProfile profile, String propertyKey){
	
		// Every attribute name of the property is inspected, and the value of its
		// clientSideAttribute attribute must equal "true".
		boolean isClientSide = false;
		Enumeration childAttributes =profile.getPropertyAttributes(propertyKey);
		while (childAttributes.hasMoreElements()){
			String key = (String)childAttributes.nextElement();
			if (CLIENT_SIDE_ATTRIBUTE.equals(key)) {
				String value =  profile.getPropertyAttribute(propertyKey, key);
				if ("true".equals(value)){
					isClientSide = true;
				}
			}
		}
		return isClientSide;
		
	}
	
	
	public String isResourceBundleRequired(INode node){

		 // Returns the raw property value, which may be null when unset.
		 IPortalComponentProfile profile = getNodesProfiler(node);
		 String isRBrequired = profile.getProperty(RB_TO_CLIENT);
		 return isRBrequired;
	}

	/*
	 * Returns {component name, application name} of the node; both are null
	 * if the node has no component context.
	 */
	public String[] getNodeName(INode node) {
		// Both entries stay null when the node has no component context.
		String[] nodeName = new String[2];		
		
		IPortalComponentContext nodeContext = getComponentContext(node);
		
		if (nodeContext != null) {
			String appCompName = nodeContext.getComponentName();
			// A component name without a dot gives dotIndex -1, so the whole name is the component
			// and substring(0, -1) throws.
			int dotIndex = appCompName.lastIndexOf(".");
			String componentName = appCompName.substring(dotIndex+1);
			String applicationName = appCompName.substring(0, dotIndex);
			nodeName[0] = componentName;
			nodeName[1] = applicationName;			
		}
		
		return nodeName;
	}	
	
	/*
	 * This method returns a Collection of Strings representing the Component Names
	 * of all Node Objects in the Tree-rooted in the rootNode.
	 * 
	 */
	public Collection getNodesComponentNames(INode rootNode) {
		// Recursion visits every child; nodes without a component context add nothing but their
		// children are still searched.
		if (rootNode == null) {
			return null;
		}

		Collection compNamesList = new ArrayList();

		// get root Node String and add it to compNamesList:
		String[] nodeNames = getNodeName(rootNode);

		if (nodeNames[0] != null) {
			compNamesList.add(nodeNames[0]);
		}

		// get all children component names:
		INodeList rootChildNodes = rootNode.getChildNodes();
		if (rootChildNodes != null) {
			for (int i = 0; i < rootChildNodes.getLength(); i++) {
				INode currChild = rootChildNodes.item(i);
				Collection childCompNamesList = getNodesComponentNames(currChild);
				if (childCompNamesList != null) {
					compNamesList.addAll(childCompNamesList);
				}
			}
		}
		return compNamesList;
	}

// constants
	private static final String RB_TO_CLIENT = "resourceBundleToClient";
	private static final String CLIENT_SIDE_ATTRIBUTE = "clientSideAttribute";
	private static final String NLS_SUFFIX = "_nls";


}
