/*
 * Wraps one servlet request for the portal runtime and turns its connection path info and query
 * string into portal settings. The constructor parses the path into a URLInformation holder and
 * then publishes the URI pieces as request attributes, so attachURIAttributes can only run after
 * getURLInformation has set mm_info. It also looks up registry resources that decide the locale
 * and the character encoding. Later calls read the parsed fields lazily (locale, client type,
 * render mode, event, event target) and build URLs by appending path segments into pooled buffers.
 * destroy clears the shared references, and end can swap the servlet request for a wrapper.
 */
package com.torberel.portal.prt.connection;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.component.ClientType;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.INodeList;
import com.torberel.portal.prt.pom.IPortalNode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.resource.IPropertiesResource;
import com.torberel.portal.prt.resource.IResourceInformation;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.hook.HookType;
import com.torberel.portal.prt.service.hook.IHook;
import com.torberel.portal.prt.service.logger.SAPLogger;
import com.torberel.portal.prt.session.HttpSessionHandler;
import com.torberel.portal.prt.session.IHttpSessionDestructionListener;
import com.torberel.portal.prt.session.IUserContext;
import com.torberel.portal.prt.util.RecyclableStringBuffer;
import com.torberel.portal.prt.util.SmartBuffer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PortalRequest extends PortalURLBuilder implements IPortalRequest {
/**
 * Trace location used for the registry warning in the constructor.
 */
public static final Location location = SAPLogger.LOC_CONNECTION;


	/**
	 * Initial capacity hint for mm_privateParams and the path-info map; both collections still
	 * grow past it as entries are added.
	 */
	public static final int NUM_PRIV_PARAMS = 12;
	/**
	 * Key under which getURLInformation stores the path segments left after the private name/value
	 * pairs; URLInformation copies it into extraPath.
	 */
	public static final String EXTRA_PATH_INFO = "extraPath";
	
	// private parameters (HashSet mm_privateParams) (denote the start of private path infos in the url)
	public static final String PARAM_POMSERI = "prtpos";
	/**
	 * Alternate name for the render mode, read only when prtmode is absent.
	 */
	public static final String HACK_PARAM_RENDER = "wpsmode";
	public static final String PARAM_PERSREDIRECT = "prtpredirect";
	/**
	 * Alternate name for the personalization redirect, read only when prtpredirect is absent.
	 */
	public static final String HACK_PARAM_PERSREDIRECT = "wpspredirect";
	public static final String PARAM_EVENTCTYPE = "prteventctype";
	public static final String PARAM_TARGET = "prttarget";
	public static final String PARAM_CONSUMER = "prtconsumer";
	public static final String PARAM_THEME = "prttheme";
	public static final String PARAM_TEST_COUNT = "testCount";
	public static final String PARAM_TEST_RENDERING = "testRendering";
	/**
	 * Not added to mm_privateParams, so a path segment with this name ends private parsing and a
	 * query parameter with it can reach event data.
	 */
	public static final String PARAM_TEST_LIST = "testList";
	public static final String PARAM_PRT_TEST = "prttest";
	
	/**
	 * Matched case-insensitively against the prtmode value in getRenderMode.
	 */
	public static final String RENDER_MODE_PREVIEW = "preview";
	public static final String RENDER_MODE_ABOUT = "about";
	public static final String RENDER_MODE_EDIT = "edit";
	public static final String RENDER_MODE_REFRESH = "refresh";
	public static final String RENDER_MODE_HELP = "help";
	public static final String RENDER_MODE_TEST = "test";

	public static final String TESTCOMPONENTS = "components";
	public static final String TESTSERVICES = "services";

	// constants for form encoding
	public static final String CTYPE_FORM_MERGE = "merge";
	/**
	 * Any event content type other than null or merge keeps ordinary request parameters out of the
	 * event data built in _getRequestEvent.
	 */
	public static final String CTYPE_FORM_PROTECTED = "protected";
	
	private static final String PARAM_CALLBACKURL = "callBackURL";

	private static final String SLASH = "/";

	// runtime variables
	private static HashSet mm_privateParams = new HashSet(NUM_PRIV_PARAMS, 1f);

	/**
	 * Maps five of the standard node modes to their render strings; TEST_MODE has no entry here.
	 */
	private static Hashtable mm_nodeModeToRenderParam; // stores the parameter
																											// for a node mode
	private HashMap mm_paramValues = null;
	private boolean mm_validAfterRequestCycle = false;
	
	
	static {
		// Names in this set mark name/value pairs in the path info, are also read from the query
		// string, and are excluded from merged event data.
		mm_privateParams.add(PARAM_EVENTCTYPE);
		mm_privateParams.add("prtroot");
		mm_privateParams.add(PARAM_POMSERI);
		mm_privateParams.add(PARAM_TARGET);
		mm_privateParams.add("prteventname");
		mm_privateParams.add("prteventdata");
		mm_privateParams.add(PARAM_CONSUMER);
		
		mm_privateParams.add(PARAM_PERSREDIRECT);
		mm_privateParams.add(HACK_PARAM_PERSREDIRECT);
		mm_privateParams.add("prtmode");
		mm_privateParams.add(HACK_PARAM_RENDER);
		mm_privateParams.add(PARAM_THEME);
		mm_privateParams.add(PARAM_PRT_TEST);
		mm_privateParams.add(PARAM_TEST_COUNT);
		mm_privateParams.add(PARAM_TEST_RENDERING);

		mm_nodeModeToRenderParam = new Hashtable(5);
		mm_nodeModeToRenderParam.put(NodeMode.ABOUT_MODE, RENDER_MODE_ABOUT);
		mm_nodeModeToRenderParam.put(NodeMode.EDIT_MODE, RENDER_MODE_EDIT);
		mm_nodeModeToRenderParam.put(NodeMode.PREVIEW_MODE, RENDER_MODE_PREVIEW);
		mm_nodeModeToRenderParam.put(NodeMode.HELP_MODE, RENDER_MODE_HELP);
		mm_nodeModeToRenderParam.put(NodeMode.REFRESH_MODE, RENDER_MODE_REFRESH);

	}

	/**
	 * Servlet objects for this request; destroy sets the request and response to null, and end may
	 * replace the request with a wrapper.
	 */
	private HttpServletRequest mm_servletRequest;
	private HttpServletResponse mm_servletResponse;
	private ServletConfig mm_servletConfig;

	/**
	 * Cached locale, filled lazily by getLocale unless the constructor set it from properties.
	 */
	private Locale mm_locale = null;

	private String mm_connectionName = null;
	private String mm_pathInfo = null;	
	private String mm_contextPath = null;
	private String mm_servletPath = null;
	/**
	 * Cached on the first getRootContext call and never refreshed.
	 */
	private IPortalComponentContext mm_rootContext = null;

	/**
	 * Looked up in the constructor, which throws if it is missing, so it is non-null on every
	 * constructed object.
	 */
	private IConnectionAuthenticator authenticator;
	
	private IUserContext mm_userContext;
	private URLInformation mm_info;
	private PortalRequestEvent mm_event;
	private ClientType mm_clientType = null;
	/**
	 * Not read or written by the code shown here.
	 */
	private boolean mm_portalNodeInPersModeAtEndOfRequest = false;
	private NodeMode mm_nodeMode = null;
	private IContentExceptionHandler mm_exceptionHandler;
	private IHook mm_portalHook;
	private HttpSession mm_session = null;
	
	
	// Support for double byte characters
		private static final String PROPERTY_RUNTIME_DOUBLEBYTE_SUPPORT = "runtime.doubleByteSupport"; 
		private static final String PROPERTY_RUNTIME_DOUBLEBYTE_SUPPORT_ENCODING = "runtime.doubleByteSupport.encoding";
		private static final String PROPERTY_MANDATORY_LANGUAGE = "request.mandatorylanguage";
		private static final String PROPERTY_MANDATORY_COUNTRY = "request.mandatorycountry";
		/**
		 * Set when the properties resource supplies a mandatory language; it stops resetLocale
		 * from discarding that fixed locale.
		 */
		private boolean mm_isLocaleGeneratedFromProperties = false;

	/**
	 * Prefers the logged-in user's locale and falls back to the servlet container's locale from
	 * the request headers; each call asks the authenticator anew.
	 */
	private Locale checkLocale() {
		Locale locale = getUserContext().getLocale();
		if(locale == null)
			locale = mm_servletRequest.getLocale();
		return locale;
	}

	/**
	 * Clears the cached locale so the next getLocale recomputes it, except when the locale was
	 * fixed from properties; synchronized together with getLocale.
	 */
	public synchronized void resetLocale() {
		if (!mm_isLocaleGeneratedFromProperties)
			mm_locale = null;
	}	

	/**
	 * Example: path info "/prtroot/a/docs/x" with extraPath "/docs/x" gives connection path info
	 * "/prtroot/a". When extraPath is empty, a trailing slash moves from the connection path info
	 * into extraPath.
	 */
	private void attachURIAttributes() {
		mm_servletRequest.setAttribute("irj.contextpath", mm_contextPath);
		mm_servletRequest.setAttribute("irj.servletpath", mm_servletPath);
		mm_servletRequest.setAttribute("irj.connectionpath", "/" + mm_connectionName);
		
		String connPathInfo = mm_pathInfo;
		if (connPathInfo != null) {
			// extraPath is never null here, because a non-null path info always makes
			// getURLInformation store an extra-path value, possibly empty.
			if (mm_info.extraPath.length() > 0) {
				int indx = connPathInfo.lastIndexOf(mm_info.extraPath);
				if (indx != -1)
					connPathInfo = connPathInfo.substring(0, indx);
			} else if (connPathInfo.endsWith("/")) {
				connPathInfo = connPathInfo.substring(0, connPathInfo.length() - 1);
				mm_info.extraPath = SLASH;
			}
		}
		// Empty strings rather than nulls are stored so readers of these attributes need no null
		// check.
		mm_servletRequest.setAttribute("irj.connectionpathinfo",
						(connPathInfo != null) ? connPathInfo : "");
		mm_servletRequest.setAttribute("irj.extrapathinfo",
						(mm_info.extraPath != null) ? mm_info.extraPath : "");
		mm_servletRequest.setAttribute("irj.uri",
						mm_servletRequest.getRequestURI());
	}

	/**
	 * Order matters: the servlet objects and mm_pathInfo must be set before getURLInformation, and
	 * attachURIAttributes must come last because it reads and may change mm_info.extraPath.
	 */
	public PortalRequest(IServiceContext serviceContext, IDispatcherContext context, IUserContext userContext)
 {
	
		super(context.getConnectionPath());
		mm_portalHook = new PortalHook(serviceContext);
		mm_servletRequest = context.getServletRequest();
		mm_servletResponse = context.getServletResponse();
		mm_servletConfig = context.getServletConfig();
		mm_userContext = userContext;
		mm_connectionName = context.getConnectionPath();
		mm_pathInfo = context.getConnectionPathInfo();
		
		mm_contextPath = context.getServletRequest().getContextPath();
		mm_servletPath = context.getServletRequest().getServletPath();

		// Parses the path info and query parameters once; every later accessor reads this holder.
		mm_info = this.getURLInformation();
			IPropertiesResource propertiesResource = null;
			try {
				// A missing properties resource is only traced, which leaves the locale to be
				// derived lazily and the character encoding unchanged.
				propertiesResource = (IPropertiesResource) PortalRegistry.getInstance().lookup("WP");
	    } catch (NamingException ex) {
	    	location.traceThrowableT(Severity.WARNING, "Workplace Properties cannot be found in the registry", ex);
	    }
	    try {
	    	// Unlike the properties resource, a missing authenticator aborts construction.
	    	authenticator = (IConnectionAuthenticator) PortalRegistry.getInstance().lookup("Authenticator");
	    } catch (NamingException ex) {
	    	throw new PortalRuntimeException("Authentication service cannot be found in the registry"); 
	    }
	    // Support for double byte characters
				String supportMultiByte = null;
				String isolanguage = null;
				String isocountry = null;
				String defaultEncoding = null;
				
				if(propertiesResource != null){
					supportMultiByte = propertiesResource.getAttributeValue(PROPERTY_RUNTIME_DOUBLEBYTE_SUPPORT);
					isolanguage = propertiesResource.getAttributeValue(PROPERTY_MANDATORY_LANGUAGE);
					isocountry = propertiesResource.getAttributeValue(PROPERTY_MANDATORY_COUNTRY);
					defaultEncoding = propertiesResource.getAttributeValue(PROPERTY_RUNTIME_DOUBLEBYTE_SUPPORT_ENCODING);	
					// UTF-8 applies only when the properties resource exists but names no
					// encoding.
					if(defaultEncoding == null)
						defaultEncoding = "UTF-8";
				}
								
				// A language without a country gives a language-only locale; a country without a
				// language is ignored.
				if(isolanguage != null){
					mm_isLocaleGeneratedFromProperties = true;	
					if(isocountry == null)
						mm_locale = new Locale(isolanguage,"");
					else
						mm_locale = new Locale(isolanguage,isocountry);
				}
				
				// Only the value true, in any letter case, turns this on; an unsupported encoding
				// name is silently ignored.
				if(supportMultiByte != null && supportMultiByte.equalsIgnoreCase("true")){
					try{
						mm_servletRequest.setCharacterEncoding(defaultEncoding);
					}catch(UnsupportedEncodingException exp){
						// if encoding is not supported setCharacterEncoding(..) will throw excpetion UnsupportedEncodingException
						// So nothing to do!
					}
				}
			
				mm_exceptionHandler = new ContentExceptionHandler();
				// Does not create a session; when none exists mm_session stays null and destroy
				// and end skip unregistering.
				mm_session = mm_servletRequest.getSession(false);
					
				attachURIAttributes();
	}

	/**
	 * returns the servlet config from the servlet engine.
	 */
	public ServletConfig getServletConfig() {
		return mm_servletConfig;
	}

	/**
	 * returns the servlet request from the servlet engine.
	 */
	public HttpServletRequest getServletRequest() {
		return mm_servletRequest;
	}

	/**
	 * returns the servlet response from the servlet engine.
	 */
	public HttpServletResponse getServletResponse() {
		return mm_servletResponse;
	}

	/**
	 * returns the client locale to use.
	 */
	public synchronized Locale getLocale() {
		// Lazily computes and caches the locale; synchronized with resetLocale so a reset cannot
		// interleave with the computation.
		if (mm_locale == null)
			mm_locale = checkLocale();
		return mm_locale;
	}

	/**
	 * returns the client type.
	 */
	public ClientType getClientType() {
		// Double-checked lazy creation: the header is read once and the unsynchronized fast path
		// serves later calls.
		if (mm_clientType == null) {
			synchronized (this) {
				if (mm_clientType == null) {
					mm_clientType = new ClientType("prt default", mm_servletRequest.getHeader("user-agent"));
				}
			}
		}
		return mm_clientType;
	}

	/**
	 * create a full request-encoded url.
	 */
	public String createURL(INode currentNode, String root, INode target,
			IPortalRequestEvent event, String mode, String extraData,
			boolean encodeExtraData) {

		// Segments are appended in a fixed order: base URL, extra data, theme, target, event, mode
		// and root. The pooled buffer is released only after toString has copied it, and
		// currentNode must not be null because it is dereferenced.
		RecyclableStringBuffer url = BUFFER_POOL_URLS.get(URL_SIZE);

		_getBaseURL(url.getBuffer(), mm_contextPath, mm_servletPath);
		_addExtraData(url.getBuffer(), extraData, encodeExtraData);
		_addThemeInfo(url.getBuffer(), getRequestTheme());
		_addNodePath(url.getBuffer(), currentNode.getPortalNode(), target);
		_addEventInfo(url.getBuffer(), event);
		_addModeInfo(url.getBuffer(), mode);
		// A null root falls back to the root context name parsed from this request's URL.
		if (root == null)
			root = getRootContextName();
		_addRootInfo(url.getBuffer(), root);
		String strUrl = url.toString();

		BUFFER_POOL_URLS.release(url);
		
		return strUrl;
	}

	/**
	 * create a full request-encoded url.
	 */
	public String createURL(INode currentNode, String root, INode target,
			IPortalRequestEvent event, String extraData, boolean encodeExtraData) {

		// Same as the overload above, but extra data is always encoded whatever encodeExtraData
		// says, and no mode segment is written.
		RecyclableStringBuffer url = BUFFER_POOL_URLS.get(URL_SIZE);

		_getBaseURL(url.getBuffer(), mm_contextPath, mm_servletPath);
		_addExtraData(url.getBuffer(), extraData, true);
		_addThemeInfo(url.getBuffer(), getRequestTheme());
		_addNodePath(url.getBuffer(), currentNode.getPortalNode(), target);
		_addEventInfo(url.getBuffer(), event);
		if (root == null)
			root = getRootContextName();
		_addRootInfo(url.getBuffer(), root);
		String strUrl = url.toString();

		BUFFER_POOL_URLS.release(url);
		
		return strUrl;

	}

	/**
	 * The first call decides the context; later calls return it even if given a different request
	 * or if the root name has changed since.
	 */
	public IPortalComponentContext getRootContext(IPortalComponentRequest request) {
		if (mm_rootContext == null) {
			String name = getRootContextName();
			mm_rootContext = request.getComponentContext(name);
		}
		return mm_rootContext;
	}

	/**
	 * returns the NodeEvent or null if no Event has taken place
	 */
	public IPortalRequestEvent getRequestEvent(IPortalComponentRequest request) {
		// The event is parsed from the URL only once, but its target is filled in from the given
		// request whenever it is still missing.
		if (mm_event == null)
			mm_event = _getRequestEvent();
		if (mm_event != null) {
			if (mm_event.getTarget() == null) {
				mm_event.setTarget(getRequestEventTarget(request));
			}
		}
		return mm_event;
	}

	/**
	 * returns the PortalNode target of a events of a PortalRequest in case an event occured otherwise null.
	 */
	public INode getRequestEventTarget(IPortalComponentRequest request) {
		URLInformation info = mm_info;
		try {
			INode node = null;
			IPortalNode portalNode = request.getNode().getPortalNode();
			if (info.target != null) {
				node = portalNode;
				if (node.getChildNodes() == null || node.getChildNodes().getLength() != 1)
					return null;
				node = node.getChildNodes().item(0);
				// walk the dot separated target path down the node tree
				int i = 0, i0 = 0;
				do {
					i = info.target.indexOf('.', i0);
					// Splitting happens on the raw string, so a percent-encoded dot stays inside
					// one name and is decoded afterwards; the one-argument decode uses the
					// platform default encoding.
					String strNode = URLDecoder.decode(info.target.substring(i0, i < 0 ? info.target.length() : i));
					INodeList cNodes = node.getChildNodesByName(strNode);
					if (cNodes == null || cNodes.getLength() != 1)
						node = null;
					else
						node = cNodes.item(0);
					// When no dot remains, i is -1, which also ends the loop after this step.
					i0 = i + 1;
				} while (node != null && i >= 0);
				// i < 0 confirms every segment of the target was matched, not just a prefix.
				if (node != null && i < 0)
					return node;
				return null;
			}
			node = portalNode;
			if (node == null)
				return null;
			INodeList nodes = node.getChildNodes();
			if (nodes != null && nodes.getLength() > 0)
				return nodes.item(0);
			return null;
		} catch (Exception ex) {
			SAPLogger.LOC_REQUEST.traceThrowableT(Severity.INFO, "Caught Exception while evaluating target information", ex);
			return null;
		}
	}

	/**
	 * returns the node mode of a PortalRequest.
	 */
	public NodeMode getRenderMode() {
		// Known mode names map to the shared NodeMode constants and any other string gets a new
		// NodeMode; with no mode in the URL nothing is cached and null is returned.
		if (mm_nodeMode == null) {
			String mode = mm_info.renderMode;
			if (mode != null) {
				if (mode.equalsIgnoreCase(RENDER_MODE_TEST)) {
					mm_nodeMode = NodeMode.TEST_MODE;
				} else if (mode.equalsIgnoreCase(RENDER_MODE_PREVIEW)) {
					mm_nodeMode = NodeMode.PREVIEW_MODE;
				} else if (mode.equalsIgnoreCase(RENDER_MODE_ABOUT)) {
					mm_nodeMode = NodeMode.ABOUT_MODE;
				} else if (mode.equalsIgnoreCase(RENDER_MODE_EDIT)) {
					mm_nodeMode = NodeMode.EDIT_MODE;
				} else if (mode.equalsIgnoreCase(RENDER_MODE_REFRESH)) {
					mm_nodeMode = NodeMode.REFRESH_MODE;
				} else if (mode.equalsIgnoreCase(RENDER_MODE_HELP)) {
					mm_nodeMode =NodeMode.HELP_MODE;
				} else {
					mm_nodeMode = new NodeMode(mode);
				}
			}
		}
		return mm_nodeMode;
	}

	/**
	 * Returns the value of the prtpos parameter, which createURL writes from its extraData
	 * argument.
	 */
	public String getExtraURLData() {
		return mm_info.pomSeri;
	}

	public String getRequestTheme() {
		return mm_info.renderTheme;
	}

	/**
	 * Gives the same result as getRequestTheme(); the request argument is not consulted.
	 */
	public String getRequestTheme(IPortalComponentRequest request) {
		// if a theme could be determined, return it, otherwise no theme
		if (mm_info.renderTheme != null) {
			return mm_info.renderTheme;
		}
		return null;
	}

	public String getPersRedirectUrl() {
		return mm_info.persRedirect;
	}

	public String getRootContextName() {
		return mm_info.rootContext;
	}
	
	/**
	 * Changes the default root used by later createURL calls, but not a root context already
	 * cached by getRootContext.
	 */
	public void setRootContextName(String name) {
		mm_info.rootContext = name;
	}

	/**
	 * Path segments are read in pairs while the name is private. Example:
	 * "/prtroot/a/prtmode/edit/docs/x" gives prtroot=a, prtmode=edit and extra path "/docs/x". A
	 * "!" in a segment is turned into "%" before decoding, so "a!20b" decodes to "a b".
	 */
	private URLInformation getURLInformation() {
		URLInformation info;
		info = new URLInformation();

		String pathInfo = mm_pathInfo;
		String param = null;
		String value = null;

		if (pathInfo != null) {

			// the path info consists of private name/value pairs followed by the extra path info,
			// which starts at the first element that is not a private parameter
			if (pathInfo.startsWith(SLASH))
				pathInfo = pathInfo.substring(1);
			mm_paramValues = new HashMap(NUM_PRIV_PARAMS);

			StringBuffer extraPathInfo = new StringBuffer();
			String pathInfoElements[] = pathInfo.split("/");

			for (int i = 0; i < pathInfoElements.length; i++) {
				try {
					param = URLDecoder.decode(pathInfoElements[i].replace('!', '%'));

					if (!_isPrivateParam(param)) {
						// we've gone too far, this could be a custom path info and needs to be preserved
						for (int j = i; j < pathInfoElements.length; j++) {
							extraPathInfo.append(SLASH).append(pathInfoElements[j]);
						}
						break;
					}

					// Skips to the value segment; a private name in the last segment has no value
					// and stores nothing.
					i++;

					if (i < pathInfoElements.length) {
						value = URLDecoder.decode(pathInfoElements[i].replace('!', '%'));

						mm_paramValues.put(param, value);

					}
				} catch (IllegalArgumentException iae) {
					// we've gone too far, this could be a custom path info and needs to be preserved
					for (int j = i; j < pathInfoElements.length; j++) {
						extraPathInfo.append(SLASH).append(pathInfoElements[j]);
					}
					SAPLogger.LOC_REQUEST.traceThrowableT(Severity.WARNING, "Exception[" + iae.getMessage() + "] thrown while attempting to decode URL element "
									+ pathInfoElements[i], iae);
					break;
				}
			}
			// Stored even when empty, so setFromHashTable gives a non-null extraPath whenever path
			// info existed.
			String extraPathVal = extraPathInfo.length() > 0 ? extraPathInfo.toString() : "";
			mm_paramValues.put(EXTRA_PATH_INFO, extraPathVal);
		}

		// put the queryString parameters into the hashtable
		Iterator params = mm_privateParams.iterator();
		if (params != null) {
			HttpServletRequest request = mm_servletRequest;

			// Still null when there was no path info, so a map is created here for the query
			// values.
			if (mm_paramValues == null)
				mm_paramValues = new HashMap();

			while (params.hasNext()) {
				param = (String) params.next();
				if (param != null) {
					value = request.getParameter(param);

					if (value != null)
						mm_paramValues.put(param, value);
				}
			}

		}

		// Maps the collected raw names to URLInformation fields, resolving the alternate names.
		info.setFromHashTable(mm_paramValues);

		ILogger debuglogger = PortalRuntime.getLogger("debug_logger");
		
		// The message is built only when info logging is enabled, which avoids the string
		// concatenation otherwise.
		if (LogUtils.isAllowLevelInfo(debuglogger)) {
			debuglogger.info("URL Information read: " + "rootContext=[" + info.rootContext + "], " + "renderMode=[" + info.renderMode + "], "
							+ "renderTheme=[" + info.renderTheme + "], " + "consumer=[" + info.consumer + "], "
							+ "persRedirect=[" + info.persRedirect + "], " + "target=[" + info.target + "], " + "eventName=["
							+ info.eventName + "], " + "eventData=[" + info.eventData + "], " + "eventCType=["
							+ info.eventCType + "], " + "pomSeri=[" + info.pomSeri + "]");
		}

		return info;
	}

	private void _addThemeInfo(SmartBuffer url, String theme) {
		if (theme != null) {
			_addPathInfo(url, PARAM_THEME, theme);
		}
	}

	/**
	 * Drops everything up to and including the first dot of the node path, so "x.a.b" is written
	 * as target "a.b"; a path with no dot or nothing after it adds no segment.
	 */
	private void _addNodePath(SmartBuffer url, IPortalNode portalNode, INode targetNode) {
		if (targetNode != null && portalNode != null) {
			String path = portalNode.getNodePath(targetNode);
			if (path != null) {
				int e = path.indexOf('.');
				if (e >= 0) {
					path = path.substring(e + 1);
					if (path != null && path.length() > 0) {
						_addPathInfo(url, PARAM_TARGET, path);
					}
				}
			}
		}
	}
	
	private void _addModeInfo(SmartBuffer url, String mode) {
		if (mode != null) {
			_addPathInfo(url, "prtmode", mode);
		}
	}
	
	/**
	 * Unencoded extra data is appended verbatim and must already be URL-ready; encoded data
	 * becomes a prtpos pair.
	 */
	private void _addExtraData(SmartBuffer url, String extra, boolean encode) {
		if (extra != null) {
			if (!encode)
				url.append(extra);
			else
				_addPathInfo(url, PARAM_POMSERI, extra);
		}

	}

	/**
	 * Replaces findChar with replaceChar in the half-open range from begin to end; the end index
	 * is excluded.
	 */
	private static void _replaceInStringBuffer(StringBuffer buffer, int begin, int end, char findChar,
			char replaceChar) {
		while (begin < end) {
			if (buffer.charAt(begin) == findChar)
				buffer.setCharAt(begin, replaceChar);
			begin++;
		}
	}

	/**
	 * Parses "name=value&..." strings. Example: "a=1&b&c=" adds a="1", b="" and c=""; a pair with
	 * an empty name such as "=x" is skipped, and a pair that fails to decode is dropped silently.
	 */
	private static void _addFromFormString(PortalRequestEventData loData, String lsData) {
		if (lsData != null) {
			int i = 0, n = 0, m, l;
			while (n >= 0) {
				n = lsData.indexOf("&", i);
				m = lsData.indexOf("=", i);
				l = n < 0 ? lsData.length() : n;
				if (m < 0 || m > l)
					m = l;
				if (m > i) {
					try {
						loData.add(java.net.URLDecoder.decode(lsData.substring(i, m)), m < l ? java.net.URLDecoder
								.decode(lsData.substring(m + 1, l)) : // if value is empty string: ""
								"");
					} catch (Exception exc) { /* already decoded */
					}
				}
				// When no more "&" remains, n is -1, so i becomes 0 but the loop then stops.
				i = n + 1;
			}
		}

	}

	private static boolean _isPrivateParam(String lsName) {
		return mm_privateParams.contains(lsName);
	}

	/**
	 * An event exists only when prteventname is non-empty. Pairs from prteventdata are added
	 * first, then every value of every non-private request parameter when the content type is null
	 * or merge.
	 */
	public PortalRequestEvent _getRequestEvent() {
		PortalRequestEvent event = null;
		URLInformation info = mm_info;
		if (info.eventName != null && !info.eventName.equals("")) {
			PortalRequestEventData data = new PortalRequestEventData();
			_addFromFormString(data, info.eventData);
			if (info.eventCType == null || info.eventCType.equals(CTYPE_FORM_MERGE)) {
				Enumeration names = mm_servletRequest.getParameterNames();
				while (names.hasMoreElements()) {
					String paramName = (String)names.nextElement();
					if (!_isPrivateParam(paramName)) {
						String[] values = mm_servletRequest.getParameterValues(paramName);
						for (int i = 0; i < values.length; i++)
							data.add(paramName, values[i]);
					}
				}
			}
			// An event without any attributes carries null data instead of an empty container.
			if (!data.getAttributesEnumeration().hasMoreElements())
				data = null;
			event = new PortalRequestEvent(info.eventName, data);
		}

		return event;
	}

	public HashMap getParameters() {
		return mm_paramValues;
	}
	
	/**
	 * Unregistering happens only when the servlet request is itself a session-destruction listener
	 * and a session existed at construction. Exceptions whose class name contains
	 * RequestIllegalStateException are ignored and any other is rethrown wrapped. Afterwards
	 * mm_info and the servlet objects are null, so URL and parameter work on this object must not
	 * follow.
	 */
	public void destroy() {
	
		if (mm_servletRequest != null && mm_servletRequest instanceof IHttpSessionDestructionListener) {
			 try {
			// unregister the request as session destruction listener
          if (mm_session != null)  {
	          HttpSessionHandler.sharedInstance().unRegisterHttpSessionDestructionListener(mm_session, (IHttpSessionDestructionListener) mm_servletRequest);
          }
      } catch (Exception ex)  {
      	//  ignore RequestIllegalStateException: the HttpSession object is not valid
	       if (ex.getClass().getName().indexOf("RequestIllegalStateException") == -1)
	         throw new PortalRuntimeException(ex);
      }
		}
		mm_servletRequest = null;
		mm_servletResponse = null;
		mm_locale = null;
		mm_pathInfo = null;
		mm_userContext = null;
		mm_info = null;
		mm_event = null;
		mm_connectionName = null;
		mm_servletPath = null;
		mm_contextPath = null;
		
	}
	public IContentExceptionHandler getContentExceptionHandler(){
		return mm_exceptionHandler;
	}

	/**
	 * The flag must be a Boolean when set, since it is cast directly. The servlet request is then
	 * replaced by a wrapper, and the wrapper is unregistered from the session's destruction
	 * listeners.
	 */
	public void end(IPortalComponentRequest request) {
		// Create local copy of servlet request when requested.
		Object o = request.getValue("com.sap.portal.prt.async.BUILD_REQUEST_WRAPPER");
		if (o != null && (Boolean) o) {
			if (SAPLogger.isLevelActive(SAPLogger.LOC_ASYNC, 100))
				SAPLogger.LOC_ASYNC.debugT("Building async request wrapper");
			mm_servletRequest = new HttpRequestWrapper(mm_servletRequest);
			// remove listener that is hooked to session object.
			if (mm_session != null)
				HttpSessionHandler.sharedInstance().unRegisterHttpSessionDestructionListener(mm_session, ((IHttpSessionDestructionListener) mm_servletRequest));

		}
	}
	
	/**
	 * The same hook instance is returned for every hook type.
	 */
	public IHook getHook(HookType hookType) {
		return mm_portalHook;
	}
	
	/**
	 * Not cached: each call asks the authenticator with the current servlet request and response.
	 */
	public IUserContext getUserContext() {
	    return authenticator.getLoggedInUser(mm_servletRequest, mm_servletResponse);
	}
	/**
	 * Returns a slash followed by what _addPathInfo writes for a prtpos pair, using a pooled
	 * fragment buffer released after copying; null input gives null.
	 */
	public String encodeExtraData(String extraData) {
		if (extraData != null) {
			  RecyclableStringBuffer rsb = BUFFER_POOL_FRAGMENTS.get(FRAGMENT_SIZE);
			  rsb.getBuffer().append('/');
			  _addExtraData(rsb.getBuffer(), extraData, true);
			  String strData = rsb.toString();
			  BUFFER_POOL_FRAGMENTS.release(rsb);
			  return strData;
		}
		return null;
	}
	
	/**
	 * Delegates entirely to the resource information, passing no request context.
	 */
	public String createResourceURL(IResourceInformation ri) {
		return ri.getURL(null);
	}

	
	/**
	 * Plain holder for the parsed URL values; each field stays null unless its parameter was
	 * present.
	 */
	public static class URLInformation {
		public String rootContext, renderMode, renderTheme, consumer;
		public String persRedirect, target;
		public String eventName, eventData, eventCType, pomSeri;
		public String extraPath;

		public URLInformation() {
			clean();
		}

		public void clean() {
			rootContext = renderMode = renderTheme = consumer = null;
			persRedirect = target = null;
			eventName = eventData = eventCType = pomSeri = null;
			extraPath = null;
		}

		/**
		 * prtmode wins over wpsmode and prtpredirect wins over wpspredirect; missing keys leave
		 * fields null, overwriting any earlier values.
		 */
		public void setFromHashTable(Map def) {
			rootContext = (String) def.get("prtroot");
			renderMode = (String) def.get("prtmode");
			if (renderMode == null)
				renderMode = (String) def.get(HACK_PARAM_RENDER);
			renderTheme = (String) def.get(PARAM_THEME);
			consumer = (String) def.get(PARAM_CONSUMER);
			persRedirect = (String) def.get(PARAM_PERSREDIRECT);
			if (persRedirect == null)
				persRedirect = (String) def.get(HACK_PARAM_PERSREDIRECT);
			target = (String) def.get(PARAM_TARGET);
			eventName = (String) def.get("prteventname");
			eventData = (String) def.get("prteventdata");
			eventCType = (String) def.get(PARAM_EVENTCTYPE);
			pomSeri = (String) def.get(PARAM_POMSERI);
			extraPath = (String) def.get(EXTRA_PATH_INFO);

		}
	}
}
