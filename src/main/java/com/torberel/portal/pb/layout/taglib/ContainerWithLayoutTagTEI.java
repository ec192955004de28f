package com.torberel.portal.pb.layout.taglib;

import java.util.Vector;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContainerWithLayoutTagTEI extends TagExtraInfo
{
	/**
	 * Declares a nested String scripting variable for each ID attribute given. The attribute value
	 * becomes the variable's name.
	 */
	public VariableInfo[] getVariableInfo(TagData tagData)
	{
		Vector variableInfoVector = new Vector();
		String attributeValue = null;
		
		// If currentPageIViewID attribute has been specified
		//  then we need to add a VariableInfo object
		attributeValue = tagData.getAttributeString("currentPageIViewID");
		// An empty attribute value is skipped, because it cannot serve as a variable name.
		if (attributeValue != null && attributeValue.length() > 0)
				variableInfoVector.add(new VariableInfo(attributeValue, String.class.getName(), true, VariableInfo.NESTED));

		// If currentIViewID attribute has been specified
		//  then we need to add a VariableInfo object
		attributeValue = tagData.getAttributeString("currentIViewID");
		if (attributeValue != null && attributeValue.length() > 0)
				variableInfoVector.add(new VariableInfo(attributeValue, String.class.getName(), true, VariableInfo.NESTED));
		
		return (VariableInfo[])variableInfoVector.toArray(new VariableInfo[variableInfoVector.size()]);
	}

}
