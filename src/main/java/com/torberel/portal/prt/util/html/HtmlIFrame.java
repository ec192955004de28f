package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.util.Stringable;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * HTML <code>&lt;iframe&gt;</code> tag.
 * <p>
 * This tag is used inside a document element to present an additional
 * document inside the current document. This new document can have a src with 
 * an URL refering to the new document. With <code>iframe</code> the inserted 
 * document resides in it's own frame. See also <code>HtmlFrame</code> for a 
 * similar functionality but different rendering behaviour. 
 * @see com.torberel.portal.prt.util.html.HtmlContainerIdentifiable
 */

public class HtmlIFrame
  extends HtmlContainerIdentifiable {
  protected String m_src;
  protected String m_name;
  protected String m_scrolling;
  protected int m_frameBorder;
  protected String m_width;
  protected String m_height;
  protected String m_hSpace;
  protected String m_vSpace;
  protected IFrameAlign m_align;

  /**
   * Enumeration type of IFRAME align attribute
   */
  public static class IFrameAlign
      extends Stringable {
    private IFrameAlign(String string) {
      super(string);
    }

    public final static IFrameAlign TOP = new IFrameAlign("TOP");
    public final static IFrameAlign BOTTOM = new IFrameAlign("BOTTOM");
    public final static IFrameAlign MIDDLE = new IFrameAlign("MIDDLE");
    public final static IFrameAlign CENTER = new IFrameAlign("CENTER");
    public final static IFrameAlign BASELINE = new IFrameAlign("BASELINE");
  }

  /**
   * Construct HtmlIFrame.<BR>
   */
  public HtmlIFrame() {
    super();
    setTag("iframe");
    // The frame border defaults to 1 and, being an int, is always written in both output modes.
    m_frameBorder = 1;

  }

  /**
   * Collects align, vspace and hspace into one style value for XHTML, ahead of the style set
   * through setStyle; nothing is added when all are null.
   */
  private void addXHTMLPresentationAttributes() {
    String presentationAttrs = "";
    if (m_align != null)   
       presentationAttrs += " align:"+m_align+"; ";
    if (m_vSpace != null)   
       presentationAttrs += " margin-top:"+m_vSpace+"; ";
    if (m_hSpace != null)   
       presentationAttrs += " margin-left:"+m_hSpace+"; ";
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
     // XHTML mode quotes every value and moves align and spacing into the style attribute. The
     // other branch writes NAME, SCROLLING, ALIGN, VSPACE and HSPACE unquoted.
     if (isThreadXHTMLCompliant()) {
        if (getSrc() != null) {
           strbuf.append(" src=\"").append(getSrc()).append("\"");

        }
        if (getName() != null) {
           strbuf.append(" name=\"").append(getName()).append("\"");

        }
        if (getScrolling() != null) {
           strbuf.append(" scrolling=\"").append(getScrolling()).append("\"");

        }

         strbuf.append(" frameborder=\"").append(Integer.toString(getFrameBorder())).append("\"");
        if (m_width != null) {
            strbuf.append(" width=\"").append(m_width).append("\"");
        }
        if (m_height != null) {
            strbuf.append(" height=\"").append(m_height).append("\"");
        }
        // Must run before super.outputAttributes so the style attribute is emitted by it.
        addXHTMLPresentationAttributes();
     }
     else {
        if (getSrc() != null) {
           strbuf.append(" SRC=\"").append(getSrc()).append("\"");
         }

         if (getName() != null) {
          strbuf.append(" NAME=").append(getName());
        }

        if (getScrolling() != null) {
           strbuf.append(" SCROLLING=").append(getScrolling());
        }

        // A space is written after the equals sign here, for example " FRAMEBORDER= 1".
        strbuf.append(" FRAMEBORDER= ").append(Integer.toString(getFrameBorder()));
        if (m_align != null) {
           strbuf.append(" ALIGN=").append(m_align);

        }

        if (m_width != null) {
           strbuf.append(" WIDTH=\"").append(m_width).append("\"");

        }
        if (m_height != null) {
           strbuf.append(" HEIGHT=\"").append(m_height).append("\"");

        }

        if (m_vSpace != null) {
           strbuf.append(" VSPACE=").append(m_vSpace);

        }
        if (m_hSpace != null) {
           strbuf.append(" HSPACE=").append(m_hSpace);

        }
     }
     super.outputAttributes(strbuf);
     restoreStyle(style);
  }

  public void outputAttributes(PrintWriter out) {
    // Routes through the Writer overload so both writer types share one path.
    outputAttributes((Writer) out);
  }

  /**
   * Writes the same attribute sequence as the StringBuffer overload, directly to the writer.
   */
  public void outputAttributes(Writer out) {
     String style = (String) this.m_attributes.get("style");
     try {
    if (isThreadXHTMLCompliant()) {
       if (getSrc() != null) {
          out.write(" src=\"");
          out.write(getSrc());
          out.write("\"");
        }
        if (getName() != null) {
          out.write(" name=\"");
          out.write(getName());
          out.write("\"");
        }
        if (getScrolling() != null) {
          out.write(" scrolling=\"");
          out.write(getScrolling());
          out.write("\"");
        }

        out.write(" frameborder=\"");
        out.write(Integer.toString(getFrameBorder()));
        out.write("\"");
       if (m_width != null) {
           out.write(" width=\"");
           out.write(m_width);
          out.write("\"");
       }
       if (m_height != null) {
         out.write(" height=\"");
         out.write(m_height);
         out.write("\"");
        }
       addXHTMLPresentationAttributes();
    }
    else {
        if (getSrc() != null) {
          out.write(" SRC=\"");
          out.write(getSrc());
          out.write("\"");
        }

        if (getName() != null) {
         out.write(" NAME=");
         out.write(getName());
       }
       if (getScrolling() != null) {
          out.write(" SCROLLING=");
          out.write(getScrolling());
       }
       out.write(" FRAMEBORDER= ");
       out.write(Integer.toString(getFrameBorder()));
       if (m_align != null) {
          out.write(" ALIGN=");
          out.write(m_align.toString());
       }
       if (m_width != null) {
          out.write(" WIDTH=\"");
          out.write(m_width);
          out.write("\"");
       }
       if (m_height != null) {
         out.write(" HEIGHT=\"");
         out.write(m_height);
         out.write("\"");
       }
       if (m_vSpace != null) {
          out.write(" VSPACE=");
          out.write(m_vSpace);
        }
       if (m_hSpace != null) {
        out.write(" HSPACE=");
         out.write(m_hSpace);
       }
    }
     } catch (IOException e) {
      // The IOException is wrapped so callers need not declare it; super output is then skipped.
      throw new PortalRuntimeException(e);
    }
    super.outputAttributes(out);
    restoreStyle(style);
  }

  /**
   * Get the Src attribute, which contains the URL of the frame contents
   * @return the Src attribute
   */
  public String getSrc()
  {
    return m_src;
  }

  /**
   * Set the Src attribute, which contains the URL of the frame contents
   * @param v Src attribute
   */
  public HtmlIFrame setSrc(String v)
  {
    m_src = v;
    return this;
  }

  /**
   * Get the name attribute.
   *
   * @return String Name
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * Specify the name of the frame which has this attribute.
   *
   * @param v the attributes name value
   */
  public HtmlIFrame setName(String v)
  {
    m_name = v;
    return this;
  }
  /**
   * Get the Scrolling attribute, which controls the appearance of scroll bars on the frame
   *
   * @return String Scrolling which can be of type <code><B>yes</B></code> or <code><B>no</B></code> or <code><B>auto</B></code>.
   */
  public String getScrolling()
  {
    return m_scrolling;
  }
  /**
   * Set the Scrolling attribute, which controls the appearance of scroll bars on the frame
   *
   * @param v which can be of type <code><B>yes</B></code> or <code><B>no</B></code> or <code><B>auto</B></code>.
   */
  public HtmlIFrame setScrolling(String v)
  {
    m_scrolling = v;
    return this;
  }

  /**
   * Get the frameBorder attribute, which controls border appearance .
   *
   * @return int width in pixels of border on frame sides
   */
  public int getFrameBorder()
  {
    return m_frameBorder;
  }
  /**
   * Set the frameBorder attribute, which controls border appearance .
   *
   * @param v width in pixels of border on frame sides
   */
  public HtmlIFrame setFrameBorder(int v)
  {
    m_frameBorder = v;
    return this;
  }
  /**
   * Get the width of the frame
   *
   * @return String width of the frame
   */
  public String getWidth()
  {
    return m_width;
  }
  /**
   * Set the width of the frame
   * @param v String value to represent width
   */
  public HtmlIFrame setWidth(String v)
  {
    m_width = v;
    return this;
  }
  /**
   * Get the height of the frame
   *
   * @return String height in pixels.
   */
  public String getHeight()
  {
     return m_height;
  }
  /**
   * Set the height of the frame
   * @param v String  value to represent height in pixels
   */
  public HtmlIFrame setHeight(String v)
  {
    m_height = v;
    return this;
  }
  public String getHSpace() {
    return m_hSpace;
  }
  public HtmlIFrame setHSpace(String v) {
    m_hSpace = v;
    return this;
  }
  public String getVSpace() {
     return m_vSpace;
  }
   public HtmlIFrame setVSpace(String v) {
     m_vSpace = v;
     return this;
   }
   public IFrameAlign getAlign() {
     return m_align;
   }
   public HtmlIFrame setAlign(IFrameAlign v) {
     m_align = v;
     return this;
    }


}
