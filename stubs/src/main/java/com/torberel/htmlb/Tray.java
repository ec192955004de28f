package com.torberel.htmlb;

import com.torberel.htmlb.enums.TrayDesign;
import com.torberel.htmlb.hovermenu.HoverMenu;
import com.torberel.htmlb.rendering.IPageContext;

/**
 * Stand-in for the HTMLB tray: a titled, collapsible box with an optional hover menu around raw
 * HTML content.
 */
public class Tray extends Component {
    private String title = "";
    private String width;
    private String accessibilityDescription;
    private String onClientToggle;
    private boolean collapsed;
    private boolean collapsible = true;
    private boolean hasContentPadding = true;
    private TrayDesign design = TrayDesign.BORDER;
    private HoverMenu hoverMenu;
    private final StringBuffer content = new StringBuffer();

    public Tray() {
        super(null);
    }

    public void setTitle(String title) { this.title = title; }
    public void setWidth(String width) { this.width = width; }
    public void setAccessibilityDescription(String d) { this.accessibilityDescription = d; }
    public void setOnClientToggle(String script) { this.onClientToggle = script; }
    public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }
    public void setCollapsible(boolean collapsible) { this.collapsible = collapsible; }
    public void setHasContentPadding(boolean padding) { this.hasContentPadding = padding; }
    public void setDesignExt(TrayDesign design) { this.design = design; }
    public void setHoverMenu(HoverMenu menu) { this.hoverMenu = menu; }
    public HoverMenu getHoverMenu() { return hoverMenu; }

    public void addRawText(String text) {
        content.append(text);
    }

    public void render(StringBuffer out, IPageContext context) {
        String id = context.getParamIdForComponent(this);
        out.append("<div class=\"urTray urTray").append(design).append("\" id=\"").append(id).append('"');
        if (width != null) out.append(" style=\"width:").append(width).append('"');
        if (accessibilityDescription != null) out.append(" title=\"").append(encode(accessibilityDescription)).append('"');
        out.append("><div class=\"urTrayHd\">");
        if (collapsible) {
            out.append("<a class=\"urTrayExp\" href=\"#\" onclick=\"");
            if (onClientToggle != null) out.append(onClientToggle);
            out.append(";return false;\">").append(collapsed ? "+" : "-").append("</a>");
        }
        out.append("<span class=\"urTrayTtl\">").append(encode(title)).append("</span>");
        if (hoverMenu != null) hoverMenu.render(out, context);
        out.append("</div><div class=\"urTrayCnt").append(hasContentPadding ? " urTrayPad" : "").append('"');
        if (collapsed) out.append(" style=\"display:none\"");
        out.append('>').append(content).append("</div></div>");
    }
}
