package com.torberel.portal.prt.util.html;

/**
 * Inline span container that carries an id and event handlers.
 */
public class HtmlSpan extends HtmlContainerIdentifiableWithEvents {

    /**
     * Default constructor.
     */
    public HtmlSpan() {
        super();
        setTag("span");
    }

    /**
     * The constructor with the parameters.
     * @param htmlClass the style class
     * @param id the object identifier
     */
    public HtmlSpan(String htmlClass,String id) {
        super();
        setTag("span");
        // Class and id are set after the tag so styles and scripts can address the span.
        this.setClass(htmlClass);
        this.setID(id);
    }

}
