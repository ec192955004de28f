/*
 * Selector held as plain text. setCssText stores it, replacing null with
 * ICssConstants.EMPTY_STRING, and getCssText returns it unchanged, with no parsing or validation.
 */
package com.torberel.portal.css.stylesheet;

public class CSSSelectorImpl extends StyleSheetElementImpl implements ICSSSelector
{
    CSSSelectorImpl()
    {
	
    }
    
    
    public void setCssText(String selectorText)
    {
	if(selectorText == null)
	    this.selectorText = ICssConstants.EMPTY_STRING;
	else
	    this.selectorText = selectorText;
        
    }
    
    
    public String getCssText()
    {
	return selectorText;
    }
    
    
    
    
    private String selectorText = ICssConstants.EMPTY_STRING;
}
