package com.torberel.htmlb;

import com.torberel.htmlb.rendering.IPageContext;

/**
 * Stand-in for the HTMLB dropdown list box as a page context restores it from a request: the
 * selected key is the request parameter named by the box's id.
 */
public class DropdownListBox extends Component {
    private final String selection;

    public DropdownListBox(String id, String selection) {
        super(id);
        this.selection = selection;
    }

    public String getSelection() {
        return selection;
    }

    public void render(StringBuffer out, IPageContext context) {
        out.append("<select name=\"").append(getId()).append("\"><option selected value=\"")
           .append(encode(selection)).append("\">").append(encode(selection)).append("</option></select>");
    }
}
