/*
 * Strong tag container; rendering and identification are fully inherited.
 */
package com.torberel.portal.prt.util.html;

public class HtmlStrong extends HtmlContainerIdentifiable {

    /** 
     * Constructor.
     */
    public HtmlStrong() {
        super();
        setTag("strong");
    }

}
