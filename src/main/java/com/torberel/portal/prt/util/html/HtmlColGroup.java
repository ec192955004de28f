/*
 * Builds a colgroup element. Because it extends HtmlContainer, children added with addElement,
 * such as HtmlCol objects, are written between its start tag and the closing tag the container
 * requires. Each setter stores one attribute and returns this so calls can be chained.
 */
package com.torberel.portal.prt.util.html;

public class HtmlColGroup extends HtmlContainer
{
	public HtmlColGroup()
	{
		super();
		setTag("colgroup");
	}

	public HtmlColGroup setSpan(String span)
	{
		addAttribute("span",span);
		return this;
	}

	public HtmlColGroup setSpan(int span)
	{
		addAttribute("span",Integer.toString(span));
		return this;
	}

	public HtmlColGroup setWidth(int width)
	{
		addAttribute("width",Integer.toString(width));
		return this;
	}

	public HtmlColGroup setWidth(String width)
	{
		addAttribute("width",width);
		return this;
	}

	public HtmlColGroup setAlign(String align)
	{
		addAttribute("align",align);
		return this;
	}

	public HtmlColGroup setVAlign(String valign)
	{
		addAttribute("valign",valign);
		return this;
	}

	public HtmlColGroup setChar(String character)
	{
		addAttribute("char",character);
		return this;
	}

	public HtmlColGroup setCharOff(int char_off)
	{
		// For example, setCharOff(3) stores the attribute text "3".
		addAttribute("charoff",Integer.toString(char_off));
		return this;
	}

	public HtmlColGroup setCharOff(String char_off)
	{
		addAttribute("charoff",char_off);
		return this;
	}
}
