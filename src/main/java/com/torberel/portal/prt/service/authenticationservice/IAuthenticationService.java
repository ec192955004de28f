package com.torberel.portal.prt.service.authenticationservice;

import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.session.IUserContext;

import java.security.Principal;

import javax.ejb.EJBContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

 /**
  * Contract for the portal authentication service, looked up through KEY.
  */
 public interface IAuthenticationService {
    
    /**
     * Service key under which this service is obtained from the service factory or a service
     * context.
     */
    public static final String KEY = "com.sap.portal.runtime.system.authentication.authentication";
    
    /**
     * Checks if the authentication scheme provided by the given
     * principal is sufficient to access the resource given by the
     * particular service call. This method is used by services
     * which check additional access rules of a resource. For
     * example, the iview's additional authentication scheme can be
     * specified in the pcd as OBJECT attribute
     * com.sap.portal.prt.security.service.authentication. The AS
     * scheme evaluation is not done by the PRT code because it
     * should be possible to check here for further conditions such
     * as the privilege to a re/source.
     */
    public boolean isAuthSchemeSufficient(Principal userPrincipal, IPortalComponentContext componentContext);

    /**
     * Returns the iView's jsp URL of the specified component
     * context. This component context should be a special Logon
     * iview defined through the PCD part of the com.sap.portal.
     * prt.security namespace.
     */
    public IPortalComponentContext getLogonIView(IPortalComponentContext componentContext, IPortalComponentRequest request);

    /**
     * Resolves the user tied to a servlet request; the response is passed so the service may write
     * to it, for example cookies or a redirect.
     */
    public IUserContext getLoggedInUser(HttpServletRequest req, HttpServletResponse resp);
    
    /** Generic way to get users. Call this by using the user transaction. 
       @param ejbContext contextProvided by session or message bean.   */
    public IUserContext getUser (EJBContext ejbContext); 
    
}
