package com.torberel.portal.design;

/**
 * @see com.torberel.portal.design.LinkableGenericDesignParameter#LinkableGenericDesignParameter
 */
public abstract class CssDeclaration extends LinkableGenericDesignParameter {



    /**
     * Items for parameter specification.
     */
    private String property = new String();
    /**
     * Never null: the setter replaces null with an empty string.
     */
    private String value = new String();
    private boolean important = false;


    /**
     * Constructs a CssDeclaration object with the given ID for the given
     * browser descriptor.
     * 
     * @param    browser                   the browser descriptor that this parameter 
     *                                     belongs to
     * @param    id                        the ID of this database entry
     * @param    cssProperty               the property to be set by the
     *                                     this parameter
     * @precondition
     */
    public CssDeclaration(IBrowserDescriptor browser, String id, String cssProperty) {
        // The property is validated only after the super constructor has run, so an invalid
        // property still fails construction.
        super(browser, id);
        // Goes through the private final helper, so a subclass override of setCssProperty cannot
        // change what the constructor does.
        setCssProperty0(cssProperty);
    }


    /**
     * Sets the property of this parameter.
     * 
     * @param    property                  the new property to be set
     * @precondition
     */
    public void setCssProperty(String property) {
        setCssProperty0(property);
    }


    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationContainer#getCssProperty
     */
    public String getCssProperty() {
        return property;
    }


    /**
     * Sets the value of this parameter.
     * Note: if cssValue is null it will be replaced by an
     * empty string "".
     * 
     * @param    cssValue                  the new value to be set
     * @precondition
     */
    public void setCssValue(String cssValue) {
        // Callers can rely on getCssValue never returning null.
        if (cssValue == null)
            cssValue = new String();

		// The value is stored as given, without trimming, unlike the property.
		this.value = cssValue;
    }


    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationContainer#getCssValue
     */
    public String getCssValue() {
        return value;
    }
    


	/**
	 * @see com.torberel.portal.design.IPortalCssDeclarationContainer#setImportant
	 */
	public void setImportant(boolean important) {
        this.important = important;
	}

    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationContainer#isImportant
     */
    public boolean isImportant() {
        return important;
    }


    /**
     * This is a hook which is called before the value of this CSS declaration is 
     * is set. Default implementation is empty.
     */
	protected void importantFlagCheck(String cssValue) {
		// NOP
	}


    /**
     * Private helper for setting the css property, that is used both by the 
     * constructor and the setCssProperty method.
     */
    private final void setCssProperty0(String property) {
        // Null, empty and whitespace-only properties are rejected; for example "  " fails here.
        if (property == null || property.trim().length() == 0)
            throw new PortalDesignException(
                "Invalid css property received: \"" + property + "\".");

        // Stored trimmed, so " color " becomes "color".
        this.property = property.trim();
    }

}
