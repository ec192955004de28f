package com.torberel.portal.prt.servlets_jsp.server.page;

import com.torberel.portal.prt.component.IPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentSession;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.servlets_jsp.JSPConstants;
import com.torberel.portal.prt.servlets_jsp.server.jsp.response.JSPResponse;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.Vector;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Page context for JSPs running inside a portal component.<br>
 * The following objects are made available to the jsp page:<BR>
 * <UL>
 * <LI> out:JspWriter = writer for the response<BR>
 * <LI> request:IPortalComponentRequest = request to the jsp<BR>
 * <LI> response:JSPResponse = response of the jsp<BR>
 * <LI> page = component context of the current node mode<BR>
 * <LI> session:IPortalComponentSession = component session, if needed<BR>
 * <LI> config:ServletConfig = our servlets configuration info<BR>
 * <LI> pageContext:PageContext = our page context<BR>
 * <LI> application:ServletContext = the servlets context<BR>
 * </UL>
 */
public class PageContextImpl extends PageContext {
	/**
	 * This static is the name for the application context as in JSP 1.2
	 */
	public static final String APPCONTEXT = "javax.servlet.jsp.jspAppContext";

	protected IPortalComponent component;
	protected ServletConfig config = null;
	protected ServletContext context = null;
	protected JspFactory factory = null;
	protected boolean needsSession = false;
	protected String errorPageURL = null;
	protected boolean autoFlush = true;
	/**
	 * -1 marks the buffer size as unset. release restores these defaults.
	 */
	protected int bufferSize = ((-1));
	/**
	 * Page scope storage. Hashtable rejects null keys and values, so storing a null page attribute
	 * throws NullPointerException.
	 */
	protected transient Hashtable attributes = new Hashtable(16);
	//The portal component request the page runs in
	protected transient IPortalComponentRequest componentRequest = null;
	protected transient ServletRequest m_request = null;
	protected transient JSPResponse m_response = null;
	protected transient IPortalComponentSession m_session = null;
	protected transient JspWriter out = null;
	/**
	 * Created lazily on the first pushBody.
	 */
	private Stack writerStack = null; // Stack of writers (push/pop)


	/**
	 * Constructor - the writer is created in the initialize method.
	 */
	public PageContextImpl() throws IOException, IllegalStateException, IllegalArgumentException {
	}

	/**
	 * An enclosing include's servlet path takes precedence over the request's own. For example,
	 * servlet path "/app/dir/page.jsp" with url "x.jsp" gives "/app/dir/x.jsp". The path must
	 * contain '/', otherwise substring fails.
	 */
	private String getRelativeUrl(String url) {
		String relativeUrl = url;

		if (relativeUrl.startsWith("/"))
			return relativeUrl; // absolute url

		String relativeURI = (String) m_request.getAttribute("javax.servlet.include.servlet_path");
		if (relativeURI == null)
			relativeURI = ((HttpServletRequest) m_request).getServletPath();
		relativeURI = relativeURI.substring(0, relativeURI.lastIndexOf('/'));
		relativeUrl = relativeURI + '/' + relativeUrl;

		return relativeUrl;
	}

	protected JspWriter _createOut(int buffersize, boolean autoflush) throws IOException, IllegalArgumentException {
		// The writer buffers into the given JSPResponse.
		return new JspWriterFastImpl(m_response, buffersize, autoflush);
	} //end _createOut(int buffersize, boolean autoflush)

	/**
	 * Not supported: a page context can only be initialized with a portal component request.
	 * @throws IllegalArgumentException always
	 */
	public void initialize(
		Servlet servlet,
		ServletRequest req,
		ServletResponse res,
		String errorpageurl,
		boolean needssession,
		int buffersize,
		boolean autoflush)
		throws IOException, IllegalStateException, IllegalArgumentException {
		throw new IllegalArgumentException("Workplace : Error wrong initialization for Page context");
	}

