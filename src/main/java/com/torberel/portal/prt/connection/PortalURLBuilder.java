/*
 * Builds portal URLs as a chain of path segments. The base is the context path, the servlet path
 * and the connection name; then come optional event name and data, the required root and an
 * optional mode, each as a name segment followed by a value segment. Every name and value goes
 * through DeprecatedStringUtils.urlEncodeShared, and the '%' of each escape is then rewritten to
 * '!' so that escapes stay inside one path segment. Working text lives in two static buffer pools
 * shared by all instances, and each buffer is released once its result has been taken out.
 */
package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.event.IPortalRequestEventData;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.util.DeprecatedStringUtils;
import com.torberel.portal.prt.util.RecyclableStringBuffer;
import com.torberel.portal.prt.util.SharedString;
import com.torberel.portal.prt.util.SmartBuffer;
import com.torberel.portal.prt.util.StringBufferPool;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

public class PortalURLBuilder implements IPortalURLBuilder {

	public static final char PATH_SEPARATOR = '/';
	public static final String PARAM_ROOT = "prtroot";
	public static final String PARAM_EVENTNAME = "prteventname";
	public static final String PARAM_EVENTDATA = "prteventdata";
	public static final char ESCAPE_CHAR = '!';
	
	/**
	 * Passed to the encoder as the characters to encode in path info: a '/' would split a segment,
	 * and a literal '!' could be confused with the '!' that replaces '%'.
	 */
	private static final char[] doEncodeInPathInfo = { PATH_SEPARATOR, ESCAPE_CHAR};
	public static final String PARAM_RENDER = "prtmode";
	private String mm_connectionName = null;
	private String mm_rootPath = null;
	
	protected static StringBufferPool BUFFER_POOL_URLS = StringBufferPool.createInstance("com.sap.portal.connection.pool.urls", 0, 0, 128);
	protected static StringBufferPool BUFFER_POOL_FRAGMENTS = StringBufferPool.createInstance("com.sap.portal.connection.pool.fragments", 0, 0, 128);
	
	protected static int URL_SIZE = 3000;
	protected static int FRAGMENT_SIZE = 1000;
		
	
	public PortalURLBuilder(String connectionName){
		// The name is encoded once here, and the root path starts with '/', so _appendPath adds no
		// second slash.
		mm_connectionName = URLEncoder.encode(connectionName);
		mm_rootPath = PATH_SEPARATOR + mm_connectionName;
	}

	/**
	 * Segment order is fixed as base path, event, root, then mode; e.g. context "/irj", servlet
	 * "/portal", connection "prtl", root "x" and mode "m" give
	 * /irj/portal/prtl/prtroot/x/prtmode/m.
	 */
	public String createURL(IPortalComponentRequest request, String root, String mode, IPortalRequestEvent event) {
		RecyclableStringBuffer url = BUFFER_POOL_URLS.get(URL_SIZE);
		HttpServletRequest httpReq = request.getServletRequest();		
		_getBaseURL(url.getBuffer(), (String)httpReq.getAttribute("irj.contextpath"), (String)httpReq.getAttribute("irj.servletpath"));
	   	_addEventInfo(url.getBuffer(), event);
	   	// A null root ends the call with PortalRuntimeException, so _addRootInfo's own null check
	   	// is never reached from here.
	   	if (root != null)
	   		_addRootInfo(url.getBuffer(), root);
	   	else
	   		throw new PortalRuntimeException("root parameter should not be null");	   	
	   	_addModeInfo(url.getBuffer(), mode);
	   	// The string is taken before the buffer goes back to the pool for reuse.
	   	String strUrl = url.toString();
	   	BUFFER_POOL_URLS.release(url);	   	
	   	return strUrl;
	}
	
	private void _addModeInfo(SmartBuffer url, String mode){
   		if (mode != null) {
   			_addPathInfo(url, PARAM_RENDER, mode);
   		}
	}
	
