package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * HtmlFrameSet encapsulates the Html FRAMESET tag and its attributes. 
 * The frameset allows to define the size of the window to the right and bottom 
 * and the distances of vertical and horizontal areas to the border(frameborder). 
 * Also the inner frame has a border which can be defined by an integer (in pixel). 
 * @see com.torberel.portal.prt.util.html.HtmlContainerIdentifiable
 */

public class HtmlFrameSet extends HtmlContainerIdentifiable
{
    protected int m_border; // inner frame border in pixel
    protected int m_frameSpacing; // space between two frame areas
    protected String m_frameBorder;
    protected String m_borderColor;
    protected String m_cols;
    protected String m_rows;

    /**
     * Construct HtmlFrameSet.<BR>
     */
    public HtmlFrameSet()
    {
        super();
        // Defaults applied at construction: both the border and the frame spacing start at 2
        // pixels unless a setter changes them.
        setTag("frameset");
        m_border = 2;
        m_frameSpacing = 2;
    }
    /**
     * Builds one inline style value from the presentation settings for XHTML output. The border
     * and framespacing entries are gated on the frame border being set, so with no frame border
     * only the border colour can appear. An empty result adds no style attribute; otherwise the
     * value goes ahead of the style set through setStyle.
     */
    private void addXHTMLPresentationAttributes() {
        String presentationAttrs = "";
        if (getFrameBorder() != null)   
            presentationAttrs += " frameborder:"+getFrameBorder()+"; ";
        if (getBorderColor() != null)   
            presentationAttrs += " border-color:"+getBorderColor()+"; ";
        if (getFrameBorder() != null)   
            presentationAttrs += " border:"+getBorder()+"; ";
        if (getFrameBorder() != null)   
            presentationAttrs += " framespacing:"+getFrameSpacing()+"; ";
        // Only add a style attribute when at least one entry was collected; for example, frame
        // border "1" with border 2 and spacing 2 gives " frameborder:1;  border:2;
        // framespacing:2; ".
        if (!"".equals(presentationAttrs))
        {
           addStyleAhead(presentationAttrs);
        }
    }

   /**
    * Generate attributes (Cols  etc) for this Frameset element.<BR>
    *
    * @param strbuf the StringBuffer where the output goes to.<BR>
    *
    * @see com.torberel.portal.prt.util.html.HtmlContainerIdentifiable#outputAttributes
    */
    public void outputAttributes(StringBuffer strbuf)
    {
       String style = (String) this.m_attributes.get("style");
       // XHTML mode writes lower-case cols/rows and moves the presentation settings into a style
       // attribute. The other branch writes upper-case attributes directly.
       if (isThreadXHTMLCompliant()) 
       {
            if (getCols() != null)
            {
                strbuf.append("cols=\"").append(getCols()).append("\" ");
            }
            if (getRows() != null)
            {
                strbuf.append("rows=\"").append(getRows()).append("\" ");
            }
            // Must run before super.outputAttributes, which emits the attribute map, so the style
            // added here is written in the same pass.
            addXHTMLPresentationAttributes();
       }
       else 
       {
            if (getCols() != null)
            {
                strbuf.append("COLS=\"").append(getCols()).append("\" ");
            }
            if (getRows() != null)
            {
                strbuf.append("ROWS=\"").append(getRows()).append("\" ");
            }
            if (getFrameBorder() != null)
            {
                strbuf.append("FRAMEBORDER=").append(getFrameBorder()).append(" ");
            }
            if (getBorderColor() != null)
            {
                strbuf.append("BORDERCOLOR=").append(getBorderColor()).append(" ");
            }
            // BORDER and FRAMESPACING are int fields with no null state, so they are always
            // written in non-XHTML mode.
            strbuf.append("BORDER=").append(getBorder()).append(" ");
            strbuf.append("FRAMESPACING=").append(getFrameSpacing()).append(" ");
        }
        // Runs after this class's own attributes so the inherited attributes, including any style
        // added above, follow them.
        super.outputAttributes(strbuf);
        restoreStyle(style);
    }

