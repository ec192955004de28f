package com.torberel.portal.prt.util.html;

public class HtmlSubmitInput extends HtmlInput {

    /**
     * Constructor.
     * Sets HtmlInput.InputType.SUBMIT
     */
    public HtmlSubmitInput() {
        super();
        setType(HtmlInput.InputType.SUBMIT);
    }

    /**
     * Implementation of abstract method.
     * No specific properties for submit buttons.
     * @return empty string.
     */
    public String getSpecificProperties() {
        // Empty, not null, so submit buttons add no extra attributes.
        return ("");
    }
}
