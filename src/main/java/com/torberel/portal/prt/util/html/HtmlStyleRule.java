package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Base for one CSS rule: a selector plus optional declarations, each held as a raw string and
 * written only when non-null. Setters return this, so calls can be chained.
 */
public abstract class HtmlStyleRule implements IHtmlOutputable {
  protected String m_selector;
  protected String m_listStylePosition;
  protected String m_listStyleType;
  protected String m_listStyle;
  protected String m_listStyleImage;
  protected String m_fontSize;
  protected String m_fontWeight;
  protected String m_fontVariant;
  protected String m_fontStyle;
  protected String m_fontFamily;
  protected String m_whiteSpace;
  protected String m_paddingLeft;
  protected String m_paddingBottom;
  protected String m_paddingRight;
  protected String m_paddingTop;
  protected String m_marginLeft;
  protected String m_marginBottom;
  protected String m_marginRight;
  protected String m_marginTop;
  protected String m_lineHeight;
  protected String m_textIndent;
  protected String m_textAlign;
  protected String m_textTransform;
  protected String m_verticalAlign;
  protected String m_textDecoration;
  protected String m_letterSpacing;
  protected String m_wordSpacing;
  protected String m_backgroundPosition;
  protected String m_backgroundAttachment;
  protected String m_backgroundRepeat;
  protected String m_backgroundImage;
  protected String m_backgroundColor;
  protected String m_borderLeft;
  protected String m_borderBottom;
  protected String m_borderRight;
  protected String m_borderTop;
  protected String m_borderStyle;
  protected String m_borderColor;
  protected String m_borderWidth;
  protected String m_borderLeftWidth;
  protected String m_borderBottomWidth;
  protected String m_borderRightWidth;
  protected String m_borderTopWidth;
  protected String m_display;
  protected String m_clear;
  protected String m_height;
  protected String m_float;
  protected String m_width;
  protected String m_border;
  protected String m_padding;
  protected String m_margin;
  protected String m_background;
  protected String m_color;
  protected String m_font;
  protected String m_overflow;

  /**
   * Creates an instance with a specified selector
   *
   * @param selector
   */
  public HtmlStyleRule(String selector) {
    setSelector(selector);
  }

