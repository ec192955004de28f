/*
 * Builds a col element for an HTML table. The constructor fixes the tag, and each setter stores
 * one attribute through addAttribute and returns this, so calls can be chained before output.
 */
package com.torberel.portal.prt.util.html;

public class HtmlCol extends HtmlSinglePartElement
{
	public HtmlCol()
	{
		super();
		setTag("col");
	}

	public HtmlCol setSpan(String span)
	{
		addAttribute("span",span);
		return this;
	}

	public HtmlCol setSpan(int span)
	{
		// Int overloads turn the number into its decimal text, so setSpan(2) stores the same
		// attribute value as setSpan("2").
		addAttribute("span",Integer.toString(span));
		return this;
	}

	public HtmlCol setWidth(int width)
	{
		addAttribute("width",Integer.toString(width));
		return this;
	}

	public HtmlCol setWidth(String width)
	{
		addAttribute("width",width);
		return this;
	}

	public HtmlCol setAlign(String align)
	{
		addAttribute("align",align);
		return this;
	}

	public HtmlCol setVAlign(String valign)
	{
		addAttribute("valign",valign);
		return this;
	}

	public HtmlCol setChar(String character)
	{
		addAttribute("char",character);
		return this;
	}

	public HtmlCol setCharOff(int char_off)
	{
		addAttribute("charoff",Integer.toString(char_off));
		return this;
	}

	public HtmlCol setCharOff(String char_off)
	{
		addAttribute("charoff",char_off);
		return this;
	}
}