	/**
	 * Initializes the page context for a portal component request.
	 * @param request
	 * @param response
	 * @param errorpageurl
	 * @param needssession if true then a session is required, if none available an IllegalStateException is thrown
	 * @param buffersize
	 * @param autoflush
	 */
	public void initialize(
		IPortalComponentRequest request,
		JSPResponse response,
		String errorpageurl,
		boolean needssession,
		int buffersize,
		boolean autoflush)
		throws IOException, IllegalStateException, IllegalArgumentException {
		// The request must carry a servlet config, since the servlet context is read from it right
		// away.
		m_request = request.getServletRequest();
		componentRequest = request;
		config = ((ServletConfig) (request.getServletConfig()));
		context = config.getServletContext();

		this.needsSession = needssession;
		errorPageURL = errorpageurl;
		bufferSize = buffersize;
		this.autoFlush = autoflush;

		m_response = response;
        // Test for HTTP
		if (m_request instanceof HttpServletRequest) {
			if (needssession){ // setting session if needed
				m_session = componentRequest.getComponentSession();
			}
        } 

		if (needsSession && m_session == null)
			throw new IllegalStateException("Page needs a session and none is available");
		// set out
		if (out == null)
			out = _createOut(buffersize, autoflush);

		if (out == null)
			throw new IllegalStateException("Failed initialize JspWriter");

		//Initialize the implicit objects
		setAttribute("javax.servlet.jsp.jspOut", out);
		// Implicit objects are stored in page scope under the standard names. The session entry is
		// set only when a session exists.
		setAttribute("javax.servlet.jsp.jspRequest", request);
		setAttribute("javax.servlet.jsp.jspResponse", response);
		if (m_session != null) {
			setAttribute("javax.servlet.jsp.jspSession", m_session);
		}
		// The page object is the component context of the current node mode.
		setAttribute("javax.servlet.jsp.jspPage",request.getComponentContext(componentRequest.getNode().getNodeMode()));
		setAttribute("javax.servlet.jsp.jspConfig", config);
		setAttribute("javax.servlet.jsp.jspPageContext", this);
		setAttribute("javax.servlet.jsp.jspAppContext", context); // JSP 1.2
	} //end intialize

	/**
	 * Releases the state of this page context and closes the response.
	 */
	public void release() {
		config = null;
		context = null;
		needsSession = false;
		errorPageURL = null;
		bufferSize = ((-1));
		autoFlush = true;
		m_request = null;
		// Closing the response closes its writer, so nothing can be written through it afterwards.
		if (m_response != null) {
			m_response.close();
		} 
		m_response = null;
		m_session = null;
		// out is reset so the next initialize creates a writer for its own response; writerStack
		// is not reset here.
		out = null;
		attributes.clear();
	} //end release

	public void setAttribute(String key, Object o) {
		attributes.put(key, o);
	} //end setAttribute