  /**
   * Writes the rule into the buffer. The declaration order and quoting here must stay identical to
   * output(Writer), because toString() goes through the Writer path and callers may compare or mix
   * the two outputs.
   */
  public void output(StringBuffer strbuf) {
    // A null selector is appended as the text "null" here, while output(Writer) fails on it
    // instead.
    strbuf.append("\n").append(m_selector).append(" { ");

    // font-size is written bare. Most other values are wrapped in single quotes, so a value of
    // 12px becomes font-size: 12px; but font-weight: 'bold';.
    if (m_fontSize != null) {
      strbuf.append(" font-size: ").append(m_fontSize).append(";");
    }

    if (m_fontWeight != null) {
      strbuf.append(" font-weight: '").append(m_fontWeight).append("';");
    }

    if (m_fontVariant != null) {
      strbuf.append(" font-variant: '").append(m_fontVariant).append("';");
    }

    if (m_fontStyle != null) {
      strbuf.append(" font-style: '").append(m_fontStyle).append("';");
    }

    if (m_fontFamily != null) {
      strbuf.append(" font-family: '").append(m_fontFamily).append("';");
    }

    if (m_listStylePosition != null) {
      strbuf.append(" list-style-position: '").append(m_listStylePosition).append("';");
    }

    if (m_listStyle != null) {
      strbuf.append(" list-style: '").append(m_listStyle).append("';");
    }

    if (m_listStyleImage != null) {
      strbuf.append(" list-style-image: '").append(m_listStyleImage).append("';");
    }

    if (m_listStyleType != null) {
      strbuf.append(" list-style-type: '").append(m_listStyleType).append("';");
    }

    if (m_whiteSpace != null) {
      strbuf.append(" white-space: '").append(m_whiteSpace).append("';");
    }

    if (m_borderLeft != null) {
      strbuf.append(" border-left: '").append(m_borderLeft).append("';");
    }

    if (m_borderBottom != null) {
      strbuf.append(" border-bottom: '").append(m_borderBottom).append("';");
    }

    if (m_borderRight != null) {
      strbuf.append(" border-right: '").append(m_borderRight).append("';");
    }

    if (m_borderTop != null) {
      strbuf.append(" border-top: '").append(m_borderTop).append("';");
    }

    if (m_borderStyle != null) {
      strbuf.append(" border-style: '").append(m_borderStyle).append("';");
    }

    if (m_borderColor != null) {
      strbuf.append(" border-color: '").append(m_borderColor).append("';");
    }

    if (m_borderWidth != null) {
      strbuf.append(" border-width: '").append(m_borderWidth).append("';");
    }

    if (m_borderLeftWidth != null) {
      strbuf.append(" border-left-width: '").append(m_borderLeftWidth).append("';");
    }

    if (m_borderBottomWidth != null) {
      strbuf.append(" border-bottom-width: '").append(m_borderBottomWidth).append("';");
    }

    if (m_borderRightWidth != null) {
      strbuf.append(" border-right-width: '").append(m_borderRightWidth).append("';");
    }

    if (m_borderTopWidth != null) {
      strbuf.append(" border-top-width: '").append(m_borderTopWidth).append("';");
    }

    if (m_paddingLeft != null) {
      strbuf.append(" padding-left: '").append(m_paddingLeft).append("';");
    }

    if (m_paddingBottom != null) {
      strbuf.append(" padding-bottom: '").append(m_paddingBottom).append("';");
    }

    if (m_paddingRight != null) {
      strbuf.append(" padding-right: '").append(m_paddingRight).append("';");
    }

    if (m_paddingTop != null) {
      strbuf.append(" padding-top: '").append(m_paddingTop).append("';");
    }

    if (m_marginLeft != null) {
      strbuf.append(" margin-left: '").append(m_marginLeft).append("';");
    }

    if (m_marginBottom != null) {
      strbuf.append(" margin-bottom: '").append(m_marginBottom).append("';");
    }

    if (m_marginRight != null) {
      strbuf.append(" margin-right: '").append(m_marginRight).append("';");
    }

    if (m_marginTop != null) {
      strbuf.append(" margin-top: '").append(m_marginTop).append("';");
    }

    if (m_lineHeight != null) {
      strbuf.append(" line-height: '").append(m_lineHeight).append("';");
    }

    if (m_textIndent != null) {
      strbuf.append(" text-indent: '").append(m_textIndent).append("';");
    }

    if (m_textAlign != null) {
      strbuf.append(" text-align: '").append(m_textAlign).append("';");
    }

    if (m_textTransform != null) {
      strbuf.append(" text-transform: '").append(m_textTransform).append("';");
    }

    if (m_verticalAlign != null) {
      strbuf.append(" vertical-align: '").append(m_verticalAlign).append("';");
    }

    if (m_textDecoration != null) {
      strbuf.append(" text-decoration: '").append(m_textDecoration).append("';");
    }

    if (m_letterSpacing != null) {
      strbuf.append(" letter-spacing: '").append(m_letterSpacing).append("';");
    }

    if (m_wordSpacing != null) {
      strbuf.append(" word-spacing: '").append(m_wordSpacing).append("';");
    }

    if (m_backgroundPosition != null) {
      strbuf.append(" background-position: '").append(m_backgroundPosition).append("';");
    }

    if (m_backgroundAttachment != null) {
      strbuf.append(" background-attachment: '").append(m_backgroundAttachment).append("';");
    }

    if (m_backgroundRepeat != null) {
      strbuf.append(" background-repeat: '").append(m_backgroundRepeat).append("';");
    }

    if (m_backgroundImage != null) {
      strbuf.append(" background-image: '").append(m_backgroundImage).append("';");
    }

    // background-color is written bare, without quotes, unlike the other background-* entries.
    if (m_backgroundColor != null) {
      strbuf.append(" background-color: ").append(m_backgroundColor).append(";");
    }

    if (m_display != null) {
      strbuf.append(" display: '").append(m_display).append("';");
    }

    if (m_clear != null) {
      strbuf.append(" clear: '").append(m_clear).append("';");
    }

    if (m_height != null) {
      strbuf.append(" height: '").append(m_height).append("';");
    }

    if (m_float != null) {
      strbuf.append(" float: '").append(m_float).append("';");
    }

    if (m_width != null) {
      // width is written bare, while height is quoted.
      strbuf.append(" width: ").append(m_width).append(";");
    }

    // The shorthands border, padding, margin, background and font come after their longhand forms.
    // In CSS the later declaration wins, so setting a shorthand resets any matching longhand set
    // on the same rule.
    if (m_border != null) {
      strbuf.append(" border: '").append(m_border).append("';");
    }

    if (m_padding != null) {
      strbuf.append(" padding: '").append(m_padding).append("';");
    }

    if (m_margin != null) {
      strbuf.append(" margin: '").append(m_margin).append("';");
    }

    if (m_background != null) {
      strbuf.append(" background: '").append(m_background).append("';");
    }

    if (m_color != null) {
      // color is written bare, without quotes.
      strbuf.append(" color: ").append(m_color).append(";");
    }

    if (m_font != null) {
      strbuf.append(" font: '").append(m_font).append("';");
    }

    if (m_overflow != null) {
      // overflow is written bare, without quotes.
      strbuf.append(" overflow: ").append(m_overflow).append(";");
    }

    // The closing brace is always written, so a rule with no properties set still yields a valid
    // empty block such as "\nP {  }".
    strbuf.append(" }");
  }


