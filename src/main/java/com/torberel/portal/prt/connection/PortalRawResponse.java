package com.torberel.portal.prt.connection;

import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.PortalComponentContentType;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.resource.IResourceInformation;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.logger.SAPLogger;
import com.torberel.portal.prt.util.html.HtmlApplet;
import com.torberel.portal.prt.util.html.HtmlImage;
import com.torberel.portal.prt.util.html.HtmlLink;
import com.torberel.portal.prt.util.html.HtmlScript;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;

/**
 * <b> Description: </b>
 * This class is used by default to create a custom response. The implementation provided
 * with Portal Runtime uses the IServletResponse for storing intermediate content created
 * by a rendering handler.
 * <b> Note: </b> The operation of this class can be overridden by providing a custom IPortalResponseFactory
 * by using the <code>setResponseFactory()</code> method in handlers
 * <p>
 * This class is used in rendering services and is available to them from the service context.
 *
 **/
public class PortalRawResponse implements IPortalResponse {
	/**
	 * HTML is the default content type until setContentType changes it.
	 */
	private String mm_contentType = PortalComponentContentType.HTML.toString();
	private Vector mm_cookies = new Vector(1);
	private Writer mm_writer;
	private ServletResponse mm_servletResponse;
	public PortalRawResponse(ServletResponse response) {
		mm_servletResponse = response;
	}

	/**
	 * Method implementations for the abstract definitions in IPortalResponse.
	 **/

	/**
	 * Returns a Writer which is used by multiple rendering handlers. Multiple invocations of this method should return the same writer object.
	 *
	 * @return Writer OUT-Writer for rendering
	 **/
	public Writer getWriter() {
		// The servlet writer is fetched lazily and kept, so every caller gets the same writer; an
		// IOException becomes an unchecked PortalRuntimeException.
		if (mm_writer == null) {
			try {
				mm_writer = mm_servletResponse.getWriter();
			} catch (IOException ex) {
				throw new PortalRuntimeException(ex);
			}
		}
		return mm_writer;
	}

	/**
	 * This method sets the content type of the response.
	 * <b> Note: </b> The default content type for a PortalRawResponse object is the HTML content type.
	 *
	 * @param contentType the content type string
	 **/
	public void setContentType(String contentType) {
		mm_contentType = contentType;
	}

	/**
	 * This method returns the content type of the response.
	 * <b> Note: </b> The default content type for a PortalRawResponse object is the HTML content type.
	 *
	 * @return String the content type string
	 **/
	public String getContentType() {
		return mm_contentType;
	}

	/**
	 *close the underlying stream, finish storage, and do any other cleanup of this response.
	 * <b> Note: </b>
	 * If a servlet called on this response returns it can not interact in any way with the stream and relays on this method
	 * to finish.
	 * This method should do nothing if the underlying stream was closed by the servlet.
	 *
	 */
	public void close() {
	}

	/**
	 * This method gets the size of the response as a long.
	 * <b> Note: </b>
	 * size identifies the size of the current response. The returned length is defined in bytes and could refer
	 * to the size of the storage file or memory block.
	 * A returned length of -1 means this information is not available. This method must return -1 after the stream has been closed.
	 *
	 * @return long the length of the current response.
	 **/
	public long getSize() {
		return -1;
	}

	/**
	 * This method adds a cookie to the portal response object. Cookies added to this object will be automatically added to the
	 * final servlet response at the end of the request cycle.
	 * <b> Note: </b>
	 * This method can only be used by composite components.
	 *
	 * @param cookie a cookie to be added to response
	 **/
	public void addCookie(Cookie cookie) {
		// Null cookies are ignored, so getCookies never returns null entries.
		if (cookie != null)
			mm_cookies.add(cookie);
	}

	/**
	 * This method returns all the cookies in the response as a Cookie object.
	 *
	 * @return Cookie[] array of all the cookies in the response.
	 **/

