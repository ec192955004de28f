package com.torberel.htmlb.hovermenu;

import com.torberel.htmlb.Component;
import com.torberel.htmlb.rendering.IPageContext;

/**
 * Stand-in for one HTMLB hover menu item.
 */
public class HoverMenuItem extends Component {
    private final String text;
    private String clientSideScript = "";

    public HoverMenuItem(String id, String text) {
        super(id);
        this.text = text;
    }

    public void setClientSideScript(String script) {
        this.clientSideScript = script;
    }

    public void render(StringBuffer out, IPageContext context) {
        out.append("<li><a href=\"#\" onclick=\"").append(clientSideScript.replace("\"", "&quot;"))
           .append("return false;\">").append(encode(text)).append("</a></li>");
    }
}
