package com.torberel.portal.design;

import java.util.HashSet;
import java.util.Set;

/**
 * instances of this class represents a CSS property that is
 * associated with an image.
 */
public final class ImageCssProperty extends CssProperty {
    
    /** 
     * CSS property "background-image".
     */
    public static final ImageCssProperty BACKGROUND_IMAGE = new ImageCssProperty("background-image");
    
    /** 
     * CSS property "list-style-image".
     */
    public static final ImageCssProperty LIST_STYLE_IMAGE = new ImageCssProperty("list-style-image");
    
    /**
     * @see CssProperty
     * @param cssText
     */
    protected ImageCssProperty(String cssText) {
		// The CSS text is passed on unchanged, so the constant's text must be the exact CSS
		// property name.
		super(cssText);
	}
    
    /**
     * Returns all CSS properties that are associated with an image.
     * @return the image CSS properties.
     */
    public static final ImageCssProperty[] getImageCssProperties() {
        // A set is used so that a property listed twice by getAllCssProperties still appears only
        // once in the result; the order of the returned array is therefore not defined.
        Set resultSet = new HashSet();
        CssProperty[] properties = CssProperty.getAllCssProperties();
        int i = properties.length;
        // Walks the array from the end down to index 0; an empty array yields an empty result, not
        // null.
        while (--i >= 0) {
            if (properties[i] instanceof ImageCssProperty) {
                resultSet.add(properties[i]);
            }
        }
        // Typed array sized to the set, so the result is exactly as long as the number of image
        // properties found.
        return (ImageCssProperty[]) resultSet.toArray(new ImageCssProperty[resultSet.size()]);        
    }
    
    /**
     * Determines whether the passed CSS property is an instance
     * of <code>ImageCssProperty</code>.
     * @param cssProperty to be checked.
     * @return true, if the passed CSS property is an instance of
     * <code>ImageCssProperty</code>, otherwise false.
     */
    public static final boolean isImageCssProperty(CssProperty cssProperty) {
        // Also false for null, since instanceof never matches null.
        return cssProperty instanceof ImageCssProperty;
    }
}
