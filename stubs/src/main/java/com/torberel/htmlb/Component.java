package com.torberel.htmlb;

import com.torberel.htmlb.rendering.IPageContext;

/**
 * Stand-in for the HTMLB UI library (com.torberel.htmlb): base of the controls, each of which
 * writes its own HTML.
 */
public abstract class Component {
    private String id;

    protected Component(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public abstract void render(StringBuffer out, IPageContext context);

    public String renderAsString(IPageContext context) {
        StringBuffer out = new StringBuffer();
        render(out, context);
        return out.toString();
    }

    /** Escapes text for HTML the way the library encodes control texts. */
    protected static String encode(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == ',' || c == '-' || c == '_') sb.append(c);
            else sb.append("&#x").append(Integer.toHexString(c)).append(';');
        }
        return sb.toString();
    }
}
