package com.torberel.portal.prt.connection;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.PortalComponentContentType;
import com.torberel.portal.prt.resource.IRemoteResourceInformation;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.resource.IResourceInformation;
import com.torberel.portal.prt.service.logger.SAPLogger;
import com.torberel.portal.prt.util.SmartStringWriter;
import com.torberel.portal.prt.util.StringBufferPool;
import com.torberel.portal.prt.util.html.HtmlDocument;
import com.torberel.portal.prt.util.html.HtmlHead;
import com.torberel.portal.prt.util.html.HtmlLink;
import com.torberel.portal.prt.util.html.HtmlScript;
import com.torberel.portal.prt.util.html.HtmlSharedString;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import javax.servlet.ServletResponse;

/**
 * <b> Description: </b>
 * This class is used to create a response prepared for HTML based components. It
 * inherits from the <code>PortalRawResponse</code> class.
 **/
public class PortalHtmlResponse extends PortalRawResponse {
	/**
	 * One pool is shared by every response; each response's writer draws its buffers from it
	 * through the getStringBufferPool override below.
	 */
	private static StringBufferPool BUFFER_POOL = StringBufferPool.createInstance( "com.sap.portal.runtime.pool.portal_response", 0, 0, 128);

	private HtmlDocument mm_document; // the html document for this response
	private String mm_responseContent = null;
	private Vector mm_cookies;
	private SmartStringWriter mm_htmlWriter = null;
	private static Location mm_logger = SAPLogger.LOC_CONNECTION;

	/**
	 * Content is buffered in memory and only sent to the servlet response when flush is called.
	 */
	public PortalHtmlResponse(ServletResponse response) {
		super(response);
		mm_cookies = new Vector(1);
		// The writer buffers everything rendering handlers write; flush later wraps that text in
		// the document body, so it is never written straight to the servlet response.
		mm_htmlWriter = new SmartStringWriter(70000) {
			protected StringBufferPool getStringBufferPool() {
				return BUFFER_POOL;
			}
		};
		// HTML is only the starting value; a rendering handler may change it before the response
		// is sent.
		setContentType(PortalComponentContentType.HTML.toString()); // set content type -> may be overwritten during response
		mm_document = new HtmlDocument();
		mm_document.getBody().setClass("prtlBody urFontBaseFam urScrl");
	}

	/**
	 * For PortalHtmlResponse it creates the <script> or stylesheet <link> element and adds it to the head
	 * of the html document, unless a resource with the same key is already there.
	 * This method is used to add any additional resources (javascript file, css file) that
	 * is required to be part of final response.
	 * During composite request processing, this method is called for each resource added by
	 * rendering component.
	 * <b> Summary: </b> Includes other components in an existing response. The <code>Resource</code> provided
	 * by the rendering component to the response object is made part of the portal response here.
	 * The operation of this method differs depending on the implementation of the class. For example,
	 * a PortalHtmlResponse object differs from a RawPortalResponse object.
	 *
	 * @param request the component request
	 * @param resource the resource which identifies all parameters for including this resource
	 * @return boolean true if the resource type is supported, false otherwise.
	 **/
	public boolean include(IPortalComponentRequest request, IResource resource) {
		IResourceInformation ri = resource.getResourceInformation();
		if (ri.getType().equalsIgnoreCase("script")) {
			// The key, not the URL, decides whether a script is a duplicate, so two remote
			// resources with the same key and different URLs give one script element.
			String resourceUniqueId = getResourceKey(request, ri);

			HtmlScript script = new HtmlScript();
			script.setSrc(ri.getURL(request));
			script.setUniqueId(resourceUniqueId);
			HtmlHead head = mm_document.getHead();
			// Only the first resource with a given key is kept; later calls with the same key
			// still return true.
			if (head.getUniqueObject(resourceUniqueId) == null) // make sure to not include resources twice!
			head.addUniqueObject(resourceUniqueId, script);
		}
		else
			if (ri.getType().equalsIgnoreCase("css")) {
				String resourceUniqueId = getResourceKey(request, ri);
				HtmlLink css = new HtmlLink(ri.getURL(request));
				css.setRel("STYLESHEET");
				css.setType("text/css");
				HtmlHead head = mm_document.getHead();
				if (head.getUniqueObject(resourceUniqueId) == null) // make sure to not include resources twice!
				head.addUniqueObject(resourceUniqueId, css);
			} else {
				// Any type other than script or css is refused here, even types the raw response
				// handles, such as page, applet and image.
				return false;
			}
		return true;
	}

	/**
	 * Remote resources are keyed by their own unique key, all others by their URL, which is also
	 * what include uses for duplicate checks.
	 */
	public String getResourceKey(IPortalComponentRequest request, IResourceInformation resourceInformation) {
		if (resourceInformation instanceof IRemoteResourceInformation) {
			IRemoteResourceInformation remoteInfo = (IRemoteResourceInformation) resourceInformation;
			return remoteInfo.getUniqueKey(request);
		}
		return resourceInformation.getURL(request);
	}
	/**
	 * Method implementations for the abstract definitions in IPortalResponse.
	 **/

	public void destroy() {
		super.destroy();
		// This is the in-memory writer, not the servlet writer, so closing it does not close the
		// servlet output.
		Writer writer = getWriter();
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				mm_logger.traceThrowableT(Severity.INFO, "failed to close writer", e);
			}
			writer = null;
		}
		// The null check lets destroy run more than once; flush or getHtmlDocument after destroy
		// no longer sees a document.
		if (mm_document != null) {
			mm_document.destroy();
			mm_document = null;
		}
	}

	/**
	 * gets the html document controlling the response
	 **/
	public HtmlDocument getHtmlDocument() {
		return mm_document;
	}

	/**
	 * Returns a Writer which is used by a rendering handler. Only one writer should be
	 * returned per response even when there are a number of rendering handlers.
	 * Note, multiple Writer should _never_ be returned.
	 *
	 * @return Writer OUT-Writer for rendering
	 **/
	public Writer getWriter() {
		return mm_htmlWriter;
	}

	/**
	 * This method is typically invoked to flush all the buffers etc before the response is delivered.
	 * <b> Summary: </b> This method is used optionally by Portal Runtime to trigger the flush of the
	 * output all the way to the browser.
	 *
	 **/
	public void flush() {
		// Everything written to the writer ends up as one element appended to the body, after any
		// body elements added earlier, so this runs once, after rendering has finished.
		mm_document.getBody().addElement(new HtmlSharedString(mm_htmlWriter.getSharedString()));
		try {
			// The whole document, head resources included, is written to the servlet writer here;
			// an I/O failure is only traced and not passed on.
			mm_document.output(getServletResponse().getWriter());
			getServletResponse().getWriter().flush();
		} catch (IOException e) {
			mm_logger.traceThrowableT(Severity.INFO, "failed to flush writer", e);
		}
	}
}