  /**
   * Writer counterpart of output(StringBuffer), with the same order and quoting. Any IOException
   * is rethrown unchecked, so callers need no throws clause.
   */
  public void output(Writer out) {
    try {
      out.write("\n");
      // Writer.write(String) throws NullPointerException on a null selector, so a null selector
      // fails here rather than printing "null".
      out.write(m_selector);
      out.write(" { ");
      
      if (m_fontSize != null) {
        out.write(" font-size: ");
        out.write(m_fontSize);
        out.write(";");
      }
      
      if (m_fontWeight != null) {
        out.write(" font-weight: '");
        out.write(m_fontWeight);
        out.write("';");
      }
      
      if (m_fontVariant != null) {
        out.write(" font-variant: '");
        out.write(m_fontVariant);
        out.write("';");
      }
      
      if (m_fontStyle != null) {
        out.write(" font-style: '");
        out.write(m_fontStyle);
        out.write("';");
      }
      
      if (m_fontFamily != null) {
        out.write(" font-family: '");
        out.write(m_fontFamily);
        out.write("';");
      }
      
      if (m_listStylePosition != null) {
        out.write(" list-style-position: '");
        out.write(m_listStylePosition);
        out.write("';");
      }
      
      if (m_listStyle != null) {
        out.write(" list-style: '");
        out.write(m_listStyle);
        out.write("';");
      }
      
      if (m_listStyleImage != null) {
        out.write(" list-style-image: '");
        out.write(m_listStyleImage);
        out.write("';");
      }
      
      if (m_listStyleType != null) {
        out.write(" list-style-type: '");
        out.write(m_listStyleType);
        out.write("';");
      }
      
      if (m_whiteSpace != null) {
        out.write(" white-space: '");
        out.write(m_whiteSpace);
        out.write("';");
      }
      
      if (m_borderLeft != null) {
        out.write(" border-left: '");
        out.write(m_borderLeft);
        out.write("';");
      }
      
      if (m_borderBottom != null) {
        out.write(" border-bottom: '");
        out.write(m_borderBottom);
        out.write("';");
      }
      
      if (m_borderRight != null) {
        out.write(" border-right: '");
        out.write(m_borderRight);
        out.write("';");
      }
      
      if (m_borderTop != null) {
        out.write(" border-top: '");
        out.write(m_borderTop);
        out.write("';");
      }
      
      if (m_borderStyle != null) {
        out.write(" border-style: '");
        out.write(m_borderStyle);
        out.write("';");
      }
      
      if (m_borderColor != null) {
        out.write(" border-color: '");
        out.write(m_borderColor);
        out.write("';");
      }
      
      if (m_borderWidth != null) {
        out.write(" border-width: '");
        out.write(m_borderWidth);
        out.write("';");
      }
      
      if (m_borderLeftWidth != null) {
        out.write(" border-left-width: '");
        out.write(m_borderLeftWidth);
        out.write("';");
      }
      
      if (m_borderBottomWidth != null) {
        out.write(" border-bottom-width: '");
        out.write(m_borderBottomWidth);
        out.write("';");
      }
      
      if (m_borderRightWidth != null) {
        out.write(" border-right-width: '");
        out.write(m_borderRightWidth);
        out.write("';");
      }
      
      if (m_borderTopWidth != null) {
        out.write(" border-top-width: '");
        out.write(m_borderTopWidth);
        out.write("';");
      }
      
      if (m_paddingLeft != null) {
        out.write(" padding-left: '");
        out.write(m_paddingLeft);
        out.write("';");
      }
      
      if (m_paddingBottom != null) {
        out.write(" padding-bottom: '");
        out.write(m_paddingBottom);
        out.write("';");
      }
      
      if (m_paddingRight != null) {
        out.write(" padding-right: '");
        out.write(m_paddingRight);
        out.write("';");
      }
      
      if (m_paddingTop != null) {
        out.write(" padding-top: '");
        out.write(m_paddingTop);
        out.write("';");
      }
      
      if (m_marginLeft != null) {
        out.write(" margin-left: '");
        out.write(m_marginLeft);
        out.write("';");
      }
      
      if (m_marginBottom != null) {
        out.write(" margin-bottom: '");
        out.write(m_marginBottom);
        out.write("';");
      }
      
      if (m_marginRight != null) {
        out.write(" margin-right: '");
        out.write(m_marginRight);
        out.write("';");
      }
      
      if (m_marginTop != null) {
        out.write(" margin-top: '");
        out.write(m_marginTop);
        out.write("';");
      }
      
      if (m_lineHeight != null) {
        out.write(" line-height: '");
        out.write(m_lineHeight);
        out.write("';");
      }
      
      if (m_textIndent != null) {
        out.write(" text-indent: '");
        out.write(m_textIndent);
        out.write("';");
      }
      
      if (m_textAlign != null) {
        out.write(" text-align: '");
        out.write(m_textAlign);
        out.write("';");
      }
      
      if (m_textTransform != null) {
        out.write(" text-transform: '");
        out.write(m_textTransform);
        out.write("';");
      }
      
      if (m_verticalAlign != null) {
        out.write(" vertical-align: '");
        out.write(m_verticalAlign);
        out.write("';");
      }
      
      if (m_textDecoration != null) {
        out.write(" text-decoration: '");
        out.write(m_textDecoration);
        out.write("';");
      }
      
      if (m_letterSpacing != null) {
        out.write(" letter-spacing: '");
        out.write(m_letterSpacing);
        out.write("';");
      }
      
      if (m_wordSpacing != null) {
        out.write(" word-spacing: '");
        out.write(m_wordSpacing);
        out.write("';");
      }
      
      if (m_backgroundPosition != null) {
        out.write(" background-position: '");
        out.write(m_backgroundPosition);
        out.write("';");
      }
      
      if (m_backgroundAttachment != null) {
        out.write(" background-attachment: '");
        out.write(m_backgroundAttachment);
        out.write("';");
      }
      
      if (m_backgroundRepeat != null) {
        out.write(" background-repeat: '");
        out.write(m_backgroundRepeat);
        out.write("';");
      }
      
      if (m_backgroundImage != null) {
        out.write(" background-image: '");
        out.write(m_backgroundImage);
        out.write("';");
      }
      
      if (m_backgroundColor != null) {
        out.write(" background-color: ");
        out.write(m_backgroundColor);
        out.write(";");
      }
      
      if (m_display != null) {
        out.write(" display: '");
        out.write(m_display);
        out.write("';");
      }
      
      if (m_clear != null) {
        out.write(" clear: '");
        out.write(m_clear);
        out.write("';");
      }
      
      if (m_height != null) {
        out.write(" height: '");
        out.write(m_height);
        out.write("';");
      }
      
      if (m_float != null) {
        out.write(" float: '");
        out.write(m_float);
        out.write("';");
      }
      
      if (m_width != null) {
        out.write(" width: ");
        out.write(m_width);
        out.write(";");
      }
      
      if (m_border != null) {
        out.write(" border: '");
        out.write(m_border);
        out.write("';");
      }
      
      if (m_padding != null) {
        out.write(" padding: '");
        out.write(m_padding);
        out.write("';");
      }
      
      if (m_margin != null) {
        out.write(" margin: '");
        out.write(m_margin);
        out.write("';");
      }
      
      if (m_background != null) {
        out.write(" background: '");
        out.write(m_background);
        out.write("';");
      }
      
      if (m_color != null) {
        out.write(" color: ");
        out.write(m_color);
        out.write(";");
      }
      
      if (m_font != null) {
        out.write(" font: '");
        out.write(m_font);
        out.write("';");
      }
      
      if (m_overflow != null) {
        out.write(" overflow: ");
        out.write(m_overflow);
        out.write(";");
      }
      
      out.write(" }");
      
    } 
    catch (IOException ioe) {
      throw new PortalRuntimeException(ioe);
    }
  }


