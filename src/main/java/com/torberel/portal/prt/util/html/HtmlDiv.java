package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.util.Stringable;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;

/**
 * HTML div element with an optional ALIGN setting. In XHTML mode the
 * alignment is moved into the element's presentation attributes.
 * <p>
 * 
 * <b>IMPORTANT REMARK:</b><br/>
 * This class IS NOT thread-save!
 * </p>
 * 
 */
public class HtmlDiv extends HtmlContainerIdentifiableWithEvents
{

	/**
	 * Fixed set of alignment values; the private constructor allows no others.
	 */
	public static class DivAlign extends Stringable
	{
		private DivAlign(String string)
		{
			super(string);
		}

		/** @undocumented */
		public static final DivAlign LEFT = new DivAlign("LEFT");
		/** @undocumented */
		public static final DivAlign RIGHT= new DivAlign("RIGHT");
		/** @undocumented */
		public static final DivAlign CENTER = new DivAlign("CENTER");
	}

	/**
	 * @undocumented
	 */
	protected DivAlign m_align;

	/**
	 * Creates a new div HTML element.
	 * 
	 * 
	 */
	public HtmlDiv()
	{
		this.setTag("div");
	}

	public HtmlDiv(String htmlClass,String id)
	{
		this.setTag("div");
		this.setClass(htmlClass);
		this.setID(id);
	}

	/**
	 * In XHTML mode align is put into the attributes so the parent moves it into the style value;
	 * the output takes it out again once it has written them.
	 */
	private void addXHTMLPresentationAttributes()
	{
		if(m_align != null) this.m_attributes.put("align", m_align);
	}

	/**
	 * Returns all attributes for this object. Overwrite this member if you need
	 * please more control for your sub-classed object.
	 * 
	 */
	public void outputAttributes(StringBuffer strbuf)
	{
		if(isThreadXHTMLCompliant())
		{
			Hashtable attributes = (Hashtable) this.m_attributes.clone();
			addXHTMLPresentationAttributes();
			super.outputAttributes(strbuf);
			this.m_attributes = attributes;
		}
		else
		{
			super.outputAttributes(strbuf);
			if(m_align != null)
				strbuf.append(" ALIGN=").append(m_align).append(" ");
		}
	}

	/** {@inheritDoc} */
	public void outputAttributes(PrintWriter out)
	{
		outputAttributes((Writer) out);
	}

	/** {@inheritDoc} */
	public void outputAttributes(Writer out)
	{
		try
		{
			if(isThreadXHTMLCompliant())
			{
				Hashtable attributes = (Hashtable) this.m_attributes.clone();
				this.addXHTMLPresentationAttributes();
				super.outputAttributes(out);
				this.m_attributes = attributes;
			}
			else
			{
				super.outputAttributes(out);
				if(m_align != null)
				{
					out.write(" ALIGN=");
					out.write(m_align.toString());
					out.write(" ");
				}
			}
		}
		catch(IOException e)
		{
			throw new PortalRuntimeException(e);
		}
	}


	/**
	 * Retrieves the ALIGN information of the HTML div element.
	 * 
	 * @see #setAlign(DivAlign)
	 * 
	 */
	public DivAlign getAlign()
	{
		return m_align;
	}

	/**
	 * Sets the ALIGN information of the HTML div element.
	 * 
	 * 
	 */
	public HtmlDiv setAlign(DivAlign v)
	{
		// Null removes the alignment from output.
		m_align = v;
		return this;
	}

}
