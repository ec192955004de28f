package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Element with a closing tag whose children are rendered in insertion order between the start and
 * end tags.
 */
public class HtmlContainer extends HtmlBase
{

	/**
	 * @undocumented
	 */
	protected Vector m_htmlElements;

	/**
	 * Creates a new HtmlContainer.
	 * @undocumented
	 */
	public HtmlContainer()
	{
		super();
		requireClosingTag(true);
		// Starts with room for ten children; the Vector grows as needed.
		m_htmlElements = new Vector(10);
	}

	/**
	 * Returns the html representation of the portal object with all its elements
	 * (if available). The html code is added to the supplied StringBuffer.
	 * This allows effective concatenation of multiple html fragments without
	 * the lots of memory moves which are required when using String
	 * objects.<br>
	 * This variant can be used to let each HTML element build its content by
	 * itself.
	 * @param strbuf The StringBuffer to update and which will receive the html
	 * code.
	 * 
	 */
	public void output(StringBuffer strbuf)
	{
		outputStartTag(strbuf);
		outputChildren(strbuf);
		outputEndTag(strbuf);
	}

	/** {@inheritDoc} */
	public void output(PrintWriter writer)
	{
		output((Writer)writer);
	}

	/** {@inheritDoc} */
	public void output(Writer writer)
	{
		outputStartTag(writer);
		outputChildren(writer);
		outputEndTag(writer);
	}

	/**
	 * Renders the element's contents as String
	 * 
	 * @return String The String representation of the elements contents
	 * 
	 */
	public final String toString()
	{
		// Goes through the Writer path, so the result matches output(Writer), not
		// output(StringBuffer).
		StringWriter out = new StringWriter(200);
		output(out);
		return out.toString();
	}

	/**
	 * Outputs all given sub-elements into buffer.
	 * Overload this method in descendant to change order of outputs
	 */
	protected void outputChildren(StringBuffer strbuf)
	{
		int size = m_htmlElements.size();
		for(int i=0; i<size; i++)
		{
			IHtmlOutputable hc = (IHtmlOutputable)m_htmlElements.elementAt(i);
			hc.output(strbuf);
		}
	}

	/**
	 * Outputs all to buffer needed attributes to reference this object from anyware
	 */
	protected void outputStartTag(StringBuffer strbuf)
	{
		if(hasTag())
		{
			strbuf.append("<");			
			strbuf.append(getTag()).append(" ");
			outputAttributes(strbuf);
			// The StringBuffer form puts a space after the tag name and before ">", unlike the
			// Writer form.
			strbuf.append(" >");
		}
	}

	/**
	 * Outputs all necessary calls to execute the object.
	 * Overload this method in descendant if needed
	 */
	protected void outputEndTag(StringBuffer strbuf)
	{
		// Nothing is written unless there is a tag and a closing tag is required.
		if(hasTag() && requireClosingTag())
		{
			strbuf.append("</");
			strbuf.append(getTag());
			strbuf.append(">");
		}
	}

	/**
	 * Outputs all given sub-elements into buffer.
	 * Overload this method in descendant to change order of outputs
	 */
	protected void outputChildren(Writer writer)
	{
		int size = m_htmlElements.size();
		for(int i=0; i<size; i++)
		{
			IHtmlOutputable hc = (IHtmlOutputable)m_htmlElements.elementAt(i);
			hc.output(writer);
		}
	}

	/**
	 * Outputs all to buffer needed attributes to reference this object from anyware
	 */
	protected void outputStartTag(Writer writer)
	{
		if(hasTag())
		{
			try
			{
				writer.write("<");
				writer.write(getTag());
				outputAttributes(writer);
				writer.write(">");
			}
			catch(IOException e)
			{
				throw new PortalRuntimeException(e);
			}
		}
	}

	/**
	 * Outputs all necessary calls to execute the object.
	 * Overload this method in descendant if needed
	 */
	protected void outputEndTag(Writer writer)
	{
		if(hasTag() && requireClosingTag())
		{
			try
			{
				writer.write("</");
				writer.write(getTag());
				writer.write(">");
			}
			catch(IOException e)
			{
				throw new PortalRuntimeException(e);
			}
		}
	}

	/**
	 * Counts each child plus everything below it, so two leaf children with no descendants give 2.
	 */
	public int getElementCount()
	{
		int count = 0;
		Vector elems = getHtmlElements();
		int len = elems.size();
		for(int i=0; i<len; i++)
		{
			IHtmlOutputable hc = (IHtmlOutputable)elems.elementAt(i);
			count += hc.getElementCount();
			count++;
		}
		return count;
	}

	/**
	 * An HtmlContainer can have multiple IHtmlOutput elements within.
	 * This method returns a Vector containing these elements (if available).
	 * 
	 * @return Vector A vector with the sub-elements. This vector contains IHtmlOutputable
	 * objects.
	 * @see #addElement(IHtmlOutputable)
	 * @see #addElement(String)
	 * @see #setHtmlElements(Vector)
	 * @see com.torberel.portal.prt.util.html.IHtmlOutputable
	 * 
	 */
	public Vector getHtmlElements()
	{
		// Returns the live list; changes to it change what is rendered.
		return m_htmlElements;
	}

	/**
	 * Replaces the list as is; a null list makes output, counting and adding fail.
	 */
	public void setHtmlElements(Vector v)
	{
		m_htmlElements = v;
	}

	/**
	 * Adds a sub-element to the given HtmlContainer. <br>
	 * @param element
	 * @return HtmlContainer this container
	 * 
	 */
	public HtmlContainer addElement(IHtmlOutputable element)
	{
		// Null elements are ignored, so the list never holds null.
		if(element == null) return this;

		m_htmlElements.addElement(element);
		return this;
	}

	/**
	 * Adds a string as html object to the given HtmlContainer. <br>
	 * @param aString
	 * @return HtmlContainer this container
	 * 
	 */
	public HtmlContainer addElement(String aString)
	{
		if(aString == null) return this;

		m_htmlElements.addElement(new HtmlString(aString));
		return this;
	}

	/**
	 * Removes a sub-element from the given HtmlContainer. There must be an
	 * identical object to remove.<br>
	 * 
	 * @param element
	 *          The element which should be removed from the elemnts list.
	 * 
	 */
	public void removeElement(IHtmlOutputable element)
	{
		// Removes only the first entry equal to the argument.
		m_htmlElements.removeElement(element);
	}

	/**
	 * Removes all sub-element from the object.
	 */
	public void removeAllElements()
	{
		m_htmlElements.removeAllElements();
	}

	/**
	 * This method makes sure that any memory and all other resources which are
	 * used by this object instance will be freed. All objects are requested to
	 * call the destroy metohd for all of their children.<br>
	 * It is important that this method is called if no further use of this object
	 * instance is required anymore.
	 */
	public void destroy()
	{
		// Children are destroyed first; after this the list is null and the container cannot be
		// used again.
		Enumeration _enum = m_htmlElements.elements();
		IHtmlOutputable item;
		while(_enum.hasMoreElements()) { // destroy all elements
			item = (IHtmlOutputable)_enum.nextElement();
			item.destroy();
		}
		removeAllElements();
		m_htmlElements = null;
	}

}
