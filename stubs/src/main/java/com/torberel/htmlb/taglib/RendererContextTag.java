package com.torberel.htmlb.taglib;

import com.torberel.htmlb.rendering.IPageContext;
import com.torberel.htmlb.rendering.PageContextFactory;
import com.torberel.portal.prt.component.IPortalComponentRequest;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Stand-in for the HTMLB tag that opens a rendering context, writing to the page, for the tags
 * inside it.
 */
public class RendererContextTag extends BodyTagSupport {
    private IPageContext rendererContext;

    public int doStartTag() {
        IPortalComponentRequest request =
            (IPortalComponentRequest) pageContext.getAttribute("javax.servlet.jsp.jspRequest");
        rendererContext = PageContextFactory.createPageContext(request);
        rendererContext.setWriter(pageContext.getOut());
        rendererContext.createDocument("");
        return EVAL_BODY_INCLUDE;
    }

    /** The rendering context of the nearest enclosing renderer context tag. */
    public static IPageContext getTagRendererContext(Tag tag, PageContext pageContext) {
        RendererContextTag outer = (RendererContextTag) findAncestorWithClass(tag, RendererContextTag.class);
        return outer == null ? null : outer.rendererContext;
    }
}
