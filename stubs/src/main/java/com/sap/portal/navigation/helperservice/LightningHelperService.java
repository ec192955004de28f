package com.sap.portal.navigation.helperservice;

import com.sap.security.api.IUser;
import com.torberel.portal.navigation.ILightningHelperService;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.session.IUserContext;

import javax.ejb.SessionContext;

/**
 * Stand-in for the navigation's lightning helper service (another portal application, key
 * "com.sap.portal.navigation.helperservice.LightningHelperService"): every user works with the one
 * framework page its service profile names in "frameworkPage", whose attributes are the profile's
 * "attribute.&lt;name&gt;" values. No EJB session carries a user.
 */
public class LightningHelperService implements ILightningHelperService {
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return KEY; }

    public IUserContext getUser(SessionContext sessionContext) { return null; }

    public String[] getFrameworkPageAttributesValues(String[] attributeNames, String frameworkPageURL, IUser user) {
        String[] values = new String[attributeNames.length];
        for (int i = 0; i < attributeNames.length; i++) {
            values[i] = context.getServiceProfile().getProperty("attribute." + attributeNames[i]);
        }
        return values;
    }

    public String[] getFrameworkPageAttributesValues(String[] attributeNames, IPortalComponentRequest request) {
        return getFrameworkPageAttributesValues(attributeNames, getCurrentFWPageURL(request.getUser(), null, null), request.getUser());
    }

    public String getCurrentFWPageURL(IUserContext userContext, String userAgent, String screenName) {
        return context.getServiceProfile().getProperty("frameworkPage");
    }
}
