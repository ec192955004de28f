/*
 * Decides whether every component node in a request's portal node tree has the profile property
 * EPCFLevel equal to "0", walking the tree depth-first and stopping at the first failure.
 */
package com.torberel.portal.navigation.fpm;

import com.sap.tc.logging.Location;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.pom.IComponentNode;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.INodeList;
import com.torberel.portal.prt.pom.IPOMConstants;

public class PomPropertyExtractor {
	public static final String EPCFLEVEL = "EPCFLevel";
	private static final Location mm_logger = Location.getLocation(PomPropertyExtractor.class.getPackage().getName());

	public static boolean isEPCFLevel0(IPortalComponentRequest f_request) {
		mm_logger.pathT("Entering isEPCFLevel0()");
		INode tempNode = f_request.getNode();
		INode iNodeObject = null;

		// Without a request node the walk gets null and the result is false.
		if (tempNode != null)
			iNodeObject = tempNode.getPortalNode();
		
		mm_logger.pathT("Entering isEPCFLevel0()");
		

		
		return getValuesByNode(iNodeObject, EPCFLEVEL);
	}

	/**
	 * see if all components have EPCFLevel 0
	 */
	private static boolean getValuesByNode(INode f_node, String propName) {
		mm_logger.pathT("Entering getValuesByNode()");
		
		// A null node fails rather than counting as an empty tree.
		if (f_node == null) {
			return false;
		}

		boolean result = true;
		INode myNode = f_node;
		// Non-component nodes are not tested, but their children are still walked.
		if (myNode.getNodeType() == IPOMConstants.COMPONENT_NODE) {

			mm_logger.pathT ("getValuesByNode() checking " + myNode.getNodeName());
			
			IComponentNode myComponentNode = (IComponentNode) myNode;
			IPortalComponentProfile prof = myComponentNode.getComponentContext().getProfile();


			// A missing property (null) or a value like "00" fails the exact string match.
			if (!"0".equals(prof.getProperty(propName))) {
				mm_logger.pathT ("getValuesByNode(): EPCFLevel is not equal to 0 for: " + myComponentNode.getNodeName()+"; "+prof.getComponentName()+"; "+prof.getTitle());
				return false;
			}
		}

		INodeList myNodeList = myNode.getChildNodes();
		if (myNodeList.getLength() > 0) {
			for (int i = 0; i < myNodeList.getLength(); i++) {
				// Example: a root component with "0" whose first child has "1" returns false at
				// that child, skipping later siblings.
				result = getValuesByNode(myNodeList.item(i),propName);
				if (false == result) {
					return result;
				}
			}
		}

		// A childless non-component node yields true.
		return result;
	}
}
