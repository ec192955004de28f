/*
 * Adds an X-UA-Compatible response header when the requesting browser is classified as MSIE. The
 * header value comes from a component profile property, with IE=EmulateIE7 kept only when no
 * component context or profile exists. Every lookup, from the user agent service down to the
 * servlet response, is null-checked, and any missing piece skips the header without error.
 */
package com.torberel.portal.navigation;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.useragent.IUserAgent;
import com.torberel.portal.useragent.IUserAgentService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This iView sets compatibility mode property for IE, by adding the X-UA-Compatible header.
 * 
 * The value of the property for setting the compatibility mode is stored in IPortalComponent profile.
 */
public class BrowserDocumentModeiView extends AbstractPortalComponent
{
  //
  // Variable declaration
  //
  private static final String IE_DOCUMENT_COMPATIBILITY_MODE_PROP = "com.sap.portal.framework.IEDocumentCompatibilityMode"; 
  private static final String X_UA_COMPATIBLE = "X-UA-Compatible";
  private static final String USER_AGENT = "User-Agent";
  private static final String EMULATEIE7 = "IE=EmulateIE7";
  static PPLogger mm_logger = new PPLogger("/Server", "com.sap.portal.navigation");

  /**
   * Adds the X-UA-Compatible header for Internet Explorer clients.
   *
   * @param request the portal component request
   * @param response the portal component response
   */
	public void doContent(IPortalComponentRequest request, IPortalComponentResponse response)
	{
	  if (mm_logger.beTraced(TracingConsts.DEBUG))
	    mm_logger.trace(TracingConsts.DEBUG, "BrowserDocumentModeiView.doContent", "Start doContent ");
	  
    // The default survives only if the context or profile is null; otherwise the profile's value
    // replaces it, even when that value is null.
    String compatiblityMode = EMULATEIE7;
    IPortalComponentContext context = request.getComponentContext();
    if(context != null) 
    {
      IPortalComponentProfile profile = context.getProfile();
      if (profile != null)
        compatiblityMode = profile.getProperty(IE_DOCUMENT_COMPATIBILITY_MODE_PROP);
    }
    
    // A null or empty mode means no header at all, so leaving the profile property empty turns the
    // header off.
    if(compatiblityMode != null && !("".equals(compatiblityMode)))
    {
      //If user agent is IE, add the compatibility mode:
      IUserAgentService userAgentService = (IUserAgentService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.useragent.useragent");
      if(userAgentService != null)
      {
        HttpServletRequest httpRequest = request.getServletRequest();
        if(httpRequest != null)
        {
          String userAgent = httpRequest.getHeader(USER_AGENT);
          if(userAgent != null)
          {
            // The service parses the raw User-Agent string; only an agent whose type equals
            // exactly "MSIE" gets the header.
            IUserAgent agent = userAgentService.getUserAgent(userAgent);
            if(agent != null && "MSIE".equals(agent.getType()))
            {
              HttpServletResponse resp = request.getServletResponse(false);
              if(resp != null)
              {                
                // addHeader appends rather than replaces, so a header of the same name already set
                // for this response would be sent twice.
                resp.addHeader(X_UA_COMPATIBLE, compatiblityMode);
                
                // Traces the value actually sent, and only when debug tracing is enabled.
                if (mm_logger.beTraced(TracingConsts.DEBUG))
                  mm_logger.trace(TracingConsts.DEBUG, "BrowserDocumentModeiView.doContent",
                      "Add X-UA-Compatible header with value: "
                          + compatiblityMode);
              }
            }
          }
        }       
      }
    }
	  
    if (mm_logger.beTraced(TracingConsts.DEBUG))
      mm_logger.trace(TracingConsts.DEBUG, "BrowserDocumentModeiView.doContent", "End doContent ");
  }
}