  /**
   * The cast picks the Writer overload explicitly. PrintWriter swallows IOExceptions, so on this
   * path the catch block is never reached.
   */
  public void output(PrintWriter writer) {
    this.output((Writer)writer);
  }


  /**
   * Returns a <code>String</code> representation of this instance
   *
   * @return <code>String</code> representation of this instance
   */
  @Override
  public final String toString() {
    // 200 is only the starting capacity. StringWriter grows as needed for longer rules.
    StringWriter out = new StringWriter(200);
    // Reuses the Writer path, so toString() matches output(Writer) exactly, including the leading
    // newline.
    output(out);
    return out.toString(); 
  }


  /**
   * Returns the number of style rules maintained by this object
   *
   * @return 1
   */
  public int getElementCount() {
    // A single rule always counts as one element.
    return 1;
  }

  /**
   * Returns the selector property
   *
   * @return selector property
   */
  public String getSelector() {
    return m_selector;
  }

  /**
   * Sets the selector property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setSelector(String value) {
    // Null is accepted and stored as given. The constructor routes through this setter too.
    this.m_selector = value;
    return this;
  }

  /**
   * Returns the listStylePosition property
   *
   * @return listStylePosition property
   */
  public String getListStylePosition() {
    return m_listStylePosition;
  }

  /**
   * Sets the listStylePosition property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setListStylePosition(String value) {
    // Property setters store the value unchecked. Null removes the declaration from the output.
    // Any other string, including an empty one, is written verbatim.
    this.m_listStylePosition = value;
    return this;
  }

  /**
   * Returns the listStyleType property
   *
   * @return listStyleType property
   */
  public String getListStyleType() {
    return m_listStyleType;
  }

