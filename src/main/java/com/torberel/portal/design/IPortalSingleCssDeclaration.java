package com.torberel.portal.design;

/**
 * A CSS declaration is part of a designpart and based on a standard CSS declaration,
 * which can also be used as a fallback.
 * It is a concept to overwrite the standard css property and value of a standard declaration.
 * A simple CSS declaration does not support any parameters.
 * @see IPortalCssDeclaration
 * @see CSS 2 Specification at W3C: "http://www.w3.org/TR/REC-CSS2/" 
 */

public interface IPortalSingleCssDeclaration extends IPortalCssDeclaration {
    
    /**
     * Set the css property.
     * @param propertyName name of the css property.
     */
    void setCssProperty(String propertyName);
    
    /**
     * Return the css property.
     * @return name of the css property.
     */
    String getCssProperty();
    
    /**
     * Set the css value.
     * @param value text of the css value.
     */
    void setCssValue(String value);
    
    /**
     * Return the css value.
     * @return text of the css value.
     */
    String getCssValue();
    
    /**
     * Indicates a high priority for this CSS declaration.
     * @param important if set to true, this css declaration will be used instead of the standard declaration.
     */
    void setImportant(boolean important);
    
    /**
     * Determines whether the css declaration is using a higher priority.
     * @return true, if this css declaration has a higher priority than the standard declaration, otherwise false.
     * @see #setImportant
     */
    boolean isImportant();
}
