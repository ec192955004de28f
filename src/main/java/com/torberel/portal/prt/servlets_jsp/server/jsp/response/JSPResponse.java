/*
 * Adapts a portal component response for JSP pages. Page output goes to a JspWriter given at
 * construction or through setJspWriter, while content type, cookies, resources, flushWrite and the
 * request go to the parent response. include chooses by resource type: scripts and CSS go to the
 * parent, JSPs and nodes are dispatched back through this response, applets and images are written
 * as HTML tags, and page files are copied in. close ends the writer and nulls it, so a new writer
 * must be set before writing again.
 */
package com.torberel.portal.prt.servlets_jsp.server.jsp.response;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.PortalComponentContentType;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.resource.IResourceInformation;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.util.SharedString;
import com.torberel.portal.prt.util.html.HtmlApplet;
import com.torberel.portal.prt.util.html.HtmlImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspWriter;

public class JSPResponse implements IPortalComponentResponse {
	/**
	 * Null after the one-argument constructor or close; write, flush and clearBuffer dereference
	 * it, so it must be set first.
	 */
	protected JspWriter m_jspWriter = null;

	private boolean mm_isFlushing = false;
	private IPortalComponentResponse m_parentResponse;
	private IPortalComponentRequest m_request;
	/**
	 * Kept only locally: setStatus never forwards the code to the parent response.
	 */
	protected int mm_status = 0;

	public JSPResponse(IPortalComponentResponse aResponse, JspWriter jspWriter) {
		m_parentResponse = aResponse;
		m_jspWriter = jspWriter;
	}
	
	public JSPResponse(IPortalComponentResponse aResponse) {
		m_parentResponse = aResponse;
		m_jspWriter = null;
	}

	public PortalComponentContentType getContentType() {
		return getParentResponse().getContentType();
	}

	/**
	 * Note: for JSP Do not use this method only the jsp writer !!!!!!<br>
	 */
	public Writer getWriter() {
		// May return null if no JSP writer has been set yet.
		return m_jspWriter;
	}
	
	public void setJspWriter(JspWriter writer) {
		m_jspWriter = writer;
	}

	public void include(IPortalComponentRequest aRequest, IResource resource) {
		IResourceInformation ri = resource.getResourceInformation();
		String resourceType = ri.getType();

		// Types matching none of the branches are ignored without error.
		if (resourceType.equals("script")) {
			// Without a parent response, the script include is dropped.
			if (m_parentResponse != null)
				m_parentResponse.include(aRequest, resource);
		}

		// For include mode       
		else if (resourceType.equals("jsp"))
			aRequest.dispatchRequest(resource, this);

		else if (resourceType.equals("applet")) {
			// The applet class is the resource URL resolved against the parent's request, written
			// as a tag to the JSP writer.
			HtmlApplet applet = new HtmlApplet();
			applet.setClass(ri.getURL(getRequest()));
			applet.output(getWriter());
		}

		else if (resourceType.equals("image")) {
			HtmlImage image = new HtmlImage();
			image.setSrc(ri.getURL(getRequest()));
			image.output(getWriter());
		}

		else if (resourceType.equals("css")) {
			if (m_parentResponse != null)
				m_parentResponse.include(aRequest, resource);

		}

		else if (resourceType.equals("page")) {
			// The source is read as a file path; if the file does not exist, nothing is written.
			File file = new File((ri.getSource()));
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(file);
					BufferedInputStream bis = new BufferedInputStream(fis);

					// The whole file is buffered and then decoded with the platform default
					// charset by toString.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					int readCount = 0;
					byte[] bytes = new byte[1024];
					while ((readCount = bis.read(bytes)) > 0)
						buffer.write(bytes, 0, readCount);
					fis.close();
					write(buffer.toString());
				} catch (IOException e) {
					// The IOException is logged only when the debug logger is active; otherwise it
					// is swallowed.
					ILogger logger = PortalRuntime.getLogger("debug_logger");
					if (logger.isActive())
						logger.warning(this, e, "[addResource(IResource resource)] : ");
				}
			}
		}

	}//end include resource

	public void include(IPortalComponentRequest aRequest, INode aNode) {
		// Passing this response makes the node's output go into the JSP writer.
		aRequest.dispatchRequest(aNode, this);
	}

	public void addCookie(Cookie value) {
		getParentResponse().addCookie(value);
	}

  /**
   @param str
   */
  public void write(String str) {
    try {
      m_jspWriter.write(str);
    }
    catch (IOException ex) {
      // Wraps the checked IOException in the unchecked PortalComponentException so callers need
      // not declare it.
      throw new PortalComponentException(ex);
    }

  }
    
	public void flushWrite(String str){
		// Bypasses the JSP writer and writes straight to the parent response.
		getParentResponse().write(str);      
	}

  /**
   @param str
   */
  public void flushWrite(SharedString str) {
    try {
      // Writes the first str.length() chars of the shared buffer, starting at offset 0.
      getParentResponse().getWriter().write(str.getChars(), 0, str.length());
    } catch (IOException ex) {
      throw new PortalComponentException(ex);
    }
  }
	
	public void setContentType(PortalComponentContentType aContentType) {
	   getParentResponse().setContentType(aContentType);
    }

    public void flush()  throws java.io.IOException{
    		m_jspWriter.flush();
    }
    
    public void clearBuffer() {
    	try {
			// A failure to clear the buffer is ignored.
			m_jspWriter.clearBuffer();
		} catch (IOException e) {
			
		}
    }

	public void addResource(IResource aResource) {
		m_parentResponse.addResource(aResource);
	}

	public IPortalComponentResponse getParentResponse() {
		return m_parentResponse;
	}

	/**
	 * sets status code for this response.
	 * @param sc the status code as defined in HTTP spec
	 */

	public void setStatus(int sc) {
		mm_status = sc;
	}

	/**
	 * returns status code for this response.
	 * @return the status code as defined in HTTP spec
	 */

	public int getStatus() {
		return mm_status;
	}
	
	public IPortalComponentRequest getRequest() {
		// Looked up from the parent on each call, so it follows the parent's current request.
		return m_parentResponse.getRequest();
	}
    
    public void close() {
    	// The null check lets close be called more than once.
    	if(m_jspWriter!=null) {
			try{
				m_jspWriter.close();
			}catch(IOException e){
				e.printStackTrace();
			}
    	}
    	// Nulled even when closing failed, so later writes need a fresh writer.
    	m_jspWriter = null;
    }
}