  /**
   * Sets the listStyleType property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setListStyleType(String value) {
    this.m_listStyleType = value;
    return this;
  }

  /**
   * Returns the listStyle property
   *
   * @return listStyle property
   */
  public String getListStyle() {
    return m_listStyle;
  }

  /**
   * Sets the listStyle property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setListStyle(String value) {
    this.m_listStyle = value;
    return this;
  }

  /**
   * Returns the listStyleImage property
   *
   * @return listStyleImage property
   */
  public String getListStyleImage() {
    return m_listStyleImage;
  }

  /**
   * Sets the listStyleImage property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setListStyleImage(String value) {
    this.m_listStyleImage = value;
    return this;
  }

  /**
   * Returns the fontSize property
   *
   * @return fontSize property
   */
  public String getFontSize() {
    return m_fontSize;
  }

  /**
   * Sets the fontSize property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setFontSize(String value) {
    this.m_fontSize = value;
    return this;
  }

  /**
   * Returns the fontWeight property
   *
   * @return fontWeight property
   */
  public String getFontWeight() {
    return m_fontWeight;
  }

  /**
   * Sets the fontWeight property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setFontWeight(String value) {
    this.m_fontWeight = value;
    return this;
  }

  /**
   * Returns the fontVariant property
   *
   * @return fontVariant property
   */
  public String getFontVariant() {
    return m_fontVariant;
  }

  /**
   * Sets the fontVariant property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setFontVariant(String value) {
    this.m_fontVariant = value;
    return this;
  }

  /**
   * Returns the fontStyle property
   *
   * @return fontStyle property
   */
  public String getFontStyle() {
    return m_fontStyle;
  }

  /**
   * Sets the fontStyle property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setFontStyle(String value) {
    this.m_fontStyle = value;
    return this;
  }

  /**
   * Returns the fontFamily property
   *
   * @return fontFamily property
   */
  public String getFontFamily() {
    return m_fontFamily;
  }

