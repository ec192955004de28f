package com.torberel.portal.prt.util.html;

/**
 * A table container; rows are added with addElement.
 */
public class HtmlTable extends HtmlContainerIdentifiableWithEvents
{
	/**
	 * Width is passed through unchanged, e.g. "100%" or "400"; setWidth returns this for chaining.
	 */
	public HtmlTable()
	{
		setTag("table");
	}

	public HtmlTable setWidth(String width)
	{
		addAttribute("width", width);
		return this;
	}
}