	public Cookie[] getCookies() {
		// The array is sized to the list, so toArray fills it in place; with no cookies the result
		// is an empty array.
		Cookie[] cookies = new Cookie[mm_cookies.size()];
		mm_cookies.toArray(cookies);
		return cookies;
	}
	/**
	 * Includes other components in an existing response. The <code>Resource</code> provided
	 * by the rendering component to the response object is made part of the portal response here.
	 * The operation of this method differs depending on the implementation of the class. For example,
	 * a PortalHtmlResponse object differs from a RawPortalResponse object.
	 *
	 * @param request the component request
	 * @param resource the resource which identifies all parameters for including this resource
	 **/
	public boolean include(IPortalComponentRequest request, IResource resource) {
		IResourceInformation ri = resource.getResourceInformation();
		// Unlike the HTML response, resources are written straight into the output stream where
		// the call happens, with no duplicate check.
		if (ri.getType().equalsIgnoreCase("script")) {
			HtmlScript script = new HtmlScript();
			script.setSrc(ri.getURL(request));
			script.setUniqueId(ri.getURL(request));
			try {
				getWriter().write(script.toString());
			} catch (IOException ex) {
				SAPLogger.LOC_CONNECTION.traceThrowableT(Severity.INFO, "failed to write script to response", ex);
			}
		}
		else
			if (ri.getType().equalsIgnoreCase("css")) {
				HtmlLink css = new HtmlLink(ri.getURL(request));
				css.setRel("STYLESHEET");
				css.setType("text/css");
				try {
					getWriter().write(css.toString());
				} catch (IOException ex) {
					SAPLogger.LOC_CONNECTION.traceThrowableT(Severity.INFO, "failed to write css to response", ex);
				}
			}
		else
			if (ri.getType().equalsIgnoreCase("page")) { // include page mode: inline the file contents
				// The file is looked up by its source path; if it does not exist, nothing is
				// written and true is still returned.
				File file = new File(ri.getSource());
				if (file.exists()) {
					try {
						// read the file
						FileInputStream fis = new FileInputStream(file);
						BufferedInputStream bis = new BufferedInputStream(fis);
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						int readCount = 0;
						byte[] bytes = new byte[1024];

						// read returns -1 at end of stream, so the loop stops there;
						// buffer.toString decodes the bytes with the platform default charset.
						while ((readCount = bis.read(bytes)) > 0) {
							buffer.write(bytes, 0, readCount);
						}
						fis.close();
						getWriter().write(buffer.toString());
					} catch (IOException e) {
						// Read or write failures are only logged, and only when the debug logger
						// is active; the method still returns true.
						ILogger logger = PortalRuntime.getLogger("debug_logger");
						if (logger.isActive()) {
							logger.warning(this, e, "[addResource(IResource resource)] : ");
						}
					}
				}
			} else if (ri.getType().equalsIgnoreCase("applet")){
				HtmlApplet applet = new HtmlApplet();
				applet.setClass(ri.getURL(request));
				applet.output(getWriter());
			} else if (ri.getType().equalsIgnoreCase("image")){
				HtmlImage image = new HtmlImage();
				image.setSrc(ri.getURL(request));
				image.output(getWriter());
			} else {
				// Unknown resource types are reported to the caller by returning false.
				return false;
			}
		return true;
	}

	/**
	 * finish storage, and do any other cleanup of this response.
	 *
	 **/
	public void destroy() {
		// After destroy, getWriter and flush would fetch the servlet writer again.
		mm_writer = null;
		mm_cookies = null;
		mm_contentType = null;
	}

	/**
	 * Flushes all intermediate buffers so that the content created by this response can be sent without resetting.
	 * <b> Note: </b>
	 * If the response creation is not complete at the time of call, it may result in partial response being sent to browser.
	 * This method may be called at any time but the results will be undefined.
	 *
	 */
	public void flush() {
		try {
			// The writer is fetched through getWriter, so flush also works before any other
			// writer use.
			getWriter().flush();
		} catch (IOException ex) {
			SAPLogger.LOC_CONNECTION.traceThrowableT(Severity.INFO, "failed to flush response writer", ex);
		}
	}

	protected ServletResponse getServletResponse() {
		return mm_servletResponse;
	}
}
