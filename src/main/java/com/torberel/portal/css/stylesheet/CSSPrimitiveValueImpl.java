/*
 * Primitive CSS value kept only as raw text. setCssText stores the string, and getCssText,
 * getValue and toString return it unchanged. Typed access is not offered: getPrimitiveType reports
 * CSS_UNKNOWN and each typed getter or setter throws CurrentlyNotSupportedException. The two
 * setters call checkModificationAllowed before throwing.
 */
package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.Counter;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.Rect;

public class CSSPrimitiveValueImpl extends StyleSheetElementImpl implements ICSSPrimitiveValue
{
    
    CSSPrimitiveValueImpl()
    {
	
    }
    
    
    public String getCssText()
    {
	return value;
    }
    
    
    public final void setCssText(String cssText)
    {
	checkModificationAllowed();
	// Null becomes an empty string; until the first call, though, the value is still null and the
	// getters return null.
	if(cssText != null)
	    value = cssText;
	else
	    value = new String();
    }
    
    
    public short getValueType()
    {
	return CSSValue.CSS_PRIMITIVE_VALUE;
    }
    
    
    /**
     * Both type getters report CSS_PRIMITIVE_VALUE.
     */
    public short getCssValueType()
    {
	return getValueType();
    }
    
    
    public Counter getCounterValue()
    {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    public float getFloatValue(short unitType)
    {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    /**
     * No unit or type detection is done on the stored text.
     */
    public short getPrimitiveType()
    {
	return CSSPrimitiveValue.CSS_UNKNOWN;
    }
    
    
    public Rect getRectValue()
    {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    public RGBColor getRGBColorValue()
    {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    public String getStringValue()
    {
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    public void setFloatValue(short unitType, float value)
    {
	checkModificationAllowed();
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    public void setStringValue(short stringType, String value)
    {
	checkModificationAllowed();
	throw new CurrentlyNotSupportedException("This method is currently not supported.");
    }
    
    
    public String getValue()
    {
	return value;
    }
    
    
    public String toString()
    {
	return getCssText();
    }
    
    
    
    /**
     * Set only through setCssText.
     */
    private String value = null;

}
