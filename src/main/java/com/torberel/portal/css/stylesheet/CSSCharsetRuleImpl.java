/*
 * Keeps the encoding name of a CSS charset rule. The constructors route through setEncoding, which
 * turns null into an empty string. setCssText pulls the encoding out of rule text. getCssText and
 * toString pass the rule to the owner style sheet's serializer, so producing text needs an owner
 * sheet.
 */
package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRule;

public class CSSCharsetRuleImpl extends CSSRuleImpl implements ICSSCharsetRule
{
    
    CSSCharsetRuleImpl()
    {
	this(null);
    }
    
    
    CSSCharsetRuleImpl( String encoding )
    {
	setEncoding(encoding);
    }
    
    

    /**
     * Called from both constructors; being final, subclasses cannot change what construction does.
     */
    public final void setEncoding (String encoding)
    {
	if(encoding == null)
	    encoding = new String();
	this.encoding = encoding;
    }
    
    
    public String getEncoding()
    {
	return encoding;
    }
    

    
    public short getType()
    {
	return CSSRule.CHARSET_RULE;
    }
    
    
    public String getCssText()
    {
	return getOwnerStyleSheet().getSerializer().accept((ICSSCharsetRule)this);
    }
    
    public void setCssText(String cssText)
    {
	// The text must contain exactly one kind of quote, single or double, and neither none nor
	// both.
	boolean delimIsQuotationMark = containsPattern("\"", cssText);
	boolean delimIsSingleQuote   = containsPattern("'", cssText);
	if( (delimIsQuotationMark == false) && (delimIsSingleQuote == false) )
	    throw new StyleSheetException((short)0, "Text \""+cssText+"\" seems to contains no valid encoding.");
	if( (delimIsQuotationMark == true) && (delimIsSingleQuote == true) )
	    throw new StyleSheetException((short)0, "Text \""+cssText+"\" contains both, single and double quotation mark. Can't parse.");
	
	String delim;
	if(delimIsQuotationMark == true) delim = "\"";
	else delim = "'";
	// The encoding is whatever lies between the first and last quote: for @charset "utf-8"; the
	// quotes sit at 9 and 15, giving substring(10, 15) = utf-8.
	int firstDelim = cssText.indexOf(delim);
	int lastDelim = cssText.lastIndexOf(delim);
	// A lone quote makes first and last equal, so the text is rejected; the @charset keyword
	// itself is not checked.
	if( (lastDelim > firstDelim) && (firstDelim > -1) )
	{
	    encoding = cssText.substring(firstDelim + 1, lastDelim );
	}
	else throw new StyleSheetException((short)0, "Unable to parse text \""+cssText+"\" as valid charset rule.");
    }
    
    public String toString()
    {
	return getCssText();
    }
    
    
    
    private String encoding;
}
