/*
 * Media rule holding a media list and a nested list of style rules kept by a CSSRuleHandlerImpl.
 * Text insertion asks the owner sheet for a new style rule and parses the text into it. It then
 * passes that rule to the object overload, which checks the type before delegating to the handler.
 * Every mutating method calls checkModificationAllowed first, and text output goes through the
 * owner sheet's serializer.
 */
package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.MediaList;

public class CSSMediaRuleImpl extends CSSRuleImpl implements ICSSMediaRule
{
    CSSMediaRuleImpl()
    {
	
    }
    
    
    public short getType()
    {
	return CSSRule.MEDIA_RULE;
    }
    
    
    public String getCssText()
    {
	return getOwnerStyleSheet().getSerializer().accept((ICSSMediaRule)this);
    }
    
    
    public void setCssText(String cssText)
    {
	checkModificationAllowed();
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    public MediaList getMedia()
    {
	return media;
    }
    
    
    public CSSRuleList getCssRules()
    {
	return ruleHandler.getCssRules();
    }
    
    
    public void deleteRule(int index)
    {
	checkModificationAllowed();
	ruleHandler.deleteRule(index);
    }
    
    
    public int insertRule(String rule, int index)
    {
	checkModificationAllowed();
	ICSSStyleRule styleRule = getOwnerStyleSheet().createStyleRule();
	try
	{ styleRule.setCssText(rule); }
	catch(SyntaxException ex)
	{
	    // Any parse failure, an at-rule included, is rethrown as a SyntaxException that names the
	    // offending text.
	    throw new SyntaxException("Style rule could not be parsed ("+rule+"). (If this rule is an at-statement: at-statements are not allowed here.)");
	}
	return insertRule(styleRule, index);
    }
    
    
    public int insertRule(ICSSStyleRule rule, int index)
    {
	checkModificationAllowed();
	// Rules reaching this overload directly are checked too; only STYLE_RULE passes.
	if(rule.getType() != CSSRule.STYLE_RULE)
	    throw new StyleSheetException(StyleSheetException.HIERARCHY_REQUEST_ERR, "There are only style rules allowed within at-media statements.");
	return ruleHandler.insertRule(rule, index);
    }
    
    
    public String toString()
    {
	return getCssText();
    }
    
    
    /**
     * Created during field initialization with the owner sheet returned at that moment; the
     * handler keeps that reference.
     */
    private ICSSRuleHandler ruleHandler = new CSSRuleHandlerImpl(getOwnerStyleSheet());
    private MediaList media = new MediaListImpl();
}
