package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.session.IHttpSessionDestructionListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * This class implements the interface HttpServletRequest from the servlet specification as a separate read only copy
 * of an original request. The constructor copies the request information, attributes, parameters and headers from the
 * original request, so that this object can be used after the original request object is no longer valid.
 * <p>
 * Operations that need the live original request (input stream, reader, dispatcher, security checks) are not
 * supported and throw an exception.
 */

public class HttpRequestWrapper implements HttpServletRequest, IHttpSessionDestructionListener
{
	private String mm_servletPath = null;
	private String mm_contextPath = null;

    // HttpServletRequest interface implementation
	private String mm_authType, mm_method, mm_pathInfo, mm_pathTranslated, mm_queryString, mm_characterEncoding, mm_remoteAddr, mm_remoteHost,
			mm_remoteUser, mm_protocol, mm_scheme, mm_serverName, mm_contentType, mm_requestURI, mm_requestURL;
	/**
	 * Stores the array reference as the original request returned it, and it may be null when no
	 * cookies were sent.
	 */
	private Cookie[] mm_cookies;
	private HttpSession mm_session;
	private int mm_serverPort;
	private Locale mm_locale;
	private Hashtable mm_attributes;
	private ImmutableMap mm_parameters;
	/**
	 * A copy of the locales; getLocales returns a new enumeration over it on each call.
	 */
	private ArrayList mm_locales;
	private Hashtable mm_headers;

