package com.torberel.htmlb.hovermenu;

import com.torberel.htmlb.Component;
import com.torberel.htmlb.rendering.IPageContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HTMLB hover menu: a list of items, each running its client-side script.
 */
public class HoverMenu extends Component {
    private final List items = new ArrayList();
    private boolean requiresForm = true;

    public HoverMenu(String id) {
        super(id);
    }

    public void setRequiresForm(boolean requiresForm) {
        this.requiresForm = requiresForm;
    }

    public void addMenuItem(HoverMenuItem item) {
        items.add(item);
    }

    public void render(StringBuffer out, IPageContext context) {
        out.append("<ul class=\"urHoverMenu\" id=\"").append(context.getParamIdForComponent(this)).append("\">");
        for (int i = 0; i < items.size(); i++) {
            ((HoverMenuItem) items.get(i)).render(out, context);
        }
        out.append("</ul>");
    }
}
