package com.torberel.portal.design.designpart;

import com.torberel.portal.design.CssDeclaration;
import com.torberel.portal.design.IPortalCssDeclarationItem;

/**
 * Implementation of IPortalCssDeclarationItem.
 * Represents a simple css declaration.
 * e.g. : font-family: Arial, Helvetia, sans-serif;
 */
public class CssDeclarationItem extends CssDeclaration implements IPortalCssDeclarationItem{

    /* designpart that is marked as modified on every change */
    private final DesignPart designpart;

    /** 
     * Creates a new css declaration attached to a specific designpart.
     *
     */
    public CssDeclarationItem(String designId, DesignPart designpart, String cssProperty, String value) {
        // The parent gets null for its first argument; the value is set through the overriding
        // setter below so the null check and important-flag handling apply.
        super(null, designId, cssProperty);
        setCssValue(value);
        // Assigned after setCssValue, so the initial value does not mark any designpart modified.
        this.designpart = designpart;
    }

    /**
     * The type of the design parameter.
     */
    public final short getType(){
    	return PORTAL_CSS_DECLARATION_ITEM;
    }
    
    public void setCssProperty(String cssProperty) {
        super.setCssProperty(cssProperty);
        this.setModified();
    }
    
    /**
     * Sets the css declaration part of the parameter. E.g. "12px Tahoma, Arial, Helvetia, sans-serif"
     */
    public final void setCssValue(String value){
    	// Null is rejected before the important-flag check and before the parent stores anything.
    	if(value == null){
		    throw new IllegalArgumentException("Invalid css value received: \"" + value + "\".");
		}
        importantFlagCheck(value);
        super.setCssValue(value);
        this.setModified();
    }
    
    
    public void setImportant(boolean important){
    	super.setImportant(important);
    	this.setModified();
    }
    
    
    /**
     * A null designpart is allowed; changes then mark nothing.
     */
    private void setModified() {
        if(designpart != null) {
            designpart.setModified();    
        }
    }
   
     
}