	/**
	 * _appendPath skips null or empty parts, so a missing irj.contextpath or irj.servletpath
	 * attribute simply drops that segment.
	 */
	protected void _getBaseURL(SmartBuffer url, String contextPath, String servletPath) {
		_appendPath(url, contextPath);
		_appendPath(url, servletPath);
		_appendPath(url, mm_rootPath);		
	}
	
	protected void _addRootInfo(SmartBuffer url, String rootContextName) {
   		if (rootContextName != null) {
   			_addPathInfo(url, PARAM_ROOT, rootContextName);
   		}
	}
	
	protected void _addEventInfo(SmartBuffer url, IPortalRequestEvent event) {
		if (event != null) {
			String eventName = event.getName();
			// Event data is only added after a non-empty event name, and only when its
			// form-encoded string is non-empty.
			if (eventName != null && !eventName.equals("")) {
				_addPathInfo(url, PARAM_EVENTNAME, eventName);
				IPortalRequestEventData eventData = event.getData();
				if (eventData != null){
					String data = eventData.toFormEncodedString();
					if (data != null && !data.equals("")) {
						_addPathInfo(url, PARAM_EVENTDATA, data);
					}
				}
			}
		}	
	}

	/**
	 * Adds a '/' only when the buffer is non-empty and does not already end with one, then the
	 * encoded name and, for a non-null value, another '/' plus the encoded value; a null buffer or
	 * name adds nothing.
	 */
	protected void _addPathInfo(SmartBuffer sb, String name, String value) {
		if (sb != null && name != null) {
			if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) != PATH_SEPARATOR)) {
				sb.append(PATH_SEPARATOR);
			}
			SharedString ss = encodeURLFragmentShared(name);
			sb.append(ss.getChars(), 0, ss.length());
			ss.release();
			if (value != null) {
				sb.append(PATH_SEPARATOR);
				ss = encodeURLFragmentShared(value);
				sb.append(ss.getChars(), 0, ss.length());
				ss.release();
			}
		}
	}
	
	/**
	 * Copies the shared chars into a new String and then releases the shared result.
	 */
	protected String encodeURLFragment(String urlFragment){
		SharedString res = encodeURLFragmentShared(urlFragment);
		String strRes = new String(res.getChars(), 0, res.length());
		res.release();
		return strRes;
	}
	
	protected SharedString encodeURLFragmentShared(String urlFragment){
			RecyclableStringBuffer rsb = BUFFER_POOL_FRAGMENTS.get(FRAGMENT_SIZE);
			SmartBuffer smartBuf = rsb.getBuffer();
			SharedString fragment = DeprecatedStringUtils.urlEncodeShared(urlFragment, doEncodeInPathInfo);
			smartBuf.append(fragment.getChars(), 0, fragment.length());
			fragment.release();
			// '%' escapes are turned into '!' so they survive inside the path info
			_replaceInStringBuffer(smartBuf, 0, smartBuf.length(), '%', '!');
			// The result is taken from the pooled buffer before release; for example, an escape
			// written as %2F now reads !2F.
			SharedString resFragment = rsb.getSharedString();
			BUFFER_POOL_FRAGMENTS.release(rsb);
			return resFragment;		
	}
	
	protected static void _appendPath(SmartBuffer url, String path) {
	   	if (path != null) {
	   		if (path.length() > 0) {
 	   			// Adds a leading '/' only when it is missing, so 'irj' and '/irj' both append as
 	   			// '/irj'.
 	   			if (path.charAt(0) != '/') {
   					url.append('/');
			   	}	   		
	   			url.append(path);
	   		}
	   	}
	}
	
	private static void _replaceInStringBuffer(SmartBuffer buffer, int begin, int end, char findChar, char replaceChar) {
		// Scans the half-open range from begin to end and replaces matches in place.
		while (begin < end) {
			if (buffer.charAt(begin) == findChar) {
				buffer.setCharAt(begin, replaceChar);
			}
			begin++;
		}
	}
}
