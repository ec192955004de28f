package com.torberel.htmlb;

import com.torberel.htmlb.enums.MessageType;
import com.torberel.htmlb.rendering.IPageContext;

/**
 * Stand-in for the HTMLB message bar: one message line of a type (info, error, ...).
 */
public class MessageBar extends Component {
    private String messageText = "";
    private MessageType type = MessageType.INFO;
    private boolean encode = true;

    public MessageBar(String id) {
        super(id);
    }

    public void setMessageText(String text) { this.messageText = text; }
    public String getMessageText() { return messageText; }
    public void setMessageTypeExt(MessageType type) { this.type = type; }
    public void setEncode(boolean encode) { this.encode = encode; }

    public void render(StringBuffer out, IPageContext context) {
        out.append("<div class=\"urMsgBar").append(type).append("\"><table><tr><td><span class=\"urMsgBarTxt\">");
        out.append(encode ? encode(messageText) : messageText);
        out.append("</span></td></tr></table></div>");
    }
}
