package com.sap.portal.useragent;

import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.useragent.IUserAgent;
import com.torberel.portal.useragent.IUserAgentService;

/**
 * Stand-in for the portal's user agent service (another portal application, key
 * "com.sap.portal.useragent.useragent"): tells the browser family from the User-Agent header,
 * "MSIE" for Internet Explorer ("MSIE" or "Trident"), "Netscape" for Netscape, else "Mozilla".
 */
public class UserAgentService implements IService, IUserAgentService {
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.useragent.useragent"; }

    public IUserAgent getUserAgent(String header) {
        final String type = header.contains("MSIE") || header.contains("Trident") ? "MSIE"
            : header.contains("Netscape") ? "Netscape" : "Mozilla";
        return new IUserAgent() {
            public String getType() {
                return type;
            }
        };
    }
}