    /**
     * Output attributes (Cols, Rows, border+frameborder etc ) for this FrameSet element to PrintWriter out.   
     *
     * @param out PrintWriter to output the attributes to
     *
     * @see com.torberel.portal.prt.util.html.HtmlContainerIdentifiable
     */
    public void outputAttributes(PrintWriter out)
    {
        // Delegates to the Writer overload so both writer types share one rendering path.
        outputAttributes((Writer) out);
    }

    /**
     * Output the cols, rows, border+frameborder ...  attributes for this FrameSet element to Writer out.
     */
    public void outputAttributes(Writer out)
    {
        String style = (String) this.m_attributes.get("style");
        try
        {
            // Mirrors outputAttributes(StringBuffer) but with a leading space before each
            // attribute instead of a trailing one.
            if (isThreadXHTMLCompliant())
            {
                if (getCols() != null)
                {
                    out.write(" cols=\"");
                    out.write(getCols());
                    out.write("\" ");
                }
                if (getRows() != null)
                {
                    out.write(" rows=\"");
                    out.write(getRows());
                    out.write("\" ");
                }
                addXHTMLPresentationAttributes();
            }
            else
            {
                if (getCols() != null)
                {
                    out.write(" COLS=\"");
                    out.write(getCols());
                    out.write("\" ");
                }
                if (getRows() != null)
                {
                    out.write(" ROWS=\"");
                    out.write(getRows());
                    out.write("\" ");
                }
                if (getFrameBorder() != null)
                {
                    out.write(" FRAMEBORDER=");
                    out.write(getFrameBorder());
                    out.write(" ");
                }
                if (getBorderColor() != null)
                {
                    out.write(" BORDERCOLOR=");
                    out.write(getBorderColor());
                    out.write(" ");
                }
    
                out.write(" BORDER=");
                out.write(Integer.toString(getBorder()));
                out.write(" ");
    
                out.write(" FRAMESPACING=");
                out.write(Integer.toString(getFrameSpacing()));
                out.write(" ");
            }
        }

        catch (IOException e) {
   			// An IOException from the writer is rethrown unchecked, so callers need no throws
   			// clause.
   			throw new PortalRuntimeException(e);
   		}
       // Sits outside the try block, so inherited attributes are written only if this class's own
       // output did not fail.
       super.outputAttributes(out);
       restoreStyle(style);
    }

    /**
     * Get the Cols attribute.<BR>
     */
    public String getCols()
    {
        return m_cols;
    }

    /**
     * Set the Cols attribute.<BR>
     * 
     * @param v Cols attribute 
     */
    public HtmlFrameSet setCols(String v)
    {
        m_cols = v;
        return this;
    }


    /**
     * Get the Rows attribute.<BR>
     */
    public String getRows()
    {
        return m_rows;
    }

    /**
     * Set the Rows attribute.<BR>
     * 
     * @param v Rows attribute 
     */
    public HtmlFrameSet setRows(String v)
    {
        m_rows = v;
        return this;
    }
    /**
     * Get FrameBorder attribute.<BR>
     */
    public String getFrameBorder()
    {
        return m_frameBorder;
    }
    /**
     * Set FrameBorder attribute.<BR>
     * 
     * @param v FrameBorder attribute 
     */
    public HtmlFrameSet setFrameBorder(String v)
    {
        m_frameBorder = v;
        return this;
    }
    /**
     * Get BorderColor attribute.<BR>
     */
    public String getBorderColor()
    {
        return m_borderColor;
    }
    /**
     * Set BorderColor attribute.<BR>
     * 
     * @param v BorderColor attribute 
     */
    public HtmlFrameSet setBorderColor(String v)
    {
        m_borderColor = v;
        return this;
    }
    /**
     * Get Border attribute.<BR>
     */
    public int getBorder()
    {
        return m_border;
    }
    /**
     * Set Border attribute.<BR>
     * 
     * @param v Border attribute 
     */
    public HtmlFrameSet setBorder(int v)
    {
        m_border = v;
        return this;
    }

    /**
     * Get Frame Spacing attribute.<BR>
     */
    public int getFrameSpacing()
    {
        return m_frameSpacing;
    }
    /**
     * Set Frame Spacing attribute.<BR>
     * 
     * @param v Frame Spacing attribute 
     */
    public HtmlFrameSet setFrameSpacing(int v)
    {
        m_frameSpacing = v;
        return this;
    }
}
