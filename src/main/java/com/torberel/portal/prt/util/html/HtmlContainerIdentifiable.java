package com.torberel.portal.prt.util.html;

/**
 * Container that can carry an id attribute.
 */
public class HtmlContainerIdentifiable
	extends HtmlContainer
	implements IHtmlIdentifiable
{

	/**
	 * Sets the ID of this object. <br>This text string uniquely identifies this
	 * element within an HTML document. It can be used by a style sheet, by a
	 * scripting language, by an element reference such as an internal link, or to
	 * identify a directive to an HTML parser.
	 * 
	 * @param id A string with at most one unique entry within a single HTML
	 * document.
	 * 
	 */
	public void setID(String id)
	{
		// Calling again replaces the previous id.
		addAttribute("id", id);
	}

	/**
	 * @see HtmlContainer#destroy()
	 */
	public void destroy()
	{
		super.destroy();
	}

}
