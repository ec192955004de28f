/*
 * Each call reads the service profile again. getLoginPopupMessages builds one message per "popup."
 * property by splitting its value on "|" into four fields, and isPopupMessagesExist only asks
 * whether that list is empty.
 */
package com.sap.portal.navigation.loginmessageservice;

import com.sap.portal.navigation.ILoginMessagesAdminService;
import com.sap.portal.navigation.LoginMessageData;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the navigation's login message service (another portal application, key
 * "com.sap.portal.navigation.loginmessageservice.messageservice"). Its service profile holds the
 * messages: "popup.&lt;id&gt;" = "&lt;title&gt;|&lt;component&gt;|&lt;width&gt;|&lt;height&gt;" for each pop-up
 * message, "ServiceContainer" (the iView that shows the regular messages, which exist when it is
 * set) and "RegularWidth"/"RegularHeight" for its window.
 */
public class MessageService implements ILoginMessagesAdminService {
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.navigation.loginmessageservice.messageservice"; }

    public boolean isRegMessagesExist(Hashtable environment) {
        String container = context.getServiceProfile().getProperty("ServiceContainer");
        return container != null && container.length() > 0;
    }

    public boolean isPopupMessagesExist() {
        return !getLoginPopupMessages().isEmpty();
    }

    public List getLoginPopupMessages() {
        List messages = new ArrayList();
        for (Enumeration names = context.getServiceProfile().getProperties(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (name.startsWith("popup.")) {
                String[] f = context.getServiceProfile().getProperty(name).split("\\|", -1);
                messages.add(new LoginMessageData(name.substring("popup.".length()), f[0], f[1], f[2], f[3]));
            }
        }
        return messages;
    }

    public String getRegLoginMessagesWidth() { return context.getServiceProfile().getProperty("RegularWidth"); }
    public String getRegLoginMessagesHeight() { return context.getServiceProfile().getProperty("RegularHeight"); }
}
