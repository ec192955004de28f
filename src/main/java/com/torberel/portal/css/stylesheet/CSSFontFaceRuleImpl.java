/*
 * Font-face rule whose declarations come from CSSRuleDeclarationHandler. It reports
 * FONT_FACE_RULE, serializes through the owner sheet, and throws CurrentlyNotSupportedException
 * from setCssText.
 */
package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRule;

public class CSSFontFaceRuleImpl extends CSSRuleDeclarationHandler implements ICSSFontFaceRule
{
    CSSFontFaceRuleImpl()
    {
	
    }
    
    
    public short getType()
    {
	return CSSRule.FONT_FACE_RULE;
    }
    
    public String getCssText()
    {
	return getOwnerStyleSheet().getSerializer().accept((ICSSFontFaceRule)this);
    }
    
    public void setCssText(String cssText)
    {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
}
