package com.torberel.htmlb.rendering;

import com.torberel.htmlb.Component;
import com.torberel.htmlb.Document;
import com.torberel.htmlb.event.Event;

import javax.servlet.jsp.JspWriter;

/**
 * Stand-in for the HTMLB page context: the document of one request, the event the request
 * carries, and where rendered HTML goes.
 */
public interface IPageContext {
    Document createDocument(String title);

    Document getDocument();

    Event getCurrentEvent();

    Component getComponentForId(String id);

    String getParamIdForComponent(Component component);

    void setWriter(JspWriter writer);

    void render(Component component);
}