  /**
   * Sets the fontFamily property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setFontFamily(String value) {
    this.m_fontFamily = value;
    return this;
  }

  /**
   * Returns the whiteSpace property
   *
   * @return whiteSpace property
   */
  public String getWhiteSpace() {
    return m_whiteSpace;
  }

  /**
   * Sets the whiteSpace property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setWhiteSpace(String value) {
    this.m_whiteSpace = value;
    return this;
  }

  /**
   * Returns the paddingLeft property
   *
   * @return paddingLeft property
   */
  public String getPaddingLeft() {
    return m_paddingLeft;
  }

  /**
   * Sets the paddingLeft property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setPaddingLeft(String value) {
    this.m_paddingLeft = value;
    return this;
  }

  /**
   * Returns the paddingBottom property
   *
   * @return paddingBottom property
   */
  public String getPaddingBottom() {
    return m_paddingBottom;
  }

  /**
   * Sets the paddingBottom property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setPaddingBottom(String value) {
    this.m_paddingBottom = value;
    return this;
  }

  /**
   * Returns the paddingRight property
   *
   * @return paddingRight property
   */
  public String getPaddingRight() {
    return m_paddingRight;
  }

  /**
   * Sets the paddingRight property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setPaddingRight(String value) {
    this.m_paddingRight = value;
    return this;
  }

  /**
   * Returns the paddingTop property
   *
   * @return paddingTop property
   */
  public String getPaddingTop() {
    return m_paddingTop;
  }

  /**
   * Sets the paddingTop property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setPaddingTop(String value) {
    this.m_paddingTop = value;
    return this;
  }

  /**
   * Returns the marginLeft property
   *
   * @return marginLeft property
   */
  public String getMarginLeft() {
    return m_marginLeft;
  }

  /**
   * Sets the marginLeft property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setMarginLeft(String value) {
    this.m_marginLeft = value;
    return this;
  }

  /**
   * Returns the marginBottom property
   *
   * @return marginBottom property
   */
  public String getMarginBottom() {
    return m_marginBottom;
  }

  /**
   * Sets the marginBottom property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setMarginBottom(String value) {
    this.m_marginBottom = value;
    return this;
  }

  /**
   * Returns the marginRight property
   *
   * @return marginRight property
   */
  public String getMarginRight() {
    return m_marginRight;
  }

  /**
   * Sets the marginRight property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setMarginRight(String value) {
    this.m_marginRight = value;
    return this;
  }

  /**
   * Returns the marginTop property
   *
   * @return marginTop property
   */
  public String getMarginTop() {
    return m_marginTop;
  }

  /**
   * Sets the marginTop property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setMarginTop(String value) {
    this.m_marginTop = value;
    return this;
  }

  /**
   * Returns the lineHeight property
   *
   * @return lineHeight property
   */
  public String getLineHeight() {
    return m_lineHeight;
  }

  /**
   * Sets the lineHeight property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setLineHeight(String value) {
    this.m_lineHeight = value;
    return this;
  }

  /**
   * Returns the textIndent property
   *
   * @return textIndent property
   */
  public String getTextIndent() {
    return m_textIndent;
  }

  /**
   * Sets the textIndent property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setTextIndent(String value) {
    this.m_textIndent = value;
    return this;
  }

  /**
   * Returns the textAlign property
   *
   * @return textAlign property
   */
  public String getTextAlign() {
    return m_textAlign;
  }

  /**
   * Sets the textAlign property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setTextAlign(String value) {
    this.m_textAlign = value;
    return this;
  }

  /**
   * Returns the textTransform property
   *
   * @return textTransform property
   */
  public String getTextTransform() {
    return m_textTransform;
  }

  /**
   * Sets the textTransform property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setTextTransform(String value) {
    this.m_textTransform = value;
    return this;
  }

  /**
   * Returns the verticalAlign property
   *
   * @return verticalAlign property
   */
  public String getVerticalAlign() {
    return m_verticalAlign;
  }

  /**
   * Sets the verticalAlign property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setVerticalAlign(String value) {
    this.m_verticalAlign = value;
    return this;
  }

  /**
   * Returns the textDecoration property
   *
   * @return textDecoration property
   */
  public String getTextDecoration() {
    return m_textDecoration;
  }

