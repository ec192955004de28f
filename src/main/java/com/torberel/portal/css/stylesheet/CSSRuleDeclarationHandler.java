/*
 * Base for rules that own a style declaration. The declaration is absent until
 * initializeDeclarationHandler creates it from the owner sheet and makes this rule its parent.
 * getStyle and getStyleDeclaration both return that same object.
 */
package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSStyleDeclaration;

public abstract class CSSRuleDeclarationHandler extends CSSRuleImpl implements ICSSRuleWithDeclarations
{
    CSSRuleDeclarationHandler ()
    {
	
    }
    
    public CSSStyleDeclaration getStyle()
    {
	return styleDeclaration;
    }
    
    
    public ICSSStyleDeclaration getStyleDeclaration()
    {
	return styleDeclaration;
    }
    
    
    
    
    final void initializeDeclarationHandler()
    {
	// Calling again replaces the declaration with a fresh, empty one from the owner sheet.
	checkModificationAllowed();
	styleDeclaration = getOwnerStyleSheet().createCssStyleDeclaration();
	styleDeclaration.setParentElement( this );
    }
    
    
    
    
    private ICSSStyleDeclaration styleDeclaration;
}
