/*
 * Import rule holding an href string and its own media list. Only setHref changes state.
 * getCssText serializes through the owner sheet, while parse, setCssText and getStyleSheet throw
 * CurrentlyNotSupportedException.
 */
package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

public class CSSImportRuleImpl extends CSSRuleImpl implements ICSSImportRule
{
    
    CSSImportRuleImpl()
    {
	
    }
    
    
    
    public String getHref() {
	return href;
    }
    
    /**
     * Returns the rule's own list instance, so changes made to it apply to this rule directly.
     */
    public MediaList getMedia() {
	return media;
    }
    
    
    public CSSStyleSheet getStyleSheet() {
	throw new CurrentlyNotSupportedException("This method is not supported by this implementation.");
    }
    
    public void parse(String ruleText) {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    public String getCssText() {
	return getOwnerStyleSheet().getSerializer().accept((ICSSImportRule)this);
    }
    
    
    public short getType() {
	return CSSRule.IMPORT_RULE;
    }
    
    public void setCssText(String cssText) {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    /**
     * Stores href exactly as given, null included, with no syntax check.
     */
    public void setHref(String href){
	this.href = href;
    }
    
    
    
    
    
    private String href = ICssConstants.EMPTY_STRING;
    /**
     * Each rule creates its own MediaListImpl when constructed.
     */
    private MediaList media = new MediaListImpl();
    
    
}