  /**
   * Sets the textDecoration property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setTextDecoration(String value) {
    this.m_textDecoration = value;
    return this;
  }

  /**
   * Returns the letterSpacing property
   *
   * @return letterSpacing property
   */
  public String getLetterSpacing() {
    return m_letterSpacing;
  }

  /**
   * Sets the letterSpacing property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setLetterSpacing(String value) {
    this.m_letterSpacing = value;
    return this;
  }

  /**
   * Returns the wordSpacing property
   *
   * @return wordSpacing property
   */
  public String getWordSpacing() {
    return m_wordSpacing;
  }

  /**
   * Sets the wordSpacing property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setWordSpacing(String value) {
    this.m_wordSpacing = value;
    return this;
  }

  /**
   * Returns the backgroundPosition property
   *
   * @return backgroundPosition property
   */
  public String getBackgroundPosition() {
    return m_backgroundPosition;
  }

  /**
   * Sets the backgroundPosition property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBackgroundPosition(String value) {
    this.m_backgroundPosition = value;
    return this;
  }

  /**
   * Returns the backgroundAttachment property
   *
   * @return backgroundAttachment property
   */
  public String getBackgroundAttachment() {
    return m_backgroundAttachment;
  }

  /**
   * Sets the backgroundAttachment property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBackgroundAttachment(String value) {
    this.m_backgroundAttachment = value;
    return this;
  }

  /**
   * Returns the backgroundRepeat property
   *
   * @return backgroundRepeat property
   */
  public String getBackgroundRepeat() {
    return m_backgroundRepeat;
  }

  /**
   * Sets the backgroundRepeat property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBackgroundRepeat(String value) {
    this.m_backgroundRepeat = value;
    return this;
  }

  /**
   * Returns the backgroundImage property
   *
   * @return backgroundImage property
   */
  public String getBackgroundImage() {
    return m_backgroundImage;
  }

  /**
   * Sets the backgroundImage property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBackgroundImage(String value) {
    this.m_backgroundImage = value;
    return this;
  }

  /**
   * Returns the backgroundColor property
   *
   * @return backgroundColor property
   */
  public String getBackgroundColor() {
    return m_backgroundColor;
  }

  /**
   * Sets the backgroundColor property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBackgroundColor(String value) {
    this.m_backgroundColor = value;
    return this;
  }

  /**
   * Returns the borderLeft property
   *
   * @return borderLeft property
   */
  public String getBorderLeft() {
    return m_borderLeft;
  }

  /**
   * Sets the borderLeft property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderLeft(String value) {
    this.m_borderLeft = value;
    return this;
  }

  /**
   * Returns the borderBottom property
   *
   * @return borderBottom property
   */
  public String getBorderBottom() {
    return m_borderBottom;
  }

  /**
   * Sets the borderBottom property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderBottom(String value) {
    this.m_borderBottom = value;
    return this;
  }

  /**
   * Returns the borderRight property
   *
   * @return borderRight property
   */
  public String getBorderRight() {
    return m_borderRight;
  }

  /**
   * Sets the borderRight property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderRight(String value) {
    this.m_borderRight = value;
    return this;
  }

  /**
   * Returns the borderTop property
   *
   * @return borderTop property
   */
  public String getBorderTop() {
    return m_borderTop;
  }

  /**
   * Sets the borderTop property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderTop(String value) {
    this.m_borderTop = value;
    return this;
  }

  /**
   * Returns the borderStyle property
   *
   * @return borderStyle property
   */
  public String getBorderStyle() {
    return m_borderStyle;
  }

  /**
   * Sets the borderStyle property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderStyle(String value) {
    this.m_borderStyle = value;
    return this;
  }

  /**
   * Returns the borderColor property
   *
   * @return borderColor property
   */
  public String getBorderColor() {
    return m_borderColor;
  }

  /**
   * Sets the borderColor property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderColor(String value) {
    this.m_borderColor = value;
    return this;
  }

  /**
   * Returns the borderWidth property
   *
   * @return borderWidth property
   */
  public String getBorderWidth() {
    return m_borderWidth;
  }

