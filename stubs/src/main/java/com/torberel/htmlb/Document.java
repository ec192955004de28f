package com.torberel.htmlb;

import com.torberel.htmlb.rendering.IPageContext;

/**
 * Stand-in for the HTMLB document: the root that a page context renders; it holds a flow of
 * components.
 */
public class Document extends FlowLayout {
    public void render(StringBuffer out, IPageContext context) {
        out.append("<div class=\"htmlbDocument\">");
        super.render(out, context);
        out.append("</div>");
    }
}
