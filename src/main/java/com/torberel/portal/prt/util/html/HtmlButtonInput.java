/*
 * Builds an input of type button that adds no type-specific attribute text.
 */
package com.torberel.portal.prt.util.html;

public class HtmlButtonInput extends HtmlInput
{

	public HtmlButtonInput()
	{
		this.setType(InputType.BUTTON);
	}

	public String getSpecificProperties()
	{
		StringBuffer strbuf = new StringBuffer();
		return strbuf.toString();
	}
}
