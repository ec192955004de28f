package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.util.Stringable;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;

/**
 * HTML <code>&lt;img&gt;</code> tag.
 * A simple class describing HTML image.
 * @see com.torberel.portal.prt.util.html.HtmlSinglePartElement
 */

public class HtmlImage
    extends HtmlSinglePartElement implements IHtmlEventListener, IHtmlIdentifiable {

  protected String m_src;
  protected ImageAlign m_alignment;
  protected String m_width;
  protected String m_height;
  protected String m_alt;
  protected String m_hSpace;
  protected String m_vSpace;
  protected String m_border;
  protected HtmlInlineScript m_onKeyPress;
  protected HtmlInlineScript m_onKeyDown;
  protected HtmlInlineScript m_onKeyUp;
  protected HtmlInlineScript m_onClick;
  protected HtmlInlineScript m_onMouseOver;
  /**
   * Create a new HTML image object with <i>src</i> as source.
   */
  public HtmlImage(String src) {
    this();
    // A null src leaves the field unset, so no src attribute is emitted.
    if ((src != null)) {
      setSrc(src);
    }
  }

  /**
   * Create a new HTML image object.
   */
  public HtmlImage() {
    super();
    setTag("img");
    m_alt = null;
    // Replaces the attribute map with a fresh table for this image.
    m_attributes = new Hashtable<String,String>();
  }

  /**
   * Class that encapsulates allowed types for the align attribute.
   *
   * @see Stringable
   */
  public static class ImageAlign
      extends Stringable {

    private ImageAlign(String string) {
      super(string);
    }

    public final static ImageAlign TOP = new ImageAlign("TOP");
    public final static ImageAlign MIDDLE = new ImageAlign("MIDDLE");
    public final static ImageAlign ABSMIDDLE = new ImageAlign("ABSMIDDLE");
    public final static ImageAlign BOTTOM = new ImageAlign("BOTTOM");
  }
  /**
   * Collects alignment, spacing and border into one style value for XHTML output, ahead of the
   * style set through setStyle; nothing is added when all are null.
   */
  private void addXHTMLPresentationAttributes() {
    String presentationAttrs = "";
    if (m_alignment != null)   
       presentationAttrs += " align:"+m_alignment+"; ";
    if (m_vSpace != null)   
       presentationAttrs += " margin-top:"+m_vSpace+"px; margin-bottom:"+m_vSpace+"px; ";
    if (m_hSpace != null)   
       presentationAttrs += " margin-left:"+m_hSpace+"px; margin-right:"+m_hSpace+"px; ";
    if (m_border != null)   
       presentationAttrs += " border:"+m_border+"; ";
    if (!"".equals(presentationAttrs))
    {
       addStyleAhead(presentationAttrs);
    }
  }


  /**
   * Generate Html text for this element.<BR>
   *
   * @param strbuf the StringBuffer where the output goes to.<BR>
   *
   */
  public void outputAttributes(StringBuffer strbuf) {
     String style = (String) this.m_attributes.get("style");
     // Only the non-XHTML branch writes NAME and ALIGN; in XHTML the alignment goes only into the
     // style attribute.
     if (isThreadXHTMLCompliant()) {
        if (m_src  != null) {
           strbuf.append(" src=\"").append(m_src).append("\" ");

        }
        if (m_width  != null) {
            strbuf.append(" width=\"").append(m_width).append("\" ");

        }
        if (m_height  != null) {
            strbuf.append(" height=\"").append(m_height).append("\" ");

        }
        if (m_alt  != null) {
            strbuf.append(" alt=\"").append(m_alt).append("\" ");

        }
        if (m_onKeyPress != null) {
          strbuf.append(" onkeypress=\"");
          // onkeypress, onclick and onmouseover render their scripts through output. onkeyup and
          // onkeydown are appended through their string form instead.
          m_onKeyPress.output(strbuf);
          strbuf.append("\" ");
        }
        if (m_onKeyUp != null) {
          strbuf.append(" onkeyup=\"").append(m_onKeyUp).append("\" ");
        }
        if (m_onKeyDown != null) {
          strbuf.append(" onKeydown=\"").append(m_onKeyDown).append("\" ");
        }
        if (m_onClick != null) {
          strbuf.append(" onclick=\"");
          m_onClick.output(strbuf);
          strbuf.append("\" ");
        }
        if (m_onMouseOver != null) {
          strbuf.append(" onmouseover=\"");
          m_onMouseOver.output(strbuf);
          strbuf.append("\" ");
        }
       addXHTMLPresentationAttributes();

     }
     else {
      if (m_name != null) {
          strbuf.append(" NAME=\"").append(m_name).append("\" ");
      }
      if (m_src  != null) {
         strbuf.append(" SRC=\"").append(m_src).append("\" ");
      }
      if (m_alignment != null) {
         strbuf.append(" ALIGN=").append(m_alignment).append(" ");
      }
      if (m_width  != null) {
          strbuf.append(" WIDTH=\"").append(m_width).append("\" ");
      }
      if (m_height  != null) {
          strbuf.append(" HEIGHT=\"").append(m_height).append("\" ");
      }
      if (m_alt  != null) {
          strbuf.append(" ALT=\"").append(m_alt).append("\" ");
      }
      if (m_vSpace != null) {
         strbuf.append(" VSPACE=").append(m_vSpace).append(" ");
      }
      if (m_hSpace != null) {
         strbuf.append(" HSPACE=").append(m_hSpace).append(" ");
      }
      if (m_border != null) {
          strbuf.append(" BORDER=").append(m_border).append(" ");
      }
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

     if (m_onMouseOver != null) {
       strbuf.append(" onMouseOver=\"");
       m_onMouseOver.output(strbuf);
       strbuf.append("\" ");
     }
 }
     super.outputAttributes(strbuf);
     restoreStyle(style);
  }

  public void outputAttributes(PrintWriter out) {
          outputAttributes((java.io.Writer) out);

  }

  /**
   * Renders into a buffer first and writes it in one call. The buffer is presized to the src
   * length plus 60 characters.
   */
  public void outputAttributes(Writer out) {
     StringBuffer buf = new StringBuffer((m_src != null ? m_src.length() : 0) + 60);
      outputAttributes(buf);
      try {
          out.write(buf.toString());
      } catch (IOException e) {
          throw new PortalRuntimeException(e);
      }

  }

  public void setID(String id) {
      // id and class are stored as generic attributes and are emitted by the superclass output.
      addAttribute("id", id);
  }

  public void setClass(String element_class) {
      addAttribute("class", element_class);
  }

  /**
   * Get src attribute.
   *
   * @return String src
   */
  public String getSrc()
  {
    return m_src;
  }

  /**
   * Set src attribute.
   *
   * @param v the image source.
   */
  public HtmlImage setSrc(String v)
  {
    m_src = v;
    return this;
  }

  /**
   * Get image alignment.
   *
   * @return ImageAlignment
   */
  public ImageAlign getAlignment() {
    return m_alignment;
  }

  /**
   * Set image alignment.
   *
   * @param v image alignment type.
   */
  public HtmlImage setAlignment(ImageAlign v) {
    m_alignment = v;
    return this;
  }

  /**
   * Get width attribute.
   *
   * @return String width
   */
  public String getWidth()
  {
    return m_width;
  }

  /**
   * Set width attribute.
   *
   * @param v image width in pixels.
   */
  public HtmlImage setWidth(String v)
  {
     m_width = v;
     return this;
  }

  /**
   * Get height attribute.
   *
   * @return String height
   */
  public String getHeight()
  {
    return m_height;
  }

  /**
   * Set height attribute.
   *
   * @param v image height in pixels.
   */
  public HtmlImage setHeight(String v)
  {
    m_height = v;
     return this;
  }

  /**
   * Get alt attribute.
   *
   * @return String alt
   */
  public String getAlt()
  {
    return m_alt;
  }

  /**
   * Set alt attribute.
   *
   * @param v String alt
   */
  public HtmlImage setAlt(String v)
  {
    m_alt = v;
     return this;
  }

  /**
   * Get hspace attribute.
   *
   * @return String hspace
   */
  public String getHSpace()
  {
            return m_hSpace;
  }
  /**
   * Set hspace attribute.
   *
   * @param v image horizontal spacing attribute
   */
  public HtmlImage setHSpace(String v)
  {
    m_hSpace = v;
    return this;
  }

  /**
   * Get vspace attribute.
   *
   * @return String vspace
   */

  public String getVSpace()
  {
    return m_vSpace;
  }

  /**
   * Set vspace attribute.
   *
   * @param v image vertical spacing attribute
   */
  public HtmlImage setVSpace(String v)
  {
    m_vSpace = v;
    return this;
  }

  /**
   * Get border attribute.
   *
   * @return String border
   */
  public String getBorder()
  {
    return m_border;
  }

  /**
   * Set border attribute.
   *
   * @param v String border
   */
  public HtmlImage setBorder(String v)
  {
    m_border = v;
     return this;
  }
  public HtmlImage setBorder(int v)
  {
     // The int overload stores the decimal string, so 0 becomes "0" and is written as a border
     // attribute.
     m_border = Integer.toString(v);
     return this;
  }

  /**
   * Returns Event handler script that is invoked when the "onKeyPress" event occurs.
   */

  public HtmlInlineScript getOnKeyPress() {
    return m_onKeyPress;
  }

  /**
   * The onKeyPress event occurs when a key is pressed down and released over an element.
   */
  public IHtmlEventListener setOnKeyPress(HtmlInlineScript v) {
    m_onKeyPress = v;
    return this;
  }

  /**
   * Returns Event handler script that is invoked when the "onKeyDown" event occurs.
   */

    public HtmlInlineScript getOnKeyDown() {
    return m_onKeyDown;
  }

  /**
   * The onKeyDown event occurs when a key is pressed down over an element.
   */
  public IHtmlEventListener setOnKeyDown(HtmlInlineScript v) {
    m_onKeyDown = v;
    return this;
  }

  /**
   * Returns Event handler script that is invoked when the "onKeyUp" event occurs.
   */

  public HtmlInlineScript getOnKeyUp() {
    return m_onKeyUp;
  }

  /**
   * The onKeyUp event occurs when a key is released over an element.
   */
  public IHtmlEventListener setOnKeyUp(HtmlInlineScript v) {
    m_onKeyUp = v;
    return this;
  }

  /**
   * Returns Event handler script that is invoked when the "onClick" event occurs.
   */

  public HtmlInlineScript getOnClick() {
    return m_onClick;
  }

  /**
   * The onClick event occurs when the pointing device button is clicked over an element.
   */
  public IHtmlEventListener setOnClick(HtmlInlineScript v) {
    m_onClick = v;
    return this;
  }

  /**
   * Returns Event handler script that is invoked when the "onMouseOver" event occurs.
   */

  public HtmlInlineScript getOnMouseOver() {
    return m_onMouseOver;
  }
  /**
   * The onMouseOver  event occurs when the pointing device is moved onto an element.
   */
  public IHtmlEventListener setOnMouseOver(HtmlInlineScript v) {
    m_onMouseOver = v;
    return this;
  }

  /**
   * Destroy this element.
   *
   * @see IDestroyable
   */
  public void destroy()
  {
    super.destroy();
  }
}