	/**
	 * Date formats tried in order when parsing date headers.
	 */
	protected SimpleDateFormat formats[] = { new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
			new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
			new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US) };
	
	private int mm_localPort;
	private String mm_localAddr;
	private String mm_localName;
	private int mm_remotePort;

    /**
     * Constructs an object initialized with information from the To be wrapped HttpServletRequest object instance.
     * 
     * @param request
     *            the would be original servlet call request.
     */
    public HttpRequestWrapper(final HttpServletRequest request)
    {
        this.mm_attributes = new Hashtable();
        this.mm_parameters = new ImmutableMap();
        this.mm_contentType = request.getContentType();
        this.mm_serverName = request.getServerName();
        this.mm_scheme = request.getScheme();
        this.mm_servletPath = request.getServletPath();
        this.mm_contextPath = request.getContextPath();
        
        this.mm_authType = request.getAuthType();
        this.mm_cookies = request.getCookies();
        this.mm_method = request.getMethod();
        this.mm_pathInfo = request.getPathInfo();
        this.mm_locale = request.getLocale();
        this.mm_pathTranslated = request.getPathTranslated();
        this.mm_queryString = request.getQueryString();
        this.mm_characterEncoding = request.getCharacterEncoding();
        this.mm_locales = Collections.list(request.getLocales());
        this.mm_serverPort = request.getServerPort();
        this.mm_protocol = request.getProtocol();
        this.mm_remoteAddr = request.getRemoteAddr();
        this.mm_remoteHost = request.getRemoteHost();
        this.mm_remoteUser = request.getRemoteUser();
        this.mm_requestURI = request.getRequestURI();
        
        
        
        // The URL is stored as a String so that each getRequestURL call can return a new
        // StringBuffer that callers may change freely.
        this.mm_requestURL = request.getRequestURL().toString();
       
        // getSession() on the original request creates a session when none exists, so building a
        // wrapper always leaves the original request with a session.
        this.mm_session = request.getSession();
       
        
        this.mm_localPort = request.getLocalPort();
        this.mm_localAddr = request.getLocalAddr();
        this.mm_localName = request.getLocalName();
        this.mm_remotePort = request.getRemotePort();
        
        Object value;
        // attributes
        for (Enumeration e = request.getAttributeNames(); e.hasMoreElements();)
        {
            String attrName = (String) e.nextElement();
            value = request.getAttribute(attrName);
            // Hashtable rejects null keys and values, so null entries are skipped instead of
            // causing a NullPointerException.
            if (attrName != null && value != null)
                this.mm_attributes.put(attrName, value);
        }
        // parameters
        // copy all entries from the original, then lock
        this.mm_parameters.putAll(request.getParameterMap());
        // The map must be filled before locking; once locked, put, putAll, remove and clear throw
        // IllegalStateException, and callers of getParameterMap get it in this state.
        this.mm_parameters.setLocked(true);
        // headers, stored under lower case names
        this.mm_headers = new Hashtable();
        for (Enumeration headerNames = request.getHeaderNames(); headerNames.hasMoreElements();)
        {
            // Names are lower-cased with the English locale, which keeps the results stable under
            // locales such as Turkish; getHeader and getHeaders lower-case their argument the same
            // way so lookups ignore case.
            String headerName = ((String) headerNames.nextElement()).toLowerCase(Locale.ENGLISH);
            Vector v = new Vector();
            // Values are read using the lower-cased name, so matching that name depends on the
            // original request ignoring header-name case.
            for (Enumeration headers = request.getHeaders(headerName); headers.hasMoreElements();)
            {
                v.addElement(headers.nextElement());
            }
            mm_headers.put(headerName, v);
        }
    }

    /**
     * Returns the name of the authentication scheme used to protect the servlet, or null if the servlet was not
     * protected.
     * 
     * @return the name of the authentication scheme used to protect the servlet
     */
    public String getAuthType()
    {
        return this.mm_authType;
    }

    /**
     * Returns an array containing all of the Cookie objects the client sent with this request.
     * 
     * @return Array of cookies of the request
     */
    public Cookie[] getCookies()
    {
        return this.mm_cookies;
    }

    /**
     * Returns the value of the specified request header as a long value that represents a Date object. Use this method
     * with headers that contain dates, such as If-Modified-Since.
     * 
     * @return Long value representing a date object
     */
    public long getDateHeader(String name)
    {
        String value = this.getHeader(name);

        if (value == null)
        {
            return (-1L);
        }
        // Attempt to convert the date header in a variety of formats
        value = value + " ";

        // Formats are tried in array order and the first one that parses wins; an unparseable
        // header throws IllegalArgumentException, while a missing header gives -1.
        for (int i = 0; i < formats.length; i++)
        {
            try
            {
                Date date = formats[i].parse(value);
                return (date.getTime());
            }
            catch (ParseException e)
            {
                ; // Ignore
            }
        }
        // Throw exception because couldn't convert the header as a date
        throw new IllegalArgumentException(value);
    }

    /**
     * Returns the value of the specified request header as a String. If the request did not include a header of the
     * specified name, this method returns null. The header name is case insensitive. You can use this method with any
     * request header.
     * 
     * @return The request header as a String
     */
    public String getHeader(String name)
    {
        String ret = null;
        name = name.toLowerCase(Locale.ENGLISH);
        Vector v = null;
        Enumeration e;

        
        // Only this read locks the table; the contents are fixed after construction anyway.
        synchronized (this.mm_headers)
        {
            if (this.mm_headers.containsKey(name))
            {
                v = (Vector) mm_headers.get(name);
                // Returns the first stored value only, or null when the name was present with no
                // values.
                for (e = v.elements(); e.hasMoreElements();)
                {
                    ret = (String) e.nextElement();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns all the values of the specified request header as an Enumeration of String objects. Some headers, such as
     * Accept-Language can be sent by clients as several headers each with a different value rather than sending the
     * header as a comma separated list. If the request did not include a header of the specified name, this method
     * returns an empty Enumeration. The header name is case insensitive. You can use this method with any request
     * header.
     * 
     * @return Enumeration containing the values of the requested header
     */
    public Enumeration getHeaders(String name)
    {
        // A missing header gives an empty enumeration and never null.
        name = name.toLowerCase(Locale.ENGLISH);
        Vector res = (Vector)mm_headers.get(name);
        if (res == null)
            res = new Vector();
        return res.elements();
    }

    /**
     * Returns an enumeration of all the header names this request contains, in lower case. If the request has no
     * headers, this method returns an empty enumeration.
     * 
     * @return Enumeration of all the header names sent with this request
     */
    public Enumeration getHeaderNames()
    {
        return this.mm_headers.keys();
    }
    
    /**
     * Returns the value of the specified request header as an int.
     * 
     * @return Integer representing the header value
     */
    public int getIntHeader(String name)
    {
        String value = this.getHeader(name);
        if (value == null)
        {
            return (-1);
        }
        else
        {
            // A header that is not numeric makes this throw NumberFormatException.
            return (Integer.parseInt(value));
        }
    }

    /**
     * Returns the name of the HTTP method with which this request was made, for example, GET, POST, or PUT. Same as the
     * value of the CGI variable REQUEST_METHOD.
     * 
     * @return String response of the method GET/POST
     */
    public String getMethod()
    {
        return this.mm_method;
    }

    /**
     * Returns any extra path information associated with the URL the client sent when it made this request. The extra
     * path information follows the servlet path but precedes the query string. This method returns null if there was no
     * extra path information.
     * 
     * @return String of the form of the path
     */
    public String getPathInfo()
    {
        return this.mm_pathInfo;
    }

    /**
     * Returns any extra path information after the servlet name but before the query string, and translates it to a
     * real path. Same as the value of the CGI variable PATH_TRANSLATED.
     * 
     * @return String of the mapped physical path on the server
     */
    public String getPathTranslated()
    {
        return this.mm_pathTranslated;
    }

    /**
     * Returns the query string that is contained in the request URL after the path. This method returns null if the URL
     * does not have a query string. Same as the value of the CGI variable QUERY_STRING.
     * 
     * @return String containing the query string or null
     */
    public String getQueryString()
    {
        return this.mm_queryString;
    }

    /**
     * Returns the login of the user making this request, if the user has been authenticated, or null if the user has not
     * been authenticated. Whether the user name is sent with each subsequent request depends on the browser and type of
     * authentication.
     * 
     * @return login of the user
     */
    public String getRemoteUser()
    {
        return this.mm_remoteUser;
    }

    /**
     * Not supported here; always throws a RequestIllegalStateException.
     */
    public boolean isUserInRole(String role)
    {
        throw new RequestIllegalStateException();
    }

    /**
     * Not supported here; always throws a RequestIllegalStateException.
     */
    public Principal getUserPrincipal()
    {
        throw new RequestIllegalStateException();
    }

    /**
     * Not supported here; always throws a RequestIllegalStateException.
     */
    public String getRequestedSessionId()
    {
        throw new RequestIllegalStateException();
    }

    /**
     * Returns the part of this request's URL from the protocol name up to the query string in the first line of the HTTP
     * request. The web container does not decode this String.
     * 
     * @return String containing the part of the URL from the protocol name up to the query string
     */
    public String getRequestURI()
    {
        return this.mm_requestURI;
    }

    /**
     * Reconstructs the URL the client used to make the request. The returned URL contains a protocol, server name, port
     * number, and server path, but it does not include query string parameters.
     * 
     * @return StringBuffer containing the reconstructed URL
     */
    public StringBuffer getRequestURL()
    {
        return new StringBuffer(this.mm_requestURL);
    }

    /**
     * Returns the portion of the request URI that indicates the context of the request. The context path always comes
     * first in a request URI. The path starts with a "/" character but does not end with a "/" character. For servlets
     * in the default (root) context, this method returns "". The container does not decode this string.
     * 
     * @return a String specifying the portion of the request URI that indicates the context of the request
     */
    public String getContextPath()
    {
        return mm_contextPath;
    }

    /**
     * Returns the part of this request's URL that calls the servlet. This path starts with a "/" character and includes
     * either the servlet name or a path to the servlet, but does not include any extra path information or a query
     * string. Same as the value of the CGI variable SCRIPT_NAME.
     * 
     * @return String containing the server path
     */
    public String getServletPath()
    {
        return mm_servletPath;
    }

    /**
     * Returns the session copied from the original request; the flag is ignored.
     * 
     * @param create
     *            ignored
     * @return a HttpSession
     */
    public HttpSession getSession(boolean create)
    {
        return this.getSession();
    }

    /**
     * Returns the session copied from the original request, or throws a RequestIllegalStateException if that session
     * has been destroyed.
     * 
     * @return a HttpSession
     */
    public HttpSession getSession()
    {
        // The session is cleared once sessionDestroyed runs, and from then on this throws instead
        // of returning null.
        if (mm_session == null)
            throw new RequestIllegalStateException();
        return mm_session;
    }

    /**
     * Not supported here; always throws a RequestIllegalStateException.
     */
    public boolean isRequestedSessionIdValid()
    {
        throw new RequestIllegalStateException();
    }

    /**
     * Not supported here; always throws a RequestIllegalStateException.
     */
    public boolean isRequestedSessionIdFromCookie()
    {
        throw new RequestIllegalStateException();
    }

    /**
     * Not supported here; always throws a RequestIllegalStateException.
     */
    public boolean isRequestedSessionIdFromURL()
    {
        throw new RequestIllegalStateException();
    }

    /**
     * Not supported here; always throws a RequestIllegalStateException.
     */
    public boolean isRequestedSessionIdFromUrl()
    {
        throw new RequestIllegalStateException();
    }

    /**
     * Returns the value of the named attribute as an Object, or null if no attribute of the given name exists.
     * 
     * @return Object of the named attribute
     */
    public Object getAttribute(String name)
    {
        return this.mm_attributes.get(name);
    }

    /**
     * Returns an Enumeration containing the names of the attributes available to this request. This method returns an
     * empty Enumeration if the request has no attributes available to it.
     * 
     * @return Enumeration of atttributes
     */
    public Enumeration getAttributeNames()
    {
        return this.mm_attributes.keys();
    }

    /**
     * @see javax.servlet.ServletRequest#getCharacterEncoding
     */
    public String getCharacterEncoding()
    {
        return this.mm_characterEncoding;
    }

    /**
     * Not supported here; always throws a RequestIllegalStateException.
     */
    public int getContentLength()
    {
        throw new RequestIllegalStateException();
    }

    /**
     * @see javax.servlet.ServletRequest#getContentType
     */
    public String getContentType()
    {
        return this.mm_contentType;
    }

    /**
     * Retrieves the body of the request as binary data using a ServletInputStream. Either this method or
     * getReader may be called to read the body, not both. Not allowed operation here.
     * 
     * @see javax.servlet.ServletRequest#getInputStream
     */
    public ServletInputStream getInputStream() throws IOException
    {
        throw new RequestIllegalStateException();
    }

    /**
     * Returns the value of a request parameter as a String, or null if the parameter does not exist.
     */
    public String getParameter(String name)
    {
        // HashMap.get is not overridden by the lock, so reads keep working after the map is
        // locked.
        Object value = this.mm_parameters.get(name);
        // the copied parameter map holds String[] values
        if (value instanceof String[])
        {
            String[] values = (String[]) value;
            // An empty array counts the same as a missing parameter.
            return values.length > 0 ? values[0] : null;
        }
        return (String) value;
    }

    /**
     * Returns an Enumeration of String objects containing the names of the parameters contained in this request. If the
     * request has no parameters, the method returns an empty Enumeration.
     * 
     * @return Enumeraion of the names of the parameters
     */
    public Enumeration getParameterNames()
    {
        return new HMEnumerator(this.mm_parameters.keySet().iterator());
    }

    /**
     * Returns an array of String objects containing all of the values the given request parameter has, or null if the
     * parameter does not exist. If the parameter has a single value, the array has a length of 1.
     * 
     * @return Array of string values or null of the given parameter
     */
    public String[] getParameterValues(String name)
    {
        // Returns the stored array itself, so callers can change its elements even though the map
        // is locked.
        return (String[]) this.mm_parameters.get(name);
    }

    /**
     * @see javax.servlet.ServletRequest#getProtocol
     */
    public String getProtocol()
    {
        return this.mm_protocol;
    }

    /**
     * @see javax.servlet.ServletRequest#getScheme
     */
    public String getScheme()
    {
        return this.mm_scheme;
    }

    /**
     * @see javax.servlet.ServletRequest#getServerName
     */
    public String getServerName()
    {
        return this.mm_serverName;
    }

    /**
     * @see javax.servlet.ServletRequest#getServerPort
     */
    public int getServerPort()
    {
        return this.mm_serverPort;
    }

    /**
     * Retrieves the body of the request as character data using a BufferedReader. The reader translates the character
     * data according to the character encoding used on the body. Either this method or getInputStream may be called to
     * read the body, not both. Not allowed operation here.
     * 
     * @see javax.servlet.ServletRequest#getReader
     */
    public BufferedReader getReader() throws IOException
    {
        // Unlike the other unsupported methods, this one throws a plain IllegalStateException.
        throw new IllegalStateException();
    }

    /**
     * @see javax.servlet.ServletRequest#getRemoteAddr
     */
    public String getRemoteAddr()
    {
        return this.mm_remoteAddr;
    }

    /**
     * @see javax.servlet.ServletRequest#getRemoteHost()
     */
    public String getRemoteHost()
    {
        return this.mm_remoteHost;
    }

    /**
     * Stores an attribute in this request. A null value removes the attribute.
     * 
     * @see javax.servlet.ServletRequest#setAttribute
     */
    public void setAttribute(String name, Object value)
    {
        if (value == null)
        {
            this.mm_attributes.remove(name);
        }
        else
        {
            this.mm_attributes.put(name, value);
        }
    }

    /**
     * Removes an attribute from this request.
     * 
     * @see javax.servlet.ServletRequest#removeAttribute
     */
    public void removeAttribute(String name)
    {
        this.mm_attributes.remove(name);
    }

    /**
     * @see javax.servlet.ServletRequest#getLocale
     */
    public Locale getLocale()
    {
        return this.mm_locale;
    }

    /**
     * @see javax.servlet.ServletRequest#getLocales
     */
    public Enumeration getLocales()
    {
        return Collections.enumeration(this.mm_locales);
    }

    /**
     * @see javax.servlet.ServletRequest#isSecure
     */
    public boolean isSecure()
    {
        throw new RequestIllegalStateException();
    }

    /**
     * @see javax.servlet.ServletRequest#getRequestDispatcher
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {
        throw new RequestIllegalStateException();
    }

    /**
     * @see javax.servlet.ServletRequest#getRealPath
     */
    public String getRealPath(String path)
    {
        throw new RequestIllegalStateException();
    }

    /**
     * @see javax.servlet.ServletRequest#setCharacterEncoding
     */
    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
    {
        throw new RequestIllegalStateException();
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterMap
     */
    public Map getParameterMap()
    {
        // Returns the locked map itself, so any change made through it throws
        // IllegalStateException.
        return this.mm_parameters;
    }

     
    /**
     * Our own implementation of an locked map for reading only objects instances inside.
     *
     */
    protected static class ImmutableMap extends HashMap 
    {
        /**
         * Only the overridden mutators look at this flag; keySet, values and entrySet views, and
         * the iterators they give, are not guarded.
         */
        private boolean mm_locked = false;

        public ImmutableMap() {
            super();
        }

        public ImmutableMap(int initialCapacity) {
            super(initialCapacity);
        }

        public ImmutableMap(int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
        }

        public ImmutableMap(Map map) {
            super(map);
        }

        /**
         * @return true the object is set to read only/locked
         */
        public boolean isLocked()
        {
            return mm_locked;
        }

        /**
         * Setup the read only/locked flag.
         * @param locked allowance for setting or ressetting the flag.
         */
        public void setLocked(boolean locked)
        {
            this.mm_locked = locked;
        }

        /**
         * Check the locked flag and if necessary throw the exception
         */
        public void clear()
        {
            if(mm_locked) throw new IllegalStateException("ImmutableMap is locked.");
            super.clear();
        }

        /**
         * Check the locked flag and if necessary throw the exception
         */
        public Object put(Object key, Object value)
        {
            if(mm_locked) throw new IllegalStateException("ImmutableMap is locked.");
            return super.put(key, value);
        }

        /**
         * Check the locked flag and if necessary throw the exception
         */
        public void putAll(Map map)
        {
            if(mm_locked) throw new IllegalStateException("ImmutableMap is locked.");
            super.putAll(map);
        }

        /**
         * Check the locked flag and if necessary throw the exception
         */
        public Object remove(Object key)
        {
            if(mm_locked) throw new IllegalStateException("ImmutableMap is locked.");
            return super.remove(key);
        }

    }

    /**
     * A helper class to deliver an Enumeration interface to an Iterator object instance;
     */
    protected static class HMEnumerator implements Enumeration
    {
        private Iterator mm_it = null;

        /**
         * Standard Constructor, containing the Iterator object instance to transform.
         * @param it Origin Iterator object instance over the get parameter map.
         */
        public HMEnumerator(Iterator it)
        {
            this.mm_it = it;
        }

        /**
         * @return true if a valid next element may be returned.
         */
        public boolean hasMoreElements()
        {
            return mm_it.hasNext();
        }

        /**
         * @return the next element inside the sequence, usually a String.
         */
        public Object nextElement()
        {
            // The iterator comes from a locked map, so no change can happen during iteration that
            // would make it fail.
            return mm_it.next();
        }

    }

	/*
	 * (non-Javadoc)
     *
     * @see com.torberel.portal.prt.session.IHttpSessionDestructionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent se) {
        // Drops the reference so that later getSession calls throw RequestIllegalStateException.
        this.mm_session = null;
		
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequest#getLocalPort()
	 */
	public int getLocalPort() {
		return mm_localPort;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequest#getLocalAddr()
	 */
	public String getLocalAddr() {
		return mm_localAddr;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequest#getLocalName()
	 */
	public String getLocalName() {
		return mm_localName;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequest#getRemotePort()
	 */
	public int getRemotePort() {
		return mm_remotePort;
	}

}
