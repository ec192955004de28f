/*
 * Bridges a servlet request into the portal request cycle. The constructor loads request, response
 * and URL-builder factories from class names in the service config, and binds a URL builder in the
 * PortalRegistry under this connection's name; destroy removes that binding. handleRequest calls
 * the core connection handler's hooks around user management and the request manager's cycle,
 * using workplace properties for encoding, session stickiness and conditional-request settings. If
 * the cycle says to proceed, enrichResponseInformation writes cookies, locale, content type and
 * caching headers before the portal response is flushed.
 */
package com.torberel.portal.prt.connection;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.connection.servlet.IServletConnection;
import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.resource.IPropertiesResource;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.logger.SAPLogger;
import com.torberel.portal.prt.session.IUserContext;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.naming.NamingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletConnection extends UMHandler implements IServletConnection {
    private static final String PROPERTY_ENSURE_SESSION_STICKINESS = "session.ensurestickiness";
    private static final String PROPERTY_RUNTIME_DOUBLEBYTE_SUPPORT = "runtime.doubleByteSupport";
    private static final String PROPERTY_RUNTIME_DOUBLEBYTE_SUPPORT_ENCODING = "runtime.doubleByteSupport.encoding";
    private static final String CACHE_CONTROL_FIELD_10 = "Pragma";
    private static final String CACHE_CONTROL_VALUE_10 = "no-cache";
    private static final String CACHE_CONTROL_FIELD_11 = "Cache-Control";
    private static final String CACHE_CONTROL_VALUE_11 = "no-cache";
    private static final String EXPIRATION_HTTP_11 = "0";
    private static final String EXPIRATION_HTTP_10 = "Thu, 01 Dec 1994 16:00:00 GMT";
    private static final String EXPIRATION_FIELD = "expires";
    private static final String HTTP_10_PROTOCOL = "HTTP/1.0";
    private static final String LAST_MODIFIED_FIELD = "Last-Modified";
    private IConnectionAuthenticator mm_authenticator = null;
    private IServiceContext mm_serviceContext;
    private IPortalResponseFactory mm_responseFactory = null;
    private IPortalRequestFactory mm_requestFactory = null;
    private IPortalURLBuilderFactory mm_urlBuilderFactory = null;
    private IPortalURLBuilder mm_urlBuilder = null;
    /**
     * Forms the registry key "/runtime/urlbuilders/<name>" in both the constructor and destroy, so
     * the two must use the same value.
     */
    private String mm_connectionName;
    private static Location mm_logger = SAPLogger.LOC_CONNECTION;

    /**
     * Each factory class is loaded with the service's class loader and built with its no-argument
     * constructor. Any failure aborts construction with a PortalRuntimeException. A failed
     * registry bind is only logged.
     */
    public ServletConnection(IService service, String connectionName) {
        this.mm_connectionName = connectionName;
        this.mm_serviceContext = service.getContext();

        String responseFactory = this.mm_serviceContext.getServiceConfig().getProperty("portal.response.factory");
        String requestFactory = this.mm_serviceContext.getServiceConfig().getProperty("portal.request.factory");
        String rootRequestFactory = this.mm_serviceContext.getServiceConfig().getProperty("portal.urlbuilder.factory");

        try {
            // A missing config property leaves the class name null, so Class.forName fails and the
            // catch below wraps the error.
            this.mm_responseFactory = (IPortalResponseFactory) Class.forName(responseFactory, true,
                    service.getClass().getClassLoader()).newInstance();
        } catch (Exception ex) {
            throw new PortalRuntimeException("failed to create ResponseFactory", ex);
        }
        try {
            this.mm_requestFactory = (IPortalRequestFactory) Class.forName(requestFactory, true,
                    service.getClass().getClassLoader()).newInstance();
        } catch (Exception ex) {
            throw new PortalRuntimeException("failed to create RequestFactory", ex);
        }
        try {
            IPortalURLBuilderFactory mm_urlBuilderFactory = (IPortalURLBuilderFactory) Class.forName(rootRequestFactory, true,
                    service.getClass().getClassLoader()).newInstance();

            // The builder is created for this connection's name and then published, so other code
            // can find it by that name.
            this.mm_urlBuilder = mm_urlBuilderFactory.newInstance(connectionName);
            try {
                // For a connection named "portal" the key is "/runtime/urlbuilders/portal". A
                // NamingException here is caught by the inner catch, so it never reaches the outer
                // "failed to create" handler.
                PortalRegistry.getInstance().bind("/runtime/urlbuilders/" + connectionName, this.mm_urlBuilder);
            } catch (NamingException e) {
                mm_logger.traceThrowableT(Severity.ERROR,
                        "failed to bind /runtime/urlbuilders/" + connectionName + " to PortalRegistry", e);
            }

        } catch (Exception ex) {
            throw new PortalRuntimeException("failed to create PortalURLBuilderFactory", ex);
        }
    }

    @Override
    public void handleRequest(IDispatcherContext context) throws Exception {
        ICoreConnectionHandler coreConnectionHandler = null;
        try {
            // This lookup sits outside the try whose finally calls afterRequestCycle, so if it
            // fails, no after-hook runs.
            coreConnectionHandler = (ICoreConnectionHandler) PortalRegistry.getInstance()
                    .lookup("/runtime/core_connection_handler");
            coreConnectionHandler.beforeUM(context);
        } catch (NamingException ex) {
            throw new PortalRuntimeException("failed to lookup /runtime/core_connection_handler in PortalRegistry", ex);
        }

        HttpServletResponse response = context.getServletResponse();
        HttpServletRequest request = context.getServletRequest();

        IPortalRequest portalRequest = null;
        IPortalResponse portalResponse = null;

        try {
            IPropertiesResource propertiesResource = null;
            try {
                // A missing WP entry is only logged at INFO. Processing continues with the
                // defaults set below.
                propertiesResource = (IPropertiesResource) PortalRegistry.getInstance().lookup("WP");
            } catch (NamingException ex) {
                mm_logger.traceThrowableT(Severity.INFO, "failed to lookup WP (WorkplaceProperties) in PortalRegistry", ex);
            }

            String supportMultiByte = null;
            String defaultEncoding = null;
            String sticky = null;

            // Stays true only while no properties resource is found. Otherwise Boolean.valueOf
            // makes it true only for "true" in any case; null or any other value gives false.
            boolean enableHttpConditionalRequest = true;

            if (propertiesResource != null) {
                String boolS = propertiesResource.getAttributeValue("enable.http.conditional.request");
                enableHttpConditionalRequest = Boolean.valueOf(boolS);

                supportMultiByte = propertiesResource.getAttributeValue("runtime.doubleByteSupport");
                defaultEncoding = propertiesResource.getAttributeValue("runtime.doubleByteSupport.encoding");
                sticky = propertiesResource.getAttributeValue("session.ensurestickiness");

                // The UTF-8 default applies only when workplace properties exist. Without them,
                // supportMultiByte is also null, so the null encoding is never used.
                if (defaultEncoding == null) {
                    defaultEncoding = "UTF-8";
                }

                if ((supportMultiByte != null) && (supportMultiByte.equalsIgnoreCase("true"))) {
                    try {
                        // Runs before handleUM and the request factory, so request parameters are
                        // decoded with this encoding.
                        request.setCharacterEncoding(defaultEncoding);
                    } catch (UnsupportedEncodingException exp) {
                        mm_logger.traceThrowableT(Severity.INFO, "failed to set character encoding", exp);
                    }
                }
            }

            // The returned user context feeds the portal request and the anonymous-group check
            // below.
            IUserContext user = handleUM(context);

            portalRequest = this.mm_requestFactory.newInstance(this.mm_serviceContext, context, user);
            // A request without its own root context falls back to the
            // "connection.defaultcomponent" workplace property.
            String rootContextName = portalRequest.getRootContextName();
            if (rootContextName == null) {
                try {
                    // If the WP lookup failed above, propertiesResource is null and this
                    // throws; the catch turns that into "Failed to determine root context", so a
                    // request without a root context cannot proceed without workplace properties.
                    rootContextName = propertiesResource.getAttributeValue("connection.defaultcomponent");
                    portalRequest.setRootContextName(rootContextName);
                } catch (Exception e) {
                    throw new PortalRuntimeException("Failed to determine root context", e);
                }
            }

            portalResponse = this.mm_responseFactory.newInstance(response);

            IPortalRequestManager prm = null;
            try {
                // Besides this message, the outer catch wraps the exception again as "Exception in
                // connection".
                prm = (IPortalRequestManager) PortalRegistry.getInstance().lookup("/runtime/PRM");
            } catch (NamingException ex) {
                throw new PortalRuntimeException(
                        "failed to lookup PortalRequestManager under the PortalRegistry", ex);
            }

            if (coreConnectionHandler != null) {
                coreConnectionHandler.beforeRequestCycle(portalRequest, portalResponse);
            }
            // Subclass hook. It runs after the core handler's hook and before the request cycle.
            this.beforeRequestCycle(portalRequest, portalResponse);

            // A false result skips the stickiness, header and flush steps; the finally block still
            // runs.
            boolean proceed = prm.runRequestCycle(portalRequest, portalResponse);
            if (proceed) {
                boolean isAnonymous = user.isMemberOfGroup("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users", false);

                // Stickiness applies when the property is "true" or "yes" in any case and the user
                // is not in the anonymous group.
                if ((sticky != null) && (
                        ((sticky.toLowerCase(Locale.ENGLISH).equals("true"))) || (sticky.toLowerCase(Locale.ENGLISH).equals("yes"))) &&
                        (!isAnonymous)) {
                    // Creates an HTTP session if none exists yet.
                    request.getSession(true);
                    mm_logger.infoT("[ServletConnection] Forcing session stickiness.");
                }

                // Headers are set before flush, since a flushed response is already committed.
                this.enrichResponseInformation(request, response, portalRequest, portalResponse, supportMultiByte, defaultEncoding, enableHttpConditionalRequest);
                portalResponse.flush();
            }

        } catch (Exception e) {
            // PortalRuntimeExceptions raised above are also wrapped here, so the original cause
            // sits one level deeper.
            throw new PortalRuntimeException("Exception in connection", e);
        } finally {
            if (coreConnectionHandler != null) {
                // Runs whether the cycle succeeded, returned false or threw. Either portal object
                // may still be null if an early step failed.
                coreConnectionHandler.afterRequestCycle(portalRequest, portalResponse);
            }
        }
    }

    /**
     * Empty by default; subclasses override it to act just before the request manager runs.
     */
    protected void beforeRequestCycle(IPortalRequest portalRequest, IPortalResponse portalResponse) {
    }

    /**
     * Sets the content type from the portal response's type. It adds no-cache and expiration
     * headers for WML and HTML-like content, never for text/plain or text/xml. Headers the
     * component already set are left alone.
     */
    protected void enrichResponseInformation(HttpServletRequest request, HttpServletResponse response,
            IPortalRequest portalRequest, IPortalResponse portalResponse, String supportMultiByte,
            String defaultEncoding, boolean enableHttpConditionalRequest) {
        // Cookie handling
        Cookie[] cookies = portalResponse.getCookies();
        // One try wraps the whole loop, so a failure on one cookie drops every cookie after it.
        if (cookies != null) {
            try {
                for (int i = 0; i < cookies.length; i++) {
                    response.addCookie(cookies[i]);
                }
            } catch (Exception e) {
                mm_logger.traceThrowableT(Severity.INFO, "failed to add cookie to response", e);
            }
        }

        // Set Locale
        Locale locale = portalRequest.getLocale();
        if (locale != null) {
            response.setLocale(locale);
        }

        // set content type
        String contentType = portalResponse.getContentType();

        // A missing type defaults to text/html and so takes the HTML branch.
        if (contentType == null) {
            contentType = "text/html";
        }

        String respContentType = null;
        boolean setCache = false;
        boolean setExpiration = false;

        if (contentType.equalsIgnoreCase("text/plain")) {
            respContentType = contentType;
        } else if (contentType.equalsIgnoreCase("text/xml")) {
            respContentType = contentType;
        } else if (contentType.equalsIgnoreCase("text/vnd.wap.wml")) {
            // WML always gets both no-cache and expiration headers, regardless of the
            // conditional-request setting.
            respContentType = contentType;
            setCache = true;
            setExpiration = true;
        } else {
            // html and xhtml
            if ((supportMultiByte != null) && (supportMultiByte.equalsIgnoreCase("true"))) {
                // With encoding "UTF-8", the header is "text/html; charset=UTF-8". The charset is
                // added only when double-byte support is "true".
                respContentType = "text/html; charset=" + defaultEncoding;
            } else {
                respContentType = "text/html";
            }

            // no-cache headers unless conditional requests are enabled and a Last-Modified header is present
            setExpiration = true;
            // No-cache is skipped only when conditional requests are enabled and a Last-Modified
            // header is already present, which leaves the response open to revalidation.
            // Expiration is still set.
            if (enableHttpConditionalRequest == false) {
                setCache = true;
            } else if (!response.containsHeader(this.LAST_MODIFIED_FIELD)) {
                setCache = true;
            }
        }

        response.setContentType(respContentType);

        // some headers for HTTP/1.0 and HTTP/1.1
        if (setCache) {
            // Each header is set only if absent, so a value chosen by the component wins.
            if (!response.containsHeader(this.CACHE_CONTROL_FIELD_10)) {
                response.setHeader(this.CACHE_CONTROL_FIELD_10, this.CACHE_CONTROL_VALUE_10);
            }
            if (!response.containsHeader(this.CACHE_CONTROL_FIELD_11)) {
                response.setHeader(this.CACHE_CONTROL_FIELD_11, this.CACHE_CONTROL_VALUE_11);
            }
        }

        if ((setExpiration) && (!response.containsHeader(this.EXPIRATION_FIELD))) {
            // An exact string comparison: only "HTTP/1.0" gets the fixed past date; every other
            // protocol gets "0".
            if (request.getProtocol().equals(this.HTTP_10_PROTOCOL))
                response.setHeader(this.EXPIRATION_FIELD, this.EXPIRATION_HTTP_10);
            else {
                response.setHeader(this.EXPIRATION_FIELD, this.EXPIRATION_HTTP_11);
            }
        }
    }

    /**
     * Removes the URL builder bound by the constructor. A failure is logged, not thrown.
     */
    public void destroy() {
        try {
            PortalRegistry.getInstance().unbind("/runtime/urlbuilders/" + this.mm_connectionName);
        } catch (NamingException e) {
            mm_logger.traceThrowableT(Severity.ERROR,
                    "failed to unbind /runtime/urlbuilders/" + this.mm_connectionName + " in PortalRegistry", e);
        }
    }
}
