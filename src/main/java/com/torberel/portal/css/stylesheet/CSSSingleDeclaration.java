/*
 * One property-value declaration with an important flag. setCssText splits text into name, value
 * and flag, writes the name into the current property object, and asks the owner sheet for a new
 * value object. The object-taking setters adopt the given object and make this declaration its
 * parent. Equality and hashing go by property name ignoring case, so two declarations of one
 * property are equal whatever their values. Every setter calls checkModificationAllowed first.
 */
package com.torberel.portal.css.stylesheet;

public class CSSSingleDeclaration extends CommentHandler implements ICSSSingleDeclaration
{
    
    CSSSingleDeclaration()
    {
	
    }
    
    public void setProperty( String cssProperty )
    {
	checkModificationAllowed();
	// Updates the existing property object in place, so one must already be set; setValue(String)
	// and setCssText likewise write into objects already held.
	getPropertyObject().setProperty(cssProperty);
    }
    
    
    public void setProperty( ICSSProperty cssProperty )
    {
	checkModificationAllowed();
	cssProperty.setParentElement( this );
	this.cssProperty = cssProperty;
    }
    
    
    public void setValue( String cssValue )
    {
	checkModificationAllowed();
	this.cssValue.setCssText( cssValue );
    }
    
    
    public void setValue( ICSSValue cssValue )
    {
	checkModificationAllowed();
	cssValue.setParentElement( this );
	this.cssValue = cssValue;
    }
    
    public void setIsImportant( boolean isImportant )
    {
	checkModificationAllowed();
	this.isImportant = isImportant;
    }
    
    
    public String getValue()
    {
	return getValueObject().getCssText();
    }
    
    
    public ICSSValue getValueObject()
    {
	return cssValue;
    }
    
    
    public String getProperty()
    {
	return cssProperty.getProperty();
    }
    
    
    public ICSSProperty getPropertyObject()
    {
	return cssProperty;
    }
    
    
    public boolean isImportant()
    {
	return isImportant;
    }
    
    
    public String getCssText()
    {
	return getOwnerStyleSheet().getSerializer().accept((ICSSSingleDeclaration)this);
    }
    
    
    
    /**
     *  Accepts a single declaration as string.
     * "!important" paradigms are allowed.
     */
    public void setCssText(String cssText)
    {
	checkModificationAllowed();
	cssText = cssText.trim();
	// Only one trailing semicolon is dropped before parsing.
	if( cssText.endsWith(";") == true ) 
	    cssText = cssText.substring(0, cssText.length() - 1 );
	
	// Worked example: "color: red !important" has the colon at 5 and the ! at 11, giving property
	// "color", value " red " trimmed to "red", and isImportant true.
	int colonIndex = getIndexOf( ":", cssText );
	int exclamationMarkIndex = getIndexOf("!", cssText );
	
	// A second colon in the text, as in some url values, has already thrown inside getIndexOf.
	if(colonIndex == -1)
	    throw new SyntaxException("No \":\" found within cssText of declaration. ("+cssText+").");
	
	if(exclamationMarkIndex > 0)
	{
	    if(colonIndex > exclamationMarkIndex)
		throw new SyntaxException("Exclamation mark before colon. ("+cssText+").");
	    // Whatever follows the ! must read "important", ignoring case and surrounding spaces;
	    // anything else throws.
	    isImportant = cssText.substring(exclamationMarkIndex + 1).trim().equalsIgnoreCase("important");
	    if ( isImportant() == false )
		throw new SyntaxException("Improper use of exclamation mark. Statement is not important ("+cssText+").");
	}
	else
	{
	    isImportant = false;
	    // With no !, the value runs to the end of the text.
	    exclamationMarkIndex = cssText.length();
	}
	
	ICSSStyleSheet styleSheet = getOwnerStyleSheet();
	cssProperty.setProperty(cssText.substring(0, colonIndex).trim());
	// The value object is replaced by a new one instead of having its text updated.
	cssValue = styleSheet.createCssValue((cssText.substring(colonIndex + 1, exclamationMarkIndex)).trim());

    }
    
    
    /**
     * Returns the single position of pattern, or -1 when it is absent; two or more occurrences
     * throw a SyntaxException.
     */
    private int getIndexOf(String pattern, String cssText)
    {
	if(cssText.indexOf(pattern) == cssText.lastIndexOf(pattern))
	    return cssText.indexOf(pattern);
	else throw new SyntaxException("The text of the declaration contains more than one \""+pattern+"\": "+ cssText);
    }
    
    
    
    public boolean equals( Object otherObject )
    {
	ICSSSingleDeclaration otherSingleDeclaration;
	try
	{
	    otherSingleDeclaration = (ICSSSingleDeclaration)otherObject;
	}
	catch(ClassCastException ex)
	{
	    return false;
	}
	// Only the property names are compared, so the values and the important flag play no part.
	return getProperty().equalsIgnoreCase(otherSingleDeclaration.getProperty());
    }
    
    
    
    public int hashCode()
    {
        // Upper-casing matches equalsIgnoreCase above, so equal declarations share a hash code.
        return getProperty().toUpperCase().hashCode();
    }
    
    
   
    public String toString()
    {
	return getCssText();
    }
    
    
    
    

    
    private ICSSProperty cssProperty;
    private ICSSValue cssValue;
    /**
     * Reset by each setCssText call: true only when the text ends in !important.
     */
    private boolean isImportant = false;
}
