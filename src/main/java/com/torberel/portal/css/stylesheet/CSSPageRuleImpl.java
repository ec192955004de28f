/*
 * Page rule whose declarations come from CSSRuleDeclarationHandler, plus a selector string stored
 * as given. It serializes through the owner sheet. setCssText throws
 * CurrentlyNotSupportedException, and parse returns without doing anything.
 */
package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRule;

public class CSSPageRuleImpl extends CSSRuleDeclarationHandler implements ICSSPageRule
{
    
    CSSPageRuleImpl()
    {
	
    }
    
    
    
    public short getType()
    {
	return CSSRule.PAGE_RULE;
    }
    
    public String getCssText()
    {
	return getOwnerStyleSheet().getSerializer().accept((ICSSPageRule)this);
    }
    
    public void setCssText(String cssText)
    {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    

    public void setSelectorText(String selectorText)
    {
	// Null is stored as is; no empty-string replacement happens here.
	this.selectorText = selectorText;
    }
    
    public String getSelectorText()
    {
	return selectorText;
    }
    
    

    public void parse(String ruleText)
    {
        return;
    }
    
    
    
    
    private String selectorText = ICssConstants.EMPTY_STRING;
}
