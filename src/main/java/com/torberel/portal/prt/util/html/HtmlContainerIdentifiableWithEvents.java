package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;

/**
 * Identifiable HTML container which can carry script handlers for key and
 * mouse events and renders them as event attributes.
 * <br>
 * <b>IMPORTANT REMARK:</b><br>
 * This class IS NOT thread-save!
 * 
 */
public abstract class HtmlContainerIdentifiableWithEvents
	extends HtmlContainerIdentifiableWithUniqueManager
	implements IHtmlEventListener
{
	/**
	 * Handler objects are rendered as event attributes; the String setters store plain attributes
	 * instead, so the same event can appear twice.
	 */
	protected HtmlInlineScript m_onKeyPress;
	protected HtmlInlineScript m_onKeyDown;
	protected HtmlInlineScript m_onKeyUp;
	protected HtmlInlineScript m_onClick;
	protected HtmlInlineScript m_onDoubleClick;
	protected HtmlInlineScript m_onMouseOver;
	protected HtmlInlineScript m_onMouseOut;

	/**
	 * Moves align and height from attributes into one style value, e.g. align=left becomes "
	 * align:left; ", ahead of the style set through setStyle.
	 */
	private void addXHTMLPresentationAttributes()
	{
		// This changes the stored attributes; the output puts them back once it has written them.
		String presentationAttrs = "";
		if(this.m_attributes.get("align") != null)
		{
			presentationAttrs += " align:" + this.m_attributes.get("align") + "; ";
			this.m_attributes.remove("align");
        }
		if(this.m_attributes.get("height") != null)
		{
			presentationAttrs += " height:" + this.m_attributes.get("height") + "; ";
			this.m_attributes.remove("height");
		}
		// Only adds style when something was moved.
		if(!"".equals(presentationAttrs))
					addStyleAhead(presentationAttrs);
	}

	/**
	 * Returns all attributes for this object.
	 * Overwrite this member if you need please more control for your sub-classed object.
	 */
	public void outputAttributes(StringBuffer strbuf)
	{
		// In XHTML mode handlers are written in lower case before the other attributes; otherwise
		// in mixed case after them.
		if(isThreadXHTMLCompliant())
		{
			Hashtable attributes = (Hashtable) this.m_attributes.clone();
			addXHTMLPresentationAttributes();

			if (m_onKeyPress != null) {
				strbuf.append(" onkeypress=\"");
				m_onKeyPress.output(strbuf);
				strbuf.append("\" ");
			}
			if (m_onKeyUp != null) 
				strbuf.append(" onkeyup=\"").append(m_onKeyUp).append("\" ");
			if (m_onKeyDown != null)
				strbuf.append(" onkeydown=\"").append(m_onKeyDown).append("\" ");
			if (m_onClick != null) {
				strbuf.append(" onclick=\"");
				m_onClick.output(strbuf);
				strbuf.append("\" ");
				}
			if (m_onDoubleClick != null) {
				strbuf.append(" ondblclick=\"");
				m_onDoubleClick.output(strbuf);
				strbuf.append("\" ");
				}
			if (m_onMouseOver != null) {
				strbuf.append(" onmouseover=\"");
				m_onMouseOver.output(strbuf);
				strbuf.append("\" ");
				}
			if (m_onMouseOut != null) {
				strbuf.append(" onmouseout=\"");
				m_onMouseOut.output(strbuf);
				strbuf.append("\" ");
				}
			super.outputAttributes(strbuf);
			this.m_attributes = attributes;
		}
		else
		{
			super.outputAttributes(strbuf);
			
			if (m_onKeyPress != null) {
				strbuf.append(" onKeyPress=\"");
				m_onKeyPress.output(strbuf);
				strbuf.append("\" ");
				}
			if (m_onKeyUp != null) {
				strbuf.append(" onKeyUp=\"").append(m_onKeyUp).append("\" ");
				}
			if (m_onKeyDown != null) {
				strbuf.append(" onKeyDown=\"").append(m_onKeyDown).append("\" ");
				}
			if (m_onClick != null) {
				strbuf.append(" onClick=\"");
				m_onClick.output(strbuf);
				strbuf.append("\" ");
				}
			if (m_onDoubleClick != null) {
				strbuf.append(" onDblClick=\"");
				m_onDoubleClick.output(strbuf);
				strbuf.append("\" ");
				}
			if (m_onMouseOver != null) {
				strbuf.append(" onMouseOver=\"");
				m_onMouseOver.output(strbuf);
				strbuf.append("\" ");
				}
			if (m_onMouseOut != null) {
				strbuf.append(" onMouseOut=\"");
				m_onMouseOut.output(strbuf);
				strbuf.append("\" ");
				}
		}			
	}

	/**
	 * @see com.torberel.portal.prt.util.html.HtmlBase#outputAttributes(PrintWriter)
	 */
	public void outputAttributes(PrintWriter out)
	{
		// Delegates so both writer forms produce the same text.
		outputAttributes((Writer) out);
	}

	/**
	 * @see com.torberel.portal.prt.util.html.HtmlBase#outputAttributes(Writer)
	 */
	public void outputAttributes(Writer out)
	{
		try
		{
			// Same order and naming as the StringBuffer form, but every handler is written through
			// output.
			if(isThreadXHTMLCompliant())
			{
				Hashtable attributes = (Hashtable) this.m_attributes.clone();
				addXHTMLPresentationAttributes();
				if (m_onKeyPress != null) {
					out.write(" onkeypress=\"");
					m_onKeyPress.output(out);
					out.write("\" ");
					}
				if (m_onKeyUp != null) {
					out.write(" onkeyup=\"");
					m_onKeyUp.output(out);
					out.write("\" ");
					}
				if (m_onKeyDown != null) {
					out.write(" onkeydown=\"");
					m_onKeyDown.output(out);
					out.write("\" ");
					}
				if (m_onClick != null) {
					out.write(" onclick=\"");
					m_onClick.output(out);
					out.write("\" ");
					}
				if (m_onDoubleClick != null) {
					out.write(" ondblclick=\"");
					m_onDoubleClick.output(out);
					out.write("\" ");
					}
				if (m_onMouseOver != null) {
					out.write(" onmouseover=\"");
					m_onMouseOver.output(out);
					out.write("\" ");
					}
				if (m_onMouseOut != null) {
					out.write(" onmouseout=\"");
					m_onMouseOut.output(out);
					out.write("\" ");
					}
				super.outputAttributes(out);
				this.m_attributes = attributes;
			}
			else
			{
				super.outputAttributes(out);
				
				if (m_onKeyPress != null) {
					out.write(" onKeyPress=\"");
					m_onKeyPress.output(out);
					out.write("\" ");
					}
				if (m_onKeyUp != null) {
					out.write(" onKeyUp=\"");
					m_onKeyUp.output(out);
					out.write("\" ");
					}
				if (m_onKeyDown != null) {
					out.write(" onKeyDown=\"");
					m_onKeyDown.output(out);
					out.write("\" ");
					}
				if (m_onClick != null) {
					out.write(" onClick=\"");
					m_onClick.output(out);
					out.write("\" ");
					}
				if (m_onDoubleClick != null) {
					out.write(" onDblClick=\"");
					m_onDoubleClick.output(out);
					out.write("\" ");
					}
				if (m_onMouseOver != null) {
					out.write(" onMouseOver=\"");
					m_onMouseOver.output(out);
					out.write("\" ");
					}
				if (m_onMouseOut != null) {
					out.write(" onMouseOut=\"");
					m_onMouseOut.output(out);
					out.write("\" ");
					}
			}			
		}
		catch(IOException e)
		{
			// Wraps the checked IOException so callers need not declare it.
			throw new PortalRuntimeException(e);
		}
	}

	/**
	 * Gets the script/event handler which has to be executed on this field if a
	 * <b>keypress</b> event occurs.
	 * 
	 * @return HtmlInlineScript The script(object) to execute on the field or null if no
	 * script related to this event is available.
	 * @see #setOnKeyPress
	 * 
	 */
	public HtmlInlineScript getOnKeyPress()
	{
		return m_onKeyPress;
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>keypress</b> event occurs. Any existing script will be overwritten.
	 * 
	 * @param v
	 *          The script(object) to execute on the field or null to remove any
	 *          existing script.
	 * 
	 * @see #getOnKeyPress
	 * 
	 */
	public IHtmlEventListener setOnKeyPress(HtmlInlineScript v)
	{
		// Passing null removes the handler so no attribute is written for it.
		m_onKeyPress = v;
		return this;
	}

	/**
	 * Gets the script/event handler which has to be executed on this field if a
	 * <b>keydown</b> event occurs.
	 * 
	 * @return HtmlInlineScript The script(object) to execute on the field or null if no
	 * script related to this event is available.
	 * @see #setOnKeyDown
	 */
	public HtmlInlineScript getOnKeyDown()
	{
		return m_onKeyDown;
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>keydown</b> event occurs. Any existing script will be overwritten.
	 * 
	 * @param v
	 *          The script(object) to execute on the field or null to remove any
	 *          existing script.
	 * 
	 * @see #getOnKeyDown
	 * 
	 */
	public IHtmlEventListener setOnKeyDown(HtmlInlineScript v)
	{
		m_onKeyDown = v;
		return this;
	}

	/**
	 * Gets the script/event handler which has to be executed on this field if a
	 * <b>keyup</b> event occurs.
	 * 
	 * @return HtmlInlineScript The script(object) to execute on the field or null if no
	 * script related to this event is available.
	 * @see #setOnKeyUp
	 * 
	 */
	public HtmlInlineScript getOnKeyUp()
	{
		return m_onKeyUp;
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>keyup</b> event occurs. Any existing script will be overwritten.
	 * 
	 * @param v
	 *          The script(object) to execute on the field or null to remove any
	 *          existing script.
	 * 
	 * @see #getOnKeyUp
	 * 
	 */
	public IHtmlEventListener setOnKeyUp(HtmlInlineScript v)
	{
		m_onKeyUp = v;
		return this;
	}

	/**
	 * Gets the script/event handler which has to be executed on this field
	 * if a <b>click</b> event occurs.
	 * 
	 * @return HtmlInlineScript The script(object) to execute on the field
	 * or null if no script related to this event is available.
	 * @see #setOnClick
	 */
	public HtmlInlineScript getOnClick()
	{
		return m_onClick;
	}

	/**
	 * Sets the script which has to be executed on this field if a <b>click</b>
	 * event occurs. Any existing script will be overwritten.
	 * 
	 * @param v
	 *          The script(object) to execute on the field or null
	 *          to remove any existing script.
	 * 
	 * @see #getOnClick
	 * 
	 */
	public IHtmlEventListener setOnClick(HtmlInlineScript v)
	{
		m_onClick = v;
		return this;
	}

	/**
	 * Gets the script/event handler which has to be executed on this field
	 * if a <b>doubleclick</b> event occurs.
	 * 
	 * @return HtmlInlineScript The script(object) to execute on the field
	 * or null if no script related to this event is available.
	 * @see #setOnDoubleClick
	 * 
	 */
	public HtmlInlineScript getOnDoubleClick()
	{
		return m_onDoubleClick;
	}

	/**
	 * Sets the script which has to be executed on this field if a <b>doubleclick
	 * </b> event occurs. Any existing script will be overwritten.
	 * 
	 * @param v
	 *          The script(object) to execute on the field or null to remove any
	 *          existing script.
	 * 
	 * @see #getOnDoubleClick
	 * 
	 */
	public IHtmlEventListener setOnDoubleClick(HtmlInlineScript v)
	{
		m_onDoubleClick = v;
		return this;
	}

	/**
	 * Gets the script/event handler which has to be executed on this field
	 * if a <b>mouseover</b> event occurs.
	 * 
	 * @return HtmlInlineScript The script(object) to execute on the field
	 * or null if no script related to this event is available.
	 * @see #setOnMouseOver
	 * 
	 */
	public HtmlInlineScript getOnMouseOver()
	{
		return m_onMouseOver;
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>mouseover</b> event occurs. Any existing script will be overwritten.
	 * 
	 * @param v
	 *          The script(object) to execute on the field or null to remove any
	 *          existing script.
	 * 
	 * @see #getOnMouseOver
	 * 
	 */
	public IHtmlEventListener setOnMouseOver(HtmlInlineScript v)
	{
		m_onMouseOver = v;
		return this;
	}

	/**
	 * Gets the script/event handler which has to be executed on this field
	 * if a <b>mouseout</b> event occurs.
	 * 
	 * @return HtmlInlineScript The script(object) to execute on the field
	 * or null if no script related to this event is available.
	 * @see #setOnMouseOut
	 * 
	 */
	public HtmlInlineScript getOnMouseOut()
	{
		return m_onMouseOut;
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>mouseout</b> event occurs. Any existing script will be overwritten.
	 * 
	 * @param v
	 *          The script(object) to execute on the field or null to remove any
	 *          existing script.
	 * 
	 * @see #getOnMouseOut
	 * 
	 */
	public IHtmlEventListener setOnMouseOut(HtmlInlineScript v)
	{
		m_onMouseOut = v;
		return this;
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>mouseClick</b> event occurs. The script is stored as the
	 * <code>onClick</code> attribute.
	 * 
	 * @param script
	 *          The string with the script to execute on the field.
	 * 
	 */
	public void setOnClick(String script)
	{
		// Stored as a plain attribute, separate from the handler set by
		// setOnClick(HtmlInlineScript).
		addAttribute("onClick", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>doubleClick</b> event occurs. The script is stored as the
	 * <code>onDblClick</code> attribute.
	 * 
	 * @param script
	 * 			the string with the script to execute on the field.
	 */
	public void setOnDblClick(String script)
	{
		addAttribute("onDblClick", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>mouseDown</b> event occurs. The script is stored as the
	 * <code>onMouseDown</code> attribute.
	 * 
	 * @param script
	 * 		the string with the script to execute on the field.
	 * 
	 */
	public void setOnMouseDown(String script)
	{
		addAttribute("onMouseDown", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>mouseUp</b> event occurs. The script is stored as the
	 * <code>onMouseUp</code> attribute.
	 * 
	 * @param script
	 * 		the string with the script to execute on the field.
	 * 
	 */
	public void setOnMouseUp(String script)
	{
		addAttribute("onMouseUp", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>mouseOver</b> event occurs. The script is stored as the
	 * <code>onMouseOver</code> attribute.
	 * 
	 * @param script
	 * 		the string with the script to execute on the field.
	 * 
	 */
	public void setOnMouseOver(String script)
	{
		addAttribute("onMouseOver", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>mouseMove</b> event occurs. The script is stored as the
	 * <code>onMouseMove</code> attribute.
	 * 
	 * @param script
	 * 		the string with the script to execute on the field.
	 * 
	 */
	public void setOnMouseMove(String script)
	{
		addAttribute("onMouseMove", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>mouseOut</b> event occurs. The script is stored as the
	 * <code>onMouseOut</code> attribute.
	 * 
	 * @param script
	 * 		the string with the script to execute on the field.
	 * 
	 */
	public void setOnMouseOut(String script)
	{
		addAttribute("onMouseOut", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>keyPress</b> event occurs. The script is stored as the
	 * <code>onKeyPress</code> attribute.
	 * 
	 * @param script
	 * 		the string with the script to execute on the field.
	 * 
	 */
	public void setOnKeyPress(String script)
	{
		addAttribute("onKeyPress", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>keyDown</b> event occurs. The script is stored as the
	 * <code>onKeyDown</code> attribute.
	 * 
	 * @param script
	 * 		the string with the script to execute on the field.
	 * 
	 */
	public void setOnKeyDown(String script)
	{
		addAttribute("onKeyDown", script);
	}

	/**
	 * Sets the script which has to be executed on this field if a
	 * <b>keyUp</b> event occurs. The script is stored as the
	 * <code>onKeyUp</code> attribute.
	 * 
	 * @param script
	 * 		the string with the script to execute on the field.
	 * 
	 */
	public void setOnKeyUp(String script)
	{
		addAttribute("onKeyUp", script);
	}
}
