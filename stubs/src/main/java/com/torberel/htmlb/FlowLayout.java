package com.torberel.htmlb;

import com.torberel.htmlb.rendering.IPageContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HTMLB flow layout: renders its components and raw texts one after another.
 */
public class FlowLayout extends Component {
    private final List items = new ArrayList();

    public FlowLayout() {
        super(null);
    }

    public void addComponent(Component component) {
        items.add(component);
    }

    public void addRawText(String text) {
        items.add(text);
    }

    public void render(StringBuffer out, IPageContext context) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Component) ((Component) item).render(out, context);
            else out.append(item);
        }
    }
}
