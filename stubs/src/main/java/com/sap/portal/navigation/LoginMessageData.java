package com.sap.portal.navigation;

/**
 * Stand-in for one login message of the portal's login message service: the component that
 * shows it, its window size, id and title.
 */
public class LoginMessageData {
    private final String messageId;
    private final String messageTitle;
    private final String messageComponent;
    private final String componentWidth;
    private final String componentHeight;

    public LoginMessageData(String messageId, String messageTitle, String messageComponent,
            String componentWidth, String componentHeight) {
        this.messageId = messageId;
        this.messageTitle = messageTitle;
        this.messageComponent = messageComponent;
        this.componentWidth = componentWidth;
        this.componentHeight = componentHeight;
    }

    public String getMessageId() { return messageId; }
    public String getMessageTitle() { return messageTitle; }
    public String getMessageComponent() { return messageComponent; }
    public String getComponentWidth() { return componentWidth; }
    public String getComponentHeight() { return componentHeight; }
}