	/**
	 * Scope variables <br>
	 */
	public void setAttribute(String key, Object value, int scope) {
		// Unlike getAttribute, an unknown scope is ignored here without error.
		switch (scope) {
			case PageContext.PAGE_SCOPE :
				attributes.put(key, value);
				break;
			case PageContext.REQUEST_SCOPE :
				// Request scope needs a prior initialize, since m_request is null before it and
				// after release.
				m_request.setAttribute(key, value);
				break;
			case PageContext.SESSION_SCOPE :
				if (m_session == null)
					throw new IllegalArgumentException("Can't access SESSION_SCOPE without an HttpSession");
				m_session.putValue(key, value);
				break;
			// Application scope is backed by the component context of the current node mode.
			case PageContext.APPLICATION_SCOPE :
				//currently we have no context for the application
				componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).putValue(key, value);
				break;
		} //end switch
	} //end setAttribute(String key, Object value, int scope)

	/**
	 * Looks for the attribute in page scope.
	 * @param key
	 * @return Object
	 */
	public Object getAttribute(String key) {
		return attributes.get(key);
	} //end getAttribute(String key)

	/**
	 * find the attribute associated to a specified scope
	 * @param key
	 * @param scope
	 * @return Object that is associated to the key in scope
	 */
	public Object getAttribute(String key, int scope) {
		switch (scope) {
			case PageContext.PAGE_SCOPE :
				return attributes.get(key);

			case PageContext.REQUEST_SCOPE :
				return m_request.getAttribute(key);

			case PageContext.SESSION_SCOPE :
				if (m_session != null)
					return m_session.getValue(key);
				throw new IllegalArgumentException("Can't access SESSION_SCOPE without an HttpSession");

			// In application scope, profile values shadow the component context, but only for this
			// read. findAttribute and getAttributesScope do not consult the profile.
			case PageContext.APPLICATION_SCOPE :
				// values in the profile take precedence
				Object beanInProfile = backwardCompatibilityGetValue(key);
				if (beanInProfile != null)
					return beanInProfile;
				return componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).getValue(key);
			default :
				throw new IllegalArgumentException("Unidentified scope : " + scope);
		} //end switch
	} //end getAttribute(String key, int scope)

	public Object backwardCompatibilityGetValue(String key) {
		// Uses the request's default component context, not the one for the node mode.
		return componentRequest.getComponentContext().getProfile().getValue(key);
	}

	/**
	 * Removes the attribute from page scope
	 * @param key
	 */
	public void removeAttribute(String key) {
		attributes.remove(key);
	} //end removeAttribute(String key)

	public void removeAttribute(String key, int scope) {
		switch (scope) {
			case PageContext.PAGE_SCOPE :
				attributes.remove(key);
				break;
			case PageContext.REQUEST_SCOPE :
				throw new IllegalArgumentException("Can't remove Attributes from request scope");
			case PageContext.SESSION_SCOPE :
				if (m_session == null)
					throw new IllegalArgumentException("Can't access SESSION_SCOPE without an HttpSession");
				m_session.removeValue(key);
				break;
			case PageContext.APPLICATION_SCOPE :
				// Both the profile and the node-mode component context are cleared, so a profile
				// value cannot reappear through getAttribute.
				backwardCompatibilityRemoveValue(key);
				componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).removeValue(key);
				break;
		} //end switch
	
	}

	private void backwardCompatibilityRemoveValue(String key) {
		if (componentRequest.getComponentContext().getProfile().getValue(key) != null)
			componentRequest.getComponentContext().getProfile().removeValue(key);
	}

	/**
	 * Look from which scope an attribute comes from.
	 * @param key
	 * @return int -the scope it was found in
	 */
	public int getAttributesScope(String key) {
		// The search order is page, request, session, then application. 0 is returned when the key
		// is in none of them.
		if (attributes.get(key) != null)
			return PageContext.PAGE_SCOPE;
		else if (m_request.getAttribute(key) != null)
			return PageContext.REQUEST_SCOPE;
		else if (m_session != null && m_session.getValue(key) != null)
			return PageContext.SESSION_SCOPE;
		else if (componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).getValue(key) != null)
			return PageContext.APPLICATION_SCOPE;
		else
			return 0;
	} //end getAttributesScope

	/**
	 * Wraps an array in an enumeration
	 * @param key
	 * @return the enumeration of the array elements
	 */
	public Enumeration getEnum(String[] key) {
		Vector v = new Vector();
		for (int i = 0; i < key.length; i++) {
			v.addElement(key[i]);
		}
		return v.elements();
	} //end getEnum

	public Enumeration getAttributeNamesInScope(int scope) {
		switch (scope) {
			case PageContext.PAGE_SCOPE :
				return attributes.keys();
			case PageContext.REQUEST_SCOPE :
				return m_request.getAttributeNames();
			case PageContext.SESSION_SCOPE :
				// Names come from the underlying HttpSession.
				if (m_session != null)
					return m_session.getHttpSession().getAttributeNames();
				throw new IllegalArgumentException("Can't access SESSION_SCOPE without an HttpSession");
			case PageContext.APPLICATION_SCOPE :
				return componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).getAttributeNames();
			default :
				// An unknown scope yields an empty enumeration instead of an exception.
				return new Enumeration() {
					public boolean hasMoreElements() {
						return false;
					}
					public Object nextElement() {
						throw new NoSuchElementException("");
					}
				};
		} //end switch
	} //end getAttributeNamesInScope

	/**
	 * Each push must be matched by popBody. The new body content wraps the previous writer.
	 */
	public BodyContent pushBody() {
		if(writerStack==null) {
			writerStack = new Stack();
		}
		JspWriter previousout = out;
		writerStack.push(out);
		out = new BodyContentFastImpl(previousout);
		return (BodyContent)out; 
	}
	
	public JspWriter popBody() {
		if(writerStack==null) {
			writerStack = new Stack();
		}
		// Popping without a prior push throws EmptyStackException.
		out = (JspWriter)writerStack.pop();
		return out;
	}

	//get implicit objects
	/**
	 * gets the default writer
	 * @return JspWriter
	 */
	public JspWriter getOut() {
		return out;
	} //end getOut()

	/**
	 * returns our session
	 * @return HttpSession
	 */
	public HttpSession getSession() {
		// Throws NullPointerException when the page runs without a session.
		return m_session.getHttpSession();
	} //end getSession()

	/**
	 * gets the servlet configuration
	 * @return ServletConfig
	 */
	public ServletConfig getServletConfig() {
		return config;
	} //end getServletConfig

	/**
	 * gets the servlet context
	 * @return ServletContext
	 */
	public ServletContext getServletContext() {
		return config.getServletContext();
	} //end getServletContext

	/**
	 * gets the request from the browser client that the jsp processed
	 * @return ServletRequest
	 */
	public ServletRequest getRequest() {
		return m_request;
	} //end getRequest

	/**
	 * No servlet response is available here
	 * @return always null
	 */

	public ServletResponse getResponse() {
		return null;
	} //end getResponse

	/**
	 * gets the exception passed to the error page
	 * @return Exception
	 */
	public Exception getException() {
		// The error exception is read from the request attribute, so it is null outside an error
		// page.
		return (Exception) m_request.getAttribute("javax.servlet.jsp.jspException");
	} //end getException

	/**
	 * gets the page object, the component context of the current node mode
	 * @return Object
	 */
	public Object getPage() {
		return getAttribute("javax.servlet.jsp.jspPage");
	} //end getPage

	/**
	 * looks for the named attribute in all contexts with order: page-, request-, session-, application_context
	 * @return Object
	 */
	public Object findAttribute(String key) {
		Object returnValue = null;

		returnValue = attributes.get(key);
		if (returnValue != null)
			return returnValue;

		returnValue = m_request.getAttribute(key);
		if (returnValue != null)
			return returnValue;

		if (m_session != null) {
			returnValue = m_session.getValue(key);
			if (returnValue != null)
				return returnValue;
		}

		// This is the last fallback and may return null.
		return componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).getValue(key);
	} //end findAttribute

	/**
	 * Not supported.
	 */
	public void forward(String page) throws ServletException, IOException {
		throw new UnsupportedOperationException("Method forward() not yet implemented.");
	} //end forward

	/**
	 * Includes another component, a component resource or a jsp file given by an absolute
	 * or a path relative to the current jsp file.
	 */
	public void include(String page) throws ServletException, IOException {
		String tmpstr;
		IResource resource = null;
		int idxJspFile;

		// For example, "prt:component:Foo" includes component Foo with its own component context.
		if (page.startsWith(JSPConstants.URL_PAGE_COMPONENT)) {
			page = page.substring(JSPConstants.URL_PAGE_COMPONENT.length(), page.length());
			INode myNode = componentRequest.getNode();
			IPortalComponentContext componentContext = componentRequest.getComponentContext(page);
			m_response.include(componentRequest, myNode.getPortalNode().createComponentNode(page, componentContext));
		} else
		if (page.startsWith(JSPConstants.URL_PAGE_COMPONENT_RES)) {
			// format: <component name>,<path of the file to include>
			tmpstr = page.substring(JSPConstants.URL_PAGE_COMPONENT_RES.length());
			// For example, "prt:componentres:comp,/x/y.jsp" gives component "comp" and path
			// "/x/y.jsp". Only the first comma splits, so the path may itself contain commas.
			idxJspFile = tmpstr.indexOf(",");
			if (idxJspFile == -1) {
				throw new PortalComponentException("Invalid include component resource : " + page);
			}
			String componentName = tmpstr.substring(0, idxJspFile);
			String pathFileToInclude = tmpstr.substring(idxJspFile + 1);
			resource = componentRequest.getResource(componentName, "jsp", pathFileToInclude);
			m_response.include(componentRequest, resource);
		}
		else if (page.startsWith("/")) {
			// A path with a leading slash is looked up directly as a jsp resource.
			resource = componentRequest.getResource("jsp", page);
			m_response.include(componentRequest, resource);
		} else { // relative to the directory of the current jsp file
			// Relative paths need the current jsp name in the request attribute
			// prt.currentJspName.
			String currentJspFileName = (String) componentRequest.getServletRequest().getAttribute("prt.currentJspName");
			if (currentJspFileName == null) {
				throw new PortalComponentException("Invalid include component resource : " + page + ". Missing current jsp file.");
			}
			File f = new File(currentJspFileName);
			// When the current name has no directory part, getParentFile returns null and the
			// page is taken as is.
			File parent = f.getParentFile();

			// With a '/' separator, current "pages/main.jsp" and page "part.jsp" give
			// "pages/part.jsp". The join always uses '/' whatever the platform separator.
			String fileToinclude = (parent == null) ? page : parent.getPath() + "/" + page;
			resource = componentRequest.getResource("jsp", fileToinclude);
			m_response.include(componentRequest, resource);
		}
	} //end include

	/**
	 * Not supported.
	 */
	public void include(String relativeUrlPath, boolean flush) throws ServletException {
		throw new UnsupportedOperationException("Method include() not yet implemented.");
	} //end include

	/**
	 * Page exceptions are not dispatched to an error page; the exception is thrown on, wrapped in a
	 * ServletException.
	 */
	public void handlePageException(Exception exception) throws ServletException, IOException {
		throw new ServletException(exception);
	}

	/**
	 * Page exceptions are not dispatched to an error page; the exception is thrown on, wrapped in a
	 * ServletException.
	 * @param exception
	 *            The exception that occurred
	 */
	public void handlePageException(Throwable exception) throws ServletException, IOException {
		throw new ServletException(exception);
	}

	/**
	 * Not supported.
	 * @return The ExpressionEvaluator for this JSP page.
	 */
	public ExpressionEvaluator getExpressionEvaluator() {
		throw new UnsupportedOperationException("Method getExpressionEvaluator() not yet implemented.");
	}

	/**
	 * Not supported.
	 * @return The VariableResolver for this JSP page.
	 */
	public VariableResolver getVariableResolver() {
		throw new UnsupportedOperationException("Method getVariableResolver() not yet implemented.");
	}

	public ELContext getELContext() {
		return null;
	}

} //end class