  /**
   * Sets the borderWidth property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderWidth(String value) {
    this.m_borderWidth = value;
    return this;
  }

  /**
   * Returns the borderLeftWidth property
   *
   * @return borderLeftWidth property
   */
  public String getBorderLeftWidth() {
    return m_borderLeftWidth;
  }

  /**
   * Sets the borderLeftWidth property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderLeftWidth(String value) {
    this.m_borderLeftWidth = value;
    return this;
  }

  /**
   * Returns the borderBottomWidth property
   *
   * @return borderBottomWidth property
   */
  public String getBorderBottomWidth() {
    return m_borderBottomWidth;
  }

  /**
   * Sets the borderBottomWidth property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderBottomWidth(String value) {
    this.m_borderBottomWidth = value;
    return this;
  }

  /**
   * Returns the borderRightWidth property
   *
   * @return borderRightWidth property
   */
  public String getBorderRightWidth() {
    return m_borderRightWidth;
  }

  /**
   * Sets the borderRightWidth property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderRightWidth(String value) {
    this.m_borderRightWidth = value;
    return this;
  }

  /**
   * Returns the borderTopWidth property
   *
   * @return borderTopWidth property
   */
  public String getBorderTopWidth() {
    return m_borderTopWidth;
  }

  /**
   * Sets the borderTopWidth property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorderTopWidth(String value) {
    this.m_borderTopWidth = value;
    return this;
  }

  /**
   * Returns the display property
   *
   * @return display property
   */
  public String getDisplay() {
    return m_display;
  }

  /**
   * Sets the display property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setDisplay(String value) {
    this.m_display = value;
    return this;
  }

  /**
   * Returns the clear property
   *
   * @return clear property
   */
  public String getClear() {
    return m_clear;
  }

  /**
   * Sets the clear property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setClear(String value) {
    this.m_clear = value;
    return this;
  }

  /**
   * Returns the height property
   *
   * @return height property
   */
  public String getHeight() {
    return m_height;
  }

  /**
   * Sets the height property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setHeight(String value) {
    this.m_height = value;
    return this;
  }

  /**
   * Returns the float property
   *
   * @return float property
   */
  public String getFloat() {
    return m_float;
  }

  /**
   * Sets the float property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setFloat(String value) {
    this.m_float = value;
    return this;
  }

  /**
   * Returns the width property
   *
   * @return width property
   */
  public String getWidth() {
    return m_width;
  }

  /**
   * Sets the width property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setWidth(String value) {
    this.m_width = value;
    return this;
  }

  /**
   * Returns the border property
   *
   * @return border property
   */
  public String getBorder() {
    return m_border;
  }

  /**
   * Sets the border property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBorder(String value) {
    this.m_border = value;
    return this;
  }

  /**
   * Returns the padding property
   *
   * @return padding property
   */
  public String getPadding() {
    return m_padding;
  }

  /**
   * Sets the padding property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setPadding(String value) {
    this.m_padding = value;
    return this;
  }

  /**
   * Returns the margin property
   *
   * @return margin property
   */
  public String getMargin() {
    return m_margin;
  }

  /**
   * Sets the margin property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setMargin(String value) {
    this.m_margin = value;
    return this;
  }

  /**
   * Returns the background property
   *
   * @return background property
   */
  public String getBackground() {
    return m_background;
  }

  /**
   * Sets the background property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setBackground(String value) {
    this.m_background = value;
    return this;
  }

  /**
   * Returns the color property
   *
   * @return color property
   */
  public String getColor() {
    return m_color;
  }

  /**
   * Sets the color property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setColor(String value) {
    this.m_color = value;
    return this;
  }

  /**
   * Returns the font property
   *
   * @return font property
   */
  public String getFont() {
    return m_font;
  }

  /**
   * Sets the font property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setFont(String value) {
    this.m_font = value;
    return this;
  }

  /**
   * Returns the overflow property
   *
   * @return overflow property
   */
  public String getOverflow() {
    return m_overflow;
  }

  /**
   * Sets the overflow property
   *
   * @param value the value to be set
   */
  public HtmlStyleRule setOverflow(String value) {
    this.m_overflow = value;
    return this;
  }

  /**
   * Holds no resources, so there is nothing to release.
   */
  public void destroy() {
  }
}
