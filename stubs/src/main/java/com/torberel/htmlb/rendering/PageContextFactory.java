package com.torberel.htmlb.rendering;

import com.torberel.htmlb.Component;
import com.torberel.htmlb.Document;
import com.torberel.htmlb.DropdownListBox;
import com.torberel.htmlb.event.Event;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.servlet.jsp.JspWriter;

/**
 * Stand-in for the HTMLB page context factory. A request carries an HTMLB event in the parameters
 * htmlbevt_name (the action, e.g. onSelect) and htmlbevt_id (the component id); a control's state
 * is the parameter named by its id.
 */
public class PageContextFactory {
    public static IPageContext createPageContext(IPortalComponentRequest request) {
        return new PageContext(request, null);
    }

    public static IPageContext createPageContext(IPortalComponentRequest request, IPortalComponentResponse response) {
        return new PageContext(request, response);
    }

    private static class PageContext implements IPageContext {
        private final IPortalComponentRequest request;
        private final IPortalComponentResponse response;
        private JspWriter writer;
        private Document document;
        private final Map ids = new IdentityHashMap();

        PageContext(IPortalComponentRequest request, IPortalComponentResponse response) {
            this.request = request;
            this.response = response;
        }

        /**
         * The title is ignored in this stub, unlike the library, which gives the new document that
         * title.
         */
        public Document createDocument(String title) {
            document = new Document();
            return document;
        }

        public Document getDocument() {
            return document;
        }

        public Event getCurrentEvent() {
            String action = request.getParameter("htmlbevt_name");
            return action == null ? null : new Event(action, request.getParameter("htmlbevt_id"));
        }

        /**
         * This stub always answers a new DropdownListBox holding the id's request parameter, or
         * null without it, unlike the library, which restores whatever type of control has that
         * id.
         */
        public Component getComponentForId(String id) {
            String value = id == null ? null : request.getParameter(id);
            return value == null ? null : new DropdownListBox(id, value);
        }

        public String getParamIdForComponent(Component component) {
            String id = component.getId();
            if (id != null && id.length() > 0) return id;
            id = (String) ids.get(component);
            if (id == null) ids.put(component, id = "htmlb_" + (ids.size() + 1));
            return id;
        }

        public void setWriter(JspWriter writer) {
            this.writer = writer;
        }

        public void render(Component component) {
            String html = component.renderAsString(this);
            try {
                if (writer != null) writer.write(html);
                else response.write(html);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
    }
}
