/*
 * Property name of a declaration, never null because setProperty replaces null with an empty
 * string. Equality and hashing both ignore case, so "Color" and "color" compare equal and share a
 * hash code.
 */
package com.torberel.portal.css.stylesheet;

public class CSSPropertyImpl extends StyleSheetElementImpl implements ICSSProperty
{
    
    CSSPropertyImpl()
    {
	this(null);
    }
    
    
    CSSPropertyImpl( String cssProperty )
    {
	setProperty(cssProperty);
    }
    
    
    
    public final void setProperty(String cssProperty)
    {
	if(cssProperty == null)
	    this.cssProperty = new String();
	else
	    this.cssProperty = cssProperty;
    }
    
    
    public String getProperty()
    {
	return cssProperty;
    }
    
    
    public boolean equals( Object otherObject )
    {
	ICSSProperty otherProperty;
	try
	{
	    // Any object that is not an ICSSProperty fails the cast and compares unequal.
	    otherProperty = (ICSSProperty)otherObject;
	}
	catch(ClassCastException ex)
	{
	    return false;
	}
	return cssProperty.equalsIgnoreCase(otherProperty.getProperty());
    }
    
    
    public int hashCode()
    {
        // Upper-casing before hashing mirrors equalsIgnoreCase, keeping hashCode consistent with
        // equals.
        return getProperty().toUpperCase().hashCode();
    }
    
    
    
    public String toString()
    {
	return getProperty();
    }
    
    
    
    private String cssProperty;
}
